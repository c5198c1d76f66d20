/*
 * Checks that EProtocol_CallmeetingBus routes each parsed packet by its sub-type byte to the
 * matching handler: 0 to room creation, 8 to stopping a meeting and 9 to quitting one. A handler
 * is registered in each protocol's event map, three packets built by packet are parsed in turn,
 * and the collected strings must show one call each, in order, with fields read from the packet.
 */
package cn.beldano.enterprise.protocol.callmeeting;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EProtocol_CallmeetingBusTest {

	private static final int ROOM = 0x0102;
	private static final int UMID = 0x0A0B0C0D;

	/** 8b | roomid | umid | sub | msgid | jlen | json | result */
	private static byte[] packet(int sub, String json, int result) {
		byte[] j = json.getBytes();
		// The size is the sum of the fields. For the create packet's 21-byte JSON that is
		// 1+4+4+1+4+2+21+1 = 38 bytes, all little-endian.
		ByteBuffer b = ByteBuffer.allocate(1 + 4 + 4 + 1 + 4 + 2 + j.length + 1).order(ByteOrder.LITTLE_ENDIAN);
		// The message id is fixed at 77, and none of the handlers here look at it.
		b.put((byte) 0x8b).putInt(ROOM).putInt(UMID).put((byte) sub).putInt(77).putShort((short) j.length).put(j)
				.put((byte) result);
		return b.array();
	}

	@Test
	public void eachSubTypeReachesItsHandler() {
		EProtocol_CallmeetingBus bus = new EProtocol_CallmeetingBus();
		final List<String> heard = new ArrayList<String>();
		bus.createroom.event.put("t", new EProtocol_CreateMeetingRoom.ICreateMeetingRoom() {
			public void onCreateMeetingRoom(int msgid, int roomid, String name, int result) {
				heard.add("create " + roomid + " " + name);
			}
		});
		bus.stop_meeting.event.put("t", new EProtocol_StopCallMeeting.IStopCallMeeting() {
			public void onStopCallMeeting(int msgid, int roomid, int result, int umid, int type, String reason) {
				heard.add("stop " + type + " " + reason);
			}
		});
		bus.quit_meeting.event.put("t", new EProtocol_QuitCallMeeting.IQuitCallMeeting() {
			public void onQuitCallMeeting(int msgid, int roomid, int result, int umid, int type, String reason) {
				heard.add("quit " + type + " " + umid);
			}
		});

		byte[] create = packet(0, "{\"roomname\":\"weekly\"}", 0);
		byte[] stop = packet(8, "{\"reason\":\"done\"}", 0);
		// The quit packet carries no JSON, so its length is 0, yet its handler must still get the
		// umid from the header.
		byte[] quit = packet(9, "", 0);
		bus.parse(create, create.length);
		bus.parse(stop, stop.length);
		bus.parse(quit, quit.length);

		// The checks follow parse directly, so each handler must have been called before parse
		// returned.
		assertEquals(3, heard.size());
		assertEquals("create " + ROOM + " weekly", heard.get(0));
		assertEquals("stop 8 done", heard.get(1));
		assertEquals("quit 9 " + UMID, heard.get(2));
	}
}
