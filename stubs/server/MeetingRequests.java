package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import server.Buf.In;
import server.Buf.Out;

/**
 * Part of the stand-in for the app's server (see StandInServer): live broadcasts and meetings
 * (cn.beldano.enterprise.protocol Protocol_Live and its handlers, protocol.callmeeting,
 * protocol.voipmeet).
 * 0x95 live: 95 | orgid | umid | sub | [u8 ridLen | roomid] ...; rooms are kept per org with
 * their status (0 not started, 1 live, 2 ended) and the members now inside.
 * 0x8b call meeting: 8b | roomid | umid | sub | u32 msgid | u16 jlen | json [| result].
 * 0x92 VoIP meeting: 92 | orgid | umid | u32 action | u16 jlen | json; the phone bridge itself is
 * a plain stand-in that answers each action as done (status 4000).
 */
final class MeetingRequests {
	private final StandInServer server;
	private final Store store;
	/** Call-meeting rooms: roomid -> umids in the room (the creator first). */
	private final Map<Integer, Set<Integer>> callRooms = new HashMap<>();
	private final Map<Integer, JSONArray> callInvites = new HashMap<>();
	/** Live rooms: roomid -> umids watching now. */
	private final Map<String, Set<Integer>> liveInside = new HashMap<>();
	private int nextCallRoom = 1000;

	MeetingRequests(StandInServer server) {
		this.server = server;
		this.store = server.store;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	boolean handle(int type, byte[] p, StandInServer.Peer from) throws Exception {
		switch (type) {
		case 0x95:
			live(p, from);
			return true;
		case 0x8b:
			callMeeting(p, from);
			return true;
		case 0x92:
			voip(p, from);
			return true;
		default:
			return false;
		}
	}

	// ---- 0x95 live ----

	private static Out liveHead(int orgId, int umid, int sub, String roomid) {
		Out o = Buf.out(0x95).i32(orgId).i32(umid).u8(sub);
		if (roomid != null) {
			byte[] r = roomid.getBytes(Buf.UTF8);
			o.u8(r.length).bytes(r);
		}
		return o;
	}

	private void live(byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p).skip(1);
		int orgId = in.i32();
		int umid = in.i32();
		int sub = in.u8();
		String kind = "live:" + orgId;
		if (sub == 2) { // query -> {count,roomlist}: the rooms the asker made or is invited to
			JSONObject q = OrgRequests.json(in.s16());
			JSONArray a = new JSONArray();
			synchronized (store) {
				for (JSONObject r : store.rows(kind)) {
					boolean mine = r.optInt("createumid") == umid || r.optString("userlist").contains("\"umid\":" + umid);
					int status = q.optInt("status", 3);
					if (mine && (status == 3 || r.optInt("status") == status)) {
						a.put(r);
					}
				}
			}
			from.send(liveHead(orgId, umid, 2, null).s16(new JSONObject().put("count", a.length()).put("roomlist", a).toString()).array());
			return;
		}
		String roomid = in.s8();
		switch (sub) {
		case 0: { // create (0), edit (1), remove (2) -> edittype | jlen | {roomtype,createdate,editdate,userlist} | result
			int edit = in.u8();
			String j = in.left() >= 2 ? in.s16() : "";
			JSONObject r = j.isEmpty() ? new JSONObject() : new JSONObject(j);
			JSONObject row;
			synchronized (store) {
				JSONObject old = store.row(kind, "roomid", roomid);
				if (old != null) {
					store.rows(kind).remove(old);
				}
				String created = old != null ? old.optString("createdate") : now();
				row = new JSONObject(r.toString()).put("roomid", roomid).put("createdate", created).put("editdate", now())
						.put("edittype", edit).put("status", old != null ? old.optInt("status") : 0)
						.put("picurl", r.optString("picmd5")).put("userlist", r.optJSONArray("userlist") != null ? r.getJSONArray("userlist") : new JSONArray());
				if (!row.has("createumid")) {
					row.put("createumid", umid);
				}
				for (String k : new String[] { "roomname", "livedate", "picmd5", "liveaddress" }) {
					if (!row.has(k)) {
						row.put(k, old != null ? old.optString(k) : "");
					}
				}
				if (edit != 2) {
					store.rows(kind).add(row);
				}
			}
			from.send(liveHead(orgId, umid, 0, roomid).u8(edit).s16(new JSONObject().put("roomtype", row.optInt("roomtype"))
					.put("createdate", row.optString("createdate")).put("editdate", row.optString("editdate"))
					.put("userlist", row.getJSONArray("userlist")).toString()).u8(0).array());
			if (edit == 0) { // the invited get a push (0x57 58, type 7; roomtype 1 opens the video meeting)
				JSONArray users = row.getJSONArray("userlist");
				for (int i = 0; i < users.length(); i++) {
					int to = users.getJSONObject(i).optInt("umid");
					if (to != umid) {
						OrgRequests.appPush(server, to, orgId, 7, row);
					}
				}
			}
			return;
		}
		case 3: { // message -> reply {msg,guid} | result; the others inside get sub 4 {msg,guid,sendumid}
			JSONObject m = OrgRequests.json(in.s16());
			from.send(liveHead(orgId, umid, 3, roomid).s16(new JSONObject().put("msg", m.optString("msg"))
					.put("guid", m.optString("guid")).toString()).u8(0).array());
			for (int to : inside(roomid)) {
				if (to != umid) {
					server.push(to, liveHead(orgId, to, 4, roomid).s16(new JSONObject().put("msg", m.optString("msg"))
							.put("guid", m.optString("guid")).put("sendumid", umid).toString()).array());
				}
			}
			return;
		}
		case 5: { // the host starts (1) or ends (2) -> {reason,status} | result; the others get sub 6
			int status = in.u8();
			String reason = OrgRequests.json(in.s16()).optString("reason");
			synchronized (store) {
				JSONObject r = store.row(kind, "roomid", roomid);
				if (r != null) {
					r.put("status", status).put("editdate", now());
				}
			}
			if (status == 1) { // the host is inside the room he starts
				synchronized (liveInside) {
					liveInside.computeIfAbsent(roomid, k -> new LinkedHashSet<>()).add(umid);
				}
			}
			from.send(liveHead(orgId, umid, 5, roomid).s16(new JSONObject().put("reason", reason).put("status", status).toString()).u8(0).array());
			for (int to : inside(roomid)) {
				if (to != umid) {
					server.push(to, liveHead(orgId, to, 6, roomid).u8(status).s16(new JSONObject().put("reason", reason).toString()).array());
				}
			}
			return;
		}
		case 8: { // enter (1) or leave (2) -> status | {reason} | result; the others get sub 9
			int status = in.u8();
			String reason = OrgRequests.json(in.s16()).optString("reason");
			int count;
			synchronized (liveInside) {
				Set<Integer> s = liveInside.computeIfAbsent(roomid, k -> new LinkedHashSet<>());
				if (status == 1) {
					s.add(umid);
				} else {
					s.remove(umid);
				}
				count = s.size();
			}
			from.send(liveHead(orgId, umid, 8, roomid).u8(status).s16(new JSONObject().put("reason", reason).toString()).u8(0).array());
			for (int to : inside(roomid)) {
				if (to != umid) {
					server.push(to, liveHead(orgId, to, 9, roomid).u8(status).s16(new JSONObject().put("reason", reason)
							.put("userumid", umid).put("usercount", count).toString()).array());
				}
			}
			return;
		}
		default:
			StandInServer.log("0x95 sub " + sub + " not served");
		}
	}

	/** The umids now inside a live room. */
	List<Integer> inside(String roomid) {
		synchronized (liveInside) {
			Set<Integer> s = liveInside.get(roomid);
			return s == null ? new ArrayList<Integer>() : new ArrayList<Integer>(s);
		}
	}

	// ---- 0x8b call meeting ----

	private static Out callHead(int roomid, int umid, int sub, int msgid) {
		return Buf.out(0x8b).i32(roomid).i32(umid).u8(sub).i32(msgid);
	}

	private void callMeeting(byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p).skip(1);
		int roomid = in.i32();
		int umid = in.i32();
		int sub = in.u8();
		if (sub == 11 || sub >= 13) { // heartbeat and audio go peer to peer over UDP
			return;
		}
		int msgid = in.i32();
		JSONObject j = in.left() >= 2 ? OrgRequests.json(in.s16()) : new JSONObject();
		switch (sub) {
		case 0: { // create -> {roomname} | result
			int room;
			synchronized (callRooms) {
				room = nextCallRoom++;
				callRooms.put(room, new LinkedHashSet<Integer>());
				callRooms.get(room).add(umid);
				callInvites.put(room, new JSONArray());
			}
			from.send(callHead(room, umid, 0, msgid).s16(new JSONObject().put("roomname", j.optString("roomname")).toString()).u8(0).array());
			return;
		}
		case 1: { // invite -> {invite[{umid,username}]} | result; the invited get sub 3 {reason}
			JSONArray inv = j.optJSONArray("invite") != null ? j.getJSONArray("invite") : new JSONArray();
			synchronized (callRooms) {
				JSONArray all = callInvites.computeIfAbsent(roomid, k -> new JSONArray());
				for (int i = 0; i < inv.length(); i++) {
					JSONObject o = inv.getJSONObject(i);
					all.put(new JSONObject().put("umid", o.optInt("umid")).put("username", o.optString("username")).put("status", 0));
				}
			}
			from.send(callHead(roomid, umid, 1, msgid).s16(new JSONObject().put("invite", inv).toString()).u8(0).array());
			for (int i = 0; i < inv.length(); i++) {
				int to = inv.getJSONObject(i).optInt("umid");
				server.push(to, callHead(roomid, umid, 3, msgid).s16(new JSONObject().put("reason", j.optString("reason")).toString()).array());
			}
			return;
		}
		case 2: { // an invited member answers: status 1 joins; the others get sub 4
			boolean joined = "1".equals(j.optString("status"));
			for (int to : callMembers(roomid)) {
				server.push(to, callHead(roomid, to, 4, msgid).s16(new JSONObject().put("umid", umid).put("username", "")
						.put("reason", j.optString("reason")).put("status", j.optString("status")).toString()).array());
			}
			if (joined) {
				synchronized (callRooms) {
					Set<Integer> s = callRooms.get(roomid);
					if (s != null) {
						s.add(umid);
					}
				}
			}
			return;
		}
		case 7: // the creator ends the room -> result; the others get sub 8 {reason} | result
		case 9: { // a member leaves -> result; the others get sub 10 {reason}
			List<Integer> others = callMembers(roomid);
			synchronized (callRooms) {
				if (sub == 7) {
					callRooms.remove(roomid);
					callInvites.remove(roomid);
				} else if (callRooms.get(roomid) != null) {
					callRooms.get(roomid).remove(umid);
				}
			}
			from.send(callHead(roomid, umid, sub, msgid).i16(0).u8(0).array());
			for (int to : others) {
				if (to != umid) {
					Out o = callHead(roomid, umid, sub + 1, msgid).s16(new JSONObject().put("reason", j.optString("reason")).toString());
					server.push(to, sub == 7 ? o.u8(0).array() : o.array());
				}
			}
			return;
		}
		case 12: { // room info -> {invite[{umid,username,status}]} | result
			JSONArray inv;
			synchronized (callRooms) {
				inv = callInvites.get(roomid);
			}
			from.send(callHead(roomid, umid, 12, msgid).s16(new JSONObject().put("invite", inv == null ? new JSONArray() : inv).toString())
					.u8(inv == null ? 1 : 0).array());
			return;
		}
		default:
			StandInServer.log("0x8b sub " + sub + " not served");
		}
	}

	private List<Integer> callMembers(int roomid) {
		synchronized (callRooms) {
			Set<Integer> s = callRooms.get(roomid);
			return s == null ? new ArrayList<Integer>() : new ArrayList<Integer>(s);
		}
	}

	// ---- 0x92 VoIP meeting ----

	private void voip(byte[] p, StandInServer.Peer from) throws Exception {
		In in = new In(p).skip(1);
		int orgId = in.i32();
		int umid = in.i32();
		int action = in.i32();
		JSONObject j = OrgRequests.json(in.s16());
		String meetId = j.optString("meetId", "");
		if (meetId.isEmpty()) {
			meetId = String.valueOf(store.newId());
		}
		from.send(Buf.out(0x92).u8(0).i32(orgId).i32(umid).i32(action).s16(new JSONObject().put("status", "4000")
				.put("reqId", String.valueOf(store.newId())).put("action", String.valueOf(action)).put("content", meetId).toString()).array());
	}
}
