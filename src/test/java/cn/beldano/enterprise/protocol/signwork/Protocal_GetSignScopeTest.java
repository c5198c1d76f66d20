/*
 * Checks that Protocal_GetSignScope stores a successful reply's JSON in the signscope preferences
 * under the key orgid_umid, and leaves it alone when a reply reports failure. reply builds the
 * little-endian packet: lead byte 0x57, umid, the byte 65, orgid, result, a two-byte length and
 * UTF-8 JSON.
 */
package cn.beldano.enterprise.protocol.signwork;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.beldano.um3.data.MyApp;

@RunWith(RobolectricTestRunner.class)
public class Protocal_GetSignScopeTest {

	private static byte[] reply(int umid, int orgid, int result, String json) throws Exception {
		byte[] j = json.getBytes("UTF-8");
		ByteBuffer b = ByteBuffer.allocate(1 + 4 + 1 + 4 + 1 + 2 + j.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0x57).putInt(umid).put((byte) 65).putInt(orgid).put((byte) result).putShort((short) j.length).put(j);
		return b.array();
	}

	/** SignWorkMain reads prefs "signscope" key orgid_umid; the server's area must land there. */
	@Test
	public void serverAreaIsWhatSignInChecksAgainst() throws Exception {
		MyApp.myApp = (MyApp) RuntimeEnvironment.getApplication();
		String area = "{\"signlatitude\":31.2,\"signlongitude\":121.5,\"signscope\":300,\"workstart\":\"09:00\",\"workend\":\"18:00\"}";
		byte[] ok = reply(345, 12, 0, area);
		new Protocal_GetSignScope().parse(ok, ok.length);

		// For orgid 12 and umid 345 the key is 12_345.
		String stored = MyApp.myApp.getSharedPreferences("signscope", 0).getString("12_345", "");
		assertEquals(300, new JSONObject(stored).optDouble("signscope", 0), 0);

		// Result 1, carrying a different scope, must not overwrite the stored area.
		byte[] failed = reply(345, 12, 1, "{\"signscope\":5}");
		new Protocal_GetSignScope().parse(failed, failed.length);
		assertEquals(stored, MyApp.myApp.getSharedPreferences("signscope", 0).getString("12_345", ""));
	}
}
