package cn.beldano.umlx.ui.todo;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFileEventHandler;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.WheelDateTimeActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.protocol.todo.Protocol_ToDo_Manager;
import cn.beldano.umlx.ui.adapter.DialyLogEnclosureAdapter;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectSelect;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;
import com.baidu.location.LocationClient;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 添加编辑计划
 */
public class LXActivityTodoEdit extends BaseActivity implements Protocol_ToDo_Manager.IToDo_Manager {

    /**
     * Local database handle taken from MyApp.db in onCreate; only the edit-mode source and
     * assignee lookups query it.
     */
    FinalDb db;
    ProgressDialog progressDialog;
    /**
     * Shared by both date fields; one picker result always rewrites both the start and the end
     * text.
     */
    private static final int REQUEST_TIME = 0x06;
    /**
     * Passed in the intent under TYPE; any other value, including a missing extra, makes onCreate
     * toast and finish.
     */
    public enum ToDoEditType{
    	add,
    	edit,
    }
    ToDoEditType editType;
    public static final String TYPE = "LXActivityTodoEditType";
    public static final int REQUEST_LOCATION = 0X04;
    private Calendar calendar = null;
    /**
     * Carries the outcome of a save to the UI: what 0 is success, 1 is failure with arg1 = etype
     * and arg2 = server result code, and 2 is the timeout posted 30 s after sending. Example:
     * what=1, arg1=1, arg2=3 shows "已被查阅不可编辑"; a failed add (arg1=0) always shows "保存失败", whatever
     * the code.
     */
    Handler mhandle = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		super.handleMessage(msg);
    		switch(msg.what){
    		case 1:
    			progressDialog.dismiss();
    			String message = "保存失败";
    			int etype = msg.arg1;
    			int errorCode = msg.arg2;
    			if(etype==1){
    				switch(errorCode){
    				case 1:
    					message = "编辑失败";
    					break;
    				case 2:
    					message = "创建已超过一天不可编辑";
    					break;
    				case 3:
    					message = "已被查阅不可编辑";
    					break;
    				}
    			}
    			UIToolKit.showToastShort(context, message);
    			break;
    		// For an edit, ltb was already updated in commitSaveToDo, so handing it to the detail
    		// screen's static fields lets that screen pick up the new values.
    		case 0:
    			progressDialog.dismiss();
    			String message2 = "保存成功";
    			int etype2 = msg.arg1;
    			if(etype2==1){
    				message2 = "编辑成功";
    				//工作任务编辑修改
    				LXActivityTodoDetail.ltb = ltb;
    				LXActivityTodoDetail.isLtbChanged = true;
    			}
    			UIToolKit.showToastShort(context, message2);
    			finish();
    			break;
    		// Timeout only dismisses the dialog and does not finish, so the form stays filled and
    		// the user can press save again.
    		case 2:
    			progressDialog.dismiss();
    			UIToolKit.showToastShort(context, "提交超时");
    			break;
    		}
    	}
    };
    /**
     * Builds the dialog without showing it; onCreate must call this before any save, because
     * commitSaveToDo shows progressDialog and every mhandle branch dismisses it.
     */
    public void initProgress(String title, String message ){

		progressDialog = new ProgressDialog(context, R.style.Theme_AppCompat_Light_Dialog);  
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 设置ProgressDialog 进度条进度风格
		progressDialog.setMessage(message );
		progressDialog.setTitle(title);
		
	}
    /**
     * Location chosen for the task; it is written into the extra JSON, and an empty value keeps
     * the location label hidden.
     */
    private String addr = "";
    /**
     * Organisation id read once in onCreate and sent with every save request.
     */
    int orgid = 0;
    public Panel p = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode is read before any view work because both the title setup and the prefill branches
		// depend on it.
		editType = (ToDoEditType) getIntent().getSerializableExtra(TYPE);
		// List and adapter must exist before the Panel is built, since the Panel constructor
		// attaches mEnclosureAdapter to the attachment list view.
		mListDataEnclosure = new ArrayList<LXLogEnclosureBean>();
		mEnclosureAdapter = new DialyLogEnclosureAdapter(this, 0, mListDataEnclosure);
		
		Logger.i("LXActivityTodoEdit", "onCreate mode:"+editType);
		

        // The content view has to be set before new Panel, because the Panel looks up its widgets
        // by id when it is constructed.
        mViewRoot = LayoutInflater.from(context).inflate(
	        	  R.layout.lx_activity_todo_edit, null);

		setContentView(mViewRoot);
		tp = new TitlePanel(this);
		p = new Panel(this);
		// Runs after the Panel exists because it configures p.mListEnclosure.
		initEnclosureInfo();
        orgid = getCurOrgid_Base();
        db = MyApp.db;
		if(ToDoEditType.add==editType){
			Logger.w("addMode");
			tp.setTtile("工作任务");
			
		}else{
			if(ToDoEditType.edit==editType){
				Logger.w("editMode");
				tp.setTtile("工作任务");
				// Edit mode needs the task bean under "lxtodobean"; its extra JSON restores both
				// the attachment list and the location.
				ltb = (LXTodoBean) getIntent().getSerializableExtra("lxtodobean");
				
				// Fills mListDataEnclosure through the adapter and returns the parsed object so
				// the location keys can be read from it below; the list height is recomputed
				// afterwards because the list is sized to its rows.
				JSONObject jObj = EnclosureUtil.loadEnclosureData(ltb.getExtra(), mListDataEnclosure, mEnclosureAdapter);
				p.setListViewHeightBasedOnChildren(p.mListEnclosure);
				
				// Missing keys default to 0 and "", and latitude and longitude both 0 is what the
				// location label later treats as no coordinates.
				longitude = jObj.optDouble("longitude", 0);
        		latitude = jObj.optDouble("latitude", 0);
        		height = jObj.optDouble("height", 0);
        		addr = jObj.optString("addr", "");
        		if(addr.length()>0)
        		{
        			p.mTextLocation.setVisibility(View.VISIBLE);
        			p.mTextLocation.setText(addr);
        		}
			}else{
		        //如果 模式 非 新增 与 编辑 则视为异常错误
				UIToolKit.showToastShort(context, "模式异常！");
				// Returning here skips wiring the save button, so no request can be sent in an
				// unknown mode.
				finish();
				return;
			}
		}
			
		
		
		tp.doRight(true);
		tp.setRightTitle("保存");
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saving is refused unless connNotificationState is exactly 2; the form is left
				// untouched so the user can retry.
				if(app.connNotificationState != 2)
				{
					UIToolKit.showToastShort(context,
							getString(R.string.no_connected_prompt));
				}else{
					// An add is sent as etype 0 with jobid 0; an edit is sent as etype 1 with the
					// job id of the bean being edited.
					int etype = 0;
					int jobid = 0;
					if(editType == ToDoEditType.edit){
						etype = 1;
						jobid = ltb.getJobid();
					}
					// ParseException comes from turning the date texts into Date objects inside
					// commitSaveToDo.
					try {
						commitSaveToDo(etype,jobid);
					} catch (ParseException e) {
						e.printStackTrace();
						UIToolKit.showToastShort(context, "提交数据出错");
					}
				}
			}
		});
		
        input(p.et_title,false);
        // Keeps the soft keyboard closed when the screen opens, even though the Panel puts focus
        // on the content field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initProgress("","正在提交数据...");
        if(ToDoEditType.edit== editType){
        	editModeInitViewData();
        }else if(ToDoEditType.add == editType){
        	// Add mode can be prefilled: "content" fills the body only when it is non-empty, and
        	// "type" gives the importance level, 0 by default.
        	String content = getIntent().getStringExtra("content");
        	if(content!=null && !"".equals(content)){
        		p.et_content.setText(content);
        	}
        	// Values 0 to 3 also check the matching radio button; any other value leaves the
        	// radios unchanged but is still what commitSaveToDo sends as importance.
        	p.selectedImportanId = getIntent().getIntExtra("type", 0);
        	switch (p.selectedImportanId) {
			case 0:
				p.rb_none.setChecked(true);
				break;
			case 1:
				p.rb_a.setChecked(true);
				break;
			case 2:
				p.rb_b.setChecked(true);
				break;
			case 3:
				p.rb_c.setChecked(true);
				break;
			default:
				break;
			}
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The static act reference is refreshed every time the screen comes to the front.
		act = this;
		// 设置监听事件
		addProtocol();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		remvoeProtocol();
	}
	
	/**
	 * The save listener is keyed by a fixed name, so a later registration under the same key
	 * replaces this one; the attachment adapter is keyed by getMyName() to receive file-transfer
	 * events.
	 */
	private void addProtocol(){
		app.ToDoEntrance.managerToDo.event.put("LXActivityTodoEdit", this);
		TransFileEventHandler.getInstance().event.put(getMyName(), mEnclosureAdapter);
	}
	private void remvoeProtocol(){
		app.ToDoEntrance.managerToDo.event.remove("LXActivityTodoEdit");
		TransFileEventHandler.getInstance().event.remove(getMyName());
	}
	/**
	 * Static handle to the last resumed instance, set in onResume.
	 */
	static public LXActivityTodoEdit act = null;
	@Override
	public void onToDo_ManagerResponse(int result, int orgid, int jobid,int etype) {
		Logger.O(" onToDo_ManagerResponse result:"+result 
				+" jobid:"+jobid
				+" etype:"+etype);
		this.mhandle.removeMessages(2);
		if(result==0){            
			//上传工作任务附件
        	EnclosureUtil.uploadEnclosure(mListDataEnclosure,4);
        	
			Message msg = mhandle.obtainMessage();
			msg.arg1 = etype;
			msg.what = 0;
			MyApp.myApp.ToDoEntrance.getMyToDo.sendGetMyToDo(DataManager.getInstance().mySelf().UMId(), MyApp.myApp.getOrgid(), 1, 0, 0);
			msg.sendToTarget();
		}
		else
		{
			Message msg = mhandle.obtainMessage();
			msg.arg1 = etype;
			msg.arg2 = result;
			msg.what = 1;
			msg.sendToTarget();
		}
		
	}
	/**
	 * Location values are restored from the extra JSON in edit mode or set by the location picker,
	 * and buildJsonObj writes all of them back; height is only ever restored, never picked.
	 */
	private double height;
	private double longitude;
	private double latitude;
	/**
	 * Validates and assembles every field, then sends a single request; the result arrives later
	 * through onToDo_ManagerResponse. An empty content aborts with a toast and nothing is sent.
	 */
	private void commitSaveToDo(int etype,int jobid) throws ParseException{
		
		int umid = DataManager.getInstance().mySelf().UMId();
		String title = p.et_title.getText().toString();
		String content = p.et_content.getText().toString();
		if(content.length()==0){
			UIToolKit.showToastShort(context, "内容不可为空");
			return;
		}else{
			//标题空重写赋值
			if(StringToolKit.isBlank(title)){
				// A blank title is replaced by the first 12 characters of the content. For
				// example, "Prepare quarterly budget" (24 characters) becomes "Prepare quar", and
				// the field is updated so the user sees what was used.
				if(content.length()>12){
					title = content.substring(0, 12);
				}else{
					title = content;
				}
				p.et_title.setText(title);
			}
			title = StringToolKit.replaceBr(title);
			// Date texts that lack the full year get the current century prepended. In 2024 the
			// prefix is "20", so "24-05-01 09:00" becomes "2024-05-01 09:00" before it is parsed
			// with "yyyy-MM-dd HH:mm".
			String currentYearHundred = getCurrentYearHundred();
			String startDateStr = p.date_start.getText().toString();
			if(!startDateStr.startsWith(currentYearHundred)){
				//开始日期补位
				startDateStr = currentYearHundred+startDateStr;
			}
			Date date_begin = StringToolKit.String2Date(startDateStr,"yyyy-MM-dd HH:mm");
			// The request carries dates as doubles produced by StringToolKit.UTCtoOLE from epoch
			// milliseconds, while ltb below keeps the milliseconds themselves.
			double begindate = StringToolKit.UTCtoOLE(date_begin.getTime());
			String endDateStr = p.date_end.getText().toString();
			if(!endDateStr.startsWith(currentYearHundred)){
				//结束日期补位
				endDateStr = currentYearHundred+endDateStr;
			}
			Date date_end = StringToolKit.String2Date(endDateStr,"yyyy-MM-dd HH:mm");
			double enddate = StringToolKit.UTCtoOLE(date_end.getTime());
			// Sources are "type:id" pairs joined by ';' (2 person, 0 project, 1 task), and
			// assignees are ids joined by ';'. Either list, when empty, defaults to the current
			// user, so a task always has a source and an assignee.
			String datasource = p.getFromUserList();
			String commitList = p.getUserList();
			String myuserid = ProjectPlanDataUtils.getMyUserId();
			//如果来源为空
			if(datasource.length()==0){
				Logger.O("来源为空默认添加自己");
				datasource = "2:"+myuserid;
			}
			//如果联系人为空
			if(commitList.length()==0){
				Logger.O("指派为空默认添加自己");
				commitList = myuserid;
			}
			
			int important = p.selectedImportanId;
			// Checkbox-to-field mapping is crossed: warn1 comes from notifDay3, warn2 from
			// notifDay1 and warn3 from notifHour1; editModeInitViewData maps them back the same
			// way.
			int warn2 = p.notifDay1.isChecked()?1:0;
			int warn3 = p.notifHour1.isChecked()?1:0;
			int warn1 = p.notifDay3.isChecked()?1:0;
			String strExtra = "";
			try{
				// Built without local paths (isSaveJson false); if building fails, strExtra stays
				// "" and the save still goes ahead without location or attachments.
				strExtra = buildJsonObj(false).toString();
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// The dialog is shown and the 30 000 ms timeout is queued before the request goes out,
			// so a fast reply can still find and remove message 2.
			progressDialog.show();
			this.mhandle.sendEmptyMessageDelayed(2, 1000*30);
			app.ToDoEntrance.managerToDo.sendManagerToDo(
					umid, 
					orgid, 
					0, 
					etype, 
					jobid, 
					title, 
					content, 
					begindate, 
					enddate, 
					datasource, 
					commitList, 
					important,
					warn1,
					warn2,
					warn3,
					strExtra);
			// In edit mode the in-memory bean is updated as soon as the request is sent; these
			// changes remain in ltb even if the server rejects the edit, and only the success
			// branch of mhandle hands ltb to the detail screen.
			if(etype==1){
				ltb.setSname(title);
				ltb.setSmsg(content);
				ltb.setStartdate(date_begin.getTime());
				ltb.setEnddate(date_end.getTime());
				ltb.setDatasource(datasource);
				ltb.setCommittelist(commitList);
				ltb.setImportant(important);
				ltb.setEdittype(1);
				ltb.setWarn1(warn1);
				ltb.setWarn2(warn2);
				ltb.setWarn3(warn3);
				ltb.setExtra(strExtra);
			}
		}
	}
	/**
	 * One chip in a FlowLayout, standing for an assignee, a source person, a project or a task.
	 * The field phone holds that item's id and is the duplicate key, type is the source code
	 * written by getFromUserList, and viewType chooses which list a tap removes it from.
	 */
	public class Editable {
		public boolean canDelete = true;
		public boolean isHeader = false;
		/**
		 * A header chip shows plain title text instead of the icon, has no delete marker and
		 * ignores taps.
		 */
		public void setHeader(){
			mTextTitle.setVisibility(View.VISIBLE);
			mFLayoutTitle.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			isHeader = true;
		}
		
		/**
		 * Hides the delete marker and blocks tap-to-delete for this chip.
		 */
		public void setDeleteDisable(){
			delete.setVisibility(View.GONE);
			canDelete = false;
		}
		
		public RelativeLayout background;
		public TextView mTextTitle, delete;
		public FrameLayout mFLayoutTitle;
		public IconPanel mIconLogo;
		public View v;
		Context context;
		public int type;
		
		public Editable(Context context) {
			this.context = context;
			init();
		}

		public String phone = "";
		//0:指派人员 1:来源人员 2:来源项目或任务
		public int viewType = 0;
		/**
		 * Each chip inflates its own item layout; the root view v is what gets added to the flow
		 * layout and what delete and deleteFrom match against.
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
			// Tapping a chip removes it unless it is a header or not deletable: viewType 0 removes
			// it from the assignee list, and 1 or 2 remove it from the source list.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!isHeader && canDelete){
						switch(viewType){
						case 0:
							p.delete(v);
							break;
						case 1:
						case 2:
							p.deleteFrom(v);
							break;
						}
					}
				}
			});
		}
	}

	TitlePanel tp = null;
	/**
	 * Form state for the screen: widgets looked up by id, the assignee chips in data and fl_to,
	 * the source chips in from_data and fl_from, and the chosen importance. The activity reads
	 * everything it saves from these fields.
	 */
	public class Panel extends BasePanel {

		SwipeMenuListView mListEnclosure;
		/**
		 * Callback for an input dialog; tag 0 sets the start time and tag 1 the end time, and a
		 * blank result changes nothing.
		 */
		private InputDialog.OnFinishListener ofl = new InputDialog.OnFinishListener() {
			@Override
			public void Finish(int tag, String result,long lTimeRange) {
				if(StringToolKit.notBlank(result)){
					String startStr = date_start.getText().toString();
					String endStr = date_end.getText().toString();
					switch(tag){
					// A new start is applied only when an end exists. A start earlier than the
					// current start is refused; a start after the end moves both to it. For
					// example, with start 09:00 and end 10:00, picking 11:00 sets both to 11:00.
					case 0:
						Date startDate = StringToolKit.String2Date2(result);
						Date starttime = StringToolKit.String2Date2(startStr);
						Date endtime = StringToolKit.String2Date2(endStr);
						if(StringToolKit.notBlank(endStr)){
							if((startDate.getTime()<starttime.getTime())){
								UIToolKit.showToastShort(context, "不能选择以前的时间");
							}else if((startDate.getTime()>endtime.getTime())){
								text(date_start, result);
								text(date_end, result);
							}else{
								text(date_start, result);
							}
						}
						break;
					// A new end earlier than the start is refused with a toast; when there is no
					// start, any end is accepted.
					case 1:
						
						Date endDate = StringToolKit.String2Date2(result);
						if(StringToolKit.notBlank(startStr)){
							Date startDe = StringToolKit.String2Date2(startStr);
							if(endDate.getTime()<startDe.getTime()){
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
		Date today;
		Date tomorrow;

		/**
		 * Wires the location, camera, file and album entries, attaches the attachment adapter, and
		 * sets both dates to today's bounds as computed by StringToolKit. Edit mode later
		 * overwrites these dates from the bean.
		 */
		public Panel(Activity act) {
			super(act);
			rl_location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The shared location client is started only if it is not already running
					// before the address picker opens; its result comes back as REQUEST_LOCATION.
					mLocationClient = MyApp.myApp.getLocationClient();
					MyApp.myApp.setMove(true);
					boolean isStarted = mLocationClient.isStarted();
					if (isStarted == false)
						mLocationClient.start();
					Intent address = new Intent(context,CrmAddressActivity.class);
					address.putExtra("tag", 3);
					startActivityForResult(address, REQUEST_LOCATION);
				}
			});

	      //相机监听
			rl_phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The temp file is kept in mFileTempPic because the camera writes to the
					// EXTRA_OUTPUT path and onActivityResult reads the photo back from that same
					// file.
					mFileTempPic = new File(FileUtils.getTempFilePath(StringToolKit.getTempPictureName("pic_"), context));
					Intent phone = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (mFileTempPic != null)
						phone.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTempPic));
					startActivityForResult(phone, REQUEST_CAMERA);

				}
			});
			//文件监听
			rl_file.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The file explorer is given "tag" 3 and answers REQUEST_GETFILE with one
					// ready-built attachment bean.
					Intent file = new Intent(context, CrmFileExplorer.class);
					file.putExtra("tag", 3);
					startActivityForResult(file, REQUEST_GETFILE);
				}
			});

			//相册监听
			rl_album.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The image picker answers REQUEST_PICTURE with an "imagelist" array of file
					// paths.
					Intent album = new Intent(context,ImagePickerMain.class);
					startActivityForResult(album, REQUEST_PICTURE);
					
				}
			});
			
			mTextLocation = loadText(R.id.location_text_activity_todo_edit);
			mTextLocation.setOnClickListener(new View.OnClickListener() {
				
                @Override
				public void onClick(View v) {
					Intent location = new Intent();
					// The two map screens are chosen by whether any coordinates are set; both
					// receive the same coordinates and address text.
					if(latitude==0 && longitude==0){
						location.setClass(context, CrmAddressWatchActivity.class);
					}else{
						location.setClass(context, CrmAddressWatchTwoActivity.class);
					}
				      //空跟经纬度都为0 会跳转到另一个页面
					location.putExtra("myLatitude", latitude);
					location.putExtra("myLongitude", longitude);
					location.putExtra("addressinfo", addr);
							startActivity(location);
				}
			});
			  mListEnclosure = (SwipeMenuListView) act
						.findViewById(R.id.enclosure_list_activity_todo_edit);
				// The list view shares mListDataEnclosure through this adapter, so every change to
				// the list must be followed by notifyDataSetChanged and a height recalculation.
				mListEnclosure.setAdapter(mEnclosureAdapter);
				
				setAction();
				
				Date date = new Date();
				long dayBegin = StringToolKit.get24HourMillis(date, true);
				long dayEnd = StringToolKit.get24HourMillis(date, false);
				String todayBegin = StringToolKit.Long2WordYMD(dayBegin);
				String todayEnd = StringToolKit.Long2WordYMD(dayEnd);
				text(date_start,todayBegin);
				text(date_end, todayEnd);
				// Focus is moved to the content field, the only field that must be filled before
				// saving.
				et_title.clearFocus();
				et_content.requestFocus();

		}
		/**
		 * Offers three source kinds. The person and project pickers are started without a request
		 * code, so their choices do not come through onActivityResult; picking a task returns
		 * through REQUEST_TODO.
		 */
		public void showFromDialog(){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			final String items[] = new String[]{"人员","项目","任务"};
			builder.setTitle("选择计划来源");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
					case 0:
						Intent addIntent = new Intent(context,EnterpriseMultiSelect.class);    
				        addIntent.putExtra("mode", 9); 
				        startActivity(addIntent);
						break;
					case 1:
						Intent pjtIntent = new Intent(context,LXActivityProjectSelect.class);    
				        pjtIntent.putExtra("LXActivityProjectSelectTYPE", LXActivityProjectSelect.SelectType.TodoEdit); 
				        startActivity(pjtIntent);
						break;
					case 2:
						Intent todoIntent = new Intent(context,LXActivityTodoSelect.class);    
				        startActivityForResult(todoIntent,REQUEST_TODO);
						break;
					}
				}
			});
			builder.show();
		}
		public void setAction(){

			// Both date fields open the same picker with the current start and end texts, and its
			// result replaces both values.
			date_start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent();
					intent.setClass(context, WheelDateTimeActivity.class);
					intent.putExtra("starttime", date_start.getText().toString());
					intent.putExtra("endtime", date_end.getText().toString());
					startActivityForResult(intent, REQUEST_TIME);
				}
			});
			date_end.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, WheelDateTimeActivity.class);
					intent.putExtra("starttime", date_start.getText().toString());
					intent.putExtra("endtime", date_end.getText().toString());
					startActivityForResult(intent, REQUEST_TIME);
				}
			});

			iv_to.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Opens the staff picker in mode 6 for assignees, without a request code.
			        Intent addIntent = new Intent(context,EnterpriseMultiSelect.class);
			        addIntent.putExtra("mode", 6); 
			        startActivity(addIntent);
				}
			});
			
			iv_from.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showFromDialog();
				}
			});
			
			// Maps the checked radio button to selectedImportanId: a=1, b=2, c=3, none=0. Any
			// other id leaves the previous value in place.
			rg_level.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Logger.O("rg_level setOnCheckedChangeListener checkedId:"+checkedId);
					if(checkedId==R.id.rb_level_a){
						selectedImportanId = 1;
					}else if(checkedId==R.id.rb_level_b){
						selectedImportanId = 2;
					}else if(checkedId==R.id.rb_level_c){
						selectedImportanId = 3;
					}else if(checkedId==R.id.rb_level_none){
						selectedImportanId = 0;
					}
				    
					Logger.O("rg_level setOnCheckedChangeListener selectedImportanId:"+selectedImportanId);
				}
			});
		}
		
		/**
		 * Adds an assignee chip unless a chip with the same staff number already exists; the staff
		 * number becomes the chip's id in getUserList.
		 */
		public void add(StaffInfoBean bean){
			boolean isExist = false;
			for(Editable sea:data){
				if(sea.phone.equals(bean.getStaffNo())){
					isExist = true;
					break;
				}
			}
			if(!isExist){
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon(bean.getName()+"",14);
				ea.phone = bean.getStaffNo()+"";
				data.add(ea);
				fl_to.addView(ea.v);
			}
		}
		/**
		 * Same duplicate check as add, and it also records whether the chip may be deleted by
		 * tapping.
		 */
		public void add(StaffInfoBean bean,boolean iscandelete){
			boolean isExist = false;
			for(Editable sea:data){
				if(sea.phone.equals(bean.getStaffNo())){
					isExist = true;
					break;
				}
			}
			if(!isExist){
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon(bean.getName()+"",14);
				ea.phone = bean.getStaffNo()+"";
				ea.canDelete = iscandelete;
				data.add(ea);
				fl_to.addView(ea.v);
			}
		}
		/**
		 * Person sources get type 2, which getFromUserList writes as "2:staffNo", and viewType 1,
		 * so a tap removes them from from_data.
		 */
		public void addFrom(StaffInfoBean bean){
			boolean isExist = false;
			for(Editable sea:from_data){
				if(sea.phone.equals(bean.getStaffNo())){
					isExist = true;
					break;
				}
			}
			if(!isExist){
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon(bean.getName()+"",14);
				ea.phone = bean.getStaffNo()+"";
				ea.type = 2;
				ea.viewType = 1;
				from_data.add(ea);
				fl_from.addView(ea.v);
			}
		}
		
		public void addFrom(StaffInfoBean bean,boolean iscandelete){
			boolean isExist = false;
			for(Editable sea:from_data){
				if(sea.phone.equals(bean.getStaffNo())){
					isExist = true;
					break;
				}
			}
			if(!isExist){
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon(bean.getName()+"",14);
				ea.canDelete = iscandelete;
				ea.phone = bean.getStaffNo()+"";
				ea.type = 2;
				ea.viewType = 1;
				from_data.add(ea);
				fl_from.addView(ea.v);
			}
		}
		
		/**
		 * Project sources use the project id as key and type 0; viewType 2 still routes a tap to
		 * deleteFrom.
		 */
		public void addFromProject(LXProjectPlanBean bean){
			boolean isExist = false;
			for(Editable sea:from_data){
				if(sea.phone.equals(bean.getProjectid()+"")){
					isExist = true;
					break;
				}
			}
			if(!isExist){
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon(bean.getSname()+"",14);
				ea.phone = bean.getProjectid()+"";
				ea.type = 0;
				ea.viewType = 2;
				from_data.add(ea);
				fl_from.addView(ea.v);
			}
		}
		/**
		 * Task sources use the job id as key and type 1, matching the code getDataSourceList_Todo
		 * parses.
		 */
		public void addFromTodo(LXTodoBean bean){
			boolean isExist = false;
			for(Editable sea:from_data){
				if(sea.phone.equals(bean.getJobid()+"")){
					isExist = true;
					break;
				}
			}
			if(!isExist){
				Editable ea = new Editable(context);
				ea.mIconLogo.setIcon(bean.getSname()+"",14);
				ea.phone = bean.getJobid()+"";
				ea.type = 1;
				ea.viewType = 2;
				from_data.add(ea);
				fl_from.addView(ea.v);
			}
		}

		/**
		 * Lists in chip display order; the save strings are rebuilt from them each time, so
		 * removing a chip from a list also drops it from what is sent.
		 */
		List<Editable> data = new ArrayList<LXActivityTodoEdit.Editable>();
		List<Editable> from_data = new ArrayList<LXActivityTodoEdit.Editable>();

		EditText et_title = loadEdit(R.id.et_todo_title);
		EditText et_content = loadEdit(R.id.et_todo_content);

		public FlowLayout fl_from = (FlowLayout) load(R.id.fl_from);
		public FlowLayout fl_to = (FlowLayout) load(R.id.fl_to);
		ImageView iv_from = loadImage(R.id.iv_from);
		ImageView iv_to = loadImage(R.id.iv_to);

		RadioGroup rg_level = (RadioGroup)load(R.id.level_group);
		RadioButton rb_a = (RadioButton)load(R.id.rb_level_a);
		RadioButton rb_b = (RadioButton)load(R.id.rb_level_b);
		RadioButton rb_c = (RadioButton)load(R.id.rb_level_c);
		RadioButton rb_none = (RadioButton)load(R.id.rb_level_none);

		TextView date_start = loadText(R.id.date_start);
		TextView date_end = loadText(R.id.date_end);

	  	//提醒用的控件
		CheckBox notifDay3 = loadCheckBox(R.id.cb_notif_day3);
		CheckBox notifDay1 = loadCheckBox(R.id.cb_notif_day1);
		CheckBox notifHour1 = loadCheckBox(R.id.cb_notif_hour1);
					
		//位置、拍照、文件、相册入口
		RelativeLayout rl_location = loadRelative(R.id.rl_location);
		RelativeLayout rl_phone = loadRelative(R.id.rl_phone);
		RelativeLayout rl_file = loadRelative(R.id.rl_file);
		RelativeLayout rl_album = loadRelative(R.id.rl_album);
		TextView mTextLocation;

		String userList = "";
		String fromUserList = "";
		int selectedImportanId = 0;
		/**
		 * Adds a chip for each staff entry and also builds a ':'-joined string of phone numbers;
		 * getUserList overwrites userList from the chips' staff numbers, so that string is not
		 * what gets saved.
		 */
		public void setUserList(List<StaffInfoBean> staffInfoList){
			String tempUser = "";
			if(staffInfoList.size() > 0)
			{
		    for(StaffInfoBean user:staffInfoList)
		    {
		    add(user);
		    tempUser +=  user.getPhone() + ":";
		    }
			}
		    // Trims the last separator, so "a:b:" becomes "a:b"; an empty list leaves "".
		    int len = tempUser.length();
		    if(len>1){
		    	tempUser = tempUser.substring(0, len-1);
		    }
		    userList = tempUser;
		}
		
		public void setFromUserList(List<StaffInfoBean> staffInfoList){
			String tempUser = "";
			if(staffInfoList.size() > 0)
			{
		    for(StaffInfoBean user:staffInfoList)
		    {
		    	addFrom(user);
		    tempUser +=  user.getPhone() + ":";
		    }
			}
		    int len = tempUser.length();
		    if(len>1){
		    	tempUser = tempUser.substring(0, len-1);
		    }
		    fromUserList = tempUser;
		}
		
		/**
		 * Adds each task as a source chip; order follows the HashMap's iteration order, not the
		 * order in the saved string.
		 */
		public void setFromTodoList(HashMap<Integer,LXTodoBean> tlist)
		{
			for(Integer key:tlist.keySet()){
				LXTodoBean bean = tlist.get(key);
				addFromTodo(bean);
			}
		}
		
		public void setFromProjectList(HashMap<Integer,LXProjectPlanBean> plist){
			for(Integer key:plist.keySet()){
				LXProjectPlanBean bean = plist.get(key);
				addFromProject(bean);
			}
		}
		
		/**
		 * Rebuilds the source string from the chips. For example, a person 1001 and a project 7
		 * give "2:1001;0:7". An empty list returns "", which commitSaveToDo replaces with the
		 * current user.
		 */
		public String getFromUserList(){
			fromUserList = "";
		    for(Editable ea:from_data){
		    	fromUserList +=  ea.type+":"+ea.phone+";";
		    }
		    int len = fromUserList.length();
		    if(len>1){
		    	fromUserList = fromUserList.substring(0, len-1);
		    }
		    Logger.w("get fromUserList:"+fromUserList);
		    return fromUserList;
		}
		
		/**
		 * Joins assignee ids with ';', for example "1001;1002"; no chips gives "".
		 */
		public String getUserList(){
			userList = "";
		    for(Editable ea:data){
		    	userList +=  ea.phone+";";
		    }
		    int len = userList.length();
		    if(len>1){
		    	userList = userList.substring(0, len-1);
		    }
		    Logger.w("get UserList:"+userList);
		    return userList;
		}
		/**
		 * Finds the chip whose root view was tapped, drops it from data and removes the view from
		 * fl_to; a view with no match is only removed from the layout.
		 */
		public void delete(View v){
			Editable removeItem = null;
			for(Editable b:data){
				if(v.equals(b.v)){
					removeItem = b;
				}
			}
			if(removeItem!=null){
				data.remove(removeItem);
			}
			System.out.println("del element:"+v.toString());
			fl_to.removeView(v);
		}
		public void deleteFrom(View v){
			Editable removeItem = null;
			for(Editable b:from_data){
				if(v.equals(b.v)){
					removeItem = b;
				}
			}
			if(removeItem!=null){
				from_data.remove(removeItem);
			}
			System.out.println("del element:"+v.toString());
			fl_from.removeView(v);
		}
	}
	
	private PopupMenu mPopMenuEnclosure;
	private File mFileTempPic;
	/**
	 * The menu is built on first use; a null anchor still builds it but shows nothing.
	 */
	private void showPop(View v) {
		if (mPopMenuEnclosure == null)
			initPopMenuEnclosure();
		if (null != v) {
			mPopMenuEnclosure.showAtLocation(v, Gravity.CENTER, 0, 0);
		}

	}

	private void initPopMenuEnclosure() {

		
		// Item positions must match getMenuData's order: 0 camera, 1 album, 2 file. Each choice
		// closes the menu before starting its picker.
		mPopMenuEnclosure = new PopupMenu(context, getMenuData(), true);
		mPopMenuEnclosure.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dismissPop();
				switch (position) {
				
				case 0:// 拍照
					mFileTempPic = new File(FileUtils.getTempFilePath(StringToolKit.getTempPictureName("pic_"), context));
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					if (mFileTempPic != null)
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTempPic));
					startActivityForResult(intent, REQUEST_CAMERA);
					break;
				case 1:// 相册
					Intent pictureintent = new Intent(context, ImagePickerMain.class);

					startActivityForResult(pictureintent, REQUEST_PICTURE);

					break;
				case 2:// 文件
					Intent fileIntent = new Intent(context,
							CrmFileExplorer.class);
					fileIntent.putExtra("tag", 3);

					startActivityForResult(fileIntent, REQUEST_GETFILE);

					break;
				default:
					break;
				}
			}
		});
		
		mPopMenuEnclosure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPop();
			}
		});
	}

	/**
	 * The order of these three entries fixes the positions that the menu click switch relies on.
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
		if (null != mPopMenuEnclosure) {
			mPopMenuEnclosure.dismiss();
		}
	}
	
	/**
	 * Set only in edit mode from the intent; in add mode it stays null, and commitSaveToDo touches
	 * it only when etype is 1.
	 */
	LXTodoBean ltb = null;
	private List<LXLogEnclosureBean> mListDataEnclosure;//附件列表数据
	public DialyLogEnclosureAdapter mEnclosureAdapter;//附件列表数据适配器
	public LocationClient mLocationClient;
	/**
	 * 编辑模式下初始化界面数据
	 */
	private void editModeInitViewData(){
		if(ltb != null){
			p.et_title.setText(ltb.getSname());
			p.et_content.setText(ltb.getSmsg());
		}
		//重要程度默认值的设定
		switch (ltb.getImportant()) {
		case 0:
			p.rb_none.setChecked(true);
			break;
		case 1:
			p.rb_a.setChecked(true);
			break;
			case 2:
			p.rb_b.setChecked(true);
			break;
			case 3:
			p.rb_c.setChecked(true);
			break;
			
		default:
			break;
		}
		p.notifDay3.setChecked(ltb.getWarn1()>0);
		p.notifDay1.setChecked(ltb.getWarn2()>0);
		p.notifHour1.setChecked(ltb.getWarn3()>0);
		
		
		// One datasource string holds all source kinds, for example "2:1001;0:7;1:55", and each of
		// the three parsers below keeps only its own type code: 2 staff, 1 task, 0 project.
		String datasource = ltb.getDatasource();
		List<StaffInfoBean> tempList = getDataSourceList(datasource,ltb.getOrgid());
		if(tempList!=null && tempList.size()>0){
			p.setFromUserList(tempList);
		}
		HashMap<Integer,LXTodoBean> tempTodoMap = getDataSourceList_Todo(datasource,ltb.getOrgid());
		if(tempTodoMap!=null && tempTodoMap.size()>0){
			p.setFromTodoList(tempTodoMap);
		}
		HashMap<Integer,LXProjectPlanBean> tempMap = getDataSourceList_Project(datasource,ltb.getOrgid());
		if(tempMap!=null && tempMap.size()>0){
			p.setFromProjectList(tempMap);
		}
		
		tempList = getCommitUserList(ltb.getCommittelist(),ltb.getOrgid());
		if(tempList!=null && tempList.size()>0){
			p.setUserList(tempList);
		}
		
		p.text(p.date_start, getShowDate(new java.util.Date(ltb.getStartdate())));
		p.text(p.date_end, getShowDate(new java.util.Date(ltb.getEnddate())));
	}
	
	/**
	 * Returns null for a null string, otherwise a list, possibly empty. Entries are split on ';'
	 * and then ':'; an empty type is skipped, a non-numeric type makes Integer.parseInt throw out
	 * of this method, and only type 2 entries with an id are looked up as staff in the current
	 * org, with deleteTag 0 and version 0.
	 */
	private List<StaffInfoBean> getDataSourceList(String sourcelist,int orgid){
    	Logger.O("getDataSourceList sourcelist:"+sourcelist);
    	List<StaffInfoBean> list = null;
        if(sourcelist==null)
        	return null;
        else list = new ArrayList<>();
        String[] sourceArr = sourcelist.split(";");
        for(int i = 0;i<sourceArr.length;i++)
        {
        	String[] oneSourceArr = sourceArr[i].split(":");
        	String stype = oneSourceArr[0];
        	if(stype.length()==0)
        		continue;
        	int sourceType = Integer.parseInt(stype);
        	switch(sourceType){
        	case 0:
        		if(oneSourceArr.length<2)
        			continue;
        		break;
        	case 2:
        		if(oneSourceArr.length<2)
        			continue;
        		// 转义单引号，防止拼接查询条件被篡改
        		List<StaffInfoBean> tempList = db.findAllByWhere(StaffInfoBean.class, "staffNo='"+oneSourceArr[1].replace("'", "''")+"' and enterpriseId="+orgid +" and deleteTag=0 and version=0");
        		if(tempList!=null && tempList.size()>0){
        			list.addAll(tempList);
        		}
        		break;
        	}
        }
        return list;
    }
	
	/**
	 * Handles only type 1 entries: an id that is not a number is skipped, and the first stored
	 * task with that job id in the org is kept. Keys are the entry's position in the split string,
	 * so "2:1001;1:55" stores the task under key 1.
	 */
	private HashMap<Integer,LXTodoBean> getDataSourceList_Todo(String sourcelist,int orgid){
		HashMap<Integer,LXTodoBean> list = null;
        if(sourcelist==null)
        	return null;
        else list = new HashMap<>();
        String[] sourceArr = sourcelist.split(";");
        for(int i = 0;i<sourceArr.length;i++)
        {
        	String[] oneSourceArr = sourceArr[i].split(":");
        	String stype = oneSourceArr[0];
        	if(stype.length()==0)
        		continue;
        	int sourceType = Integer.parseInt(stype);
        	switch(sourceType){
        	case 1:
        		if(oneSourceArr.length<2)
        			continue;
        		String s = oneSourceArr[1];
        		long sourceId;
        		try {
        			sourceId = Long.parseLong(s.trim());
        		} catch (NumberFormatException e) {
        			continue;
        		}
  			  	List<LXTodoBean> list0 = db.findAllByWhere(LXTodoBean.class,"jobid = "+sourceId+" and orgid = "+orgid);
    		  	if(list0!=null&&list0.size()>0){
    		  		LXTodoBean sib = list0.get(0);
    		  		list.put(i, sib);
    		  	}
        		break;
        	}
        }
        return list;
	}
	
	/**
	 * Handles only type 0 entries and resolves each to the first stored project with that id in
	 * the org, keyed by entry position. SQLite treats "==" the same as "=".
	 */
	private HashMap<Integer,LXProjectPlanBean> getDataSourceList_Project(String sourcelist,int orgid){
    	Logger.O("getDataSourceList_Project sourcelist:"+sourcelist);
		HashMap<Integer,LXProjectPlanBean> list = null;
        if(sourcelist==null)
        	return null;
        else list = new HashMap<>();
        String[] sourceArr = sourcelist.split(";");
        for(int i = 0;i<sourceArr.length;i++)
        {
        	String[] oneSourceArr = sourceArr[i].split(":");
        	String stype = oneSourceArr[0];
        	if(stype.length()==0)
        		continue;
        	int sourceType = Integer.parseInt(stype);
        	switch(sourceType){
        	case 0:
        		if(oneSourceArr.length<2)
        			continue;
        		String s = oneSourceArr[1];
        		long sourceId;
        		try {
        			sourceId = Long.parseLong(s.trim());
        		} catch (NumberFormatException e) {
        			continue;
        		}
    		  	List<LXProjectPlanBean> list0 = db.findAllByWhere(LXProjectPlanBean.class,"projectid=="+sourceId+" and orgid=="+orgid);
    		  	if(list0!=null&&list0.size()>0){
    		  		LXProjectPlanBean sib = list0.get(0);
    		  		list.put(i, sib);
    		  	}
        		break;
        	}
        }
        return list;
	}
	
	/**
	 * Treats every ';'-separated entry as a staff number in the given org; entries with no
	 * matching row add nothing.
	 */
	private List<StaffInfoBean> getCommitUserList(String commitlist,int orgid){
		Logger.O("getDataSourceShow commitlist:"+commitlist);
	    List<StaffInfoBean> list = null;
	    if(commitlist==null)
	    	return null;
	    else list = new ArrayList<>();
	    String[] sourceArr = commitlist.split(";");
	    for(int i = 0;i<sourceArr.length;i++)
	    {
	    	Logger.O("getDataSourceShow sourceArr["+i+"] "+sourceArr[i]);
	    	// 转义单引号，防止拼接查询条件被篡改
	    	List<StaffInfoBean> tempList = db.findAllByWhere(StaffInfoBean.class, "staffNo='"+sourceArr[i].replace("'", "''")+"' and enterpriseId="+orgid +" and deleteTag=0 and version=0");
    		if(tempList!=null && tempList.size()>0){
    			list.addAll(tempList);
    		}
	    }
	    return list;
	}
	
	/**
	 * Formats a Date for the date fields; any formatting exception yields "" instead of failing.
	 */
	private String getShowDate(java.util.Date date){
		String s; 
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			s = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			s = "";
		}
		return s;
	}
	
	// 当前年份的世纪前缀，用于补全日期
	private String getCurrentYearHundred(){
		// Integer division keeps only the century: 2024 / 100 gives 20, so the result is "20".
		return "" + Calendar.getInstance().get(Calendar.YEAR) / 100;
	}
	
	/**
	 * Request codes are distinct so onActivityResult can tell the pickers apart: file 1, picture
	 * 2, camera 3, location 4, task 5, time 6.
	 */
	public static final int REQUEST_GETFILE = 0X01;
	public static final int REQUEST_PICTURE = 0X02;
	public static final int REQUEST_CAMERA = 0X03;
	public static final int REQUEST_TODO = 0X05;
	private View mViewRoot;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_GETFILE:
				if(resultCode == RESULT_YES){
					// The file picker returns a ready-built attachment bean that is appended
					// unchanged.
					LXLogEnclosureBean enclosureBean = (LXLogEnclosureBean) data.getSerializableExtra("enclosureBean");
					mListDataEnclosure.add(enclosureBean);
					mEnclosureAdapter.notifyDataSetChanged();
					p.setListViewHeightBasedOnChildren(p.mListEnclosure);
				}
				break;
			case REQUEST_PICTURE:
	           if(resultCode == Activity.RESULT_OK){
				if(data != null){
					// Each returned path that still exists as a regular file becomes a new
					// attachment with its MD5, name and size, type 0 for images and 1 otherwise,
					// and localstatus 0. A file whose processing throws is skipped and the others
					// are still added.
					String[] urls = data.getStringArrayExtra("imagelist");
					if(urls != null){
						for(String url:urls){
							try{
								File file = new File(url);
								if(!file.exists() || !file.isFile())
									continue;
								LXLogEnclosureBean bean = new LXLogEnclosureBean();
								bean.setEnclosurepath(url);
								bean.setEnclosuremd5(MD5Checksum.getMD5Checksum(url));
								bean.setEnclosurename(file.getName());
								bean.setEnclosuresize(file.length());
								if(FileUtils.isImageFile(file.getName()))
									bean.setEnclosuretype(0);
								else bean.setEnclosuretype(1);
								bean.setLocalstatus(0);
								mListDataEnclosure.add(bean);
							}catch(Exception e){e.printStackTrace();}
						}
						mEnclosureAdapter.notifyDataSetChanged();
						p.setListViewHeightBasedOnChildren(p.mListEnclosure);
					}else
						UIToolKit.showToastShort(context,
								"没获取到图片");
				}else
					UIToolKit.showToastShort(context,
							"没获取到图片");
			}
			break;
		case REQUEST_CAMERA:
			// A cancelled capture normally leaves no file, which ends in the "拍照失败" toast instead
			// of an empty attachment.
			if(mFileTempPic!=null && mFileTempPic.exists()){	
				try{
					LXLogEnclosureBean bean = new LXLogEnclosureBean();
					bean.setEnclosurepath(mFileTempPic.getAbsolutePath());
					bean.setEnclosuremd5(MD5Checksum.getMD5Checksum(mFileTempPic.getAbsolutePath()));
					bean.setEnclosurename(mFileTempPic.getName());
					bean.setEnclosuresize(mFileTempPic.length());
					if(FileUtils.isImageFile(mFileTempPic.getName()))
						bean.setEnclosuretype(0);
					else bean.setEnclosuretype(1);
					bean.setLocalstatus(0);
					mListDataEnclosure.add(bean);
					mEnclosureAdapter.notifyDataSetChanged();
					p.setListViewHeightBasedOnChildren(p.mListEnclosure);
				}catch(Exception e){e.printStackTrace();}
			}else{
				UIToolKit.showToastShort(context, "拍照失败");
			}
			break;
        case REQUEST_LOCATION:
			if (resultCode == RESULT_YES) {
				
				// Keys are read exactly as the address picker sends them; height is not part of
				// this result and keeps its earlier value.
				latitude = data.getDoubleExtra("Latitude", 0);
                longitude = data.getDoubleExtra("Lontitude", 0);
	
                addr = data.getStringExtra("addressinfor");
                
                p.mTextLocation.setVisibility(View.VISIBLE);
                p.mTextLocation.setText(addr);
			}
			break;
			
			//选择来源任务结果处理
            case REQUEST_TODO:
            	if(resultCode== Activity.RESULT_OK){
            		@SuppressWarnings("unchecked")
					List<LXTodoBean> todoListData = (ArrayList<LXTodoBean>) data.getSerializableExtra("list");
	        		if(todoListData != null && !todoListData.isEmpty()){
	        			for(int i=0;i<todoListData.size();i++){
	        				if(todoListData.get(i).isSelected()== true){
	        					p.addFromTodo(todoListData.get(i));
	        				}
	        			}
	        		}
            	}
            	break;
			case REQUEST_TIME:
				if (resultCode == RESULT_OK) {
					
					if (null != data) {
						// The picker returns both times together, so both fields are replaced even
						// if only one was tapped.
						p.date_start.setText(data.getStringExtra("retstarttime"));
						p.date_end.setText(data.getStringExtra("retendtime"));
					}
				}
				break;
			
  		}
      }
	/**
	 * Location keys are always written, and "filelist" only when there are attachments. With
	 * isSaveJson true each file also carries its local path and localstatus; saving passes false,
	 * so the sent extra describes files only by MD5, name, size and type.
	 */
	private JSONObject buildJsonObj(boolean isSaveJson) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("longitude", longitude);
		json.put("latitude", latitude);
		json.put("height", height);
		json.put("addr", addr);
		if(mListDataEnclosure.size() > 0)
		{
			JSONArray jsonArray = new JSONArray();
			for(int i=0;i<mListDataEnclosure.size();i++)
			{
				JSONObject subJson = new JSONObject();
				subJson.put("filemd5", mListDataEnclosure.get(i).getEnclosuremd5());
				subJson.put("filename", mListDataEnclosure.get(i).getEnclosurename());
				subJson.put("filesize", mListDataEnclosure.get(i).getEnclosuresize());
				subJson.put("filetype", mListDataEnclosure.get(i).getEnclosuretype());
				if(isSaveJson)
				{
					subJson.put("filepath", mListDataEnclosure.get(i).getEnclosurepath());
					subJson.put("localstatus", mListDataEnclosure.get(i).getLocalstatus());
				}
				jsonArray.put(subJson);
			}
			json.put("filelist", jsonArray);
		}
		return json;
	}
	/**
	 * Sets up the attachment list: one red "删除" swipe action, tap to open, and height sizing. It
	 * must run after the Panel exists, because it works on p.mListEnclosure.
	 */
	public void initEnclosureInfo() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						LXActivityTodoEdit.this);

				deleteItem.setBackground(new ColorDrawable(Color.rgb(
						0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(Common.dp2px(90, context));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(14);
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setIcon(R.drawable.del_icon_normal);
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		p.mListEnclosure.setMenuCreator(creator);
		p.mListEnclosure
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {
						// Swipe index 0 is the only action; it removes the attachment at that row,
						// then refreshes the adapter and the list height.
						LXLogEnclosureBean bean = mListDataEnclosure.get(position);
						switch (index) {
						case 0:
							mListDataEnclosure.remove(position);
							mEnclosureAdapter.notifyDataSetChanged();
							p.setListViewHeightBasedOnChildren(p.mListEnclosure);
							break;
						}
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
		// The list is sized to its rows rather than scrolling, so the height is recomputed here
		// and after every add or remove.
		p.setListViewHeightBasedOnChildren(p.mListEnclosure);
		//点击该listview触发的关联动作
		p.mListEnclosure.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Attachments with localstatus 1 are opened from the download folder by file name;
				// others use their stored path. Images open in the pager with this one path at
				// index 0, and other files go to FileUtils.openFile. A missing viewer app and any
				// other failure get different toasts.
				LXLogEnclosureBean bean = mListDataEnclosure.get(position);
				String path = bean.getEnclosurepath();
				if(bean.getLocalstatus() == 1)
					path = FileUtils.getDownFilePath(bean.getEnclosurename());
				File file = new File(path);
				String name = file.getName();
				try{
					if(FileUtils.isImageFile(name)){
						Intent intent = new Intent(context, ImagePagerActivity.class);
						ArrayList<String> pathList = new ArrayList<String>();
						pathList.add(file.getPath());
						intent.putExtra("image_urls", pathList);
						intent.putExtra("image_index", 0);
						// 跳转到显示界面
						startActivity(intent);
					}else{
						FileUtils.openFile(file,context);
					}
				}catch(ActivityNotFoundException e){
					UIToolKit.showToastShort(context, "找不到应用程序打开此文件,请安装相关应用！");
				}catch(Exception e){
					UIToolKit.showToastShort(context, "文件不存在, 或没有权限");
					e.printStackTrace();
				}
			}
		});
	}
	
}
