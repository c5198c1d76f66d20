/*
 * Adds or edits one CRM customer, optionally prefilled by recognising a scanned business card.
 * onCreate reads the mode, source, person and group from the intent, and for the card source
 * (FromActivity 10) starts recognition on ThreadPool with a message to recognizeHandler due after
 * 10 s. On save, sendPersonOperation turns a CrmPersonBean into a CrmMember request. The server's
 * answer writes the person to the local database and posts messages to uploadHandler. uploadAvatar
 * uploads a picture with a 15 s timeout message, and finishWithResult hands the edited person back
 * when the caller is 1023. onActivityResult takes in the chosen avatar and group.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.MainActivity;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;
import cn.beldano.enterprise.db.bean.CrmGroupBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmMember;
import cn.beldano.enterprise.toolkit.ThreadPool;

import com.hanvon.HWCloudManager;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add/edit form for a CRM customer, optionally prefilled from a scanned card. Server results
 * arrive through ManageCrmMemberListener, and only while resumed, since the callback is registered
 * under sessionKey in onResume and removed in onPause.
 */
public class EditCrmPersonActivity extends BaseActivity 
	implements Protocol_ManageCrmMember.ManageCrmMemberListener
{
	/**
	 * Set in onCreate and onResume and cleared in onPause and onDestroy. showTimeoutRetry uses it
	 * to tell whether the screen is in front.
	 */
	public static EditCrmPersonActivity currentInstance = null;
	HWCloudManager cardRecognizer;
	
	TitlePanel titleBar = null;
	CrmPersonForm editForm = null;
	/**
	 * Taken once when the object is built, so registerCallback and unregisterCallback always use
	 * the same key.
	 */
	private String sessionKey = getMyName();
	Bitmap avatarBitmap;
	File iconFile;
	String pendingPath;
	String photoFileName;
	
	CrmGroupBean selectedGroup = null;
	ProgressDialog uploadDialog = null;
	String groupNo;
	
	// 上下文intent信息
	CrmPersonBean person = null;
	/**
	 * 10 marks the card-scan path, used for layout, recognition and Back. 1023 makes
	 * finishWithResult return the person to the caller. -1 means neither.
	 */
	private int fromActivity = -1;
	boolean addMode = true;
	boolean loadPending = true;
	public String tag = "EditCrmPersonActivity";
	
	boolean avatarChanged = false;
	
	TextView processText;
	FrameLayout processLayout;
	FrameLayout normalLayout;
	private RelativeLayout cardEditLayout;
	private ImageView rescanButton;
	private ImageView rephotoButton;
	String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		currentInstance = this;
		Intent intent = getIntent();
		if (intent != null)
		{
			photoFileName = intent.getStringExtra("CrimeCameraFragment.filename");
			addMode = intent.getBooleanExtra("mode", true);
			fromActivity = intent.getIntExtra("FromActivity", -1);
			person = (CrmPersonBean) intent.getSerializableExtra("crmPeson");
			groupNo = intent.getStringExtra("gNo");
		}
		initViews();
		
		// The delayed message 1 goes to CrmRecognizeHandler 10000 ms later, whether or not
		// recognition has finished.
		if (fromActivity == 10){
			cardRecognizer = new HWCloudManager(this, "YOUR_HANVON_API_KEY");
			initCardScanner();
			recognizeHandler.sendEmptyMessageDelayed(1, 10000);
		}
		if (!addMode){
			if (person != null){
				editForm.setPerson(person);
				String g;
				// An empty groupNo shows "CRM", and any other value, including null, is passed
				// through as it is. For example, "Sales" shows "Sales".
				if (groupNo != null && groupNo.equals("")){
					g = "CRM";
				}
				else {
					g = groupNo;
				}
				editForm.setGroupTitle(g);
				userId = person.getUserId();
			}
		}else{
			// In add mode the group title is set only when groupNo is not blank, so the form's
			// default text stays otherwise.
			if (StringToolKit.notBlank(groupNo)){
				editForm.setGroupTitle(groupNo);
			}
		}
	}
	
	private void initCardScanner(){
		ThreadPool.runMethod(new CrmCardRecognizeTask(this));
	}
	
	Handler recognizeHandler = new CrmRecognizeHandler(this);
	
	/**
	 * Null or empty text, or text that is not JSON, returns without changes. A non-zero code shows
	 * a failure toast. Otherwise each filled field has brackets and double quotes removed, so
	 * ["Manager"] becomes Manager.
	 */
	void handleRecognitionResult(String resultString) {
		Logger.debug("cardscan", resultString+"");
		JSONObject jsonObj = null;
		if (null != resultString && resultString.length() != 0) {
			try {
				jsonObj = new JSONObject(resultString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObj == null) {
				return;
			}

			try {
				// getString throws JSONException for a missing key, and the catch below ends the
				// method. Fields filled before that key stay filled; for example, a missing
				// "title" leaves only the name set.
				int ret = Integer.parseInt(jsonObj.getString("code"));
				if (ret != 0){
					//识别失败
					UIToolKit.showToastShort(getApplicationContext(), "识别失败！");
				} else {
					jsonObj.getString("result");
					String name = jsonObj.getString("name");
					name = name.replace("[", "");
					name = name.replace("]", "");
					name = name.replace("\"", "");
					editForm.nameInput.setText(name);
					String title = jsonObj.getString("title");
					title = title.replace("[", "");
					title = title.replace("]", "");
					title = title.replace("\"", "");
					editForm.titleInput.setText(title);
					String tel = jsonObj.getString("tel");
					tel = tel.replace("[", "");
					tel = tel.replace("]", "");
					tel = tel.replace("\"", "");
					editForm.telInput.setText(tel);
					String telMobile = jsonObj.getString("mobile");
					telMobile = telMobile.replace("[", "");
					telMobile = telMobile.replace("]", "");
					telMobile = telMobile.replace("\"", "");
					editForm.mobileInput.setText(telMobile);
					jsonObj.getString("degree");
					String dept = jsonObj.getString("dept");
					dept = dept.replace("[", "");
					dept = dept.replace("]", "");
					dept = dept.replace("\"", "");
					String company = jsonObj.getString("comp");
					company = company.replace("[", "");
					company = company.replace("]", "");
					company = company.replace("\"", "");
					editForm.companyInput.setText(company);
					jsonObj.getString("addr");
					jsonObj.getString("post");
					jsonObj.getString("mbox");
					jsonObj.getString("htel");
					jsonObj.getString("fax");
					jsonObj.getString("email");
					jsonObj.getString("web");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() 
	{
		currentInstance = this;
		
		//屏蔽软键盘
		View view = getCurrentFocus();
		// The keyboard is hidden on resume for whichever view has focus.
		if (view != null)
		{
			imm.hideSoftInputFromWindow(
					view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		}
		// The callback is registered before super.onResume and removed in onPause, so responses
		// only reach a resumed screen.
		registerCallback();
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		currentInstance = null;
		View view = getCurrentFocus();
		if (view != null)
		{
			input(view, false);
		}
		unregisterCallback();
		super.onPause();
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		if (imm != null)
		{
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		currentInstance = null;
		super.onDestroy();
	}
	
	private void initViews()
	{
		layout(R.layout.crm_person_operation);
		titleBar = new TitlePanel(this);
		editForm = new CrmPersonForm(this, this);
		titleBar.setRightTitle("确定");
		titleBar.setTtile(addMode ? "添加客户" : "编辑客户");
		
		processLayout = (FrameLayout)findViewById(R.id.editstaffprocess);
		normalLayout = (FrameLayout)findViewById(R.id.editstaffnormal);
		processText = (TextView)findViewById(R.id.processtext);
		cardEditLayout = (RelativeLayout)findViewById(R.id.cardeditnew);
		rescanButton = (ImageView)findViewById(R.id.restartscan);
		rephotoButton = (ImageView)findViewById(R.id.restartphoto);
    	
    	// The card path starts with the process layout visible. bindSaveButton reads that
    	// visibility to decide what the title button does.
    	if (fromActivity != 10){
    		this.cardEditLayout.setVisibility(View.GONE);
    		processLayout.setVisibility(View.GONE);
    		normalLayout.setVisibility(View.VISIBLE);
    	}else{
    		cardEditLayout.setVisibility(View.VISIBLE);
    		processLayout.setVisibility(View.VISIBLE);
    		normalLayout.setVisibility(View.GONE);
    		rescanButton.setOnClickListener(new CrmRescanClickListener(this));
    		rephotoButton.setOnClickListener(new CrmRephotoClickListener(this));
    	}
		
		bindSaveButton();
	}
	
	/**
	 * While a scanned card is still being recognised, the button skips to the form; after that it
	 * saves.
	 */
	private void bindSaveButton()
	{
		final View.OnClickListener scan = new CrmScanClickListener(this);
		final View.OnClickListener save = new CrmSaveClickListener(this);
		// The choice is made on each click, so the same button switches from the scan action to
		// the save action once the process layout is hidden.
		titleBar.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				(processLayout.getVisibility() == View.VISIBLE ? scan : save).onClick(v);
			}
		});
	}
	
	// 转义JSON字符串值中的特殊字符
	private static String escapeJson(Object value)
	{
		// Backslashes are escaped first, so the backslashes added for quotes and newlines are not
		// doubled. For example, a"b becomes a\"b, and null becomes the text null.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	void sendPersonOperation(CrmPersonBean person, int editType)
	{
		// {"count":1,"data":[{"edittype":0,"deptno":"234","name":"示例姓名","userid":"1","phone":"1234567890","tel":"1234567","job":"经理","usertype":2,"order":1,"address":"示例地址","email":"user@example.com","company":"示例公司"}]}
		
		StringBuilder infoBuilder = new StringBuilder();
		// This JSON text is only logged; the request itself is sent from the CrmMember built
		// below.
		infoBuilder.append("{");
		infoBuilder.append("\"count\":1,");
		infoBuilder.append("\"data\":").append("[");
		infoBuilder.append("{");
		infoBuilder.append("\"edittype\":").append(editType).append(",");
		infoBuilder.append("\"deptno\":\"").append(escapeJson(person.getDeptNo())).append("\",");
		infoBuilder.append("\"name\":\"").append(escapeJson(person.getName())).append("\",");
		infoBuilder.append("\"userid\":\"").append(escapeJson(person.getUserId())).append("\",");
		infoBuilder.append("\"phone\":\"").append(escapeJson(person.getPhone())).append("\",");
		infoBuilder.append("\"tel\":\"").append(escapeJson(person.getTel())).append("\",");
		infoBuilder.append("\"job\":\"").append(escapeJson(person.getJob())).append("\",");
		infoBuilder.append("\"usertype\":").append(person.getUsreType()).append(",");
		infoBuilder.append("\"order\":").append(person.getPersonOrder()).append(",");
		infoBuilder.append("\"address\":\"").append(escapeJson(person.getAddress())).append("\",");
		infoBuilder.append("\"email\":\"").append(escapeJson(person.getEmail())).append("\",");
		infoBuilder.append("\"company\":\"").append(escapeJson(person.getCompany())).append("\"");
		infoBuilder.append("}]}");
		
		Logger.info("operateCrmPerson:" + infoBuilder.toString());
		
		// The CRM member request carries the same fields (but the department) to the server.
		CrmMember member = new CrmMember();
		member.setUserid(person.getUserId());
		member.setUmname(person.getName());
		member.setPhone(person.getPhone());
		member.setTelephone(person.getTel());
		member.setJob(person.getJob());
		member.setUsertype(person.getUsreType());
		member.setOrderid(person.getPersonOrder());
		member.setAddress(person.getAddress());
		member.setEmail(person.getEmail());
		member.setCompany(person.getCompany());
		// The organisation id is taken from app.company both for the member and for the request.
		member.setOrgid(app.company.getOrgId());
		app.enterprise.manageCrmMember.sendManageCrmMemberRequest(
				DataManager.getInstance().mySelf().UMId(), app.company.getOrgId(), editType, member);
	}
	
	private void registerCallback()
	{
		app.enterprise.manageCrmMember.event.put(sessionKey, this);
	}
	
	private void unregisterCallback()
	{
		app.enterprise.manageCrmMember.event.remove(sessionKey);
	}
	
	/**
	 * Scans every stored CrmPersonBean and returns the next userId and order as max+1. Values that
	 * fail isOnlyNum are skipped. For example, userIds "7", "12" and "abc" give 13. With no
	 * company or no rows the result is {1, 1}.
	 */
	static long[] computeNextIds()
	{
		long maxUserId = 0;
		long maxOrder = 0;
		
		if(MyApp.myApp.company!=null)
		{
			List<CrmPersonBean> persons = MyApp.db.findAll(CrmPersonBean.class);
			for (CrmPersonBean p : persons)
			{
				String userId = p.getUserId();
				if (StringToolKit.isOnlyNum(userId))
				{
					long id = Long.parseLong(userId);
					if (id >= maxUserId)
					{
						maxUserId = id;
					}
				}
				
				// The order is turned into a string so the same all-digits check can be reused.
				String order = p.getPersonOrder() + "";
				if (StringToolKit.isOnlyNum(order))
				{
					long personOrder = Long.parseLong(order);
					if (personOrder >= maxOrder)
					{
						maxOrder = personOrder;
					}
				}
			}
		}
		
		long[] result = new long[2];
		result[0] = maxUserId + 1;
		result[1] = maxOrder + 1;
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result with no data, such as a cancel, is dropped before either request code is
		// examined.
		if (data == null){
			return;
		}
		switch (requestCode) {
		// An avatar comes either as a "bitmap" extra or as an "iconpath", and either one sets
		// avatarChanged. uploadAvatar falls back to iconFile when it has no bitmap.
		case 4098:
			if (resultCode == RESULT_OK){
				avatarBitmap = data.getParcelableExtra("bitmap");
				if (avatarBitmap != null) {
					avatarChanged = true;
					editForm.avatarView.setIcon(avatarBitmap);
				}
				String iconpath = data.getStringExtra("iconpath");
				if (StringToolKit.notBlank(iconpath)){
					iconFile = new File(iconpath);
					avatarChanged = true;
				}
			}
			break;
		case 4100:
			if (resultCode == RESULT_OK){
				// A null group clears the group text rather than leaving the previous name.
				selectedGroup = (CrmGroupBean)data.getSerializableExtra("EnterpriseCrmGroupSelect");
				editForm.groupText.setText(selectedGroup != null ? selectedGroup.getName() : "");
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// On the card path, Back opens MainActivity with currentActivity 1 instead of
			// finishing this screen.
			if (fromActivity == 10){
				Intent mainIntent = new Intent();
				mainIntent.setClass(this.getApplicationContext(), MainActivity.class);
				mainIntent.putExtra("currentActivity", 1);
				startActivity(mainIntent);
			}else{
				finish();
			}			
			return true;
		}else{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * On success, the server's userId is stored on the person. Add mode inserts; edit mode
	 * updates the row matched by userId and deptNo, with single quotes doubled. Then message 1
	 * carries the toast text, and message 0 follows 100 ms later. Any non-zero result sends
	 * message 8.
	 */
	@Override
	public void OnManageCrmMemberResponse(int resultCode, String userId,
			long editdate, int editType) {
		if(resultCode == 0)
		{
			if(person != null)
			{
				if(StringToolKit.notBlank(userId))
				{
					person.setUserId(userId);
				}
				
				if(addMode)
				{
					MyApp.db.save(person);
				}
				else
				{
					// For example, a userId of O'Neil is written as O''Neil inside the quoted
					// condition.
					MyApp.db.update(person, "userId='" + String.valueOf(person.getUserId()).replace("'", "''")
							+ "' and deptNo='" + String.valueOf(person.getDeptNo()).replace("'", "''") + "'");
				}
			}
			
			Message msg = new Message();
			msg.what = 1;
			if (addMode){
				msg.obj = "添加成功！";
			}else{
				msg.obj = "编辑成功";
			}
			// obtainMessage copies what and obj into a pooled message; msg only carries the two
			// values.
			uploadHandler.obtainMessage(msg.what, msg.obj).sendToTarget();
			uploadHandler.sendEmptyMessageDelayed(0, 100L);
		}
		else
		{
			uploadHandler.sendEmptyMessage(8);
		}
	}
	
	Handler uploadHandler = new CrmUploadHandler(this);
	
	void uploadAvatar(Bitmap uploadBitmap, int umid)
	{
		// With no bitmap given, the saved icon file is decoded. If there is still none, the screen
		// shows a toast and finishes without uploading.
		if (uploadBitmap == null && iconFile != null && iconFile.exists())
		{
			uploadBitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
		}
		
		if(uploadBitmap == null)
		{
			UIToolKit.showToastShort(context, "未获取到头像");
			finishWithResult();
		}
		else
		{
			// Any earlier dialog is closed first, so only one progress dialog is showing.
			dismissUploadDialog();
			
			uploadDialog = new ProgressDialog(context);
			uploadDialog.setTitle("提示");
			uploadDialog.setMessage("正在上传头像...");
			uploadDialog.show();
			// Message 5 is the 15000 ms upload timeout. An exception from uploadIcon is only
			// printed, so the timeout is then the only signal.
			uploadHandler.sendEmptyMessageDelayed(5, 15000L);
			
			try {
				app.enterprise.setGrouperIcon.uploadIcon(uploadBitmap, umid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	final void dismissUploadDialog()
	{
		if (uploadDialog != null && uploadDialog.isShowing())
		{
			uploadDialog.dismiss();
		}
	}
	
	void loadAvatar(IconPanel holder, CrmPersonBean p)
	{
		if(p != null)
		{
			// The icon is looked up by umid; a null result leaves the holder's current picture.
			Bitmap bm = app.iconLoader.getIcon(p.getUmid());
			if (bm != null){
				holder.setIcon(bm);
			}
		}
	}
	
	final void finishWithResult()
	{
		// Only an edit started from 1023 returns the person as "staffinfor"; other cases finish
		// with no result set.
		if (fromActivity == 1023 && addMode == false){
			Intent result = new Intent();
			result.putExtra("staffinfor", person);
			this.setResult(RESULT_OK, result);
		}
		currentInstance.finish();
	}
	
	final void showTimeoutRetry()
	{
		// The retry dialog appears only while currentInstance is set, that is, between onResume
		// and onPause.
		if (currentInstance != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("提示");
			builder.setMessage("操作超时，是否重试？");
			builder.setNegativeButton("取消", null);
			builder.setNeutralButton("重试", new CrmRetryClickListener(this));
			builder.show();
		}
	}
}
