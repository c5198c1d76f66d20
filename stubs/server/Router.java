package server;

/**
 * Part of the stand-in for the app's server (see StandInServer): hands each request to the
 * part that serves its type byte.
 */
final class Router {
	final StandInServer server;
	final CoreRequests core;
	final OrgRequests org;
	final OrgJsonRequests orgJson;
	final CircleRequests circles;
	final WorkRequests work;
	final BusinessRequests business;
	final WorkJsonRequests workJson;
	final CrmJsonRequests crmJson;
	final MeetingRequests meetings;
	final UmlxRequests umlx;

	Router(StandInServer server) {
		this.server = server;
		core = new CoreRequests(server);
		org = new OrgRequests(server);
		orgJson = new OrgJsonRequests(server);
		circles = new CircleRequests(server);
		work = new WorkRequests(server);
		business = new BusinessRequests(server);
		workJson = new WorkJsonRequests(server);
		crmJson = new CrmJsonRequests(server);
		meetings = new MeetingRequests(server);
		umlx = new UmlxRequests(server);
	}

	void handle(byte[] p, StandInServer.Peer from) throws Exception {
		int type = p[0] & 0xff;
		if (type == 0x57) {
			int mode = p.length > 5 ? p[5] & 0xff : -1;
			if (!org.handle(mode, p, from) && !orgJson.handle(mode, p, from) && !workJson.handle(mode, p, from)
					&& !crmJson.handle(mode, p, from)) {
				StandInServer.log("0x57 mode " + mode + " not served");
			}
			return;
		}
		if (core.handle(type, p, from) || circles.handle(type, p, from) || work.handle(type, p, from)
				|| business.handle(type, p, from) || meetings.handle(type, p, from)
				|| umlx.handle(type, p, from)) {
			return;
		}
		StandInServer.log("type " + type + " not served");
	}

	static int le32(byte[] b, int off) {
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}
}
