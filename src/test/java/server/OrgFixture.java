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

	/** A top-level department of the organisation. */
	public static void addDept(StandInServer s, int orgId, String no, String name) {
		synchronized (s.store) {
			Store.Dept d = new Store.Dept();
			d.no = no;
			d.name = name;
			s.store.org(orgId).depts.put(no, d);
		}
	}

	public static void moveToDept(StandInServer s, int orgId, int umid, String no) {
		synchronized (s.store) {
			s.store.org(orgId).staff.get(umid).dept = no;
		}
	}
}
