/*
 * Screen for entering a new staff member's name, mobile number and sort value for the group id
 * passed in the Intent, and for handling the add-staff result. While resumed it registers itself
 * under registerKey in ProtocolHub.addStaffProtocol's listener map, and it removes itself on
 * pause. onAddStaff turns the result status into a Message posted to handler. activeInstance is
 * non-null only from creation or resume until pause.
 */
package cn.beldano.version_enterprise.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.OnAddStaffListener;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import core.ProtocolHub;

public class AddStaffFromInput extends BaseActivity implements OnAddStaffListener {
	
	ProgressDialog progressDialog = null;

	/**
	 * Computed once at construction so register and unregister always address the same map entry.
	 */
	private String registerKey = getInstanceKey();
	
	AddStaffFromInput activeInstance;
	
	String groupId = "";
	
	/**
	 * Static and shared across instances; onAddStaff stores the returned id on it.
	 */
	public static StaffInfoBean pendingStaff;
	
	StaffInfoBean staffInfo;
	
	EditText nameInput;
	
	EditText mobileInput;
	
	EditText sortInput;
	
	TitleBar titleBar;
	
	Handler handler = new ResultHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_addstafffrominput);
		
		// Must be set before initViews, which passes activeInstance to the TitleBar constructor.
		this.activeInstance = this;
		
		this.groupId = getIntent().getStringExtra("groupid");
		
		this.initViews();
		
		// Runs after initViews because it writes to sortInput and titleBar.
		this.fillDefaultSort();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.activeInstance = this;
		this.registerInstance();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.activeInstance = null;
		this.unregisterInstance();
	}

	private void registerInstance() {
		ProtocolHub.addStaffProtocol.listeners.put(this.registerKey, this);
	}

	private void unregisterInstance() {
		ProtocolHub.addStaffProtocol.listeners.remove(this.registerKey);
	}

	private void fillDefaultSort() {
		long[] sortMap = NewEditStaffActivity.getSortInfo();
		// Shows element 1 of the array from getSortInfo as the default sort value.
		this.sortInput.setText((sortMap[1]) + "");
		this.titleBar.rightButton.setOnClickListener(new SaveClickListener(this));
	}

	private void initViews() {
		this.titleBar = new TitleBar(this.activeInstance);
		this.titleBar.setBackVisible(true);
		this.titleBar.setRightText("保存");
		this.titleBar.setTitle("手动输入手机号");

		this.nameInput = ((EditText) findViewById(R.id.et_name));
		this.mobileInput = ((EditText) findViewById(R.id.et_mobile));
		this.sortInput = ((EditText) findViewById(R.id.et_sort));
	}

	final void showRetryDialog() {
		// No dialog while paused, since onPause clears activeInstance.
		if (this.activeInstance == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("操作超时，是否重试？");
		builder.setNegativeButton("取消", null);
		builder.setNeutralButton("重试", new RetryClickListener(this));
		builder.show();
	}

	@Override
	public void onAddStaff(int actionId, int status, int sub_action, int requestId,
			int regionId) {
		// Drops any queued message with what equal to 3 before reporting this result.
		handler.removeMessages(3);
		
		StaffInfoBean rs = AddStaffFromInput.pendingStaff;
		
		Message msg = new Message();
		if (progressDialog != null)
			progressDialog.dismiss();
		
		// Status 0 gives what 1 and stores regionId as the umid of pendingStaff; status 102 gives
		// what 2 with the duplicate-mobile text; any other status gives what 2 with the failure
		// text.
		if (status == 0) {
			msg.what = 1;
			msg.obj = "添加成功";
			rs.setUmid(regionId);
		}else if (status == 102) {
			msg.what = 2;
			msg.obj = "已存在相同的手机号";
		}else{
			msg.what = 2;
			msg.obj = "添加失败";
		}
		handler.sendMessage(msg);
		
	}
	
}
