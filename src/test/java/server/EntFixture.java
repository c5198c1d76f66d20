package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

/** Reads what the stand-in server stored for the enterprise screen tests. */
public final class EntFixture {

	private EntFixture() {
	}

	/** A copy of the stored rows of one kind ("crm:org", "crmlabeluser:org", "live:org", ...). */
	public static List<JSONObject> rows(StandInServer s, String kind) {
		synchronized (s.store) {
			return new ArrayList<JSONObject>(s.store.rows(kind));
		}
	}

	/** Stores a row of one kind, as another device or the admin web page would ("page:org", ...). */
	public static void add(StandInServer s, String kind, JSONObject row) {
		synchronized (s.store) {
			s.store.rows(kind).add(row);
		}
	}

	/** Stores a row of one kind in place of the rows of its umid, as the server does for a saved page. */
	public static void put(StandInServer s, String kind, JSONObject row) {
		synchronized (s.store) {
			s.store.rows(kind).removeIf(r -> r.optInt("umid") == row.optInt("umid"));
			s.store.rows(kind).add(row);
		}
	}

	/** A circle of these members, the first its owner, in the owner's organisation; returns its id. */
	public static int addCircle(StandInServer s, String name, int... members) {
		synchronized (s.store) {
			Store.Circle c = new Store.Circle();
			c.id = s.store.nextCircle++;
			c.name = name;
			c.creator = members[0];
			for (Store.Org o : s.store.orgs.values()) {
				if (o.staff.containsKey(members[0])) {
					c.orgId = o.id;
				}
			}
			for (int m : members) {
				c.members.put(m, CircleRequests.content(s.store.user(m)));
				c.userTypes.put(m, m == members[0] ? 1 : 0);
			}
			s.store.circles.put(c.id, c);
			return c.id;
		}
	}

	/** A text message of a member kept in a circle's history, as one sent there. */
	public static void addCircleMessage(StandInServer s, int circleId, int sender, String text) {
		synchronized (s.store) {
			Store.Circle c = s.store.circles.get(circleId);
			Store.CircleMsg m = new Store.CircleMsg();
			m.id = c.msgs.size() + 1;
			m.sender = sender;
			m.text = text;
			m.ex = new byte[0];
			m.uuid = new byte[16];
			m.uuid[0] = (byte) m.id;
			m.time = System.currentTimeMillis() - 60000 + m.id;
			c.msgs.add(m);
		}
	}

	/** The messages sent in a circle, each as "type:text". */
	public static List<String> circleMessages(StandInServer s, int circleId) {
		List<String> l = new ArrayList<String>();
		synchronized (s.store) {
			for (Store.CircleMsg m : s.store.circles.get(circleId).msgs) {
				l.add(m.type + ":" + m.text);
			}
		}
		return l;
	}

	/** An uploaded file by its remote name (md5), or null. */
	public static byte[] file(StandInServer s, String name) {
		synchronized (s.store) {
			return s.store.files.get(name);
		}
	}

	/** Whether a call-meeting room is still open (made and not yet ended). */
	public static boolean callRoomOpen(StandInServer s, int roomid) {
		Map<Integer, ?> rooms = ReflectionHelpers.getField(s.router().meetings, "callRooms");
		synchronized (rooms) {
			return rooms.containsKey(roomid);
		}
	}

	/** The umids inside a live room. */
	public static List<Integer> liveInside(StandInServer s, String roomid) {
		return s.router().meetings.inside(roomid);
	}
}
