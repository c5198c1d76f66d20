/*
 * Creates or edits one project plan through a form with a title, content, date range, plan type,
 * three chip rows (source, recipients, copy-to), an optional location and an attachment list. In
 * edit mode, onCreate loads the stored row from the local database and its extra JSON, and the
 * first onResume fills the form from it. Save gathers the form into a bean, sends it through the
 * plan manager, shows a progress dialog and arms a 30-second timeout on the handler. The manager
 * answers through onManagerPlanResponse, which stores the row, uploads attachments and posts
 * success or failure to the handler. Camera, album, file, location and task pickers report back
 * through onActivityResult.
 */
package cn.beldano.umlx.ui.project.plan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.enterprise.activity.CrmAddressActivity;
import cn.beldano.enterprise.activity.CrmAddressWatchActivity;
import cn.beldano.enterprise.activity.CrmAddressWatchTwoActivity;
import cn.beldano.enterprise.activity.CrmFileExplorer;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.enterprise.toolkit.EnclosureUtil;
import cn.beldano.enterprise.toolkit.imager.ImagePagerActivity;
import cn.beldano.enterprise.toolkit.imgpicker.ImagePickerMain;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuCreator;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuItem;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFileEventHandler;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.um3.ui.view.WheelDataDialog;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.project.plan.Protocol_ManagerPlan;
import cn.beldano.umlx.ui.adapter.DialyLogEnclosureAdapter;
import cn.beldano.umlx.ui.todo.LXActivityTodoSelect;
import cn.beldano.umlxe.R;

import com.baidu.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the ManagerPlan callback target that onResume registers with the plan
 * manager; of the gesture callbacks, only onFling does any work.
 */
public class LXActivityProjectPlanEdit extends BaseActivity implements
		Protocol_ManagerPlan.ManagerPlan,GestureDetector.OnGestureListener{
	/**
	 * Intent extra key for the EditType; if it is missing or holds another value, onCreate shows a
	 * toast and finishes.
	 */
	public static final String TYPE = "LXActivityProjectPlanEditType";
	public enum EditType{		//类型
		add,
		edit,
	}
	/**
	 * Static handle to the running instance, set on every resume; onDestroy clears it only while
	 * it still points to this instance, so a newer screen is not unset when an older one is
	 * destroyed.
	 */
	public static LXActivityProjectPlanEdit act = null;
	EditType editType;
	/**
	 * Delay in milliseconds before handler message 0 reports a timeout: 30000 ms is 30 seconds
	 * after the save button is pressed.
	 */
	int timeout = 30000;
	/**
	 * A fresh bean in add mode, or the first database row matched by the "id" extra in edit mode;
	 * save replaces it with getProjectPlan's result, and the response then writes the server's ids
	 * into it.
	 */
	LXProjectPlanBean bean = null;
	TitlePanel tp = null;
	ProgressDialog pd = null;
	/**
	 * Built in onCreate before initEnclosureInfo, which reads p.mListEnclosure, so these two calls
	 * must stay in this order.
	 */
	public Panel p = null;
	public LocationClient mLocationClient;
	private Calendar calendar = null;
	/**
	 * Filled by the location picker or read from the stored extra JSON; when latitude and
	 * longitude are both 0 it counts as no location, and a tap on the location text opens the
	 * other map screen.
	 */
	private double longitude; // 经度
	private double latitude; // 纬度
	/**
	 * Only read from the stored JSON and written back by buildJsonObj; nothing in this activity
	 * sets it otherwise.
	 */
	private double height;// 高度
	private String addr = "";
	/**
	 * Request codes passed to startActivityForResult and dispatched by the switch in
	 * onActivityResult.
	 */
	public final static int REQUEST_GETFILE = 1;
	public final static int REQUEST_PICTURE = 2;
	public final static int REQUEST_CAMERA = 3;
	public final static int REQUEST_LOCATION = 4;
	public final static int REQUEST_TODO = 5;	
	/**
	 * Output file handed to the camera; the REQUEST_CAMERA branch reads this same field, so it
	 * must be set before every capture intent starts.
	 */
	private File mFileTempPic;
	/**
	 * Backing list of mEnclosureAdapter, which is built over this same list; every change must be
	 * followed by notifyDataSetChanged and a list height update.
	 */
	private List<LXLogEnclosureBean> mListDataEnclosure;
	public DialyLogEnclosureAdapter mEnclosureAdapter;
	/**
	 * Built on first use by showPop and reused after that.
	 */
	private PopupMenu mPopMenuEnclosure;
	private View mViewRoot;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra gives null, which matches neither mode and falls through to the finish
		// branch below.
		editType = (EditType) this.getIntent().getSerializableExtra(TYPE);
		mListDataEnclosure = new ArrayList<LXLogEnclosureBean>();
		mEnclosureAdapter = new DialyLogEnclosureAdapter(this, 0,
				mListDataEnclosure);
		Logger.i("LXActivityProjectPlanEdit",
				"onCreate mode:" + this.editType);
		// The layout is inflated with no parent; Panel later looks its views up through the
		// activity.
		mViewRoot = LayoutInflater.from(context).inflate(
				R.layout.lx_activity_project_plan_edit, null);
		this.setContentView(mViewRoot);
		// 标题初始化
		tp = new TitlePanel(this);
		// 界面初始化
		p = new Panel(this);
		 // Installs the swipe-to-delete menu and the tap-to-open handler on the attachment list
		 // that the Panel constructor has just bound.
		 initEnclosureInfo();
		if (EditType.add == editType) {  //新建
			Logger.w("addMode");

			tp.setTtile("新建项目计划");

			bean = new LXProjectPlanBean();
		} else if (EditType.edit == editType) {		//编辑
			Logger.w("editMode");

			tp.setTtile("编辑项目计划");

			// -1 is the default when the caller passes no id, which the next check rejects.
			id = this.getIntent().getIntExtra("id", -1);
			if (id < 0) {
				UIToolKit.showToastShort(context, "数据异常！");
				this.finish();
				return;
			}
			// The id is matched against the projectid column, and the first match becomes the
			// bean.
			List<LXProjectPlanBean> list = MyApp.db.findAllByWhere(
					LXProjectPlanBean.class, "projectid==" + id);
			bean = list.get(0);
			
			// The helper is given the attachment list and its adapter and returns the parsed extra
			// object; its location keys are the ones buildJsonObj writes, with 0 and "" as
			// fallbacks.
			JSONObject jObj=EnclosureUtil.loadEnclosureData(bean.getExtra(), this.mListDataEnclosure, this.mEnclosureAdapter);
			p.setListViewHeightBasedOnChildren(p.mListEnclosure);
			longitude=jObj.optDouble("longitude",0); 
			latitude = jObj.optDouble("latitude", 0); 
			height =  jObj.optDouble("height",0); 
			addr = jObj.optString("addr",""); 	
			// The location text stays in its layout-defined state unless an address was stored.
			if(addr.length()>0){
				p.mTextLocation.setVisibility(View.VISIBLE);
				p.mTextLocation.setText(addr);
			}
		} else {
			UIToolKit.showToastShort(context, "模式异常！");
			this.finish();
			return;
		}

		tp.doRight(true); //保存按钮			
		tp.setRightTitle("保存");
		// Save handler: blank content stops it with a toast; otherwise the form is packed into a
		// bean, sent to the manager, and the dialog and timeout are started.
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = p.getText(p.et_content);
				if(StringToolKit.isBlank(content)){
					UIToolKit.showToastShort(context, "内容不能为空");
				}else{
					String title = p.getText(p.et_title);
					// A blank title is taken from the content: for example "Finish the quarterly
					// report draft" (33 characters) gives "Finish the q", and content of 12
					// characters or fewer is used whole.
					if(StringToolKit.isBlank(title)){ //如果标题为空 设置为内容前12个文字
						if(content.length() > 12){
							title = content.substring(0, 12);
						}else{
							title = content;
						}
						// The title is written back into the field, not just kept in the local
						// variable, because getProjectPlan reads it from the field.
						p.et_title.setText(title);
					}else { //标题换行符替换
						
						p.et_title.setText(StringToolKit.replaceBr(title));
					}
					
					// getProjectPlan still reads the old bean's id and projectid in edit mode; the
					// assignment only happens after it returns.
					bean = p.getProjectPlan();
					try {
						// Built without file paths or local status for sending;
						// onManagerPlanResponse rebuilds the extra with them before storing the
						// row locally.
						bean.setExtra(buildJsonObj(false).toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					String tips = "";
					switch (editType) {
					case add:  //新建
						tips = "正在新建项目计划...";
						app.projectplan.managerPlan.addPlan(bean);
						break;
					case edit:	//编辑
						tips = "正修改项目计划...";
						bean.setId(id);
						app.projectplan.managerPlan.editPlan(bean);
						break;
					}
					buildloadDialog(tips);

				// Message 0 fires the timeout toast unless the handler has already removed it
				// while handling a success or failure message.
				LXActivityProjectPlanEdit.this.hd. sendEmptyMessageDelayed(0, timeout);
				}
			}
		});
		// Adds the current user as a fixed recipient chip; this runs before onResume, so setData's
		// recipient parsing later skips that same id.
		init(); //界面控件初始化
		p.setTips("");
		input(p.et_title, false); //软键盘关闭
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  //始终隐藏软键盘
		
	}

	@Override
	protected void onResume() {
		// Both registrations use getMyName as the key and are removed under the same key in
		// onDestroy.
		app.projectplan.managerPlan.event.put(this.getMyName(), this);
		TransFileEventHandler.getInstance().event.put(getMyName(), mEnclosureAdapter);
		super.onResume();
		// act is set after super.onResume and again on every later resume, not just the first.
		act = this;
		// This runs on the first resume only, so returning from a picker keeps the user's edits.
		// Title, content, dates and type are written from the stored bean. The list parsers skip
		// ids that are already shown, so chips are not duplicated.
		if(editType == EditType.edit && mFirstResume){	
			p.setData(bean);
		}
		if(editType == EditType.add && mFirstResume){
			String content = this.getIntent().getStringExtra("content");
			// This also runs on the first resume only, so a non-empty "content" extra is written
			// into the field once.
			if(content != null && !"".equals(content)){	
				p.et_content.setText(content);
			}
			
		}
	}
	@Override
	protected void onDestroy() {
		// The identity check stops an older instance being destroyed late from clearing the handle
		// of a newer one.
		if (act == this) {
			act = null;
		}
		app.projectplan.managerPlan.event.remove(getMyName());
		TransFileEventHandler.getInstance().event.remove(getMyName());
		super.onDestroy();
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on the first pause, so later resumes, such as returning from a picker, skip the
		// form fill in onResume.
		mFirstResume = false;
	}
	/**
	 * Only adds the creator chip and the creator name; onCreate calls it once.
	 */
	public void init() {
		p.getMyName();
	}
	/**
	 * The "id" extra in edit mode; it stays 0 in add mode.
	 */
	int id = 0;
	private boolean mFirstResume = true;
	/**
	 * Message codes: 0 is the timeout, -1 is a failure whose obj holds the server's result code,
	 * and 1 is success. Every message first closes the dialog and drops any pending timeout, so at
	 * most one outcome toast is shown per save.
	 */
	Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pd != null && pd.isShowing())
				pd.dismiss();
			hd.removeMessages(0);
			switch (msg.what) {
			case 0:  // 超时
				switch(editType){
				case add:
					UIToolKit.showToastShort(context,
							"新建项目计划超时");
					break;
				case edit:
					UIToolKit.showToastShort(context,
							"修改项目计划超时"); 
					break;
				}
				break;
			case -1: // 失败
				// The nonzero result passed from onManagerPlanResponse, boxed into an Integer by
				// obtainMessage.
				int errCode = (Integer) msg.obj; 
				switch(editType){
				case add:
					UIToolKit.showToastShort(context,
							"新建项目计划失败");
					break;
				case edit:
					// Only edit mode tells codes apart: for example, a result of 2 shows the
					// "expired" toast, 3 the "already viewed" toast, and any other value the
					// general failure toast.
					switch (errCode) {
					case 2:
						UIToolKit.showToastShort(context,  
								"计划已过期");
						break;
					case 3:
						UIToolKit.showToastShort(context,
								"计划已被查看");
						break;
					default:
						UIToolKit.showToastShort(context,
								"修改项目计划失败");
					}
					break;
				}
				break;
			case 1:  // 成功
				switch(editType){
				case add:
					UIToolKit.showToastShort(context, "新建项目计划成功");
					break;
				case edit:
					UIToolKit.showToastShort(context, "修改项目计划成功");
					// After a successful edit, a live detail screen is sent message 0 on its
					// handler so it can show the new data.
					if (LXActivityProjectPlanDetail.isLive()) {
						LXActivityProjectPlanDetail.self.mHandler
								.sendEmptyMessage(0);
					}
					break;
				}
				// Only success closes the form; after a timeout or failure the user's input stays,
				// so they can try the save again.
				LXActivityProjectPlanEdit.this.finish();
				break;
			}
		}
	};

	/**
	 * A new dialog is created on every save and replaces the previous reference in pd, which the
	 * handler later dismisses.
	 */
	public void buildloadDialog(String text) {
		pd = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog);
		pd.setTitle("提示");
		pd.setMessage(text);
		pd.show();
	}

	/**
	 * Protocol_ManagerPlan callback
	 */
	@Override
	public void onManagerPlanResponse(int result, int orgid,int projectid ,int etype) {
		Logger.i("zhangsan_____onManagerPlanResponse", "onManagerPlanResponse");
		   if (result == 0) {
			   switch (editType) {
			case add:
			case edit:
				Logger.i("zhangsan_____onManagerPlanResponse", "edit&add");
				bean.setProjectid(projectid);
				bean.setOrgid(orgid);
				bean.setReferstatue(1);
				try {
					// true adds filepath and localstatus, so the stored row can reopen attachments
					// from this device.
					bean.setExtra(buildJsonObj(true).toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Update-or-insert keyed on orgid and projectid: an existing row lends its local
				// id so update overwrites it; otherwise a new row is saved.
				List<LXProjectPlanBean> blist = MyApp.db.findAllByWhere(LXProjectPlanBean.class, "orgid=="+orgid+" and projectid=="+projectid);
				if (blist.size() > 0) {
					bean.setId(blist.get(0).getId());
					MyApp.db.update(bean);
				} else {
					MyApp.db.save(bean);
				}
				EnclosureUtil.uploadEnclosure(mListDataEnclosure, 3);
				
				break;
			}
			hd.sendEmptyMessage(1);
		} else {
			hd.obtainMessage(-1, result).sendToTarget();
		}
	}

	/**
	 * The form's views and chip rows. data, read_data and from_data each mirror one FlowLayout,
	 * and each chip's phone field holds the id that the getters join into the stored strings.
	 */
	public class Panel extends BasePanel {

		public static final int TEXT_MAX_LEN = 1000;
		/**
		 * Cached joined strings; the getters below rebuild them from the chip lists each time they
		 * are called.
		 */
		String userList = "";
		String readUserList = "";
		String fromUserList = "";
		/**
		 * Plan type code: it comes from the "type" extra, from the stored bean in setData, or from
		 * the type dialog. settypecontent maps 0 to project, 1 week, 2 month, 3 quarter, 4 year, 5
		 * other and 6 next week.
		 */
		int diyType = 0;

		/**
		 * Callback from WheelDataDialog, where index 0 is the start field and 1 the end field; a
		 * blank result is ignored.
		 */
		InputDialog.OnFinishListener ofl = new InputDialog.OnFinishListener() {
			
			@Override
			public void Finish(int index, String result,long lTimeRange) {
				if(StringToolKit.notBlank(result)){
					String startStr = date_start.getText().toString();
					String endStr = date_end.getText().toString();
					switch (index) {
					case 0:
						Date startDate=StringToolKit.String2Date(result);
						Date endDatee=StringToolKit.String2Date(endStr);
						// A start pick is only written when the end field has text. One earlier
						// than today (the time captured when the panel was built) is rejected, and
						// one after the current end also moves the end to the same value.
						if(StringToolKit.notBlank(endStr)){
							if (startDate.getTime() < today.getTime()) {
								UIToolKit.showToastShort(context, "不能选择以前的时间");
							}else if(startDate
									.getTime() > endDatee
									.getTime()){
								text(date_start, result);
								text(date_end, result);
							}else{
								text(date_start, result);
							}
						} 
						break;
					case 1:
						Date endDate = StringToolKit.String2Date(result);

						// An end earlier than the start is rejected; when the start is blank, any
						// end is accepted.
						if(StringToolKit.notBlank(startStr)){
							Date startDe=StringToolKit.String2Date(startStr);
							if(endDate
									.getTime() < startDe.getTime()){
								UIToolKit.showToastShort(context, "结束时间不能早于开始时间");
							}else{
								text(date_end, result);
							}
						}else{
							text(date_end, result);
						}
						break;
					}
				}
			}
		};
		/**
		 * data holds recipient chips (fl_to), read_data copy-to chips (fl_read) and from_data
		 * source chips (fl_from); a chip's viewType of 0, 1 or 2 selects which list its tap
		 * removes it from.
		 */
		List<Editable> data = new ArrayList<Editable>();
		List<Editable> read_data = new ArrayList<Editable>();
		List<Editable> from_data = new ArrayList<Editable>();

		EditText et_title = loadEdit(R.id.et_title);

		EditText et_content = loadEdit(R.id.et_content);

		public FlowLayout fl_from = (FlowLayout) load(R.id.fl_from);
		public FlowLayout fl_to = (FlowLayout) load(R.id.fl_to);
		public FlowLayout fl_read = (FlowLayout) load(R.id.fl_read);

		ImageView iv_from = loadImage(R.id.iv_from);
		ImageView iv_to = loadImage(R.id.iv_to);
		ImageView iv_read = loadImage(R.id.iv_read);

		RadioGroup rg_level = (RadioGroup) load(R.id.level_group);

		TextView date_start = loadText(R.id.date_start);
		TextView date_end = loadText(R.id.date_end);
		TextView tv_class = loadText(R.id.tv_class);
		TextView tv_create = loadText(R.id.tv_create);

		CheckBox notifDay3 = loadCheckBox(R.id.cb_notif_day3);
		CheckBox notifDay1 = loadCheckBox(R.id.cb_notif_day1);
		CheckBox notifHour1 = loadCheckBox(R.id.cb_notif_hour1);

		/**
		 * The constructor wires listeners and then sets the default range of today to tomorrow;
		 * settypecontent may overwrite that in add mode, and setData overwrites it in edit mode.
		 */
		public Panel(Activity act) {
			super(act);
			// mTextLocation is a field initializer, and those run before this constructor body, so
			// it is already loaded here even though it is declared at the end of the class.
			mTextLocation.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent location = new Intent();

					if (latitude == 0 && longitude == 0) {
						location.setClass(context,
								CrmAddressWatchActivity.class);
					} else {
						location.setClass(context,
								CrmAddressWatchTwoActivity.class);
					}
					location.putExtra("myLatitude", latitude);
					location.putExtra("myLongitude", longitude);
					location.putExtra("addressinfo", addr);
					startActivity(location);
					
				}
			});
			// The adapter belongs to the activity, so onCreate must build mEnclosureAdapter before
			// constructing this panel.
			mListEnclosure = (SwipeMenuListView) act.findViewById(R.id.enclosure_list_activity_project_plan_edit);
			mListEnclosure.setAdapter(mEnclosureAdapter);
			rl_location=loadRelative(R.id.rl_location);
			rl_phone=loadRelative(R.id.rl_phone);
			rl_file=loadRelative(R.id.rl_file);
			rl_album=loadRelative(R.id.rl_album);
			
			rl_location.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Starts the shared location client if it is not running before the address
					// picker opens, with tag 3 as the picker's extra.
					mLocationClient = MyApp.myApp.getLocationClient();
					MyApp.myApp.setMove(true);
					boolean isStarted=mLocationClient.isStarted(); 
					if (!isStarted) {
						
						mLocationClient.start();
					}
					Intent address = new Intent(context,
							CrmAddressActivity.class);
					address.putExtra("tag", 3);
					startActivityForResult(address, REQUEST_LOCATION);
				}
				
			});
			rl_phone.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Each tap makes a new temp file name, so an earlier photo is not overwritten
					// before it is read back.
					mFileTempPic = new File(FileUtils.getTempFilePath(
							StringToolKit.getTempPictureName("pic_"), context));
					Intent phone = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					if (mFileTempPic != null) {
						phone.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(mFileTempPic));
					}
					startActivityForResult(phone, REQUEST_CAMERA);
				}
				
			});
			rl_file.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent file = new Intent(context,
							CrmFileExplorer.class);
					file.putExtra("tag", 3);
					startActivityForResult(file, REQUEST_GETFILE);
				}
				
			});
			rl_album.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent album = new Intent(context,
							ImagePickerMain.class);
					startActivityForResult(album, REQUEST_PICTURE);
				}
				
			});
			setAction();

			// today keeps the current time of day; the start check in ofl compares against it.
			today = Calendar.getInstance().getTime();
			calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, 1);
			tomorrow = calendar.getTime();

			String todayStr = StringToolKit.Long2WordYear(today.getTime());
			String tomorrowStr = StringToolKit.Long2WordYear(tomorrow.getTime());

			text(date_start, todayStr);
			text(date_end, tomorrowStr);

			// The watcher forwards each content change to setTips, whose body is empty.
			this.setEditTextListener();
			
			et_title.clearFocus();
			et_content.requestFocus();
			
			settypecontent();
		}

		/**
		 * Only in add mode does the type from the intent preset the dates and title: for example,
		 * type 1 with a current week number of 23 gives the title 第23周计划 and this week's start and
		 * end dates.
		 */
		private void settypecontent(){
			diyType = LXActivityProjectPlanEdit.this.getIntent().getIntExtra("type", 0);
			if(EditType.add==editType){
				switch(diyType){
				case 0:
					text(tv_class, "项目");
					break;
				case 1://周计划 根据当前时间 设置起始时间、结束时间、标题
					String nowStr=ProjectPlanDataUtils.getNowStr(); 
					String wStart= ProjectPlanDataUtils.getStartOfWeek(nowStr);
					String wEnd= ProjectPlanDataUtils.getEndOfWeek(nowStr);

					text(date_start, wStart);
					text(date_end, wEnd);

					String weekCount=ProjectPlanDataUtils.getNowWeek();
					String wTitle="第"+weekCount+"周计划";
					text(et_title, wTitle);

					text(tv_class, "周计划");
					break;
				case 2://月计划
					String mStart = ProjectPlanDataUtils.getStartOfMonth();
					String mEnd = ProjectPlanDataUtils.getEndOfMonth();
					text(date_start,mStart);
					text(date_end,mEnd);
					String monthCount = ProjectPlanDataUtils.getNowMonth();
					String year = ProjectPlanDataUtils.getNowYear();
					String mTitle = year+"第"+monthCount+"月份计划";
					text(et_title,mTitle);
					text(tv_class,"月计划");
					break;
				case 3://季度计划
					String sStart= ProjectPlanDataUtils.getStartOfSesson();
					String sEnd = ProjectPlanDataUtils.getEndOfSesson();
					text(date_start,sStart);
					text(date_end,sEnd);
					String sessonCount= ProjectPlanDataUtils.getNowSesson();
					String year1 = ProjectPlanDataUtils.getNowYear();
					String sTitle = year1+"第"+sessonCount+"季度计划";
					text(et_title,sTitle);
					text(tv_class,"季计划");
					break;
				case 4://年计划
					String yStart = ProjectPlanDataUtils.getStartOfYear();
					String yEnd = ProjectPlanDataUtils.getEndOfYear();
					text(date_start,yStart);
					text(date_end,yEnd);
					String yearCount = ProjectPlanDataUtils.getNowYear();
					String yTitle = yearCount+"年度计划";
					text(et_title,yTitle);
					text(tv_class,"年计划");
					break;
				case 5:
					text(tv_class, "其他");
					break;
				case 6://下周计划
					// Next week is this week's Monday to Sunday, moved on by seven days.
					String nextWeekDay = ProjectPlanDataUtils.dateAddDay(ProjectPlanDataUtils.getNowStr(), 7);
					String nextMonday = ProjectPlanDataUtils.getStartOfWeek(nextWeekDay);
					String nextSunday = ProjectPlanDataUtils.getEndOfWeek(nextWeekDay);

					text(date_start, nextMonday);
					text(date_end, nextSunday);
					// The week number comes from the Sunday of next week, so the title matches the
					// range shown.
					String nextWeekCount=""+ProjectPlanDataUtils.getWeekOfYear(nextSunday);
					String wNextTitle="第"+nextWeekCount+"周计划";
					text(et_title, wNextTitle);
					break;
				}

				
			}
		}


		public void setEditTextListener() {
			TextWatcher tw = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s,
						int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s,
						int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(final android.text.Editable s) {
					setTips(s.toString());
				}
			};

			et_content.addTextChangedListener(tw);
		}
		public void setTips(String text) {
		}

		/**
		 * Writes the stored bean into the form; the dates are stored as long values and turned
		 * back into text by formatLongTime.
		 */
		public void setData(LXProjectPlanBean bean) {
			if (bean != null) {  //内容
				text(et_title, bean.getSname());  //标题
				text(et_content, bean.getSmsg());  //内容
				
				  
				String startStr = ""+ProjectPlanDataUtils.formatLongTime(bean.getStartdate()); 
				String endStr = ""+ ProjectPlanDataUtils.formatLongTime(bean.getEnddate());

				text(date_start, ""+startStr);			
				text(date_end, ""+endStr);
				
				diyType = bean.getProjecttype();
				// getClassItem turns the stored type code back into the label shown in the type
				// field.
				String diyClass = ProjectPlanDataUtils.getClassItem(diyType);
				text(tv_class, diyClass);

				parseFrom(""+bean.getDatasource());

				parseTo(""+bean.getCommittelist());

				parseRead(""+bean.getReferlist());
				
				setTips(""+bean.getSmsg());
				
			}

		}

		/**
		 * The source list is entries of the form "type:id" separated by ";": 0 is a project, 1 a
		 * task and 2 a person. For example, "2:1001;0:57" gives a person chip with id 1001 and a
		 * project chip with id 57; an entry without ":" gets an empty id.
		 */
		public void parseFrom(String text){
			if (!StringToolKit.isBlank(text)) {
				Logger.i("zhangsan____parseFrom",text);
				String[] aim = text.split(";");
				int len = aim.length;
				if (len > 0) {
					for (String s : aim) {
						String [] subItem = s.split(":");
						String type = subItem[0];
						String id = "";
						if(subItem.length>1){
							id = subItem[1];
						}
						Logger.i("type:"+type+",id:"+id);
						Editable ea = new Editable(context);
						if("0".equals(type)){ //项目
							String name = ProjectPlanDataUtils.getProjectNameById(id);
							ea.mIconLogo.setIcon(name, 14);
							ea.phone = id;
							ea.type = 0;
						}else if("1".equals(type)){ //任务
							String name = ProjectPlanDataUtils.getTodoNameById(id);
							ea.mIconLogo.setIcon(name, 14);
							ea.phone = id;
							ea.type = 1;
						}else if("2".equals(type)){ //人
							String name = ProjectPlanDataUtils.getNameByUserId(id);
							ea.mIconLogo.setIcon(name, 14);
							ea.phone = id;
							ea.type = 2;
						}
						addFrom(ea);
					}
				}
			}
		}
		
		/**
		 * The recipient list is plain ids separated by ";"; add(Editable) skips ids already
		 * present, such as the creator's fixed chip.
		 */
		public void parseTo(String text) {
			if (!StringToolKit.isBlank(text)) {
				String[] aim = text.split(";");
				int len = aim.length;
				
				if (len > 0) {
					for (String id : aim) {
						String name = ProjectPlanDataUtils.getNameByUserId(id);
						Editable ea = new Editable(context);
						ea.mIconLogo.setIcon(name, 14);
						ea.phone = id;
						add(ea);
					}
				}
			}
		}

		/**
		 * Same format as parseTo, but chips go into the copy-to row through addRead.
		 */
		public void parseRead(String text) {
			if (!StringToolKit.isBlank(text)) {
				String[] aim = text.split(";");
				int len = aim.length;
				if (len > 0) {
					for (String id : aim) {
						String name = ProjectPlanDataUtils.getNameByUserId(id); 
						Editable ea = new Editable(context);
						ea.mIconLogo.setIcon(name, 14);
						ea.phone = id;
						addRead(ea);
					}
				}
			}
		}


		/**
		 * When both the name and the user id are known, adds a chip of type 2 for the current user
		 * that tapping cannot remove. It is added straight to data without a duplicate check;
		 * otherwise only the creator text is cleared.
		 */
		public void getMyName() {
			String name=ProjectPlanDataUtils.getMyName();  //获取自己用户名
			String userId=ProjectPlanDataUtils.getMyUserId();  //获取自己用户id
			if(StringToolKit.notBlank(name) && StringToolKit.notBlank(userId) ){
				text(tv_create, ""+name);
				Logger.i("zhangsan", name);
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon(name, 14);
				ea.canDelete = false;
				ea.phone = userId;  
				ea.type = 2;
				data.add(ea);
				fl_to.addView(ea.v);
			}else{
				text(tv_create, "");
			}

		}

		/**
		 * Each date dialog opens on the field's current text, and the index passed to it (0 or 1)
		 * is what ofl switches on.
		 */
		public void setAction() {
			date_start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String date = date_start.getText().toString();
					WheelDataDialog wdd = new WheelDataDialog(context, ofl,
							0);
					if (StringToolKit.notBlank(date)) {
						wdd.setData(date);
					}
					wdd.show();
				}
			});

			date_end.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String date = date_end.getText().toString();

					WheelDataDialog wdd = new WheelDataDialog(context, ofl,
							1);

					if (StringToolKit.notBlank(date)) {
						wdd.setData(date);
					}
					wdd.show();
				}
			});

			iv_from.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {				
					showFromDialog();  //选择计划来源
					
				}

			});

			// Started without a request code, so onActivityResult never receives these picks.
			iv_to.setOnClickListener(new View.OnClickListener() {  //选择计划去向

				@Override
				public void onClick(View v) {
					Intent addIntent = new Intent(context,
							EnterpriseMultiSelect.class);
					addIntent.putExtra("mode", 7);
					startActivity(addIntent);
				}
			});

			iv_read.setOnClickListener(new View.OnClickListener() {  //选择计划抄送
				@Override
				public void onClick(View v) {
					Intent addIntent = new Intent(context,
							EnterpriseMultiSelect.class);
					addIntent.putExtra("mode", 8);
					startActivity(addIntent);
				
				}
			});
			
			tv_class.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					showClassDialog();  //选择计划类型					
				}
				
			});
		}

		/**
		 * The order of the items decides the branch: 0 opens staff selection (mode 10), 1 opens
		 * project selection, and 2 opens the task picker; only the task picker returns through
		 * onActivityResult (REQUEST_TODO).
		 */
		public void showFromDialog(){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final String[] items= new String[]{"人员","项目","任务"};
			builder.setTitle("选择计划来源");
			builder.setItems(items , new DialogInterface.OnClickListener() { //设置监听
				@Override    
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						Intent addIntent = new Intent(context,
								EnterpriseMultiSelect.class);
						addIntent.putExtra("mode", 10);
						startActivity(addIntent);
						break;
					case 1:
						Intent in = new Intent(context,
								LXActivityProjectSelect.class);
						in.putExtra(
								"LXActivityProjectSelectTYPE",
								LXActivityProjectSelect.SelectType.ProjectPlanEdit);
						startActivity(in);
						break;
					case 2:
						Intent todoIntent = new Intent(context,
								LXActivityTodoSelect.class);
						startActivityForResult(todoIntent, REQUEST_TODO);
						
						break;
					}
				}
			});
			builder.show();
		}		

		/**
		 * Builds a new bean from the form. Edit mode copies id, type and projectid from the loaded
		 * bean, and add mode stamps the creation time. Date text is converted to an OLE value and
		 * then to UTC milliseconds. Any exception is caught, leaving the fields set so far.
		 */
		public LXProjectPlanBean getProjectPlan() {
			LXProjectPlanBean iBean = null;
			try {
				iBean= new LXProjectPlanBean();				
				// 计划ID
				if (editType == EditType.edit) {
					iBean.setId(bean.getId());
					iBean.setProjecttype(diyType);
					iBean.setProjectid(bean.getProjectid());
				}
				if(editType == EditType.add){
					iBean.setProjecttype(diyType);
					iBean.setCreatedate(new Date().getTime());
				}
				// last saved now: the card and plan lists show and order plans by it
				iBean.setLasteditdate(new Date().getTime());

				String formString = getFromUserList();   // 计划来源 
				String toString = getUserList();
				String readString = getReadUserList();
				String title = getText(p.et_title);
				String content = getText(p.et_content);

				String startDate = getText(p.date_start);
				String endDate = getText(p.date_end);
				double startD = StringToolKit.String2OLE(startDate);
				double endD = StringToolKit.String2OLE(endDate);
				long lStart = StringToolKit.OLEtoUTC(startD).getTime();
				long lEnd = StringToolKit.OLEtoUTC(endD).getTime();

				iBean.setStartdate(lStart);
				iBean.setEnddate(lEnd);	
				
				// With no source chips, the current user becomes the source: a user id of 1001
				// gives "2:1001", the same format parseFrom reads.
				if (StringToolKit.isBlank(formString)) {
					String userId = ProjectPlanDataUtils.getMyUserId();
					if (StringToolKit.notBlank(userId)) {
						iBean.setDatasource("2:" + userId);
					} else {
						iBean.setDatasource("");
					}
				}else{
					iBean.setDatasource(formString);
				}				

				iBean.setReferlist(readString); //计划抄送

				iBean.setCommittelist(toString);  //计划去向

				iBean.setSname(title);  //标题

				iBean.setSmsg(content);  //内容
				
				// Cleared here; the save handler sets the extra from buildJsonObj right after this
				// returns.
				iBean.setExtra("");
				
				iBean.setCreateumid(DataManager.getInstance().mySelf().UMId());	 
			} catch (Exception e) {
				e.printStackTrace();
			}
				Logger.i("zhangsan_ibean", iBean.toString());
			return iBean;
		}
		
		/**
		 * The list index does not equal the type code. Indices 0 and 1 keep their value, index 2
		 * becomes 6 (next week), and later ones shift down by one, so index 3 gives 2 (month) and
		 * index 6 gives 5 (other). Types 0 and 5 leave the dates and title unchanged.
		 */
		public void showClassDialog(){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final String[] items = ProjectPlanDataUtils.DIYClass;
			builder.setTitle("选择计划类型");
			builder.setItems(items , new DialogInterface.OnClickListener() { //设置监听
				@Override    
				public void onClick(DialogInterface dialog, int which) {
					if(which<2){
						diyType = which;
					}else if (which==2){
						diyType = 6;
					}else{
						diyType = which - 1;
					}
					text(tv_class ,items[which]);
					
					switch (diyType) {
					case 1://周计划 根据当前时间 设置起始时间、结束时间、标题
						String nowStr = ProjectPlanDataUtils.getNowStr();
						String wStart = ProjectPlanDataUtils.getStartOfWeek(nowStr);
						String wEnd = ProjectPlanDataUtils.getEndOfWeek(nowStr); 

						text(date_start, wStart); 
						text(date_end, wEnd); 

						String weekCount=ProjectPlanDataUtils.getNowWeek(); 
						String wTitle="第"+weekCount+"周计划";
						text(et_title, wTitle);
						break;
					case 2://月计划							
						String mStart = ProjectPlanDataUtils.getStartOfMonth();
						String mEnd = ProjectPlanDataUtils.getEndOfMonth();

						text(date_start,mStart);
						text(date_end,mEnd);

						String monthCount = ProjectPlanDataUtils.getNowMonth();
						String year = ProjectPlanDataUtils.getNowYear();
						String mTitle = year+"第"+monthCount+"月份计划";
						text(et_title,mTitle);
						break;
					case 3://季度计划							
						String sStart= ProjectPlanDataUtils.getStartOfSesson();
						String sEnd = ProjectPlanDataUtils.getEndOfSesson();

						text(date_start,sStart);
						text(date_end,sEnd);

						String sessonCount= ProjectPlanDataUtils.getNowSesson();
						String year1 = ProjectPlanDataUtils.getNowYear();
						String sTitle = year1+"第"+sessonCount+"季度计划";
						text(et_title,sTitle);
						break;
					case 4: //年计划							
						String yStart = ProjectPlanDataUtils.getStartOfYear();
						String yEnd = ProjectPlanDataUtils.getEndOfYear();

						text(date_start,yStart);
						text(date_end,yEnd);

						String yearCount = ProjectPlanDataUtils.getNowYear();
						String yTitle = yearCount+"年度计划";
						text(et_title,yTitle);
						break;
					case 6:  //下周计划
						// Next week is this week's Monday to Sunday, moved on by seven days.
						String nextWeekDay = ProjectPlanDataUtils.dateAddDay(ProjectPlanDataUtils.getNowStr(), 7);
						String nextMonday = ProjectPlanDataUtils.getStartOfWeek(nextWeekDay);
						String nextSunday = ProjectPlanDataUtils.getEndOfWeek(nextWeekDay);

						text(date_start, nextMonday);
						text(date_end, nextSunday);
						String nextWeekCount=""+ProjectPlanDataUtils.getWeekOfYear(nextSunday);
						String wNextTitle="第"+nextWeekCount+"周计划";
						text(et_title, wNextTitle);

						break;
					}
				}
			});
			builder.show();
		}

		/**
		 * Duplicates in the source row are judged by the id string alone, whatever the chip type,
		 * and the same rule holds for addFromProject, addFromTodo and addFrom.
		 */
		public void addFromStaff(StaffInfoBean bean){
			boolean isExist = false; 
			for (Editable sea : from_data) { 
				if (sea.phone.equals(bean.getStaffNo())) {
					isExist = true;
					break;
				}
			}

			if ((!isExist)) { 
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon("" + bean.getName(), 14);
				ea.phone = "" + bean.getStaffNo();
				ea.type = 2;
				ea.viewType = 2;
				from_data.add(ea);
				fl_from.addView(ea.v);
			}
		}
		
		/**
		 * A project chip keyed by projectid, with its name from the bean's sname.
		 */
		public void addFromProject(LXProjectPlanBean bean){  
			boolean isExist = false;
			for (Editable sea : from_data) {
				if (sea.phone.equals(""+bean.getProjectid())) {
					isExist = true;
					break;
				}
			}

			if ((!isExist)) { 
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon("" + bean.getSname(), 14);
				ea.phone = "" + bean.getProjectid();
				ea.type = 0;
				ea.viewType = 2;
				from_data.add(ea);
				fl_from.addView(ea.v);
			}
		}

		/**
		 * A task chip keyed by jobid; this is reached only from the REQUEST_TODO result.
		 */
		public void addFromTodo(LXTodoBean bean){
			boolean isExist = false;
			for (Editable sea : from_data) {
				if (sea.phone.equals(""+bean.getJobid())) {
					isExist = true;
					break;
				}
			}

			if ((!isExist)) { 
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon("" + bean.getSname(), 14);
				ea.phone = "" + bean.getJobid();
				ea.type = 1;
				ea.viewType = 2;
				from_data.add(ea);
				fl_from.addView(ea.v);
			}
		}
		
		public void addFrom(Editable ea){
			boolean isExist = false;
			for (Editable sea : from_data) {
				if (sea.phone.equals(ea.phone)) {
					isExist = true;
					break;
				}
			}

			if ((!isExist)) { 
				ea.viewType = 2;
				from_data.add(ea);
				fl_from.addView(ea.v);
			}
		}
		
		
		/**
		 * Removes the view from the layout even when no chip in the list matches it; when several
		 * match, the last one found is removed from the list.
		 */
		public void deleteFrom(View v) {
			Editable removeItem = null;
			for (Editable b : from_data) {
				if (v.equals(b.v)) {
					removeItem = b;
				}
			}
			if (removeItem != null) {
				from_data.remove(removeItem);
			}
			System.out.println("del element:" + v.toString());

			fl_from.removeView(v);
		}
		
		/**
		 * Adds a chip for each staff member and joins their numbers: ids 7 and 9 give "7;9".
		 * Trimming the last character drops the trailing ";", and an empty list leaves "".
		 */
		public void setFromUserList(List<StaffInfoBean> staffInfoList) { 
			String tempUser = "";
			if (staffInfoList.size() > 0) {
				for (StaffInfoBean user : staffInfoList) {
					addFromStaff(user);
					Logger.i("add from user:"+TaxLoader.superToString(user));
					tempUser += user.getStaffNo() + ";";
				}
			}
			int len = tempUser.length();
			if (len > 1) {
				tempUser = tempUser.substring(0, len - 1);
			}
			fromUserList = tempUser;
		}

		/**
		 * Recipient chips keep the default type 0, since getUserList writes only their ids.
		 */
		public void add(StaffInfoBean bean) {
			boolean isExist = false;
			for (Editable sea : data) {
				if (sea.phone.equals(bean.getStaffNo())) {
					isExist = true;
					break;
				}
			}

			if ((!isExist)) { 
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon("" + bean.getName(), 14);
				ea.phone = "" + bean.getStaffNo();
				ea.viewType = 0;
				data.add(ea);
				fl_to.addView(ea.v);
			}

		}

		public void add(Editable ea) {
			boolean isExist = false;
			for (Editable sea : data) {
				if (sea.phone.equals(ea.phone)) {
					isExist = true;
					break;
				}
			}

			if ((!isExist)) { 
				ea.viewType = 0;
				data.add(ea);
				fl_to.addView(ea.v);
			}

		}

		public void delete(View v) {
			Editable removeItem = null;
			for (Editable b : data) {
				if (v.equals(b.v)) {
					removeItem = b;
				}
			}
			if (removeItem != null) {
				data.remove(removeItem);
			}
			System.out.println("del element:" + v.toString());

			fl_to.removeView(v);
		}

		/**
		 * Chips are added in the map's iteration order, not the order of selection.
		 */
		public void setFromProjectList(HashMap<Integer, LXProjectPlanBean> l) {
			for (LXProjectPlanBean bean : l.values()) {
				addFromProject(bean);
			}
		}
		
		public void setUserList(List<StaffInfoBean> staffInfoList) {
			String tempUser = "";
			if (staffInfoList.size() > 0) {
				for (StaffInfoBean user : staffInfoList) {
					add(user);
					tempUser += user.getStaffNo() + ";";
				}
			}
			int len = tempUser.length();
			if (len > 1) {
				tempUser = tempUser.substring(0, len - 1);
			}
			userList = tempUser;
		}

		public void addRead(StaffInfoBean bean) {
			boolean isExist = false;
			for (Editable sea : read_data) {
				if (sea.phone.equals(bean.getStaffNo())) {
					isExist = true;
					break;
				}
			}

			if ((!isExist)) { 
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon("" + bean.getName(), 14);
				ea.phone = "" + bean.getStaffNo();
				ea.viewType = 1;
				read_data.add(ea);
				fl_read.addView(ea.v);
			}

		}

		public void addRead(Editable ea) {
			boolean isExist = false;
			for (Editable sea : read_data) {
				if (sea.phone.equals(ea.phone)) {
					isExist = true;
					break;
				}
			}

			if ((!isExist)) { 
				ea.viewType = 1;
				read_data.add(ea);
				fl_read.addView(ea.v);
			}

		}

		/**
		 * Same joining as setUserList, but into the copy-to row; getReadUserList later rebuilds
		 * the string from the chips anyway.
		 */
		public void setReadUserList(List<StaffInfoBean> staffInfoList) {
			String tempUser = "";
			if (staffInfoList.size() > 0) {
				for (StaffInfoBean user : staffInfoList) {
					addRead(user);
					tempUser += user.getPhone() + ";";
				}
			}
			int len = tempUser.length();
			if (len > 1) {
				tempUser = tempUser.substring(0, len - 1);
			}
			readUserList = tempUser;
		}

		public void deleteRead(View v) {
			Editable removeItem = null;
			for (Editable b : read_data) {
				if (v.equals(b.v)) {
					removeItem = b;
				}
			}
			if (removeItem != null) {
				read_data.remove(removeItem);
			}
			System.out.println("del element:" + v.toString());
			fl_read.removeView(v);
		}

		/**
		 * Rebuilt from the chips on every call: ids 7 and 9 give "7;9", and no chips give "".
		 */
		public String getReadUserList() {
			readUserList = "";
			for (Editable ea : read_data) {
				readUserList += ea.phone + ";";
			}
			int len = readUserList.length();
			if (len > 1) {
				readUserList = readUserList.substring(0, len - 1);
			}
			Logger.w("get readUserList:" + readUserList);
			return readUserList;
		}

		/**
		 * Includes the creator's fixed chip, so the recipient list always contains the user
		 * whenever getMyName could add that chip.
		 */
		public String getUserList() {
			userList = "";
			for (Editable ea : data) {
				userList += ea.phone + ";";
			}
			int len = userList.length();
			if (len > 1) {
				userList = userList.substring(0, len - 1);
			}
			Logger.w("get UserList:" + userList);
			return userList;
		}
		
		/**
		 * Writes "type:id" for each chip, for example "0:57;2:1001", which parseFrom reads back
		 * into the same chips.
		 */
		public String getFromUserList(){
			fromUserList = "";
			for(Editable ea : from_data){
				fromUserList += ea.type + ":"+ea.phone + ";";
			}
			int len = fromUserList.length();
			if(len > 1){
				fromUserList = fromUserList.substring(0,len-1);
			}
			Logger.w("get fromUserList:"+fromUserList);
			return fromUserList;
		}

		Date today;
		Date tomorrow;
		
		RelativeLayout rl_location, rl_phone,rl_file,rl_album;
		/**
		 * Loaded through a field initializer, which runs before the constructor body that sets its
		 * click listener.
		 */
		TextView mTextLocation = loadText(R.id.location_text_activity_project_plan_edit);
		SwipeMenuListView mListEnclosure;
	}

	/**
	 * One chip view for a person, project or task. phone holds the entry's id, viewType picks
	 * which panel list a tap removes it from, and header or fixed chips ignore taps.
	 */
	public class Editable {

		public int type = 0; // 0：项目===1：任务===2：人
		public View v;
		public int viewType = 0;
		public boolean isHeader = false;
		public RelativeLayout background;
		public TextView mTextTitle;
		public IconPanel mIconLogo;
		public TextView delete;
		public FrameLayout mFLayoutTitle;
		public String phone = "";
		public boolean canDelete = true;
		Context context;

        /**
         * Turns the chip into a title row: the title shows, the icon and delete mark hide, and
         * taps are ignored.
         */
        public void setHeader(){
        	mTextTitle.setVisibility(View.VISIBLE);
			mFLayoutTitle.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			isHeader = true;
        }
        public void setDeleteDisable(){
        	delete.setVisibility(View.GONE);
        	canDelete = false;
        }
		/**
		 * Inflates the chip layout and builds the icon panel inside its title frame; callers set
		 * the label through mIconLogo after construction.
		 */
		private void init() {
			v = LayoutInflater.from(context).inflate(
					R.layout.lx_log_reviewer_list_item, null);
			background = (RelativeLayout) v
					.findViewById(R.id.background_rlayout_log_reviewer_list_item);
			mTextTitle = (TextView) v
					.findViewById(R.id.title_text_log_reviewer_list_item);
			mFLayoutTitle = (FrameLayout) v
					.findViewById(R.id.title_flayout_log_reviewer_list_item);
			mIconLogo = new IconPanel(mFLayoutTitle);
			delete = (TextView) v
					.findViewById(R.id.delete_text_log_reviewer_list_item);

			
			// A tap anywhere on the chip removes it; the listener's view parameter is this same
			// chip view, which the delete methods compare against.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					if(isHeader || !canDelete) return; 
					
					switch (viewType) {
					case 0:
						p.delete(v);
						break;
					case 1:
						p.deleteRead(v);
						break;
					case 2:
						p.deleteFrom(v);
						break;
					}
				}
			});
			

		}

		/**
		 * context must be set before init, because init inflates with it.
		 */
		public Editable(Context context) {
			this.context = context;
			this.init();
		}

	}

	private void showPop(View v) {
		if (mPopMenuEnclosure == null) {
			initPopMenuEnclosure();
		}
		if (v != null) {
			mPopMenuEnclosure.showAtLocation(v, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Item positions follow the order built in getMenuData: 0 is the camera, 1 the album and 2 the
	 * file explorer.
	 */
	private void initPopMenuEnclosure() {
		mPopMenuEnclosure = new PopupMenu(context, getMenuData(), true);
		mPopMenuEnclosure
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							android.widget.AdapterView<?> parent, View view,
							int position, long id) {
						dismissPop();
						Intent intent;
						switch (position) {
						case 0:
							// Like the camera button in Panel, a new temp file is made each time
							// and read back under REQUEST_CAMERA.
							mFileTempPic = new File(
									FileUtils.getTempFilePath(StringToolKit
											.getTempPictureName("pic_"),
											LXActivityProjectPlanEdit.this.context));
							intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							if (mFileTempPic != null) {
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(mFileTempPic));
							}
							startActivityForResult(intent, REQUEST_CAMERA);
							break;
						case 1:
							intent = new Intent(context, ImagePickerMain.class);
							startActivityForResult(intent, REQUEST_PICTURE);
							break;
						case 2:
							intent = new Intent(context, CrmFileExplorer.class);
							intent.putExtra("tag", 3);
							startActivityForResult(intent, REQUEST_GETFILE);
							break;

						default:
							break;
						}
					}
				});
		mPopMenuEnclosure
				.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissPop();
					}
				});

	}

	/**
	 * The order here fixes the positions that initPopMenuEnclosure switches on.
	 */
	private List<PopupMenu.MenuBean> getMenuData() {
		List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>(1);
		PopupMenu.MenuBean m1 = new PopupMenu.MenuBean("拍照");
		m1.setIconshow(false);
		PopupMenu.MenuBean m2 = new PopupMenu.MenuBean("相册");
		m2.setIconshow(false);
		PopupMenu.MenuBean m3 = new PopupMenu.MenuBean("文件");
		m3.setIconshow(false);

		data.add(m1);
		data.add(m2);
		data.add(m3);

		return data;
	}

	private void dismissPop() {
		if (mPopMenuEnclosure != null) {
			mPopMenuEnclosure.dismiss();
		}
	}
	
	  
	/**
	 * The attachment list gets a single swipe item, index 0, which deletes the row and updates the
	 * list height; tapping a row opens the file.
	 */
	public void initEnclosureInfo() {

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(LXActivityProjectPlanEdit.this);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 63, 37)));
				// set item width
				deleteItem.setWidth(Common.dp2px(90,context));
				
				// set item title
				 deleteItem.setTitle("删除");
				// set item title fontsize
				deleteItem.setTitleSize(14);
				// set item title font color
				deleteItem.setTitleColor(Color.WHITE);
				// set a icon
				deleteItem.setIcon(R.drawable.del_icon_normal);
				menu.addMenuItem(deleteItem);
			}
		};

		// set creator
		p.mListEnclosure.setMenuCreator(creator);
		
		// listener item click event
		p.mListEnclosure
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {

						LXLogEnclosureBean bean = mListDataEnclosure.get(position);
						
						switch (index) {
						case 0:
							// The row is removed from the backing list and the adapter is told, so
							// list and view stay in step.
							mListDataEnclosure.remove(position);
							mEnclosureAdapter.notifyDataSetChanged();
							
								p.setListViewHeightBasedOnChildren(p.mListEnclosure); 
								
							
							break;
						}

						// false : close the menu; true : not
						return false;
					}
				});

		// set SwipeListener
		p.mListEnclosure.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// swipe end
			}
		});

		p.setListViewHeightBasedOnChildren(p.mListEnclosure);

		// 文件点击，查看
		p.mListEnclosure.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LXLogEnclosureBean bean = mListDataEnclosure.get(position);
				String path = bean.getEnclosurepath();
				// Local status 1 means the file is opened from the download folder by its name
				// instead of its stored path.
				if (bean.getLocalstatus() == 1) {
					path = FileUtils
							.getDownFilePath(bean.getEnclosurename());
				}
				File file = new File(path);
				String name = file.getName();
				try {
					// Images open in the pager as a one-item list at index 0; other files go to
					// FileUtils.openFile, and a missing viewer app shows its own toast.
					if (FileUtils.isImageFile(name)) {
						Intent intent = new Intent(context,
								ImagePagerActivity.class);
						ArrayList<String> pathList = new ArrayList<String>();
						pathList.add(file.getPath());
						intent.putExtra(
								"image_urls", pathList);
						intent.putExtra(
								"image_index", 0);
						startActivity(intent);
					} else {
						FileUtils.openFile(file, context);
					}
				} catch (ActivityNotFoundException e) {
					UIToolKit.showToastShort(context,
							"找不到应用程序打开此文件,请安装相关应用！");
				} catch (Exception e) {
					UIToolKit.showToastShort(context, "文件不存在, 或没有权限");
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_GETFILE:
				// The file explorer reports success with RESULT_YES, not RESULT_OK, and returns a
				// complete attachment bean.
				if (resultCode == RESULT_YES) {
					LXLogEnclosureBean enclosureBean = (LXLogEnclosureBean) data
							.getSerializableExtra("enclosureBean");
					mListDataEnclosure.add(enclosureBean);
					mEnclosureAdapter.notifyDataSetChanged();
					
					p.setListViewHeightBasedOnChildren(p.mListEnclosure); 
					
				}
				break;
			case REQUEST_PICTURE:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						String[] urls = data
								.getStringArrayExtra("imagelist");
						if (urls != null) {
							for (String url : urls) {
								try {
									File file = new File(url);
									// Only existing regular files are added; each gets its MD5,
									// name and size, type 0 for images or 1 otherwise, and local
									// status 0.
									if (file.exists() && file.isFile()) {
										LXLogEnclosureBean bean = new LXLogEnclosureBean();
										bean.setEnclosurepath(url);
										bean.setEnclosuremd5(MD5Checksum
												.getMD5Checksum(url));
										bean.setEnclosurename(file
												.getName());
										bean.setEnclosuresize(file.length());
										if(FileUtils.isImageFile(file.getName())){
											bean.setEnclosuretype(0);
										}else{
											bean.setEnclosuretype(1);
										}
										bean.setLocalstatus(0);
										mListDataEnclosure.add(bean);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
							mEnclosureAdapter.notifyDataSetChanged();
							
							p.setListViewHeightBasedOnChildren(p.mListEnclosure); 
							
						} else {
							UIToolKit.showToastShort(context, "没获取到图片");
						}
					} else {
						UIToolKit.showToastShort(context, "没获取到图片");
					}

				}

				break;
			case REQUEST_CAMERA:
				// The camera's result code is not checked; the existence of the temp file decides,
				// so a cancelled capture that wrote nothing shows the failure toast.
				if (mFileTempPic != null && mFileTempPic.exists()) {
					try {
						LXLogEnclosureBean bean = new LXLogEnclosureBean();
						bean.setEnclosurepath(mFileTempPic
								.getAbsolutePath());
						bean.setEnclosuremd5(MD5Checksum
								.getMD5Checksum(mFileTempPic.getAbsolutePath()));
						bean.setEnclosurename(mFileTempPic.getName());
						bean.setEnclosuresize(mFileTempPic.length());
						if(FileUtils.isImageFile(mFileTempPic.getName())){
							bean.setEnclosuretype(0);
						}else{
							bean.setEnclosuretype(1);
						}
						bean.setLocalstatus(0);
						mListDataEnclosure.add(bean);
						mEnclosureAdapter.notifyDataSetChanged();
						p.setListViewHeightBasedOnChildren(p.mListEnclosure);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					UIToolKit.showToastShort(context, "拍照失败");
				}
				break;	
			case REQUEST_LOCATION:
				if (resultCode == RESULT_YES) {
					// The key names must match what the address picker puts in its result intent,
					// spelling included.
					latitude = data.getDoubleExtra("Latitude", 0);
					longitude = data.getDoubleExtra("Lontitude", 0);
					addr = data.getStringExtra("addressinfor");
					p.mTextLocation.setVisibility(View.VISIBLE);
					p.mTextLocation.setText(addr);

				}
				break;
			// 选择任务来源
			case REQUEST_TODO: 
				// Only tasks marked selected become source chips, and addFromTodo skips ids
				// already present.
				if(resultCode == RESULT_OK){
					List<LXTodoBean> todoListData = (ArrayList<LXTodoBean>) data.getSerializableExtra("list");
					if(todoListData != null && !todoListData.isEmpty()){
						for(int i = 0;i<todoListData.size();i++){
							if(todoListData.get(i).isSelected()){
								p.addFromTodo(todoListData.get(i));
							}
						}
					}
				}
				break;
		}

	}

	/**
	 * Location keys are always written; "filelist" is added only when there are attachments. The
	 * save handler passes false, while onManagerPlanResponse passes true to add local paths and
	 * status for the stored row.
	 */
	private JSONObject buildJsonObj(boolean isSaveJson) throws Exception {
		JSONObject json = new JSONObject();
		json.put("longitude", longitude);
		json.put("latitude", latitude);
		json.put("height", height);
		json.put("addr", addr);
		if (mListDataEnclosure.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			JSONObject subJson = null;
			for (int i = 0; i < mListDataEnclosure.size(); i++) {
				subJson = new JSONObject();
				subJson.put("filemd5", mListDataEnclosure.get(i)
						.getEnclosuremd5());
				subJson.put("filename", mListDataEnclosure.get(i)
						.getEnclosurename());
				subJson.put("filesize", mListDataEnclosure.get(i)
						.getEnclosuresize());
				subJson.put("filetype", mListDataEnclosure.get(i)
						.getEnclosuretype());
				if (isSaveJson) {
					subJson.put("filepath", mListDataEnclosure.get(i)
							.getEnclosurepath());
					subJson.put("localstatus", mListDataEnclosure.get(i)
							.getLocalstatus());
				}
				jsonArray.put(subJson);
			}
			json.put("filelist", jsonArray);
		}
		return json;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * Hides the keyboard on a fling; getCurrentFocus can return null, and the resulting exception
	 * is caught and logged.
	 */
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		if(imm!=null){
			try {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
	
			} catch (Exception e) {
				e.printStackTrace();
		
			}
		}
		return false;
	}


	@Override
	public void onLongPress(MotionEvent arg0) {
		
	}


	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}


	@Override
	public void onShowPress(MotionEvent arg0) {
		
	}


	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
}
