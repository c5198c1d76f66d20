/*
 * Packs a byte payload into a frame with UmPackager, checks that the frame holds the SimpleCrypto
 * cipher of it and ends with UmEnd, then unpacks it back with a second packager; a string is also
 * round-tripped through SimpleCrypto.
 */
package cn.beldano.um3.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import cn.beldano.um3.toolKits.SimpleCrypto;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UmPackagerCryptoTest {

	/** The frame carries the ciphered payload; the receiving packager gives the plain bytes back. */
	@Test
	public void cipheredFrameRoundTrip() throws Exception {
		byte[] plain = { 0x08, 0x39, 0x30, 0, 0, 0x0b, '1', '3', '8', '0', '0', '1', '3', '8', '0', '0', '0', 0x33 };
		byte[] frame = new UmPackager().pack(plain, 0, plain.length);
		// The payload is read from offset 5 with the plain length, so the ciphertext must be
		// exactly as long as the input.
		byte[] payload = Arrays.copyOfRange(frame, 5, 5 + plain.length);
		assertFalse(Arrays.equals(plain, payload));
		assertArrayEquals(SimpleCrypto.encrypt2(plain), payload);
		assertEquals(UmPackager.UmEnd, frame[frame.length - 1]);
		// A fresh packager is fed the whole frame at once.
		byte[] received = new UmPackager().appendData(frame, 0, frame.length).unpack(true);
		assertArrayEquals(plain, received);
		assertEquals("13800138000", SimpleCrypto.decryptToString(SimpleCrypto.encryptString("13800138000")));
	}
}
