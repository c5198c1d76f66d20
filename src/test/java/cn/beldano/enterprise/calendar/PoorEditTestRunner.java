package cn.beldano.enterprise.calendar;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner whose sandbox also loads the sun.bob.pooredit stand-in (stubs/).
 * Robolectric never takes sun.* classes into its sandbox, so without this PoorEdit would extend
 * the plain android View instead of the sandbox's, and the agenda classes that name it fail to verify.
 */
public class PoorEditTestRunner extends RobolectricTestRunner {

	public PoorEditTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		b.addInstrumentedClass("sun.bob.pooredit.PoorEdit"); // also keeps this sandbox apart from the plain runner's
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
				b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
				b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				return name.startsWith("sun.bob.") || super.shouldAcquire(name);
			}
		};
	}
}
