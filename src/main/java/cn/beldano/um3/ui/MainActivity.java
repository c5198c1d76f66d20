package cn.beldano.um3.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.activity.Calllog_E;
import cn.beldano.enterprise.activity.EMoreSettingList;
import cn.beldano.enterprise.activity.MoreApp_EnterpriseVersion;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.toolkit.TabInfoUtil.TabTAG;
import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.MyApp;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab host opened after login: messages, address book, apps and settings in the order the
 * company's tab settings give (TabInfoUtil), then the dial pad and call log. Tab screens reach it
 * through the static act, or by casting getParent().
 */
public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener {

	public static MainActivity act;
	/** Anchor view for the page-tip popups of the tab screens: the tab bar. */
	public static View mView;
	/** true while the dial pad of the call-log tab is kept open. */
	public static boolean dialIsDismiss1 = false;
	/** Set by CallActivity while a call screen is in front. */
	public static boolean isReply = false;
	/** Key in the "config" prefs, set by CrashHandler when the app crashed. */
	public static final String LOAD = "LOAD";

	/** The conversation list that MessageActivity_Ver3 shows. */
	public List<Message> msgData = new ArrayList<Message>();
	/** true while a tab screen's own menu is open, so MenuDialog keeps it. */
	public boolean ismenuShow = false;

	private TabHost tabHost;
	private final List<TabTAG> tags = new ArrayList<TabTAG>();
	private final List<Integer> orders = new ArrayList<Integer>();
	private final List<View> indicators = new ArrayList<View>();
	private static final int DIAL_INDEX = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		act = this;
		setContentView(R.layout.main_tab);
		tabHost = getTabHost();
		mView = tabHost.getTabWidget();
		for (int order = 1; order <= 4; order++) {
			TabTAG tag = TabInfoUtil.getClassNameByOrder(order);
			addTab(tag, order, TabInfoUtil.getTabNameByTag(tag), getTabClass(tag));
		}
		addTab(TabTAG.none, 0, "电话", Calllog_E.class);
		tabHost.setOnTabChangedListener(this);
		tabHost.setCurrentTab(getIntent().getIntExtra("currentActivity", 0));
		onTabChanged(tabHost.getCurrentTabTag());
	}

	private Class<?> getTabClass(TabTAG tag) {
		switch (tag) {
		case addressbook:
			return AddressbookVMain.class;
		case main:
			return MoreApp_EnterpriseVersion.class;
		case setting:
			return EMoreSettingList.class;
		default:
			return MessageActivity_Ver3.class;
		}
	}

	private void addTab(TabTAG tag, int order, String name, Class<?> cls) {
		View v = LayoutInflater.from(this).inflate(R.layout.main_tab_item, null);
		((TextView) v.findViewById(R.id.main_tab_name)).setText(name);
		tags.add(tag);
		orders.add(order);
		indicators.add(v);
		tabHost.addTab(tabHost.newTabSpec(String.valueOf(indicators.size() - 1)).setIndicator(v)
				.setContent(new Intent(this, cls)));
	}

	/** The tab icon: the company's own when set, else the default for its kind. */
	private int getIcon(int index, boolean pressed) {
		int res = pressed ? TabInfoUtil.getPDrawableByOrder(orders.get(index))
				: TabInfoUtil.getDrawableByOrder(orders.get(index));
		if (res != 0) {
			return res;
		}
		switch (tags.get(index)) {
		case message:
			return pressed ? R.drawable.message_pressed : R.drawable.message;
		case addressbook:
			return pressed ? R.drawable.addressbook_pressed : R.drawable.addressbook;
		case main:
			return pressed ? R.drawable.others_pressed : R.drawable.others;
		case setting:
			return pressed ? R.drawable.others_setting_pressed : R.drawable.others_setting;
		default:
			return pressed ? R.drawable.call_phone_press : R.drawable.call_phone_normal;
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		int current = tabHost.getCurrentTab();
		for (int i = 0; i < indicators.size(); i++) {
			((ImageView) indicators.get(i).findViewById(R.id.main_tab_icon)).setImageResource(getIcon(i, i == current));
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.hasExtra("currentActivity")) {
			setActivity(intent.getIntExtra("currentActivity", 0));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		setUnreadCallAndMsgNum();
	}

	@Override
	protected void onDestroy() {
		if (act == this) {
			act = null;
			mView = null;
		}
		super.onDestroy();
	}

	/** Switches to the tab at this index (0 is the first tab). */
	public void setActivity(int index) {
		if (index >= 0 && index < indicators.size()) {
			tabHost.setCurrentTab(index);
		}
	}

	/** Shows or hides the tab bar. */
	public void setviewvisible(boolean visible) {
		tabHost.getTabWidget().setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** Keeps the dial pad of the call-log tab open (true) or lets it close. */
	public static void setDialogPanel(boolean keep) {
		dialIsDismiss1 = keep;
	}

	/** Adds a conversation to the list, in place of the entry a reload has put there before. */
	public void MsgListAddItems(Message msg) {
		for (int i = 0; i < msgData.size(); i++) {
			Message m = msgData.get(i);
			if (m != null && m.getMsgType() == msg.getMsgType() && TextUtils.equals(m.umid(), msg.umid())
					&& TextUtils.equals(m.number(), msg.number())) {
				msgData.set(i, msg);
				return;
			}
		}
		msgData.add(msg);
	}

	/**
	 * Redraws the badges: the messages and the calls missed since their tabs were last shown
	 * (MyApp.missedMessageNum and missedCallNum, which those tabs reset).
	 */
	public void setUnreadCallAndMsgNum() {
		MyApp app = MyApp.myApp;
		for (int i = 0; i < indicators.size(); i++) {
			if (tags.get(i) == TabTAG.message) {
				setBadge(i, app != null ? app.missedMessageNum : 0);
			}
		}
		setBadge(DIAL_INDEX, app != null ? app.missedCallNum : 0);
	}

	private void setBadge(int index, int num) {
		TextView badge = (TextView) indicators.get(index).findViewById(R.id.main_tab_badge);
		badge.setText(num > 99 ? "99+" : String.valueOf(num));
		badge.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
	}
}
