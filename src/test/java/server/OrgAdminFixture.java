package server;

/** Makes a staff member the administrator of an organisation in the stand-in server's store. */
public final class OrgAdminFixture {

	private OrgAdminFixture() {
	}

	public static void makeAdmin(StandInServer s, int orgId, int umid) {
		synchronized (s.store) {
			s.store.org(orgId).staff.get(umid).type = 0;
		}
	}
}
