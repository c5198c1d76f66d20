/*
 * Drives the circle screens under Robolectric against the loopback server that EntServer starts,
 * and adds a third server user for each test. Screens are built with the intent extras their
 * callers pass and their buttons are clicked. await then pumps the main looper until replies
 * handled on network threads have reached the screens. The tests switch identity through as, which
 * changes the umid that later requests carry. Server state is read back through members, which
 * puts a temporary listener on the shared getcirclemember protocol object. Several tests pause
 * their screens at the end so the listeners those screens registered leave the shared protocol
 * maps.
 */
package cn.beldano.um3.ui.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.beldano.enterprise.activity.EntServer;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.CircleBean;
import cn.beldano.um3.data.circle.CircleMember;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetOneCircleAllMember;
import cn.beldano.umlxe.R;
import server.CoreFixture;

/** Circles against the stand-in server: create, add members, rename, quit; apply and accept. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobTest {

	/**
	 * Created in setUp and stopped in tearDown, once for every test.
	 */
	private EntServer s;
	private MyApp app;
	/**
	 * Umid of a third server user, added after login; its phone number is the one in the second
	 * member string passed to RepairCircleMember.
	 */
	private int third;

	@Before
	public void setUp() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		s = new EntServer(); // logged in as s.me; s.peer is a colleague
		third = CoreFixture.addUser(s.server, "13800000003");
		app.myName = "小王";
	}

	@After
	public void tearDown() {
		s.stop();
	}

	/**
	 * Rewrites the umid on the local self record, so requests made after this call go out as that
	 * user; no new login takes place.
	 */
	private static void as(int umid) {
		DataManager.getInstance().mySelf().setUMId(umid);
	}

	/** Runs the main looper until the condition holds (network replies arrive on other threads). */
	static void await(Callable<Boolean> done) throws Exception {
		// At most 200 rounds of idle plus a 25 ms sleep, so the wait runs about five seconds plus
		// the time the idles take before the final check decides.
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// The condition is checked once more after the loop, so one that turns true only in the
		// last round still passes, and one that never does fails here.
		assertTrue(done.call());
	}

	private int createCircle(String name) throws Exception {
		// A new-circle intent: isnew and mode true, a type and an index. blankCircleNameIsRefused
		// builds the same intent.
		Intent in = new Intent(app, Circle_Name.class).putExtra("isnew", true).putExtra("mode", true)
				.putExtra("type", "朋友").putExtra("index", 3);
		final Circle_Name a = Robolectric.buildActivity(Circle_Name.class, in).setup().get();
		EditText nameText = (EditText) a.findViewById(R.id.name);
		nameText.setText(name);
		shadowOf(a).setCurrentFocus(nameText); // the typed-in field has focus (Robolectric reports only what is set here)
		a.findViewById(R.id.tv_next).performClick();
		// Either outcome ends the wait, and the toast below tells which one happened.
		await(() -> shadowOf(a).peekNextStartedActivity() != null || a.isFinishing());
		// Returns -1 unless the latest toast is the success message. The id then comes from the
		// started intent, which circleIdOf also maps to -1 when nothing was started.
		return ShadowToast.getTextOfLatestToast().equals("圈子创建成功，请添加成员") ? circleIdOf(a) : -1;
	}

	private static int circleIdOf(Circle_Name a) {
		// peekNextStartedActivity leaves the intent in the queue, so it can be read twice here. A
		// missing intent and a missing circleId extra both give -1.
		return shadowOf(a).peekNextStartedActivity() == null ? -1
				: shadowOf(a).peekNextStartedActivity().getIntExtra("circleId", -1);
	}

	private List<Object> members(int circleId) throws Exception {
		final List<List<Object>> got = new ArrayList<List<Object>>();
		// Registered under the key "test" in the protocol's shared handler map and removed after
		// the first reply, so later calls do not feed this list.
		app.getcirclemember.ehMap.put("test", new Protocol_GetOneCircleAllMember.EventHandler() {
			public void onGetAllCircleMember(int result, List<Object> list, int id, int version) {
				got.add(list);
			}
		});
		app.getcirclemember.getAllCircleMember(0, circleId, 0);
		// Only the first reply list is returned. If no reply comes, await fails before got.get(0)
		// is reached.
		await(() -> !got.isEmpty());
		app.getcirclemember.ehMap.remove("test");
		return got.get(0);
	}

	private static List<Integer> umids(List<Object> members) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object o : members) {
			// Each element is cast to CircleMember. The order is that of the server's reply, which
			// the quit test compares exactly.
			ids.add(((CircleMember) o).getUserumid());
		}
		return ids;
	}

	@Test
	public void createAddRenameQuit() throws Exception {
		int id = createCircle("周末球友");
		// -1 means createCircle saw no success toast or no started screen.
		assertNotEquals(-1, id);

		// Adds two members in one call. The name strings carry the phone numbers of s.peer and
		// third, in the same order as the umid list, so the creator plus these two make the three
		// members checked below.
		app.repaircirclemember.RepairCircleMember(1, id, Arrays.asList("小王:::::13800000002::::::::",
				"小李:::::13800000003::::::::"), Arrays.asList(s.peer, third), 0);
		assertEquals(3, members(id).size());

		CircleBean cb = new CircleBean();
		cb.setCircleid(id);
		cb.setCircleName("周末球友");
		// With isnew false and a circlebean1 extra, the same screen renames the circle, as the
		// toast awaited below confirms.
		Intent rename = new Intent(app, Circle_Name.class).putExtra("isnew", false).putExtra("mode", true)
				.putExtra("circlebean1", cb);
		Circle_Name r = Robolectric.buildActivity(Circle_Name.class, rename).setup().get();
		EditText nameText = (EditText) r.findViewById(R.id.name);
		nameText.setText("周日球友");
		shadowOf(r).setCurrentFocus(nameText);
		r.findViewById(R.id.tv_next).performClick();
		await(() -> "重命名成功!".equals(ShadowToast.getTextOfLatestToast()));

		// the colleague quits
		as(s.peer);
		// Kept in line with the rename, because the quit toast expected below carries the new
		// name.
		cb.setCircleName("周日球友");
		cb.setUserType(0);
		final Circle_Board_New board = Robolectric.buildActivity(Circle_Board_New.class,
				new Intent(app, Circle_Board_New.class).putExtra("circleBean", cb)).setup().get();
		// The click opens a confirmation dialog, and its positive button sends the quit.
		board.findViewById(R.id.board).performClick();
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> board.isFinishing());
		assertEquals("退出周日球友群组成功", ShadowToast.getTextOfLatestToast());
		// Moves the main looper's clock 11 s on, so any timeout of up to 11 s still scheduled
		// there runs now. The next check shows that none of them replaced the success toast.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
		assertEquals("退出周日球友群组成功", ShadowToast.getTextOfLatestToast()); // no timeout toast later
		// An exact list: the owner first, then the third user, with s.peer gone.
		assertEquals(Arrays.asList(s.me, third), umids(members(id)));
	}

	@Test
	public void aRefusedQuitCanBeTriedAgain() throws Exception {
		int id = createCircle("夜跑");
		CircleBean cb = new CircleBean();
		cb.setCircleid(id);
		cb.setCircleName("夜跑");
		cb.setUserType(0);
		as(s.peer); // the colleague has already left the circle: the server refuses the quit
		ActivityController<Circle_Board_New> c = Robolectric.buildActivity(Circle_Board_New.class,
				new Intent(app, Circle_Board_New.class).putExtra("circleBean", cb)).setup();
		c.get().findViewById(R.id.board).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "退出群组失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		// After a refused quit the board control is enabled again, so the user can try again.
		assertTrue(c.get().findViewById(R.id.board).isEnabled());
		c.pause(); // its listeners leave the shared protocol maps
	}

	@Test
	public void theLetterBarWhileTheMembersLoad() throws Exception {
		int id = createCircle("登山");
		ActivityController<Circle_Member_List> c = Robolectric.buildActivity(Circle_Member_List.class,
				new Intent(app, Circle_Member_List.class).putExtra("circleid", id).putExtra("circlename", "登山"))
				.setup();
		final Circle_Member_List a = c.get();
		a.onTouchingLetterChanged("D"); // no member shown yet
		// A count of 1 is the creator alone, since no members were added to this circle. The
		// letter touched before loading must not keep the list from filling.
		await(() -> a.adapter != null && a.adapter.getCount() == 1);
		c.pause();
	}

	@Test
	public void theOwnerDeletesAMemberFoundBySearch() throws Exception {
		int id = createCircle("羽毛球");
		app.repaircirclemember.RepairCircleMember(1, id, Arrays.asList("小王:::::13800000002::::::::",
				"小李:::::13800000003::::::::"), Arrays.asList(s.peer, third), 0);
		assertEquals(3, members(id).size());

		Intent in = new Intent(app, Circle_AdminMember.class).putExtra("circleId", id).putExtra("role", 1)
				.putExtra("usercount", 3).putExtra("circlename", "羽毛球");
		final Circle_AdminMember a = Robolectric.buildActivity(Circle_AdminMember.class, in).setup().get();
		// Three rows: the creator plus the two members added above.
		await(() -> a.adapter != null && a.adapter.getCount() == 3);
		// a refetch the screen starts (after it renames me in the circle) rebuilds the list: let it land first
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		((EditText) a.findViewById(R.id.searchBox_addressBook)).setText("小李");
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // the screen waits 50 ms after typing
		// Only the row that matches the search text remains.
		await(() -> a.adapter.getCount() == 1);

		// the only row found is an ordinary member: its delete area asks to confirm
		View row = a.adapter.getView(0, null, (ListView) a.findViewById(R.id.list));
		// The row is built directly by the adapter, so its holder can be clicked without the
		// ListView laying out any rows.
		row.findViewById(R.id.holder).performClick();
		// The toast refusing to delete an admin must not be the latest one for an ordinary member.
		assertNotEquals("管理员不能删除", ShadowToast.getTextOfLatestToast());
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("确定要删除“小李”吗？", shadowOf(dlg).getMessage().toString());
	}

	@Test
	public void applyAndOwnerAccepts() throws Exception {
		int id = createCircle("读书会");
		CircleBean cb = new CircleBean();
		cb.setCircleid(id);
		cb.setCircleName("读书会");
		cb.setCircletype(3);

		// Saved before switching identity, because the accept step must run as the circle's
		// creator.
		int owner = s.me;
		as(s.peer);
		Circle_Apply apply = Robolectric.buildActivity(Circle_Apply.class,
				new Intent(app, Circle_Apply.class).putExtra("circleBean", cb)).setup().get();
		((EditText) apply.findViewById(R.id.circle_msg)).setText("我是小王");
		apply.findViewById(R.id.apply).performClick();
		await(() -> "申请已发送".equals(ShadowToast.getTextOfLatestToast()));

		as(owner); // the owner accepts as the circle request list does
		// Accepts through the protocol object directly, naming s.peer as the applicant. The wait
		// below passes once the server lists him as a member.
		app.applyaddesincircle.ApplyAddedInCircle(2, id, "", 0, s.peer);
		await(() -> umids(members(id)).contains(s.peer));
	}

	/** A reply to a new introduction that neither saves nor refuses it leaves 确定 and the field usable. */
	@Test
	public void anIntroductionReplyOfAnotherCodeFreesTheScreen() throws Exception {
		CircleBean cb = new CircleBean();
		// This test creates no circle; id 5 only has to match the reply crafted below.
		cb.setCircleid(5);
		cb.setCircleIntroduce("每周六踢球");
		ActivityController<Circle_Indroduce> c = Robolectric.buildActivity(Circle_Indroduce.class,
				new Intent(app, Circle_Indroduce.class).putExtra("circlebean", cb)).setup();
		Circle_Indroduce a = c.get();
		// the stand-in answers 0 or 1 only: its answer is taken aside, and one with code 2 follows
		final List<Integer> answered = new ArrayList<Integer>();
		// Puts this handler under the screen's own key, so the server's real answer is recorded
		// here instead of being handled by the screen.
		app.circlerename.ehMap.put("Circle_Indroduce", new Protocol_CircleRename.EventHandler() {
			public void onCircleRenamed(int umid, int circleId, int packId, int result) {
				answered.add(result);
			}
		});
		((EditText) a.findViewById(R.id.circle_introduce_content)).setText("每周六下午踢球");
		a.findViewById(R.id.titlebar_right_button).performClick();
		await(() -> !answered.isEmpty());
		// While the screen has had no answer of its own, its confirm button stays disabled.
		assertFalse(a.findViewById(R.id.titlebar_right_button).isEnabled());
		app.circlerename.ehMap.put("Circle_Indroduce", a);
		// 14 bytes, little-endian: the protocol's type byte, then the umid, the circle id and a
		// packet id as 4-byte ints (13 bytes so far), and a final result byte of 2.
		final byte[] reply = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
				.put(app.circlerename.type()).putInt(s.me).putInt(5).putInt(0).put((byte) 2).array();
		Thread net = new Thread(() -> app.circlerename.parse(reply, reply.length)); // as the connection's thread
		net.start();
		// join makes sure parse has returned before the main looper runs what parse posted.
		net.join();
		// Runs the work parse posted to the main thread, including the toast and the re-enabled
		// controls checked below.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("服务器异常!", ShadowToast.getTextOfLatestToast());
		assertTrue(a.findViewById(R.id.titlebar_right_button).isEnabled());
		assertTrue(a.findViewById(R.id.circle_introduce_content).isEnabled());
		c.pause(); // its listener leaves the shared protocol map
	}

	@Test
	public void blankCircleNameIsRefused() {
		Intent in = new Intent(app, Circle_Name.class).putExtra("isnew", true).putExtra("mode", true)
				.putExtra("type", "朋友").putExtra("index", 3);
		Circle_Name a = Robolectric.buildActivity(Circle_Name.class, in).setup().get();
		((EditText) a.findViewById(R.id.name)).setText("");
		// The toast is checked right after the click with no wait, so the refusal comes before any
		// network reply.
		a.findViewById(R.id.tv_next).performClick();
		assertEquals("圈子名称不能为空", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity takes the queued intent. null means no next screen was started.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
