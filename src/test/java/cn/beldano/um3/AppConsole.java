package cn.beldano.um3;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import cn.beldano.enterprise.calendar.PoorEditTestRunner;
import cn.beldano.enterprise.view.pulltorefresh.PullToRefreshView;
import cn.beldano.um3.ui.ActivateMainActivity;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from its launcher and prints what each screen shows (the
 * visible texts of its view tree), then each screen it moves to. It stands in for the phone: a
 * tab host's current tab shows its screen, clicks land as a finger's would, keys go to the shown
 * dialog or screen, results go back, sounds load, alarms come due. Commands on standard input:
 * {@code type <id> <text>}, {@code click <id or text>}, {@code long <id or text>}, {@code menu},
 * {@code back}, {@code swipe left|right}, {@code pull down|up}, {@code loc <lat> <lon> <address>}, {@code look} (print again), {@code quit}.
 * README: {@code bash app.sh}. Not a test: surefire does not pick it up.
 */
@RunWith(PoorEditTestRunner.class)
@Config(shadows = AppConsole.EmbeddingActivityManager.class)
public class AppConsole {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Map<Adapter, List<View>> adapterItems = new WeakHashMap<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<TabHost.TabSpec, ActivityController<? extends Activity>> tabs = new HashMap<>();
	private final Map<Activity, Integer> requests = new HashMap<>();
	private final Set<Notification> notified = new HashSet<>();
	private Menu menu;
	private int twins;

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(AppConsole.class);
		for (Failure f : r.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
						RuntimeEnvironment.getApplication().getPackageName(), 4096).requestedPermissions);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // every sound plays for 1 s
		ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000); // free space, as a device has: downloads check it
		stack.push(Robolectric.buildActivity(ActivateMainActivity.class).setup());
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			String[] cmd = line.trim().split("\\s+", 3);
			String arg = line.trim().substring(cmd[0].length()).trim();
			Menu shown = menu;
			menu = null;
			adapterItems.clear();
			try {
				if (cmd[0].equals("type") && cmd.length >= 2) {
					List<View> path = find(cmd[1]);
					TextView field = field(path.get(path.size() - 1));
					field.requestFocus();
					focus();
					field.setText(cmd.length == 3 ? cmd[2] : "");
				} else if (cmd[0].equals("enter") && cmd.length == 2) { // the keyboard's action key (完成, 搜索...)
					List<View> path = find(cmd[1]);
					TextView field = field(path.get(path.size() - 1));
					int action = field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
					field.onEditorAction(action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_DONE : action);
				} else if (cmd[0].equals("click") && shown != null && menuItem(shown, arg) != null) {
					top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(shown, arg));
				} else if ((cmd[0].equals("click") || cmd[0].equals("long")) && cmd.length >= 2) {
					List<View> path = find(arg);
					tap(intoView(path) ? find(arg) : path, cmd[0].equals("long"));
				} else if (cmd[0].equals("menu")) {
					if (!key(KeyEvent.KEYCODE_MENU)) { // a key the screen leaves opens its options menu
						menu = new RoboMenu(top());
						if (!top().onCreateOptionsMenu(menu) || !top().onPrepareOptionsMenu(menu) || menu.size() == 0) {
							menu = null;
						}
					}
				} else if (cmd[0].equals("swipe") && cmd.length == 2) {
					ViewGroup pager = popup() != null ? pager(popup().getContentView()) : null;
					pager = pager == null && dialog() != null ? pager(dialog().getWindow().getDecorView()) : pager;
					swipe(pager != null ? pager : pager(top().getWindow().getDecorView()), cmd[1].equals("left"));
				} else if (cmd[0].equals("pull") && cmd.length == 2) {
					pull(puller(top().getWindow().getDecorView()), cmd[1].equals("down"));
				} else if (cmd[0].equals("back")) {
					key(KeyEvent.KEYCODE_BACK);
				} else if (cmd[0].equals("loc") && cmd.length == 3) {
					String[] l = arg.split("\\s+", 3);
					BDLocation fix = new BDLocation();
					fix.setLatitude(Double.parseDouble(l[0]));
					fix.setLongitude(Double.parseDouble(l[1]));
					fix.setAddrStr(l.length > 2 ? l[2] : null);
					LocationClient.setLastLocation(fix);
				} else if (!cmd[0].equals("look")) {
					System.out.println("? type <id> <text> | enter <id> | click <id or text> | long <id or text> | menu | back | swipe left|right | pull down|up | loc <lat> <lon> <address> | look | quit");
					continue;
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			settle();
		}
	}

	private Activity top() {
		return stack.peek().get();
	}

	/**
	 * Lets the app's threads and main looper run (its clock moving on with the 100 ms waits, so
	 * delayed messages and timeouts come due), follows started screens and prints the top one.
	 * Screens go through their lifecycle as on a device: the one covered is paused and stopped,
	 * a finished one destroyed (handing its result to the one below when started for one), and
	 * the one it uncovers restarted and resumed; a tab screen with its tab host.
	 */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			startServices();
			alarms();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
				int request = forResult != null ? forResult.requestCode : -1;
				try {
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					List<ActivityController<? extends Activity>> above = new ArrayList<>();
					for (ActivityController<? extends Activity> c : stack) { // a clear-top start finishes the task's screen of its class and those above it
						above.add(c);
						if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && c.get().getClass() == cls && c.get().getParent() == null) {
							for (ActivityController<? extends Activity> a : above) {
								a.get().finish();
							}
							break;
						}
					}
					List<ActivityController<? extends Activity>> below = shown();
					for (ActivityController<? extends Activity> c : below) {
						c.pause();
					}
					ActivityController<? extends Activity> made = Robolectric.buildActivity(cls, next).create();
					// one that finishes in onCreate goes on to onDestroy, as on a phone, not to onResume
					stack.push(made.get().isFinishing() ? made : made.start().postCreate(null).resume().visible());
					requests.put(top(), request);
					for (ActivityController<? extends Activity> c : below) {
						c.stop();
					}
				} catch (ClassNotFoundException e) {
					System.out.println("! no screen " + next.getComponent().getClassName());
				}
			}
			ActivityController<? extends Activity> shown = stack.peek();
			List<ActivityController<? extends Activity>> all = new ArrayList<>(EmbeddingActivityManager.embedded);
			for (ActivityController<? extends Activity> c : all) {
				if (c.get().isFinishing()) { // a screen shown in a group finishes the group, as finishFromChild does
					c.get().getParent().finish();
				}
			}
			all = new ArrayList<>(stack);
			for (int j = 0; j < all.size() && stack.size() > 1; j++) {
				Activity a = all.get(j).get();
				if (a.getParent() != null && a.isFinishing()) { // so does a tab screen its host
					a.getParent().finish();
				}
				if (a.isFinishing() || a.isDestroyed() || a.getParent() != null && a.getParent().isFinishing()) {
					stack.remove(all.get(j));
					Integer request = requests.remove(a);
					if (request != null && request >= 0 && j + 1 < all.size()) {
						Activity group = all.get(j + 1).get(), to = group; // a group's page started it: the phone routes by its id
						for (ActivityController<? extends Activity> c : EmbeddingActivityManager.embedded)
							if (c.get().getParent() == group && c.get().getWindow().getDecorView().isShown())
								to = c.get();
						shadowOf(to).callOnActivityResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
					}
					all.get(j).close();
					tabs.values().remove(all.get(j));
				}
			}
			if (stack.peek() != shown) {
				for (ActivityController<? extends Activity> c : shown()) {
					c.restart().resume();
				}
			}
			showTab();
			focus();
			scroll(top().getWindow().getDecorView());
			if (popup() != null) {
				scroll(popup().getContentView());
			}
			if (dialog() != null) {
				scroll(dialog().getWindow().getDecorView());
			}
			Thread.sleep(100);
		}
		System.out.println("=== " + top().getClass().getSimpleName());
		print(top().getWindow().getDecorView(), "");
		if (host() != null) { // Robolectric's TabHost keeps its tabs off the view tree
			for (TabHost.TabSpec t : specs(host())) {
				print(shadowOf(t).getIndicatorAsView(), "tab: ");
			}
		}
		if (dialog() != null) {
			System.out.println("--- dialog");
			print(dialog().getWindow().getDecorView(), "");
		}
		if (popup() != null) {
			System.out.println("--- popup");
			print(popup().getContentView(), "");
		}
		if (menu != null) {
			System.out.println("--- menu");
			for (int i = 0; i < menu.size(); i++) {
				System.out.println(menu.getItem(i).getTitle());
			}
		}
		for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (notified.add(n)) { // as the status bar shows it: its title and text, or its own layout's texts
				CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
				List<String> texts = new ArrayList<>();
				if (title == null && n.contentView != null) {
					texts(n.contentView.apply(RuntimeEnvironment.getApplication(), null), texts);
				}
				System.out.println("--- notification: " + (title != null ? title + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
						: texts.isEmpty() ? "" : texts.remove(0) + ": " + String.join(" ", texts)));
			}
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	/** Robolectric keeps a screen's getCurrentFocus apart from its window's focus: it is given the window's, as on a phone. */
	private void focus() {
		List<ActivityController<? extends Activity>> all = new ArrayList<>(stack);
		all.addAll(EmbeddingActivityManager.embedded);
		for (ActivityController<? extends Activity> c : all) {
			shadowOf(c.get()).setCurrentFocus(c.get().getWindow().getDecorView().findFocus());
		}
	}

	/**
	 * An activity group's LocalActivityManager as the phone runs it (Robolectric's starts no
	 * screen): a screen it starts is made once per id with the group as its parent, and its window
	 * handed back for the group to show; it is destroyed with the group.
	 */
	@Implements(LocalActivityManager.class)
	public static class EmbeddingActivityManager {
		static final List<ActivityController<? extends Activity>> embedded = new ArrayList<>();
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();
		@RealObject
		private LocalActivityManager real;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			if (!started.containsKey(id)) {
				ActivityController<? extends Activity> c = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				shadowOf(c.get()).setParent(ReflectionHelpers.getField(real, "mParent"));
				started.put(id, c.create().start().postCreate(null).resume());
				embedded.add(c);
			}
			return started.get(id).get().getWindow();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> c : started.values()) {
				c.pause().stop().destroy();
				embedded.remove(c);
			}
		}
	}

	/** The top screen with the tab host it is a tab of, host first. */
	private List<ActivityController<? extends Activity>> shown() {
		List<ActivityController<? extends Activity>> out = new ArrayList<>();
		for (ActivityController<? extends Activity> c : stack) {
			out.add(0, c);
			if (c.get().getParent() == null) {
				break;
			}
		}
		return out;
	}

	/** The tab host on top, itself or as the parent of the top screen; null if none. */
	private TabActivity host() {
		Activity a = top().getParent() != null ? top().getParent() : top();
		return a instanceof TabActivity && !a.isFinishing() ? (TabActivity) a : null;
	}

	private List<TabHost.TabSpec> specs(TabActivity host) {
		return ReflectionHelpers.getField(shadowOf(host.getTabHost()), "tabSpecs");
	}

	/**
	 * As a tab host does: its current tab shows that tab's screen, started once with the host as
	 * its parent; the tab left is paused and the one shown again resumed.
	 */
	private void showTab() {
		TabActivity host = host();
		TabHost.TabSpec spec = host != null ? shadowOf(host.getTabHost()).getCurrentTabSpec() : null;
		if (spec == null || shadowOf(spec).getContentAsIntent() == null || tabs.get(spec) == stack.peek()) {
			return;
		}
		if (top() != host) {
			stack.pop().pause();
		}
		if (tabs.containsKey(spec)) {
			stack.push(tabs.get(spec));
			tabs.get(spec).resume();
			return;
		}
		Intent intent = shadowOf(spec).getContentAsIntent();
		try {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			shadowOf(c.get()).setParent(host);
			tabs.put(spec, c);
			stack.push(c.setup());
		} catch (ClassNotFoundException e) {
			System.out.println("! no screen " + intent.getComponent().getClassName());
		}
	}

	/** Whether a window made in this context is seen: one of the top screen, its tab host or a screen it shows, or of no screen. */
	private boolean seen(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return !(c instanceof Activity) || c == top() || c == top().getParent() || ((Activity) c).getParent() == top();
	}

	/** The last dialog shown that is seen; null if none. */
	private Dialog dialog() {
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog d = ShadowDialog.getShownDialogs().get(i);
			if (d.isShowing() && seen(d.getContext())) {
				return d;
			}
		}
		return null;
	}

	private PopupWindow popup() {
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return p != null && p.isShowing() && seen(p.getContentView().getContext()) ? p : null;
	}

	/** Presses and lets go a key, as the phone does: back closes a popup; else to the shown dialog or the screen. */
	private boolean key(int code) {
		if (code == KeyEvent.KEYCODE_BACK && popup() != null && popup().isFocusable()) {
			popup().dismiss();
			return true;
		}
		Window.Callback w = dialog() != null ? dialog() : top();
		boolean down = w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		return w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)) || down;
	}

	private android.view.MenuItem menuItem(Menu m, String title) {
		for (int i = 0; i < m.size(); i++) {
			if (title.equals(String.valueOf(m.getItem(i).getTitle()))) {
				return m.getItem(i);
			}
		}
		return null;
	}

	/**
	 * The views from a root down to the one named key (its id or text; key#n the n-th of them), looked
	 * for where a finger reaches first: the shown popup, dialog, tab bar (a tab found is made current:
	 * null), then the screen.
	 */
	private List<View> find(String key) {
		List<View> path = new ArrayList<>();
		int hash = key.matches(".+#\\d+") ? key.lastIndexOf('#') : key.length();
		twins = hash < key.length() ? Integer.parseInt(key.substring(hash + 1)) - 1 : 0;
		key = key.substring(0, hash);
		if (popup() != null && find(popup().getContentView(), key, path) || dialog() != null
				&& find(dialog().getWindow().getDecorView(), key, path)) {
			return path;
		}
		for (int i = 0; host() != null && i < specs(host()).size(); i++) {
			if (find(shadowOf(specs(host()).get(i)).getIndicatorAsView(), key, path)) {
				host().getTabHost().setCurrentTab(i);
				return null;
			}
		}
		if (!find(top().getWindow().getDecorView(), key, path)) {
			throw new IllegalArgumentException("nothing shown is " + key);
		}
		return path;
	}

	/**
	 * Acts as a finger on the last view of the path: the nearest view that takes the touch (or listens to it) gets
	 * focus if it takes it in touch mode, and its click or long click (as down and up at the
	 * view's centre if it reads the touch point),
	 * or else the list, grid or spinner it is a row of gets its item (long) click.
	 */
	private void tap(List<View> path, boolean hold) {
		if (path == null) {
			return;
		}
		View target = path.get(path.size() - 1);
		for (int i = path.size() - 1; i >= 0; i--) {
			View v = path.get(i);
			if ((hold ? v.isLongClickable() : v.isClickable()) || shadowOf(v).getOnTouchListener() != null) {
				if (v.isFocusableInTouchMode()) {
					v.requestFocus();
					focus();
				}
				if (shadowOf(v).getOnTouchListener() != null) {
					int[] at = new int[2];
					int[] own = new int[2];
					target.getLocationInWindow(at);
					v.getLocationInWindow(own);
					float x = at[0] - own[0] + target.getWidth() / 2f;
					float y = at[1] - own[1] + target.getHeight() / 2f;
					long t = SystemClock.uptimeMillis();
					v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					if (hold) {
						shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
					}
					v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
				} else if (hold) {
					v.performLongClick();
				} else {
					v.performClick();
				}
				return;
			}
			if (i > 0 && path.get(i - 1) instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) path.get(i - 1);
				int pos = children(list).indexOf(v);
				if (hold && list.getOnItemLongClickListener() != null) {
					list.getOnItemLongClickListener().onItemLongClick(list, v, pos, list.getItemIdAtPosition(pos));
				} else if (!hold) {
					if (list instanceof AbsSpinner) {
						list.setSelection(pos);
					}
					list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				}
				return;
			}
		}
	}

	/** Scrolls the list a path goes through to its row when that row is below its fold, as a finger does; whether one moved. */
	private boolean intoView(List<View> path) {
		for (int i = 1; path != null && i < path.size(); i++) {
			if (path.get(i - 1) instanceof AbsListView && path.get(i).getParent() != path.get(i - 1)
					&& ((ViewGroup) path.get(i - 1)).getChildCount() > 0) {
				AbsListView list = (AbsListView) path.get(i - 1);
				list.setSelection(children(list).indexOf(path.get(i)));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return true;
			}
		}
		return false;
	}

	/** The first view in v that pages sideways (a child of it lies aside, scrolled off its width); null if none. */
	private ViewGroup pager(View v) {
		return (ViewGroup) shown(v, g -> children(g).size() < g.getChildCount());
	}

	/** The first view group shown in v, outside lists and a pager's pages aside, that is what is sought; null if none. */
	private View shown(View v, Predicate<ViewGroup> sought) {
		if (!(v instanceof ViewGroup) || v instanceof AdapterView || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (sought.test((ViewGroup) v)) {
			return v;
		}
		for (View c : children((ViewGroup) v)) {
			View found = shown(c, sought);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A finger's fling across the middle of a pager, leftwards (on to the next page) or rightwards. */
	private void swipe(ViewGroup pager, boolean left) {
		if (pager == null) {
			throw new IllegalArgumentException("no pager shown");
		}
		float y = pager.getHeight() / 2f;
		float from = pager.getWidth() * (left ? 0.8f : 0.2f);
		float to = pager.getWidth() * (left ? 0.2f : 0.8f);
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
	}

	/** The first pull-to-refresh list shown in v (not on a pager's page aside); null if none. */
	private PullToRefreshView puller(View v) {
		return (PullToRefreshView) shown(v, g -> g instanceof PullToRefreshView);
	}

	/**
	 * A finger's drag down (or up) by half the screen on a pull-to-refresh list, let go there: the list
	 * at its top (end) hands the drag to the view, whose header (footer) refreshes when pulled out.
	 */
	private void pull(PullToRefreshView view, boolean down) {
		if (view == null) {
			throw new IllegalArgumentException("no pull-to-refresh list shown");
		}
		float x = view.getWidth() / 2f;
		float from = view.getHeight() * (down ? 0.2f : 0.8f);
		float by = view.getRootView().getHeight() / (down ? 2f : -2f);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, from + by * i / 5, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, from + by, 0));
	}

	/** Moves on the views' scrolls (a pager's smooth scroll to its page), as each frame a phone draws does. */
	private void scroll(View v) {
		v.computeScroll();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			scroll(((ViewGroup) v).getChildAt(i));
		}
	}

	/** The texts shown in v, in order. */
	private void texts(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).length() > 0 && v.getVisibility() == View.VISIBLE) {
			out.add(((TextView) v).getText().toString());
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Fires the alarms come due, as AlarmManager does (RTC ones by the wall clock, which Robolectric's own scheduling misses). */
	private void alarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (a.getTriggerAtMs() <= (a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP
					? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				alarms.fireAlarm(a);
			}
		}
	}

	/** Runs the services the app started (Robolectric only records them): created once, as Android does. */
	private void startServices() {
		Intent s;
		while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			String name = s.getComponent().getClassName();
			try {
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), s).create());
				}
				services.get(name).withIntent(s).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				System.out.println("! no service " + name);
			}
		}
	}

	/**
	 * The children of a view group; for a list, grid or spinner every row of its adapter, the rows
	 * it has not laid out (below its fold, or a spinner's) made here.
	 */
	private List<View> children(ViewGroup g) {
		List<View> out = new ArrayList<>();
		if (g instanceof AdapterView && ((AdapterView<?>) g).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) g;
			List<View> made = items(list.getAdapter());
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = g instanceof AbsSpinner ? null : g.getChildAt(i - list.getFirstVisiblePosition());
				if (made.size() <= i) {
					made.add(row != null ? null : list.getAdapter().getView(i, null, g));
				} else if (row == null && made.get(i) == null) {
					made.set(i, list.getAdapter().getView(i, null, g));
				}
				out.add(row != null ? row : made.get(i));
			}
			return out;
		}
		for (int i = 0; i < g.getChildCount(); i++) {
			View c = g.getChildAt(i);
			if (g.getWidth() == 0 || c.getWidth() == 0 || c.getRight() - g.getScrollX() > 0 && c.getLeft() - g.getScrollX() < g.getWidth()) {
				out.add(c); // not a page scrolled off sideways (a pager's other pages)
			}
		}
		return out;
	}

	private List<View> items(Adapter a) {
		if (!adapterItems.containsKey(a)) {
			adapterItems.put(a, new ArrayList<View>());
		}
		return adapterItems.get(a);
	}

	/** A view's id; a clickable image with none is named by the picture it shows, as a finger finds it where it is drawn. */
	private String idName(View v) {
		try {
			if (v.getId() <= 0 && v instanceof ImageView && v.isClickable() && ((ImageView) v).getDrawable() != null) {
				return v.getResources().getResourceEntryName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId());
			}
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** The view if it is a text field, else the first field in it (a field with no id of its own, in a dialog or editor); null if none. */
	private TextView field(View v) {
		if (!(v instanceof ViewGroup)) {
			return v instanceof TextView ? (TextView) v : null;
		}
		for (View c : children((ViewGroup) v)) {
			TextView f = c.getVisibility() == View.VISIBLE ? field(c) : null;
			if (f instanceof EditText) {
				return f;
			}
		}
		return null;
	}

	/** Whether v or a view in it is named key (its id, or the text of one that is no field; twins more of them skipped first), added to path from v down. */
	private boolean find(View v, String key, List<View> path) {
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		path.add(v);
		if ((key.equals(idName(v)) || key.equals(drawn(v)) || (v instanceof TextView && !(v instanceof EditText) && key.equals(((TextView) v).getText().toString())))
				&& twins-- == 0) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (View c : children((ViewGroup) v)) {
				if (find(c, key, path)) {
					return true;
				}
			}
		}
		path.remove(path.size() - 1);
		return false;
	}

	/** The text a picture draws on itself (a round head picture's name), as the phone shows it. */
	private String drawn(View v) {
		StringBuilder out = new StringBuilder();
		if (v instanceof ImageView) {
			v.draw(new Canvas() {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					out.append(text);
				}
			});
		}
		return out.toString();
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String on = v instanceof Checkable ? ((Checkable) v).isChecked() ? " [on]" : " [off]" : "";
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			System.out.println(indent + "[" + idName(v) + ": " + (e.length() > 0 ? e.getText() : "(" + e.getHint() + ")") + "]");
		} else if (v instanceof Button) {
			System.out.println(indent + "<" + ((Button) v).getText() + "> (" + idName(v) + ")" + on);
		} else if (v instanceof TextView && ((TextView) v).length() > 0) {
			System.out.println(indent + ((TextView) v).getText() + (v.isClickable() ? " (" + idName(v) + ")" : "") + on);
		} else if (drawn(v).length() > 0) {
			System.out.println(indent + drawn(v) + (v.isClickable() ? " (" + idName(v) + ")" : ""));
		} else if (v.isClickable() && idName(v).length() > 0 && !(v instanceof ViewGroup)) {
			System.out.println(indent + "(" + idName(v) + ")" + on);
		}
		if (v instanceof ViewGroup) {
			for (View c : children((ViewGroup) v)) {
				print(c, indent);
			}
		}
	}
}
