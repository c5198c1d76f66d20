/*
 * Adds a staff member from a scanned business card. initViews starts StaffJsonLoader on TaskRunner
 * and schedules a timeout message 10 seconds later. MyHandler2 message 0 carries the recognition
 * JSON: it clears flag, shows the form and fills the fields. Message 1 shows a timeout dialog only
 * while flag is still true. onResume prefills the sort number from computeNextNumbers, and
 * buildStaff gathers the form into a StaffInfoBean. onAddResult takes the server's reply, saves
 * the static staff locally on success, and posts to resultHandler, which shows a toast and closes
 * the screen on success.
 */
package cn.beldano.version_enterprise.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.listener.StaffAddListener;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.config.ConfigManager;
import cn.beldano.umlx.data.store.LocalStaffStore;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.dao.StaffDao;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import com.afinal.FinalDb;
import com.recognition.CardRecognizer;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ScanAddStaff extends BaseActivity implements StaffAddListener {
	
	public String imagePath;
	TitleBar titleBar;
	Activity_ScanAddStaff activity;
	
	//姓名
	EditText nameEdit;
	//移动电话
	EditText phoneEdit;
	//部门
	private EditText partEdit;
	//职务
	private EditText postEdit;
	//电话
	private EditText telEdit;
	//电子邮箱
	private EditText mailEdit;
	//地址
	private EditText addressEdit;
	//排序号
	private EditText sortEdit;
	
	//加载用的全屏
	private FrameLayout processLayout;
	//不加载
	private FrameLayout normalLayout;
	//分组
	private GroupInfoBean groupInfo;
	
	CardRecognizer scanner;
	String scanResult;
	/**
	 * Stays true until a scan result arrives; the 10-second timeout message checks it.
	 */
	boolean flag = true;
	/**
	 * Used by buildStaff to look up the selected group's number.
	 */
	private FinalDb db = ConfigManager.getInstance().getDb(context);
	/** 类名 */
	private String className = this.getSimpleName();
	ProgressDialog progressDialog = null;
	/**
	 * Static, so it is shared by every instance; onAddResult sets the umid on this object and
	 * saves it.
	 */
	public static StaffInfoBean staff;
	
	Handler scanHandler = new MyHandler2(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.enterprise_scan_addstaff);
		
		// Path of the card image handed over by the camera screen.
		imagePath = getIntent().getStringExtra("CrimeCameraFragment.filename");
		groupInfo = (GroupInfoBean)getIntent().getSerializableExtra("groupInfoBean");
		
		initViews();
		bindSaveButton();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		long[] numbers = computeNextNumbers();
		// Only the sort seed (index 1) is shown. Because this runs on every resume, any sort
		// number the user typed is overwritten when they return to the screen.
		sortEdit.setText(""+numbers[1]);
		
		activity = this;
		registerActivity();
	}


	/**
	 * 计算下一个员工号和下一个排序号。
	 * 返回的数组中包含两个数，一个是员工号种子、一个是排序号种子
	 * <p>        
	 * @return 员工号种子和排序号种子
	 */
	public static long[] computeNextNumbers() {
		// Both seeds start at 0, so with no enterprise, or no staff with numeric values, the
		// result is {1, 1}.
		long seedEmployee = 0;
		long seedSort = 0;
		if (MyApp.instance.enterprise != null) {
			long employeeNo = 0;
			String strEmployeeNo = null;
			long sortNo = 0;
			String strSortNo = null;
			// 查询所有成员，找出最大员工号，作为种子
			List<StaffInfoBean> staffs = StaffDao.findAll(MyApp.instance.getEnterpriseId());
			long tmp;
			// Keeps the largest numeric staff number and the largest numeric remark; other values
			// are skipped. For staff numbers "3", "10" and "A7", and remarks "5" and "x", the
			// result is {11, 6}.
			for (StaffInfoBean staff : staffs) {
				strEmployeeNo = staff.getStaffNo();
				if (DateRangeUtils.isNumeric(strEmployeeNo)) {
					tmp = Long.parseLong(strEmployeeNo);
					if (tmp >= employeeNo) {
						employeeNo = tmp;
					}
				}

				// 将备注中的数字也作为排序号的参考
				strSortNo = staff.getRemark();
				if (DateRangeUtils.isNumeric(strSortNo)) {
					tmp = Long.parseLong(strSortNo);
					if (tmp >= sortNo) {
						sortNo = tmp;
					}
				}
			}

			seedEmployee = employeeNo;
			seedSort = sortNo;
		}

		long[] ans = new long[2];
		ans[0] = seedEmployee + 1;
		ans[1] = seedSort + 1;
		return ans;
	}
	
	
	
	
	
	@Override
	protected void onPause() {
		super.onPause();
		activity = null;
		unregisterActivity();
	}



	private void registerActivity() {
		// Keyed by the simple class name, in the app's session registry.
		this.app.sessionState.registry.activities.put(className, this);
	}


	private void unregisterActivity() {
		this.app.sessionState.registry.activities.remove(className);
	}



	
	private void bindSaveButton() {
		titleBar.rightButton.setOnClickListener(new SaveClickListener2(this));
	}

	/**
	 * 创建一个常用来添加的员工对象，从界面控件采值。
	 * 
	 * @return 新的员工对象
	 */
	public StaffInfoBean buildStaff() {
		String tmp = null;
		StaffInfoBean newStaff = null;
		
		newStaff = new StaffInfoBean();
		
		newStaff.setEnterpriseId(this.app.getEnterpriseId());
		// 姓名
		tmp = nameEdit.getText().toString();
		newStaff.setName(tmp);
		// 设置群组号
		if (groupInfo != null) {
			// Finds the stored group whose enterpriseId, parentNode, name and remark all match,
			// with quotes doubled so that a name such as O'Neil stays inside its literal. The
			// first match supplies the group number; if nothing matches, the group number is left
			// unset.
			List<GroupInfoBean> gs = db.findAllByWhere(GroupInfoBean.class, "enterpriseId=="+this.getEnterpriseId()+" and parentNode=='" + escapeSql(groupInfo.getParentNode()) + "' and name=='" + escapeSql(groupInfo.getName()) + "' and remark=='" + escapeSql(groupInfo.getRemark()) + "'");
			if (gs.size() > 0){
				newStaff.setGroupNo(gs.get(0).getNo());
			}
		}
		// 职务
		tmp = postEdit.getText().toString();
		newStaff.setJob(tmp);
		// 电话
		tmp = telEdit.getText().toString();
		newStaff.setTel(tmp);
		// 移动电话
		tmp = phoneEdit.getText().toString();
		newStaff.setPhone(tmp);
		// 地址
		tmp = addressEdit.getText().toString();
		newStaff.setAddress(tmp);
		// 电子邮箱
		tmp = mailEdit.getText().toString();
		newStaff.setEmail(tmp);
		// 设置部门
		tmp = partEdit.getText().toString();
		newStaff.setScompany(tmp);
		// 排序
		tmp = sortEdit.getText().toString();
		int sortValue = 0;
		try {
			// Text that is not an int, such as "abc" or empty, shows a toast, resets the field to
			// 0 and stores "0" as the remark.
			sortValue = Integer.parseInt(tmp);
		} catch (Exception e) {
			ToastUtils.show(context, "排序号必须为数字");
			sortEdit.setText("0");
			sortValue = 0;
		}
		newStaff.setRemark(sortValue + "");

		
		// The initial password NewEditStaffActivity gives a member added without one.
		newStaff.setPwd(ToastUtils.createPassword(this.app.getEnterpriseId()));
		
		return newStaff;
	}

	/** 转义SQL字符串中的单引号 */
	private static String escapeSql(String value) {
		// Doubles each single quote, so O'Neil becomes O''Neil; null is passed back as null.
		return value == null ? null : value.replace("'", "''");
	}
	
	private void initViews() {
		
		titleBar = new TitleBar(activity);
		titleBar.setTitle("名片扫描添加");
		titleBar.setRightText("保存");
		
		//加载用的全屏
		processLayout = (FrameLayout) this.findViewById(R.id.editstaffprocess);
		//不加载
		normalLayout = (FrameLayout) this.findViewById(R.id.editstaffnormal);
		
		nameEdit = (EditText) this.findViewById(R.id.et_name);
		phoneEdit = (EditText) this.findViewById(R.id.et_phone);
		partEdit = (EditText) this.findViewById(R.id.et_part);
		postEdit = (EditText) this.findViewById(R.id.et_post);
		telEdit = (EditText) this.findViewById(R.id.et_tel);
		mailEdit = (EditText) this.findViewById(R.id.et_mail);
		addressEdit = (EditText) this.findViewById(R.id.et_address);
		sortEdit = (EditText) this.findViewById(R.id.et_sort);
		
		
		// Passing false shows the full-screen loading layout and hides the form until the scan
		// result arrives.
		setProcessing(false);
		
		scanner = new CardRecognizer(this, "YOUR_CARD_RECOGNITION_APP_KEY"); 
		
		// Recognition runs in the background. Message 1 fires after 10000 ms whether or not a
		// result has arrived, and flag decides whether it has any effect.
		this.startScan();
		//10秒后无返回,超时
		scanHandler.sendEmptyMessageDelayed(1, 10000);
	}
	
	/**
	 * true hides the loading layout and shows the form; false does the reverse.
	 */
	private void setProcessing(boolean b){
		if(b){
			
			processLayout.setVisibility(View.GONE);
			normalLayout.setVisibility(View.VISIBLE);
		}
		else{
			
			processLayout.setVisibility(View.VISIBLE);
			normalLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 启动扫描
	 * <p>
	 */
	private void startScan() {
		
		TaskRunner.execute(new StaffJsonLoader(this));
	}
	
	/**
	 * 根据扫描结果，初始化界面控件的显示
	 * @param value 扫描结果的JSON文本
	 * <p>
	 */
	private void fillFromJson(String value){
		
		// Empty or unparsable text leaves the form untouched.
		if(value==null||value.length()==0){
			return;
		}
		
		JSONObject data = null;
		try {
			data = new JSONObject(value);
		} catch (JSONException e3) {
			e3.printStackTrace();
		}
		if (data == null) {
			return;
		}
		try {
			// A code of 0 fills the form; any other code only shows a "recognition failed" toast.
			// If the result key is missing, the exception ends parsing here before any field is
			// set.
			if (Integer.parseInt(data.getString("code")) == 0) {
				data.getString("result");
				try{
					// Each value has its brackets and double quotes removed, so ["Zhang San"]
					// becomes Zhang San. Fields are filled in order, so a missing key stops the
					// filling there and keeps the fields already set.
					nameEdit.setText(data.getString("name").replace("[", "").replace("]", "").replace("\"", ""));
					postEdit.setText(data.getString("title").replace("[", "").replace("]", "").replace("\"", ""));
					telEdit.setText(data.getString("tel").replace("[", "").replace("]", "").replace("\"", ""));
					phoneEdit.setText(data.getString("mobile").replace("[", "").replace("]", "").replace("\"", ""));
					mailEdit.setText(data.getString("email").replace("[", "").replace("]", "").replace("\"", ""));
					addressEdit.setText(data.getString("addr").replace("[", "").replace("]", "").replace("\"", ""));
					partEdit.setText(data.getString("comp").replace("[", "").replace("]", "").replace("\"", ""));
					
					// These keys are read but their values are not used; a missing one still
					// throws into the catch below after the visible fields are filled.
					data.getString("post");
					data.getString("dept");
					data.getString("degree");
					data.getString("mbox");
					data.getString("htel");
					data.getString("fax");
					data.getString("web");
					
				}catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				ToastUtils.show(getApplicationContext(), "识别失败！");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	
	
	/**  静态内部类，避免造成内存泄露。 */
	static class MyHandler2 extends Handler {
		WeakReference<Activity_ScanAddStaff> mActivity;
		MyHandler2(Activity_ScanAddStaff activity) {
			mActivity = new WeakReference<Activity_ScanAddStaff>(activity);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			Activity_ScanAddStaff theActivity = mActivity.get();
			if(theActivity!=null){
				switch (msg.what) {
				case 0:
					//传入的是扫描结果
					theActivity.flag = false;
					theActivity.setProcessing(true);
					theActivity.fillFromJson(((String)msg.obj));
					break;
				case 1:
					//超时
					if (theActivity.flag) {
						theActivity.progressDialog = new ProgressDialog(theActivity,cn.beldano.umlxe.R.style.Dialog);
						theActivity.progressDialog.setTitle(null);
						theActivity.progressDialog.setMessage("解析超时,请稍后重试。");
						theActivity.progressDialog.show();
					}
					break;
				}
			}
		};
	};
	
    /**
     * 服务器响应事件。
     * @param actionType
     * @param actionResult
     * @param tzwj
     * @param icreateid
     * @param umid
     * <p>
     */
    @Override
	public void onAddResult(int actionType,int actionResult,int tzwj,int icreateid,int umid){

    	// Drops any pending message 3 so its timeout dialog does not appear after the reply.
    	resultHandler.removeMessages(3);
    	
    	if(progressDialog!=null){
    		
    		progressDialog.dismiss();
    	}
		StaffInfoBean sb = staff;
		Message msg = new Message();
		// 0 means success. 2 means a duplicate mobile number and 3 a duplicate member number; any
		// other value shows the generic failure message.
		if (actionResult == 0) {
			msg.what = 0;
			msg.obj = "添加成功";
			//更新umid
			sb.setUmid(umid);
			//执行保存到数据库
			LocalStaffStore store = new LocalStaffStore(context);
			store.save(sb);
			
		} else {
			msg.what = 1;
			msg.obj = "添加失败";
			if (actionResult == 2) {
				msg.obj = "已存在相同手机号的人员";
			} else if (actionResult == 3) {
				msg.obj = "成员编号已存在，请修改后重试";
			}
		}

		// UI feedback goes through resultHandler instead of being done in this callback.
		resultHandler.sendMessage(msg);
	}
	
    /**
     * Field initialisers run when the activity is constructed, so this handler exists before any
     * add result can arrive.
     */
    Handler resultHandler = new ExchangeResultHandler(this);
	static class ExchangeResultHandler extends Handler {

		WeakReference<Activity_ScanAddStaff> mActivity;

		ExchangeResultHandler(Activity_ScanAddStaff activity) {
			mActivity = new WeakReference<Activity_ScanAddStaff>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Activity_ScanAddStaff theActivity = mActivity.get();
			if (theActivity != null) {

				switch (msg.what) {
				case 0:
					// 添加成功
					ToastUtils.show(theActivity.context, "添加成功");
					theActivity.finish();

					break;
				case 1:
					ToastUtils.show(theActivity.context, (String) msg.obj);
					break;
					
				case 3:
					
					theActivity.progressDialog = new ProgressDialog(theActivity.activity,cn.beldano.umlxe.R.style.Dialog);
					theActivity.progressDialog.setTitle(null);
					theActivity.progressDialog.setMessage("解析超时,请稍后重试。");
					theActivity.progressDialog.show();
					break;
				}
			}

		}
	}


}
