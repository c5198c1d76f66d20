package server;

import org.json.JSONObject;

/** Organisation data put straight into the stand-in server's store for the enterprise screen tests. */
public final class OrgFixture {

	private OrgFixture() {
	}

	public static void makeAdmin(StandInServer s, int orgId, int umid) {
		synchronized (s.store) {
			s.store.org(orgId).staff.get(umid).type = 0;
		}
	}

	/** One function module of the organisation (H:getorguserfunction's data rows). */
	public static void addFunction(StandInServer s, int orgId, JSONObject row) {
		synchronized (s.store) {
			s.store.rows("function:" + orgId).add(row);
		}
	}
}
