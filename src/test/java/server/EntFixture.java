package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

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

	/** The umids inside a live room. */
	public static List<Integer> liveInside(StandInServer s, String roomid) {
		return s.router().meetings.inside(roomid);
	}
}
