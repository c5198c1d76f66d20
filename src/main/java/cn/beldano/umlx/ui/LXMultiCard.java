/*
 * Hosts a contact's call log, personal card and message detail as child activities inside one
 * swipeable pager, embedding each child's window decor view as a page through the
 * LocalActivityManager. Launch extras choose the starting page and fill the instance and static
 * fields (ids, name, path, circle data, staff) that the children and the title bar read. buildView
 * starts the real child for the requested type and puts empty LinearLayouts in the other slots.
 * Selecting a page posts a delayed handler message that swaps that slot's placeholder for its
 * child once, guarded by per-page counters. Lifecycle callbacks are forwarded to the child of the
 * current tab.
 */
package cn.beldano.umlx.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.enterprise.view.MessageListView;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EnterprisePersonalMsg;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlx.utils.UserUtils;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class LXMultiCard extends ActivityGroup
{
	private Context mContext;
	private LocalActivityManager activityManager = null;
    private List<View> views = new ArrayList<View>();
    private TitlePanel tp;
    public Panel panel;
    public static final int REFRESH_TITLE = 1101;
    public static final int BACK_TAG = 1102;
    private MultiCardType multiCardType;
	/**
	 * Read from the TYPE extra; Call, Card and Msg each make buildView build three pages with the
	 * real child at index 0, 1 or 2, while Others builds no page and gotoView targets index 3.
	 */
	public static enum MultiCardType
	{
		Call, Card, Msg, Others
	}
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static LXMultiCard act;

	public int circleId;
	private int umid = 0;
	private String phone = "";
	public static final String UMID = "LXMultiCardUMID";
	public static final String PHONE = "LXMultiCardPhone";
	public static final String NAME = "LXMultiCardName";
	/**
	 * Static so other screens can read it; filled from the NAME extra and replaced by setTitle
	 * only when it is empty.
	 */
	public static String name = "";
	
	public static final String CIRCLEMESSAGE = "LXMultiCardCircleMessage";
	public static final String PATHNAME = "LXMultiCardPathName";
	public static final String CIRCLE_ID ="LXMultiCardCircleId";
	public static String pathName = "";
	public static final String TYPE = "LXMultiCardType";
	public static final String CRM_PERSON = "LXMultiCard_CRM_PERSON";
	public static boolean isCrmPerson = false;
	/**
	 * Filled from the "offline" extra; onWindowFocusChanged clears it before showing the popup, so
	 * each launch shows the popup at most once.
	 */
	public static boolean offline = false;
	private PopupWindow codePop;
	private Bitmap codeBitmap = null;
	private View rootView = null;
	private boolean isDiyTitle = false;

	public static StaffInfoBean Staff = null;
	/**
	 * Taken from the "data" extra; a failed cast in initView leaves it null instead of aborting
	 * setup.
	 */
	public static PersonalInfor info = null;

	/**
	 * Number of pages buildView creates for Call, Card and Msg; addMsgLogView compares against it
	 * to tell whether a placeholder still occupies the message slot.
	 */
	private final int TagCount = 3;
	private final int INIT_CALLRECORDS_FLAG = 101;
	private final int INIT_CARDRECORDS_FLAG = 102;
	private final int INIT_MSGRECORDS_FLAG = 103;
	/**
	 * Delay in milliseconds used for all three lazy-load messages, not only the call page.
	 */
	private final int INIT_CALLRECORDS_DELAYS = 100;
	/**
	 * A counter of 0 means the page still holds a placeholder; buildView sets 1 for the page it
	 * loads, the add*LogView methods increment, and the handler loads a page only while its
	 * counter is 0.
	 */
	private int init_callrecords_count = 0;
	private int init_cardrecords_count = 0;
	private int init_msgrecords_count = 0;
	private CircleMessage circleMessage = null;//从圈子传过来的消息
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		act = this;
		mContext = this;
		initView();
	}
	
	@Override
	protected void onResume()
	{
		// Resets the back-swipe count so BACK_TAG needs three fresh zero-offset scrolls, then
		// forwards onResume to the child of the current tab through its static reference.
		pageScrolleCount = 0;
		panel.hideSoftInput();
		if (panel != null)
		{
			switch (panel.currIndex)
			{
			case CALL_PAGE:
				if (CallLogOfViewPage.act != null)
					CallLogOfViewPage.act.onResume();
				break;
			case CARD_PAGE:
				if (LXMultiCardPersonalCard.personCardAct != null)
					LXMultiCardPersonalCard.personCardAct.onResume();
				break;
			case MESSAGE_PAGE:
				if (LXMultiMessageDetail.act != null)
					LXMultiMessageDetail.act.onResume();
				break;
			}
		}
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Waiting for window focus means rootView is attached to a window, which showAtLocation
		// needs.
		if (LXMultiCard.offline)
    	{
			LXMultiCard.offline = false;
			showCodePop();
    	}
	}
	
	private void showCodePop()
    {
    	if(!codePop.isShowing())
    	{
    		codePop.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    	}
    }
	
	@Override
	protected void onPause()
	{
		// Setting the call counter to 0 makes the next selection of the call page start
		// CallLogOfViewPage again through addCallLogView.
		init_callrecords_count = 0;
		pageScrolleCount = 0;
		if (panel != null)
		{
			switch (panel.currIndex)
			{
			case CALL_PAGE:
				if (CallLogOfViewPage.act != null)
					CallLogOfViewPage.act.onPause();
				break;
			case CARD_PAGE:
				if (LXMultiCardPersonalCard.personCardAct != null)
					LXMultiCardPersonalCard.personCardAct.onPause();
				break;
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Only the call and card children get onDestroy forwarded; the message child is not
		// handled here.
		super.onDestroy();
		if (panel != null)
		{
			switch (panel.currIndex)
			{
			case CALL_PAGE:
				if (CallLogOfViewPage.act != null)
					CallLogOfViewPage.act.onDestroy();
				break;
			case CARD_PAGE:
				if (LXMultiCardPersonalCard.personCardAct != null)
					LXMultiCardPersonalCard.personCardAct.onDestroy();
			}
		}
		act = null;
	}
	
	public void initView()
	{
		// Without a TYPE extra the activity finishes and skips all setup, leaving panel and tp
		// null, which is why the lifecycle switches test panel for null.
		multiCardType = (MultiCardType) getIntent().getSerializableExtra(TYPE);
		if (multiCardType == null)
		{
			finish();
		} else {
			circleMessage = (CircleMessage) getIntent().getSerializableExtra(CIRCLEMESSAGE);
			Intent mIn = getIntent();
			if (mIn != null) {
				umid = mIn.getIntExtra(UMID, 0);
				// phone, name and pathName are null when their extras are absent; setTitle
				// replaces an empty name from the contact database.
				phone = mIn.getStringExtra(PHONE);
				name = mIn.getStringExtra(NAME);
				pathName = mIn.getStringExtra(PATHNAME);
				circleId = mIn.getIntExtra(CIRCLE_ID,0);
				isCrmPerson = mIn.getBooleanExtra(CRM_PERSON,false);
				offline = mIn.getBooleanExtra("offline", false);
				Staff = (StaffInfoBean)mIn.getExtras().get("staff");
				// A ClassCastException from an unexpected "data" type is caught here and info
				// becomes null.
				try {
					info = (PersonalInfor)mIn.getExtras().get("data");
				}catch (Exception e){
					info = null;
					e.printStackTrace();
				}
			}
	        rootView = LayoutInflater.from(mContext).inflate(R.layout.lx_activity_multicard, null);
	        setContentView(rootView);
	        // The popup is built once per activity and only shown later by showCodePop; it fills
	        // the screen and is focusable.
	        View v = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.offline_computer_pop, null);
			TextView codeInfo = (TextView) v.findViewById(R.id.tip);
			codeInfo.setText(getResources().getString(R.string.website) + "\n多端同步登录，互传文件消息");
	        codePop = new PopupWindow(mContext);
	        codePop.setContentView(v);
	        codePop.setWidth(LayoutParams.FILL_PARENT);
	        codePop.setHeight(LayoutParams.FILL_PARENT);
	        codePop.setBackgroundDrawable(new BitmapDrawable());
	        codePop.setAnimationStyle(-1);
	        codePop.setFocusable(true);
	        // Tapping anywhere on the popup's content dismisses it.
	        v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(codePop != null && codePop.isShowing())
					{
						codePop.dismiss();
					}
				}
			});
	        
	        // tp and panel must exist before setTitle and buildView, and Panel looks up views in
	        // the content view, so it has to follow setContentView.
	        tp = new TitlePanel(this);
	        panel = new Panel(this);
	        setTitle();
	        tp.setRight(R.drawable.x_bg_btn_more);
			// pathName appears as the back button text, prefixed with a space.
			if(StringToolKit.notBlank(pathName) ) {
				tp.left.setText(" " + pathName);
			}
			// buildView must run before gotoView so the pager already has its pages when the
			// current item is set.
			activityManager = getLocalActivityManager();
	        buildView();
	        gotoView(multiCardType);
		}
	}
	
	public void setTitle()
	{
		// Looks up a display name by phone and umid; for the user's own umid the cached app name
		// wins, and the looked-up name fills that cache when the cache is blank.
		UnityContactDAO unityDao = new UnityContactDAO(mContext);
		String tempname = unityDao.queryDisplayName(phone, umid);
		if (umid == DataManager.getInstance().mySelf().UMId()) {
			String myname = MyApp.myApp.myName;
			if (StringToolKit.notBlank(myname)) {
				tempname = myname;
			} else if (StringToolKit.notBlank(tempname)) {
				MyApp.myApp.myName = tempname;
			}
		}
		// A name from the launch intent is kept; the looked-up name is used only when no name was
		// passed.
		if (tempname.length() > 0 && TextUtils.isEmpty(name)) {
			name = tempname;
		}

		// Both branches, including the catch, end in setNormalTitle, so the title is always the
		// single-line name.
		if (MyApp.myApp.isEnterprise && MyApp.myApp.company != null) {
			try {
                setNormalTitle();
			} catch (Exception e) {
				e.printStackTrace();
				setNormalTitle();
			}
		} else {
			setNormalTitle();
		}
	}
	
	public void setNormalTitle()
	{
		// With a blank name the title falls back to the fixed unknown-contact text.
		if (StringToolKit.notBlank(name))
		{
			tp.setTtile("" + name);
		} else
		{
			tp.setTtile("未知联系人");
		}
	}
	
	/**
	 * 企业员工特有，设置双行，职务
	 */
	public void setDiyTitle() {

		// Finds the staff entry by phone first and, if that or its group is missing and umid is
		// positive, by umid; when neither lookup gives both staff and group it falls back to the
		// single-line title and returns.
		int orgId = MyApp.myApp.getOrgid();

		StaffInfoBean staff = null;
		GroupInfoBean group = null;

		staff = UserUtils.getStaffByPhone(phone, orgId);
		if (staff != null) {
			group = UserUtils.getGroup(orgId, staff.getGroupNo());
		}

		if (staff == null || group == null) {

			if (umid > 0) {

				staff = UserUtils.getStaffByUmid(umid, orgId);
				if (staff != null) {
					group = UserUtils.getGroup(orgId, staff.getGroupNo());
				}

			}

			if (staff == null || group == null) {
				setNormalTitle();
				return;
			}
		}

		// Removing the previously added layout by its tag keeps repeated calls from stacking title
		// rows; the stock title view is removed so only the new layout shows.
		LinearLayout line = (LinearLayout) tp.main.findViewWithTag("doubleLine");
		if (line != null) {
			tp.main.removeView(line);
		}
		tp.main.removeView(tp.title);

		LinearLayout layout = new LinearLayout(this);
		layout.setTag("doubleLine");
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		TextView subTitle = new TextView(this);

		// The cap is 15 characters for names of only letters and digits, else 11; a longer name
		// keeps maxNum-3 characters plus "...", e.g. a 20-letter Latin name becomes 12 letters
		// plus "..." (15), which still passes the length filter.
		int maxNum = 15;

		if (StringToolKit.isOnlyNumAndLetter(name)) {
			title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxNum) });
		} else {
			maxNum = 11;
			title.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxNum) });
		}

		String nameStr = name;

		if (nameStr.length() > maxNum) {
			nameStr = nameStr.substring(0, maxNum - 3);
			nameStr += "...";
		}

		title.setText(nameStr);

		// phone is replaced by the staff record's number and both values are written back into the
		// launch intent, which addView reuses, so children started later see them.
		phone = staff.getPhone();

		getIntent().putExtra("name", name);
		getIntent().putExtra("number", phone);

		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		title.setTextSize(17);
		title.setTextColor(getResources().getColor(R.color.key_text));
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setPadding(50, 0, 30, 0);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setSingleLine();

		subTitle.setText(group.getName() + " " + staff.getJob());
		subTitle.setTextSize(12);
		subTitle.setTextColor(getResources().getColor(R.color.key_text));
		subTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		// The department and job line is built but set GONE, so only the name line takes space.
		subTitle.setVisibility(View.GONE);
		
		// When the message screen flag is set, the title shows the device name instead and the
		// protocol flag is raised; otherwise the flag is cleared.
		if(MessageActivity_Ver3.isJumpToMessagePage){
			title.setText(MessageActivity_Ver3.curDeviceName);
			Protocol_EnterprisePersonalMsg.isSendToOneOfMyDevice = true;
		}else{
			Protocol_EnterprisePersonalMsg.isSendToOneOfMyDevice = false;
		}

		layout.addView(title);
		layout.addView(subTitle);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		tp.main.addView(layout, lp);

		// Keeps the card page's name label in step with the staff record's name.
		if (LXMultiCardPersonalCard.personCardAct != null) {
			LXMultiCardPersonalCard.personCardAct.panel.name.setText("" + staff.getName());
		}
		isDiyTitle = true;
	}

	public void diySinleLine() {

		// Requires setDiyTitle to have added the tagged layout first; it replaces that layout's
		// children with one empty 20sp title.
		LinearLayout line = (LinearLayout) tp.main.findViewWithTag("doubleLine");
		line.removeAllViews();

		TextView title = new TextView(this);
		title.setTextColor(getResources().getColor(R.color.key_text));

		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		title.setTextSize(20);
		title.setTextColor(getResources().getColor(R.color.key_text));
		title.setGravity(Gravity.CENTER_HORIZONTAL);

		line.addView(title);
	}

	/**
	 * 根据传入的类型，初始化三个View进入ViewPager，其余页面在滑动到时再加载
	 */
	public void buildView()
	{
		// Page order is call (0), card (1), message (2); the requested child is started at its
		// index and empty layouts hold the other slots, so views and the pager's children stay
		// aligned by index. The child's static reference is used right after starting it.
		switch (multiCardType)
		{
		case Call:
			init_callrecords_count = 1;
			addView(CallLogOfViewPage.class);
			CallLogOfViewPage.act.setViewPager(panel.vp);
			LinearLayout mView1call = new LinearLayout(mContext);
			panel.vp.addView(mView1call);
			views.add(mView1call);
			LinearLayout mView2call = new LinearLayout(mContext);
			panel.vp.addView(mView2call);
			views.add(mView2call);
			panel.vp.getAdapter().notifyDataSetChanged();
			break;
		case Card:
			init_cardrecords_count = 1;
			LinearLayout mView0card = new LinearLayout(mContext);
			panel.vp.addView(mView0card);
			views.add(mView0card);
			addView(LXMultiCardPersonalCard.class);
			LXMultiCardPersonalCard.personCardAct.setTitlePanel(tp);
			LXMultiCardPersonalCard.personCardAct.setViewPager(panel.vp);
			if(circleId>0){
				LXMultiCardPersonalCard.personCardAct.setCircleId(circleId);
			}
			if(circleMessage != null){
				LXMultiCardPersonalCard.personCardAct.setCircleMessage(circleMessage);
			}
			LinearLayout mView2card = new LinearLayout(mContext);
			panel.vp.addView(mView2card);
			views.add(mView2card);
			panel.vp.getAdapter().notifyDataSetChanged();
			break;
		case Msg:
			init_msgrecords_count = 1;
			LinearLayout mView0msg = new LinearLayout(mContext);
			panel.vp.addView(mView0msg);
			views.add(mView0msg);
			LinearLayout mView1msg = new LinearLayout(mContext);
			panel.vp.addView(mView1msg);
			views.add(mView1msg);
			addView(LXMultiMessageDetail.class);
			LXMultiMessageDetail.act1.setViewPager(panel.vp);
			panel.vp.getAdapter().notifyDataSetChanged();
			break;
		case Others:
			break;
		}
	}

	public TitlePanel getTitlePanel()
	{
		return tp;
	}
	
	public void addView(Class<?> clazz)
	{
		// Reuses the launch intent retargeted to the child class, so the child receives the same
		// extras.
		Intent intent = getIntent();
		intent.setClass(this, clazz);
		// 以类名作为在ActivityGroup中唯一的id启动子Activity
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The class simple name is the child's id in the LocalActivityManager, so starting the
		// same class again addresses the same embedded activity.
		View view = activityManager.startActivity(clazz.getSimpleName(), intent).getDecorView();
		panel.vp.addView(view);
		views.add(view);
		panel.vp.getAdapter().notifyDataSetChanged();
	}

	private void addCallLogView(Class<?> clazz)
	{
		Intent intent = getIntent();
		intent.setClass(this, clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		View view = activityManager.startActivity(clazz.getSimpleName(), intent).getDecorView();
		// The placeholder is removed from both the pager and views at the same index before the
		// real page is inserted there, keeping the two in step.
		panel.vp.removeViewAt(CALL_PAGE);
		views.remove(CALL_PAGE);
		panel.vp.addView(view, CALL_PAGE);
		views.add(CALL_PAGE, view);
		panel.vp.getAdapter().notifyDataSetChanged();
		++init_callrecords_count;
	}

	private void addCardLogView(Class<?> clazz)
	{
		Intent intent = getIntent();
		intent.setClass(this, clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		View view = activityManager.startActivity(clazz.getSimpleName(), intent).getDecorView();
		panel.vp.removeViewAt(CARD_PAGE);
		views.remove(CARD_PAGE);
		panel.vp.addView(view, CARD_PAGE);
		views.add(CARD_PAGE, view);
		panel.vp.getAdapter().notifyDataSetChanged();
		++init_cardrecords_count;
	}

	private void addMsgLogView(Class<?> clazz)
	{
		Intent intent = getIntent();
		intent.setClass(this, clazz);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		View view = activityManager.startActivity(clazz.getSimpleName(), intent).getDecorView();
		// The message slot is the last of three, so a placeholder exists to remove only while
		// there are exactly TagCount entries.
		if (panel.vp.getChildCount() == TagCount)
		{
			panel.vp.removeViewAt(MESSAGE_PAGE);
		}
		if (views.size() == TagCount)
		{
			views.remove(MESSAGE_PAGE);
		}
		panel.vp.addView(view, MESSAGE_PAGE);
		views.add(MESSAGE_PAGE, view);
		panel.vp.getAdapter().notifyDataSetChanged();
		++init_msgrecords_count;
	}
	
	/**
	 * Indices match the order buildView fills the pager; OTHERS_PAGE lies past the three built
	 * pages.
	 */
	private final int CALL_PAGE = 0;
	private final int CARD_PAGE = 1;
	private final int MESSAGE_PAGE = 2;
	private final int OTHERS_PAGE = 3;
	public void gotoView(MultiCardType type)
	{
		switch (type)
		{
		case Call:
			panel.vp.setCurrentItem(CALL_PAGE);
			break;
		case Card:
			panel.vp.setCurrentItem(CARD_PAGE);
			break;
		case Msg:
			panel.vp.setCurrentItem(MESSAGE_PAGE);
			break;
		case Others:
			panel.vp.setCurrentItem(OTHERS_PAGE);
			break;
		}
	}
	
    /**
     * Created on the main thread, so lazy page loading, title refresh and the back-swipe action
     * all run there.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	switch (msg.what)
			{
			case INIT_CALLRECORDS_FLAG:
				if (init_callrecords_count == 0)
				{
					addCallLogView(CallLogOfViewPage.class);
					CallLogOfViewPage.act.setViewPager(panel.vp);
				}
				break;
			case INIT_CARDRECORDS_FLAG:
				if (init_cardrecords_count == 0)
				{
					addCardLogView(LXMultiCardPersonalCard.class);
					LXMultiCardPersonalCard.personCardAct.setTitlePanel(tp);
					LXMultiCardPersonalCard.personCardAct.setViewPager(panel.vp);
					if(circleId>0){
						LXMultiCardPersonalCard.personCardAct.setCircleId(circleId);
					}
					if(circleMessage != null){
						LXMultiCardPersonalCard.personCardAct.setCircleMessage(circleMessage);
					}
				}
				break;
			case INIT_MSGRECORDS_FLAG:
				if (init_msgrecords_count == 0)
				{
					addMsgLogView(LXMultiMessageDetail.class);
					LXMultiMessageDetail.act1.setViewPager(panel.vp);
					// Reapplies a pending voice-upload state once the message child exists.
					if (LXMultiMessageDetail.act1 != null && LXMultiMessageDetail.act1.isbutton_voice_message_pressed)
						LXMultiMessageDetail.act1.initUploadVoice(true);
				}
				break;
			case REFRESH_TITLE:
				setTitle();
				break;
			case BACK_TAG:
				// Fires back only after at least three zero-offset scroll callbacks on the call
				// page and only when the path name equals the address book tab name.
				if (pageScrolleCount >= 3 && TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook).equals(pathName)){
					tp.left.performClick();
				}
				break;
			}
			super.handleMessage(msg);
        }
    };
	
	private int pageScrolleCount = 0;
	/**
	 * Owns the tab labels, the sliding indicator and the pager; currIndex is the tab whose label
	 * is highlighted.
	 */
	public class Panel extends BasePanel
	{
		int currIndex = CALL_PAGE;
		int bmpW = 0;
		int offset = 0;
		private TextView tvCall;
		private TextView tvCard;
		private TextView tvMsg;
		private TextView tvOthers;
		private ViewPager vp;
		ImageView imageView;

		public Panel(Activity act)
		{
			super(act);
			// Must run before the tabs are wired, since switchTabTextColor needs offset and bmpW.
			InitImageView();
			tvCall = loadText(R.id.tab_call);
			// The call tab starts highlighted to match currIndex starting at CALL_PAGE.
			tvCall.setTextColor(Color.parseColor("#FFFFFF"));
			tvCard = loadText(R.id.tab_card);
			tvMsg = loadText(R.id.tab_msg);
			tvOthers = loadText(R.id.tab_others);
			vp = (ViewPager) load(R.id.viewpager);
			vp.setAdapter(new MyPagerAdapter());
			vp.setOnPageChangeListener(new MyOnPageChangeListener());

			tvCall.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideSoftInput();
					vp.setCurrentItem(CALL_PAGE);
				}
			});
			tvCard.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideSoftInput();
					vp.setCurrentItem(CARD_PAGE);
				}
			});
			tvMsg.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideSoftInput();
					vp.setCurrentItem(MESSAGE_PAGE);
				}
			});
			tvOthers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					vp.setCurrentItem(OTHERS_PAGE);
				}
			});
		}

		public int getCurrentIndex() {
			return currIndex;
		}

		private void InitImageView()
		{
			imageView = (ImageView) LXMultiCard.this.findViewById(R.id.tab_line);
			// offset centres the indicator in a third of the screen, e.g. width 1080 and bitmap
			// 200 give (360 - 200) / 2 = 80.
			bmpW = BitmapFactory.decodeResource(LXMultiCard.this.getResources(), R.drawable.viewpage_line_new).getWidth();
			DisplayMetrics dm = new DisplayMetrics();
			LXMultiCard.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenW = dm.widthPixels;
			offset = (screenW / 3 - bmpW) / 2;
			Matrix matrix = new Matrix();
			matrix.postTranslate(offset, 0);
			imageView.setImageMatrix(matrix);
		}

		public void switchTabTextColor(int index)
		{
			// one is the width of a tab slot: 80 * 2 + 200 = 360 in the example, so moving from
			// tab 0 to 2 animates from 0 to 720.
			int one = offset * 2 + bmpW;
			tvCall.setTextColor(Color.GRAY);
			tvCard.setTextColor(Color.GRAY);
			tvMsg.setTextColor(Color.GRAY);
			tvOthers.setTextColor(Color.GRAY);
			switch (index) {
				case 0:tvCall.setTextColor(Color.parseColor("#FFFFFF"));break;
				case 1:tvCard.setTextColor(Color.parseColor("#FFFFFF"));break;
				case 2:tvMsg.setTextColor(Color.parseColor("#FFFFFF"));break;
				case 3:tvOthers.setTextColor(Color.parseColor("#FFFFFF"));break;
			}
			Animation animation = new TranslateAnimation(one * currIndex, one * index, 0, 0);
			// currIndex changes only after the start position is computed so the animation starts
			// from the old tab; setFillAfter keeps the indicator at its new place.
			currIndex = index;
			animation.setFillAfter(true);
			animation.setDuration(300);
			imageView.startAnimation(animation);
		}
		/**
		 * 在切换到消息页面的时候，menu中添加其他项
		 */
		private void isShowMsgItemInMenu(boolean isShow)
		{
			// Passes true only while the message page is selected, see onPageSelected.
			if(LXMultiCardPersonalCard.personCardAct != null)
				LXMultiCardPersonalCard.personCardAct.buildEnterpriseMenu(isShow);
		}

		public void hideSoftInput()
		{
			if (LXMultiMessageDetail.act1 != null)
				LXMultiMessageDetail.act1.hideSoft();
		}

		public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener
		{

			@Override
			public void onPageSelected(int arg0)
			{
				// Highlights the tab, schedules the delayed lazy load for the selected page and
				// sets the MessageListView flag only for the message page.
				switchTabTextColor(arg0);
				Logger.e("MyOnPageChangeListener arg0："+arg0);
				switch (arg0)
				{
				case CALL_PAGE:
					handler.sendEmptyMessageDelayed(INIT_CALLRECORDS_FLAG, INIT_CALLRECORDS_DELAYS);
					break;
				case CARD_PAGE:
					if (LXMultiMessageDetail.act1 != null)
						LXMultiMessageDetail.act1.hideSoft();
					handler.sendEmptyMessageDelayed(INIT_CARDRECORDS_FLAG, INIT_CALLRECORDS_DELAYS);
					break;
				case MESSAGE_PAGE:
					handler.sendEmptyMessageDelayed(INIT_MSGRECORDS_FLAG, INIT_CALLRECORDS_DELAYS);
					break;
				}
				isShowMsgItemInMenu(arg0 == MESSAGE_PAGE);
				if(arg0 == MESSAGE_PAGE)
					MessageListView.isJumpFormMessageAct = true;
				else MessageListView.isJumpFormMessageAct = false;
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
				// Any scroll state change on the message page re-initialises the voice upload
				// while its button is pressed.
				if (currIndex == MESSAGE_PAGE && LXMultiMessageDetail.act1 != null
						&& LXMultiMessageDetail.act1.isbutton_voice_message_pressed)
				{
					LXMultiMessageDetail.act1.initUploadVoice(true);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
				switch (currIndex) {
					case CALL_PAGE:
						// The sum is zero only at position 0 with no offset, which happens when
						// dragging right on the first page; each such callback counts, and
						// BACK_TAG is posted only if none is pending.
						if (arg0 + arg1 + arg2 == 0.0f){
							++pageScrolleCount;
							if (! handler.hasMessages(LXMultiCard.BACK_TAG))
								handler.sendEmptyMessageDelayed(LXMultiCard.BACK_TAG , 200);
						}
						break;
					default:
						pageScrolleCount = 0;
						break;
				}
			}

		}

		/**
		 * Pages are the entries of views; returning POSITION_NONE makes the pager rebuild every
		 * page on notifyDataSetChanged, which picks up swapped placeholders.
		 */
		class MyPagerAdapter extends PagerAdapter
		{

			@Override
			public void destroyItem(View arg0, int arg1, Object arg2)
			{
				((ViewPager) arg0).removeView(views.get(arg1));
			}

			
			@Override
			public void finishUpdate(View arg0)
			{
			}

			@Override
			public int getCount()
			{
				return views.size();
			}

			@Override
			public Object instantiateItem(View container, int position)
			{

				// A view can have only one parent, and buildView adds views to the pager directly,
				// so any attached view is detached before the pager adds it again.
				View v = views.get(position);
				if (v.getParent() != null)
					((ViewPager) container).removeView(v);
				((ViewPager) container).addView(v, 0);
				return v;
			}

			@Override
			public boolean isViewFromObject(View viewObj, Object obj)
			{
				return viewObj == obj;
			}

			@Override
			public void restoreState(Parcelable arg0, ClassLoader arg1)
			{
			}

			@Override
			public Parcelable saveState()
			{
				return null;
			}

			@Override
			public void startUpdate(View arg0)
			{
			}
			@Override
			public int getItemPosition(Object object) {
				return POSITION_NONE;
			}

		}
	}

}
