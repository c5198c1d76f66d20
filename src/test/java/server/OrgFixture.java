package server;

/** Organisation data put straight into the stand-in server's store for the enterprise screen tests. */
public final class OrgFixture {

	private OrgFixture() {
	}

	public static void makeAdmin(StandInServer s, int orgId, int umid) {
		synchronized (s.store) {
			s.store.org(orgId).staff.get(umid).type = 0;
		}
	}
}
