// Stand-in for the Android desugar runtime's ThrowableExtension, which dex-compiled code calls in
// place of Throwable.printStackTrace().
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
