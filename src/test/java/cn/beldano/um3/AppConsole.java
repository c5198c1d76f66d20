package cn.beldano.um3;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import cn.beldano.um3.ui.ActivateMainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric from its launcher and prints what each screen shows (the
 * visible texts of its view tree), then each screen it moves to. Commands on standard input:
 * {@code type <id> <text>}, {@code click <id or text>}, {@code back}, {@code look} (print again),
 * {@code quit}.
 * README: {@code bash app.sh}. Not a test: surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final Map<Adapter, List<View>> adapterItems = new WeakHashMap<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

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
		stack.push(Robolectric.buildActivity(ActivateMainActivity.class).setup());
		settle();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			String[] cmd = line.trim().split("\\s+", 3);
			try {
				if (cmd[0].equals("type") && cmd.length == 3) {
					((TextView) find(top().getWindow().getDecorView(), cmd[1])).setText(cmd[2]);
				} else if (cmd[0].equals("click") && cmd.length >= 2) {
					View v = find(top().getWindow().getDecorView(), line.trim().substring(6));
					if (v == null && ShadowDialog.getLatestDialog() != null) {
						v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), line.trim().substring(6));
					}
					PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
					if (v == null && p != null && p.isShowing()) {
						v = find(p.getContentView(), line.trim().substring(6));
					}
					v.performClick();
				} else if (cmd[0].equals("back")) {
					top().onBackPressed();
				} else if (!cmd[0].equals("look")) {
					System.out.println("? type <id> <text> | click <id or text> | back | look | quit");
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
	 * a finished one destroyed, and the one it uncovers restarted and resumed.
	 */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			startServices();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					ActivityController<? extends Activity> below = stack.peek();
					below.pause();
					stack.push(Robolectric.buildActivity(cls, next).setup());
					below.stop();
				} catch (ClassNotFoundException e) {
					System.out.println("! no screen " + next.getComponent().getClassName());
				}
			}
			ActivityController<? extends Activity> shown = stack.peek();
			for (Iterator<ActivityController<? extends Activity>> it = stack.iterator(); it.hasNext() && stack.size() > 1;) {
				ActivityController<? extends Activity> c = it.next();
				if (c.get().isFinishing() || c.get().isDestroyed()) {
					it.remove();
					c.close();
				}
			}
			if (stack.peek() != shown) {
				stack.peek().restart().resume();
			}
			Thread.sleep(100);
		}
		System.out.println("=== " + top().getClass().getSimpleName());
		print(top().getWindow().getDecorView(), "");
		if (top() instanceof TabActivity) { // Robolectric's TabHost keeps its tabs off the view tree
			for (TabHost.TabSpec t : ReflectionHelpers.<List<TabHost.TabSpec>>getField(
					shadowOf(((TabActivity) top()).getTabHost()), "tabSpecs")) {
				print(shadowOf(t).getIndicatorAsView(), "tab: ");
			}
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("--- dialog");
			print(d.getWindow().getDecorView(), "");
		}
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (p != null && p.isShowing()) {
			System.out.println("--- popup");
			print(p.getContentView(), "");
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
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

	/** The children of a view group; for a list never laid out here, the views of its adapter's items. */
	private List<View> children(ViewGroup g) {
		List<View> out = new ArrayList<>();
		if (g instanceof AdapterView && g.getChildCount() == 0 && ((AdapterView<?>) g).getAdapter() != null) {
			Adapter a = ((AdapterView<?>) g).getAdapter();
			List<View> items = items(a);
			for (int i = items.size(); i < a.getCount(); i++) {
				items.add(a.getView(i, null, g));
			}
			return items;
		}
		for (int i = 0; i < g.getChildCount(); i++) {
			out.add(g.getChildAt(i));
		}
		return out;
	}

	private List<View> items(Adapter a) {
		if (!adapterItems.containsKey(a)) {
			adapterItems.put(a, new ArrayList<View>());
		}
		return adapterItems.get(a);
	}

	private String idName(View v) {
		try {
			return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		} catch (RuntimeException e) {
			return "";
		}
	}

	private View find(View v, String key) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (key.equals(idName(v)) || (v instanceof TextView && key.equals(((TextView) v).getText().toString()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (View c : children((ViewGroup) v)) {
				View f = find(c, key);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			System.out.println(indent + "[" + idName(v) + ": " + (e.length() > 0 ? e.getText() : "(" + e.getHint() + ")") + "]");
		} else if (v instanceof Button) {
			System.out.println(indent + "<" + ((Button) v).getText() + "> (" + idName(v) + ")");
		} else if (v instanceof TextView && ((TextView) v).length() > 0) {
			System.out.println(indent + ((TextView) v).getText() + (v.isClickable() ? " (" + idName(v) + ")" : ""));
		} else if (v.isClickable() && idName(v).length() > 0 && !(v instanceof ViewGroup)) {
			System.out.println(indent + "(" + idName(v) + ")");
		}
		if (v instanceof ViewGroup) {
			for (View c : children((ViewGroup) v)) {
				print(c, indent);
			}
		}
	}
}
