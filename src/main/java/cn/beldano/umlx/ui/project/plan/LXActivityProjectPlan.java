/*
 * Shows the current organization's project plans from the local database on three swipeable pages:
 * the user's own unfinished plans, the finished ones, and colleagues' plans. A pool thread fills
 * the three lists, then posts message 0 to the handler, which binds them to lazily created
 * adapters on the main thread. Later changes arrive as handler messages 1, 2 and 3, which update
 * or remove a single bean on the left, middle or right page. While resumed, the activity is
 * registered as the plan manager's listener; a delete response purges local rows and posts message
 * 4 to reload every list.
 */
package cn.beldano.umlx.ui.project.plan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.protocol.project.plan.Protocol_ManagerPlan;
import cn.beldano.umlx.ui.adapter.LXAdapterProjectPlanList;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class LXActivityProjectPlan extends BaseActivity implements Protocol_ManagerPlan.ManagerPlan  {

	
	/**
	 * Set in onCreate and onResume and cleared in onDestroy, so isLive() reports whether an
	 * instance exists between creation and destruction.
	 */
	public static LXActivityProjectPlan act;

	/**
	 * 主体
	 */
	private TitlePanel tp = null;
	/**
	 * Created in init before initView, which reads its tab buttons and cursor line.
	 */
	private Panel p = null;

	private ViewPager vp;
	private MyPagerAdapter myAdapter;
	/**
	 * The three page views, in tab order; MyPagerAdapter uses a page position directly as the
	 * index into this list.
	 */
	private List<View> vessel = new ArrayList<View>();
	private int bmpW; // 游标宽度
	/**
	 * Left margin that centres the cursor under a third of the screen: with a 1080 px screen and a
	 * 100 px bitmap, (360 - 100) / 2 = 130.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * Index of the selected page; onPageSelected reads it to choose where the cursor animation
	 * starts.
	 */
	private int currIndex = 0;// 当前页卡编号

	private ListView list_left;
	private ListView list_middle;
	private ListView list_right;

	private TextView leftTips;

	private LXAdapterProjectPlanList adapterLeft;
	private LXAdapterProjectPlanList adapterMiddle;
	private LXAdapterProjectPlanList adapterRight;
	
	private ProgressDialog progressDialog;
	/**
	 * 数据
	 */
	private boolean isRequested = false;
	/**
	 * Replaced wholesale by loadData; the update and delete callbacks then change these lists in
	 * place.
	 */
	private List<LXProjectPlanBean> dataLeft;
	private List<LXProjectPlanBean> dataMiddle;
	private List<LXProjectPlanBean> dataRight;

	private View view1;
	private View view2;
	private View view3;
	/**
	 * The current user's id. A plan's creator id is compared with it to choose the detail mode and
	 * to allow deletion by long press.
	 */
	private int umid = 0;
	
	/**
	 * Posted 15 seconds after the loading dialog is shown; this message and DISMISS_DIALOD only
	 * close the dialog.
	 */
	public final int REQUESY_TIMEOUT = 1001;
	public final int DISMISS_DIALOD = 1002;
	
	/**
	 * Message codes: 0 binds freshly loaded lists, 1/2/3 apply one change to the left/middle/right
	 * page with arg1 as the change kind and obj as the bean, 4 reloads everything, and -11 and -1
	 * show delete feedback.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				buildData();
				break;
			case 1:
				Logger.O("lxprojectplan hd 1msg.arg1:"+msg.arg1+"000000000000000000000000");
				MemData(msg.arg1, (LXProjectPlanBean) msg.obj);
				adapterLeft.notifyDataSetChanged();
				break;
			case 2:
				MemSuccessData(msg.arg1, (LXProjectPlanBean) msg.obj);
				adapterMiddle.notifyDataSetChanged();
				break;
			case 3:
				MemOthersData(msg.arg1, (LXProjectPlanBean) msg.obj);
				adapterRight.notifyDataSetChanged();
				break;
			case 4:
				// 删除缓存数据后重新加载数据
				loadData();
				buildData();
				break;
			case -11:
				// Drops any pending -11 so that a timeout toast does not follow.
				mHandler.removeMessages(-11);
				UIToolKit.showToastShort(context, "删除日志超时");
				break;
			case -1:
				mHandler.removeMessages(-11);
				// Case -1 calls toString on obj directly, so the sender must attach a non-null
				// object.
				String str = msg.obj.toString();
				if(StringToolKit.notBlank(str)){
					UIToolKit.showToastShort(context, str);
				}else{
					UIToolKit.showToastShort(context, "删除失败");
				}
				break;
			case REQUESY_TIMEOUT:
				dismissProgress();
				break;
			case DISMISS_DIALOD:
				dismissProgress();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Queries the database off the main thread, then hands the rebuild to the handler. The local
	 * copy guards against onDestroy nulling mHandler between the check and the send.
	 */
	private Runnable loadData = new Runnable() {
		@Override
		public void run() {
			loadData();
			Handler h = mHandler;
			if (h != null) {
				h.sendEmptyMessage(0);
			}
		}
	};


	public final int maxCount = 99;
	

	/**
	 * 生命周期控制
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assigned before the enterprise check, so act is set even when the screen closes
		// immediately.
		act = this;
		
		// Without an enterprise login the activity finishes before the lists or views are created.
		if(!app.isEnterprise){
			UIToolKit.showToastShort(context, "使用此功能必须先登录企业");
			finish();
			return;
		}
		
		umid = DataManager.getInstance().mySelf().UMId();
		dataLeft = new ArrayList<LXProjectPlanBean>();
		dataMiddle = new ArrayList<LXProjectPlanBean>();
		dataRight = new ArrayList<LXProjectPlanBean>();

		// Must come before init: the Panel fields and the ViewPager are looked up in this layout.
		layout(R.layout.lx_activity_projectplan);
		
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		// Re-registers on every resume because onPause unregisters, so delete responses reach this
		// screen only while it is in the foreground.
		addProtocol();
		// The own-plan request is sent once. The "新建" button clears the flag, so the request is
		// sent again on returning from the edit screen.
		if(!isRequested){
			app.projectplan.getMyplan.getMyOwnPlan();
			isRequested = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		removeProtocol();
	}

	@Override
	protected void onDestroy() {
		dismissProgress();
		// Clears pending loads and timeouts before the views and the handler are nulled below, so
		// none of them runs against a torn-down screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		p = null;
		tp = null;

		vp = null;
		myAdapter = null;
		vessel = null;

		view1 = null;
		view2 = null;
		view3 = null;

		list_left = null;
		list_right = null;
		
		mHandler = null;
		act = null;
		isRequested = false;
	}

	public void addProtocol() {
		// Keyed by getMyName(), so a later put replaces this screen's own entry instead of adding
		// another.
		app.projectplan.managerPlan.event.put(getMyName(), this);
	}

	public void removeProtocol() {
		app.projectplan.managerPlan.event.remove(getMyName());
	}

	/**
	 * The load runnable's message 0 can only be handled after onCreate returns on the main thread,
	 * so initView and setListInit have created the lists and adapters' targets by then.
	 */
	private void init() {
		tp = new TitlePanel(this);
		tp.setTtile("项目计划");
		tp.setRightTitle("新建");
		tp.right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isRequested = false;
				Intent edit = new Intent(context, LXActivityProjectPlanEdit.class);
				edit.putExtra("LXActivityProjectPlanEditType",
						LXActivityProjectPlanEdit.EditType.add);
				context.startActivity(edit);
			}
		});

		p = new Panel(this);
		
		ThreadPool.runMethod(loadData);

		initView();
		
		setListInit();
		
		// The spinner is shown only when a network is available; the 15-second timeout message
		// closes it.
		if(MobileToolKit.isNetworkConnected(act)){
			initProgress("", "正在获取数据...");
			showProgressDialog();
			mHandler.sendEmptyMessageDelayed(REQUESY_TIMEOUT,15000);
		}
	}
	private void setListInit()
	{
		// A tap opens the detail screen in Creator mode when the current user created the plan,
		// otherwise in Exector mode.
		list_left.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LXProjectPlanBean bean = dataLeft.get(position);
				Intent edit = new Intent(context, LXActivityProjectPlanDetail.class);
				if(umid == bean.getCreateumid()){
					edit.putExtra("LXActivityProjectPlanDetailTYPE",
							LXActivityProjectPlanDetail.DetailType.Creator);
				}else{
					edit.putExtra("LXActivityProjectPlanDetailTYPE",
							LXActivityProjectPlanDetail.DetailType.Exector);
				}
				edit.putExtra("id",bean.getProjectid());
				context.startActivity(edit);
			}
		});
		
		// A long press offers deletion only for plans the current user created; returning true
		// consumes the press so no click follows.
		list_left.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				
				LXProjectPlanBean lxPlanBean = new LXProjectPlanBean();
				lxPlanBean = dataLeft.get(position);
				if(umid == lxPlanBean.getCreateumid()){
					deletePlan(dataLeft.get(position));
				}

				return true;
			}
		});
		
		list_middle.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				LXProjectPlanBean bean = dataMiddle.get(position);
				if(umid == bean.getCreateumid()){
					deletePlan(dataMiddle.get(position));
				}
				return true;
			}
		});

		list_middle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LXProjectPlanBean bean = dataMiddle.get(position);
				Intent edit = new Intent(context, LXActivityProjectPlanDetail.class);
				if(umid == bean.getCreateumid()){
					edit.putExtra("LXActivityProjectPlanDetailTYPE",
							LXActivityProjectPlanDetail.DetailType.Creator);
				}else{
					edit.putExtra("LXActivityProjectPlanDetailTYPE",
							LXActivityProjectPlanDetail.DetailType.Exector);
				}
				edit.putExtra("id",bean.getProjectid());
				// Passes 1 for a finished plan (status 1) and 0 otherwise.
				edit.putExtra("projectType",(bean.getStatus()==1)?1:0);
				context.startActivity(edit);
			}
		});

		// Colleague plans always open in Reader mode. The type passed on is 1 for every row, given
		// the query that loads this list.
		list_right.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LXProjectPlanBean bean = dataRight.get(position);
				Intent edit = new Intent(context, LXActivityProjectPlanDetail.class);
				edit.putExtra("LXActivityProjectPlanDetailTYPE",
						LXActivityProjectPlanDetail.DetailType.Reader);
				edit.putExtra("id",bean.getProjectid());
				edit.putExtra("projectType",bean.getType());
				context.startActivity(edit);
			}
		});
	}
	
	/**
	 * The three queries split plans by type and status: type 0 with status other than 1 on the
	 * left, type 0 with status 1 in the middle, and type 1 on the right. Each is newest-first by
	 * lasteditdate.
	 */
	public void loadData() {
		//得到目前组织机构 
		int orgId = getCurOrgid_Base();
		
		dataLeft = MyApp.db.findAllByWhere(LXProjectPlanBean.class, 
				"orgid="+orgId+" and "+"type=0 and not status=1", "lasteditdate desc");
		dataMiddle = MyApp.db.findAllByWhere(LXProjectPlanBean.class, 
				"orgid="+orgId+" and "+"type=0 and status=1", "lasteditdate desc");
		dataRight = MyApp.db.findAllByWhere(LXProjectPlanBean.class, 
				"orgid="+orgId+" and "+"type=1", "lasteditdate desc");
	}


	private void buildData() {
		// 初始化左侧列表
		buildLeftData();
		// 获取完成的项目计划
		buildMiddleData();
		// 初始化右侧列表
		buildRightData();
	}
	
	/**
	 * The adapter is created and attached on the first call only. The empty-list tip shows when
	 * the list is null or has no rows.
	 */
	public void buildLeftData(){
		if (null == adapterLeft) {
			adapterLeft = new LXAdapterProjectPlanList(this);
			list_left.setAdapter(adapterLeft);
		}
		
		if (null == dataLeft || dataLeft.size() == 0) {
			leftTips.setVisibility(View.VISIBLE);
		}else {
			leftTips.setVisibility(View.GONE);
		}
		adapterLeft.setData(dataLeft);
		adapterLeft.notifyDataSetChanged();
	}
	
	public void buildMiddleData(){
		if (null == adapterMiddle) {
			adapterMiddle = new LXAdapterProjectPlanList(this);
			list_middle.setAdapter(adapterMiddle);
		}
		adapterMiddle.setData(dataMiddle);
		adapterMiddle.notifyDataSetChanged();
	}
	
	public void buildRightData(){
		if (null == adapterRight) {
			adapterRight = new LXAdapterProjectPlanList(this);
			list_right.setAdapter(adapterRight);
		}
		// Removes plans the current user created from the colleague list. Decrementing i and size
		// after a removal rechecks the row that shifted into slot i: for [mine, mine, other], both
		// "mine" rows go and "other" stays.
		int size = dataRight.size();
		int tmp = DataManager.getInstance().mySelf().UMId();
		for(int i = 0; i < size; i ++){
			if(dataRight.get(i).getCreateumid() == tmp){
				dataRight.remove(i);
				size = size -1;
				i = i - 1;
			}
		}
		adapterRight.setData(dataRight);
		adapterRight.notifyDataSetChanged();
	}

	/**
	 * 删除项目计划
	 */
	public void deletePlan(final LXProjectPlanBean bean) {
		
		if (bean != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("确定删除该项目计划吗?");
			builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					app.projectplan.managerPlan.deletePlan(bean);
					UIToolKit.showToastShort(context, "删除成功");
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	}

	/**
	 * 回调数据处理
	 * @param type
	 * @param bean
	 */
	public void MemData(int type, LXProjectPlanBean bean) {
		Logger.O("lxprojectplan MemData "+" type:"+type+"111111111111111111111111");
		switch (type) {
		case 0:
		case 1:
			update(bean);
			break;
		case 2:
			delete(bean);
			break;
		default:
			break;
		}
	}
	public void MemSuccessData(int type, LXProjectPlanBean bean) {
		switch (type) {
		case 0:
		case 1:
			updateMiddle(bean);
			break;
		case 2:
			deleteMiddle(bean);
			break;
		default:
			break;
		}
	}

	public void MemOthersData(int type, LXProjectPlanBean bean) {
		switch (type) {
		case 0:
		case 1:
			updateOthers(bean);
			break;
		case 2:
			deleteOthers(bean);
			break;
		default:
			break;
		}
	}

	/**
	 * 回调数据删除
	 */
	public void delete(LXProjectPlanBean bean) {
		if(bean!=null)
		{
			Logger.e("delete:"+TaxLoader.superToString(bean));
			LXProjectPlanBean delBean = null;
			for(LXProjectPlanBean p : dataLeft) {
				if (bean.getId() == p.getId()&& bean.getProjectid() == p.getProjectid()) {
					delBean = p;
				}
			}
			if(delBean != null){
				dataLeft.remove(delBean);
			}
			buildLeftData();
		}
	}

	/**
	 * 更新数据
	 */
	public void update(LXProjectPlanBean bean){
		if(bean!=null) {
			Logger.d("update:"+TaxLoader.superToString(bean));
			boolean isExist = false;
			for(LXProjectPlanBean p : dataLeft) {
				if (bean.getProjectid() == p.getProjectid()) {
					TaxLoader.superCopyIn(bean, p);
					isExist = true;
					break;
				}
			}
			if(!isExist) {
				dataLeft.add(bean);
				// deleteMiddle already rebuilds the middle page, so the next line rebuilds it a
				// second time.
				deleteMiddle(bean);
				buildMiddleData();
			}
			buildLeftData();
		}
	}

	/**
	 * 已完成项目计划
	 * @param bean
	 */
	public void deleteMiddle(LXProjectPlanBean bean) {
		if(bean!=null)
		{
			Logger.e("deleteMiddle:"+TaxLoader.superToString(bean));
			LXProjectPlanBean delBean = null;
			for(LXProjectPlanBean l : dataMiddle) {
				if (bean.getId() == l.getId()&& bean.getProjectid() == l.getProjectid()) {
					delBean = l;
				}
			}
			if(delBean != null){
				dataMiddle.remove(delBean);
			}
			buildMiddleData();
		}
	}

	 
	/**
	 * Unlike update, this matches on id and project id. A new bean is appended here and removed
	 * from the left list, which delete rebuilds.
	 */
	public void updateMiddle(LXProjectPlanBean bean){
		if(bean!=null) {
			Logger.d("updateMiddle:"+TaxLoader.superToString(bean));

			boolean isExist = false;
			for (LXProjectPlanBean l : dataMiddle) {
				if (bean.getId() == l.getId() && bean.getProjectid() == l.getProjectid()) {
					TaxLoader.superCopyIn(bean, l);
					isExist = true;
					break;
				}
			}
			if(!isExist) {
				dataMiddle.add(bean);
				delete(bean);
				buildLeftData();
			}
			buildMiddleData();
		}
	}

	/**
	 * 同事项目计划
	 * @param bean
	 */
	public void deleteOthers(LXProjectPlanBean bean) {
		if(bean!=null)
		{
			Logger.e("deleteOthers:"+TaxLoader.superToString(bean));
			LXProjectPlanBean delBean = null;
			for(LXProjectPlanBean a : dataRight) {
				if (bean.getId() == a.getId()&& bean.getProjectid() == a.getProjectid()) {
					delBean = a;
					break;
				}
			}
			if(delBean != null){
				dataRight.remove(delBean);
			}
			buildRightData();
		}
	}


	/**
	 * A new bean is appended. buildRightData then discards it if the current user created it.
	 */
	public void updateOthers(LXProjectPlanBean bean){
		if(bean!=null) {
			Logger.d("updateOthers:"+TaxLoader.superToString(bean));

			boolean isExist = false;
			for (LXProjectPlanBean b : dataRight) {
				if (bean.getId() == b.getId() && bean.getProjectid() == b.getProjectid()) {
					TaxLoader.superCopyIn(bean, b);
					isExist = true;
					break;
				}
			}
			if(!isExist) {
				dataRight.add(bean);
			}
			buildRightData();
		}
	}


	public void initView() {

		// 初始化动画
		bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.viewpage_line_100).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		offset = (screenW / 3 - bmpW) / 2;
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		ViewGroup.LayoutParams params = p.tab_line.getLayoutParams();
		// The cursor view spans half the screen; the matrix translation places the bitmap at
		// offset within it.
		params.width = screenW / 2;
		p.tab_line.setLayoutParams(params);
		p.tab_line.setImageMatrix(matrix);

		// 初始化按钮监听
		p.tab_btn_owns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currIndex != 0) {
					vp.setCurrentItem(0);
					currIndex = 0;
				}
			}
		});

		p.tab_btn_middle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currIndex != 1) {
					vp.setCurrentItem(1);
					currIndex = 1;
				}
			}
		});

		p.tab_btn_others.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currIndex != 2) {
					vp.setCurrentItem(2);
					currIndex = 2;
				}
			}
		});

		view1 = getLayoutInflater().inflate(R.layout.lx_plus_log_owns, null);
		view2 = getLayoutInflater().inflate(R.layout.lx_plus_log_others, null);
		// The middle and right pages share one layout; only the left page has the empty-list tip.
		view3 = getLayoutInflater().inflate(R.layout.lx_plus_log_others, null);

		list_left = (ListView) load(view1, R.id.list);
		list_middle = (ListView) load(view2,R.id.list);
		list_right = (ListView) load(view3, R.id.list);
		leftTips = (TextView) load(view1, R.id.left_tip);
		leftTips.setBackgroundResource(R.drawable.projectplan_tips);
		vessel.add(view1);
		vessel.add(view2);
		vessel.add(view3);

		vp = (ViewPager) findViewById(R.id.viewpagerLayout);
		myAdapter = new MyPagerAdapter();
		vp.setAdapter(myAdapter);
		vp.setCurrentItem(0);
		vp.setOnPageChangeListener(new MyOnPageChangeListener());
	}

	/**
	 * ViewPager 适配器 PagerAdapter缓存机制 暂时使用至多3个视图
	 */
	class MyPagerAdapter extends PagerAdapter {

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(vessel.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return vessel.size();
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			((ViewPager) container).addView(vessel.get(position), 0);
			return vessel.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		int bmpHalf = 0;
		int one = offset * 2 + bmpW;// 目标地址
		int two = one * 2;

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Each selection requests fresh data: own plans for pages 0 and 1, viewable plans for page
		 * 2. The cursor moves from the previous tab's position to the new one, and the selected
		 * tab's text is highlighted.
		 */
		public void onPageSelected(int arg0) {
			Animation animation = null;
			switch (arg0) {
			case 0:
				app.projectplan.getMyplan.getMyOwnPlan();
				if (currIndex == 1) {
					animation = new TranslateAnimation(one, 0, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, 0, 0, 0);
				}
				p.tab_btn_middle.setTextColor(Color.parseColor("#333333"));
				p.tab_btn_owns.setTextColor(Color.parseColor("#005999"));
				p.tab_btn_others.setTextColor(Color.parseColor("#333333"));
				break;
			case 1:
				app.projectplan.getMyplan.getMyOwnPlan();
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, one, 0, 0);
				} else if (currIndex == 2) {
					animation = new TranslateAnimation(two, one, 0, 0);
				}
				p.tab_btn_middle.setTextColor(Color.parseColor("#005999"));
				p.tab_btn_owns.setTextColor(Color.parseColor("#333333"));
				p.tab_btn_others.setTextColor(Color.parseColor("#333333"));
				break;
			case 2:
				app.projectplan.getMyviewplan.getMyViewPlan();
				if (currIndex == 0) {
					animation = new TranslateAnimation(offset, two, 0, 0);
				} else if (currIndex == 1) {
					animation = new TranslateAnimation(one, two, 0, 0);
				}
				p.tab_btn_middle.setTextColor(Color.parseColor("#333333"));
				p.tab_btn_owns.setTextColor(Color.parseColor("#333333"));
				p.tab_btn_others.setTextColor(Color.parseColor("#005999"));
				break;
			default:
				break;
			}
			// Updated only after the animation is chosen, because the start position depends on
			// the previous page.
			currIndex = arg0;
			// Fill-after keeps the cursor at its end position once the 300 ms animation finishes.
			animation.setFillAfter(true);
			animation.setDuration(300);
			p.tab_line.startAnimation(animation);
		}
	}


	/**
	 * 子板块
	 *
	 */
	public class Panel extends BasePanel {
		TextView tab_btn_owns = loadText(R.id.tab_btn_owns);
		TextView tab_btn_others = loadText(R.id.tab_btn_others);
		TextView tab_btn_middle = loadText(R.id.tab_btn_middle);
		ImageView tab_line = loadImage(R.id.tab_line);

		public Panel(Activity activity) {
			super(activity);
		}
	}

	public static boolean isLive() {
		return act != null;
	}

	/**
	 * Labels the left tab with its row count, capped for display: 5 rows gives "(5)" and 120 gives
	 * "(99+)".
	 */
	public void getLeftUnReadCount(){
		int count = dataLeft.size();
		String title = "";
		if(count > 99) {
			title = "(99+)";
		} else {
			title = "("+count+")";
		}
		title = "项目计划" + title;
		p.tab_btn_owns.setText(""+title);
	}

	/**
	 * Same capping for the finished-plans tab.
	 */
	public void getMiddleUnReadCount(){
		int count = dataMiddle.size();
		String title = "";
		if(count > 99) {
			title = "(99+)";
		} else {
			title = "("+count+")";
		}
		title = "完成计划" + title;
		p.tab_btn_middle.setText(""+title);
	}

	/**
	 * Same capping for the colleague tab, counting rows left after the user's own plans are
	 * filtered out.
	 */
	public void getRightUnReadCount(){
		int count = dataRight.size();
		String title = "";
		if(count > 99) {
			title = "(99+)";
		} else {
			title = "("+count+")";
		}
		title = "同事计划" + title;
		p.tab_btn_others.setText(""+title);
	}


	/**
	 * Only result 0 is acted on, and only etype 2 (delete) changes anything. The plan and its
	 * commit-detail rows for that organization and project are deleted. Message 4 then reloads and
	 * rebuilds the lists on the handler's thread.
	 */
	@Override
	public void onManagerPlanResponse(int result, int orgid,
									  int projectid, int etype) {
		Logger.i("result:"+result+",orgid:"+orgid+",projectid:"+projectid+",etype:"+etype);
		if(result == 0) {
			switch (etype) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				MyApp.db.deleteByWhere(LXProjectPlanBean.class, "orgid==" + orgid + " and projectid==" + projectid);
				MyApp.db.deleteByWhere(LXProjectPlanCommitDetail.class, "orgid==" + orgid + " and projectid==" + projectid);
				mHandler.sendEmptyMessage(4);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Creates a new dialog on every call without showing it; showProgressDialog displays it.
	 */
	private void initProgress(String title, String message) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.setTitle(title);
	}
	
	/**
	 * Safe to call before initProgress or after the dialog has closed, since both cases are
	 * checked.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	 
	private void showProgressDialog() {
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}


}
