/*
 * Checks StringToolKit's conversions between OLE day counts and epoch milliseconds, along with its
 * checks and cleanup of mobile numbers.
 */
package cn.beldano.um3.toolKits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringToolKitTest {

	/** Wire dates are days since 1899-12-30: day 25569 is the epoch, .25 is six hours. */
	@Test
	public void oleDatesCountDaysFrom1899() throws Exception {
		assertEquals(0L, StringToolKit.OLEtoUTC(25569.0).getTime());
		// A quarter day is 6 × 3600 × 1000 = 21,600,000 ms.
		assertEquals(6 * 3600 * 1000L, StringToolKit.OLEtoUTC(25569.25).getTime());
		long t = 1433147400000L; // 2015-06-01 08:30 UTC
		// The value is 1433147400000 / 86400000 = 16587.354166 days, plus 25569 gives
		// 42156.354166.
		assertEquals(42156.354166, StringToolKit.UTCtoOLE(t), 1e-6);
		// A round trip must give back the exact millisecond value.
		assertEquals(t, StringToolKit.OLEtoUTC(StringToolKit.UTCtoOLE(t)).getTime());
	}

	@Test
	public void mobileNumbersAndTheirCountryCode() throws Exception {
		// Eleven digits starting with 13 pass, with or without a leading +86.
		assertTrue(StringToolKit.isMoblieNumber("13812345678"));
		assertTrue(StringToolKit.isMoblieNumber("+8613812345678"));
		// A 12 prefix fails, and so do ten digits.
		assertFalse(StringToolKit.isMoblieNumber("12812345678"));
		assertFalse(StringToolKit.isMoblieNumber("1381234567"));
		// The +86 prefix, the spaces and the dashes are all removed.
		assertEquals("13812345678", StringToolKit.remove86("+86 138-1234-5678"));
		assertEquals("13812345678", StringToolKit.remove86("8613812345678"));
		// A short number that starts with 86 is kept unchanged.
		assertEquals("86123", StringToolKit.remove86("86123"));
		// The middle four digits are replaced with the mask character.
		assertEquals("138****5678", StringToolKit.MaskPhoneNumber("13812345678", "*"));
	}
}
