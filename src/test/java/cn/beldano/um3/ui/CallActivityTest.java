/*
 * Robolectric tests for the call screen, the call log and a contact card. UMService.onGetAudioMsg
 * acts as an incoming invite, and the CallActivity intent it starts drives the screen tests. The
 * shown helper decides visibility by walking up the parent chain. EmptyCallLog and
 * OneNumberContact stand in for the platform content providers. EmptyCallLog records, in a static
 * list, every cursor it returns, and that list outlives a single test. Static state also lives in
 * ContactAdapter.userList and the DataManager singleton, which one test resets in a finally block.
 */
package cn.beldano.um3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.beldano.um3.adapter.ContactAdapter;
import cn.beldano.um3.data.CallLogDBAdapter;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.UMer;
import cn.beldano.um3.data.User;
import cn.beldano.um3.protocol.Protocol_audio;
import cn.beldano.um3.service.UMService;
import cn.beldano.umlxe.R;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	@Test
	public void callInviteOpensTheCallScreenAndHangUpEndsIt() {
		// create() runs only onCreate, which is enough for onGetAudioMsg to be called directly.
		UMService s = Robolectric.buildService(UMService.class).create().get();
		s.onGetAudioMsg(1002, 1, 0, Protocol_audio.RoleType.ResponseRole);
		Intent invite = shadowOf(s).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), invite.getComponent().getClassName());
		// getIntExtra defaults to 0, so an intent with no type extra fails this check instead of
		// passing.
		assertEquals(7, invite.getIntExtra("type", 0));

		CallActivity call = Robolectric.buildActivity(CallActivity.class, invite).setup().get();
		call.findViewById(R.id.refuseOrHangUp_call).performClick();
		// Idling the main looper for 5 seconds also runs tasks posted with delays up to that long,
		// so a delayed finish has happened before the check.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(call.isFinishing());
	}

	@Test
	public void theScreenMayTurnOffAgainOnceTheCallHasEnded() {
		UMService s = Robolectric.buildService(UMService.class).create().get();
		s.onGetAudioMsg(1002, 1, 0, Protocol_audio.RoleType.ResponseRole);
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
				shadowOf(s).getNextStartedActivity()).setup();
		// getLatestWakeLock is the most recently created wake lock, here the one taken while the
		// invite screen is up.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld()); // the ringing call keeps the screen lit
		screen.get().findViewById(R.id.refuseOrHangUp_call).performClick();
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		// The wake lock is checked only after the screen has gone through pause, stop and destroy.
		screen.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void anOutgoingCallShowsHangUpButNoAnswerOrRefuse() {
		DataManager.getInstance().mySelf().setKey("13800000001"); // not the callee's number
		// Every data source gets a 1000 ms duration and a preparation delay of 0, so the media
		// player can prepare instead of failing on an unknown source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the ringback tone plays
		Intent out = new Intent().putExtra("number", "13800000002").putExtra("name", "李四").putExtra("umid", 1002).putExtra("type", 6);
		// Only create() runs, so the checks see the button visibility set while the screen is
		// created.
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, out).create();
		try {
			CallActivity call = screen.get();
			assertFalse(shown(call.findViewById(R.id.answer_call)));
			assertFalse(shown(call.findViewById(R.id.refuseOrHangUp_call)));
			assertTrue(shown(call.findViewById(R.id.calling_end_or_hangup_btn)));
		} finally {
			screen.destroy();
			// The singleton's key is reset even when an assertion fails, so it does not carry into
			// other tests.
			DataManager.getInstance().mySelf().setKey("");
		}
	}

	/** Whether the view and every view that holds it are visible. */
	private static boolean shown(View v) {
		// The loop stops at the first parent that is not a View, such as the view root, or at null
		// for a detached view. A view with no parents is judged by its own visibility alone.
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			// Both INVISIBLE and GONE, on the view or any ancestor, count as not shown.
			if (v.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void anInviteComingOverUdpAndTcpOpensOneCallScreen() {
		UMService s = Robolectric.buildService(UMService.class).create().get();
		s.onGetAudioMsg(1002, 1, 0, Protocol_audio.RoleType.ResponseRole);
		s.onGetAudioMsg(1002, 1, 0, Protocol_audio.RoleType.ResponseRole); // before the screen is created
		assertEquals(CallActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// The first call to getNextStartedActivity consumed the single start, so null here proves
		// the second invite started no second screen.
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	/** The phone's call log, with no calls in it; keeps the lists it hands out. */
	public static class EmptyCallLog extends ContentProvider {
		/**
		 * The list is static, so it is shared by every provider instance and subclass. Only the
		 * test that counts cursors clears it.
		 */
		static final List<Cursor> handedOut = new ArrayList<Cursor>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has the caller's projection as its columns and no rows, which is an empty
			// call log.
			MatrixCursor c = new MatrixCursor(projection);
			handedOut.add(c);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The call log screen, shown and then closed: it closes without a crash. */
	@Test
	public void callLogScreenClosesAfterItWasShown() {
		// Registering under CallLog.AUTHORITY sends the screen's call-log queries to EmptyCallLog.
		Robolectric.setupContentProvider(EmptyCallLog.class, CallLog.AUTHORITY);
		Robolectric.buildActivity(CallLogActivity.class).setup().pause().stop().destroy();
	}

	/** Switching the call log's tabs lets go of the lists no longer shown. */
	@Test
	public void callLogLetsGoOfTheListsNoLongerShown() {
		Robolectric.setupContentProvider(EmptyCallLog.class, CallLog.AUTHORITY);
		// The list is cleared because cursors from earlier tests in the same sandbox would
		// otherwise be counted.
		EmptyCallLog.handedOut.clear();
		CallLogActivity log = Robolectric.buildActivity(CallLogActivity.class).setup().get();
		log.findViewById(R.id.missedTab_callLog).performClick();
		log.findViewById(R.id.allTab_callLog).performClick();
		int open = 0;
		for (Cursor c : EmptyCallLog.handedOut) {
			open += c.isClosed() ? 0 : 1;
		}
		// Cursors handed out and then closed add 0 to the count. With three or more queries, all
		// but two must have been closed.
		assertEquals(2, open); // the one the change observer watches and the one shown
	}

	/** A tap on a call in the call log calls that number again. */
	@Test
	public void tappingACallInTheCallLogCallsItsNumber() {
		Robolectric.setupContentProvider(EmptyCallLog.class, CallLog.AUTHORITY);
		CallLogDBAdapter store = new CallLogDBAdapter(MyApp.myApp);
		// The store is opened before the insert, so the row exists when the screen loads its list.
		store.open();
		store.insertData("李四", "13800000002", 1, 30, System.currentTimeMillis(), 0, 0, 1);
		ListView list = Robolectric.buildActivity(CallLogActivity.class).setup().get().findViewById(R.id.callLogList_callLog);
		// performItemClick is given no view, position 0 and id 0, so it fires the click listener
		// for the first row.
		list.performItemClick(null, 0, 0);
		// The call is started on the application, so it is read from the shadow of MyApp.myApp and
		// not from the activity.
		assertEquals("13800000002", shadowOf(MyApp.myApp).getNextStartedActivity().getStringExtra("number"));
	}

	/** A phone contact's card, after its second number was removed in the contacts editor, no longer shows it. */
	@Test
	public void aNumberRemovedInTheContactsEditorLeavesTheCard() {
		User li = new User();
		li.setId(5);
		UMer second = new UMer();
		second.setKey("13800000003");
		// Only the second number is set, so the card's second call row has something to show
		// before the editor result arrives.
		li.setUmer2(second);
		// The static list is replaced outright, so state left by other tests cannot add users to
		// it.
		ContactAdapter.userList = new ArrayList<User>(Arrays.asList(li));
		// The user's id 5 matches the _id of the one row that OneNumberContact returns.
		Robolectric.setupContentProvider(OneNumberContact.class, ContactsContract.AUTHORITY);
		IntroductionActivity card = Robolectric.buildActivity(IntroductionActivity.class, new Intent().putExtra("tag", 0)).setup().get();
		assertTrue(shown(card.findViewById(R.id.intro_tbl_call_2)));
		// onActivityResult is called directly, with request code 0, RESULT_OK and no data intent.
		card.onActivityResult(0, Activity.RESULT_OK, null); // back from the editor
		assertFalse(shown(card.findViewById(R.id.intro_tbl_call_2)));
	}

	/** The phone's contacts: 李四 (id 5) with the one number 13800000002. */
	public static class OneNumberContact extends EmptyCallLog {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {"_id", "display_name", "data1"});
			c.addRow(new Object[] {5, "李四", "13800000002"});
			return c;
		}
	}
}
