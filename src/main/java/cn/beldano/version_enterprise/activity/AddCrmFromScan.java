/*
 * Lets the user review contact fields read from a scanned business-card image, attach tags and
 * share staff, and save the result as a new CRM member. onCreate reads the image path from the
 * intent, builds the views in process mode and starts RecognizeCallback on TaskRunner. Later UI
 * changes go through handler messages on the main thread: filling fields from the JSON in
 * pendingId, switching to the form, and rebuilding the tag or share chips from lists returned by
 * picker activities. Saving writes member, tag and share rows under AppGlobals.dbLock, starts a
 * sync and finishes.
 */
package cn.beldano.version_enterprise.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.beldano.um3.data.CrmMemberDao;
import cn.beldano.um3.data.CrmShareDao;
import cn.beldano.um3.data.CrmTagDao;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.bean.CrmLableNoAndLableName;
import cn.beldano.version_enterprise.protocol.crm.sync.CrmSyncRequest;
import cn.beldano.version_enterprise.toolkit.TaskRunner;

import com.c.a_2;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCrmFromScan extends BaseActivity implements OnGestureListener, OnClickListener{
 
	private ImageView tagButton;
	private ImageView shareButton;
	private FrameLayout processLayout;
	private FrameLayout normalLayout;
	private EditText nameEdit;
	private EditText companyEdit;
	private EditText postEdit;
	private EditText mobileEdit;
	private EditText emailEdit;
	private EditText telEdit;
	private EditText addressEdit;
	private EditText remarkEdit;
	FlowLayout tagFlowLayout;
	FlowLayout shareFlowLayout;
	ArrayList<TagItemView> tagItems;
	ArrayList<TagItemView> shareItems;
	a_2 scanClient;
	private TitleBar titleBar;
	ArrayList<CrmLableNoAndLableName> nonameList;
	ArrayList<StaffInfoBean> shareStaffList;
	String pendingId;
	private GestureDetector gestureDetector;
	 
	private AddCrmFromScan currentActivity;
	public String filePath;
	boolean ready = true;
	private String tag = getLogTag();

	private ProgressDialog progressDialog = null;
	
	/**
	 * Created while the activity is built, so it is bound to the main thread's looper and may
	 * touch views. Codes: 0 fills the form from pendingId, 2 rebuilds tag chips, 3 rebuilds share
	 * chips, 4 shows the form, 5 clears ready.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 5:
				ready = false;
				break;
			case 4:
				setProcessMode( true);
				break;
			case 0:
				fillFromJson(pendingId);
				break;
			case 2:
				// Clears the chips before re-adding them so they match the returned list; addTag's
				// duplicate check then only drops repeats inside that list.
				tagItems.clear();
				tagFlowLayout.removeAllViews();
				if(nonameList!=null){
					for(CrmLableNoAndLableName item : nonameList){
						addTag(item);
					}
				}
				break;
			case 3:
				shareItems.clear();
				shareFlowLayout.removeAllViews();
				if(shareStaffList!=null){
					for(StaffInfoBean item : shareStaffList){
						addShareStaff(item);
					}
				}
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		setContentView(R.layout.activity_crm_scanadd);
		// Replaces the value from getLogTag() with the simple class name.
		tag = this.getClass().getSimpleName();
		filePath = getIntent().getStringExtra("filepath");
		tagItems = new ArrayList<TagItemView>();
		shareItems = new ArrayList<TagItemView>();
		initViews();
		bindClickListeners();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		currentActivity = null;
		File file=null;		
		// Runs on every pause, including when onClick opens a picker, so the image file at
		// filePath is deleted at the first pause.
		if (filePath!=null&&!filePath.equals("")) {
			file=new File(filePath);
		}		 
		if (file != null && file.exists() && file.isFile()) {
			file.delete();
		}		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gestureDetector=null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode){
		case 1:
			try {
				// If the picker returns no intent, the NullPointerException is caught here and
				// nonameList keeps its old value.
				nonameList = (ArrayList<CrmLableNoAndLableName>) intent.getSerializableExtra("nonamelist");
				handler.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				shareStaffList = (ArrayList<StaffInfoBean>) intent.getSerializableExtra("list");
				handler.sendEmptyMessage(3);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Feeds every touch to the detector so onFling can hide the keyboard; the detector must
		// exist, which initViews ensures before any touch.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}


	private void bindClickListeners() {
		titleBar.rightButton.setOnClickListener(this);
		tagButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
	}

	
	/**
	 * 初始化视图
	 */
	private void initViews() {
		//创建TitleBar
		titleBar = new TitleBar(currentActivity);
		titleBar.setTitle("扫描添加");
		titleBar.setRightText("保存");
		
		processLayout = (FrameLayout)findViewById(R.id.editstaffprocess);
		normalLayout = (FrameLayout)findViewById(R.id.editstaffnormal);
		// Starts with the progress layout visible and the form hidden until message 4 arrives.
		setProcessMode(false);
		
		nameEdit = (EditText)findViewById(R.id.et_name);
		postEdit = (EditText)findViewById(R.id.et_post);
		companyEdit = (EditText)findViewById(R.id.et_company);
		mobileEdit = (EditText)findViewById(R.id.et_mobile);
		telEdit = (EditText)findViewById(R.id.et_tel);
		emailEdit = (EditText)findViewById(R.id.et_email);
		addressEdit = (EditText)findViewById(R.id.et_address);
		remarkEdit = (EditText)findViewById(R.id.et_remark);
		gestureDetector = new GestureDetector(this);
		tagFlowLayout = (FlowLayout) findViewById(R.id.gv_tag);
		shareFlowLayout = (FlowLayout) findViewById(R.id.gv_share);
		tagButton = (ImageView) findViewById(R.id.imageView1);
		shareButton = (ImageView) findViewById(R.id.imageView2);
		new TagItemView(this, context);
		scanClient = new a_2(this, "YOUR_SCAN_APP_KEY");
		startRecognize();
		// Ten seconds after setup, message 5 sets ready to false.
		handler.sendEmptyMessageDelayed(5, 10000);
	}
	
	/**
	 * true shows the form and hides the progress layout; false does the reverse.
	 */
	private void setProcessMode(boolean b){
		if(b){
			processLayout.setVisibility(View.GONE);
			normalLayout.setVisibility(View.VISIBLE);
		}else{
			processLayout.setVisibility(View.VISIBLE);
			normalLayout.setVisibility(View.GONE);
		}
	}

	private void startRecognize() {
		TaskRunner.execute(new RecognizeCallback(this));
	}
	
	/**
	 * 解析识别结果
	 */
	private void fillFromJson(String pendingID){
		// pendingID holds the recognizer's JSON text. For example
		// {"code":"0","name":"[\"Li\"]",...} puts Li in the name field once the brackets and
		// quotes are stripped.
		if(pendingID==null||pendingID.length()==0) return;
		JSONObject jObject = null;
		try {
			jObject = new JSONObject(pendingID);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if(jObject==null) return;
		// getString throws JSONException on a missing key, so the first absent field stops the
		// method and later fields keep their old text.
		try {
			int resultCode = Integer.parseInt(jObject.getString("code"));
			if(resultCode==0){
				jObject.getString("result");
				nameEdit.setText(jObject.getString("name").replace("[", "").replace("]", "").replace("\"", ""));
				postEdit.setText(jObject.getString("title").replace("[", "").replace("]", "").replace("\"", ""));
				telEdit.setText(jObject.getString("tel").replace("[", "").replace("]", "").replace("\"", ""));
				mobileEdit.setText(jObject.getString("mobile").replace("[", "").replace("]", "").replace("\"", ""));
				emailEdit.setText(jObject.getString("email").replace("[", "").replace("]", "").replace("\"", ""));
				addressEdit.setText(jObject.getString("addr").replace("[", "").replace("]", "").replace("\"", ""));
				companyEdit.setText(jObject.getString("comp").replace("[", "").replace("]", "").replace("\"", ""));
				postEdit.setText(jObject.getString("post").replace("[", "").replace("]", "").replace("\"", ""));
				// These values are read and discarded; their only effect is to throw if a key is
				// absent.
				jObject.getString("dept");
				jObject.getString("degree");
				jObject.getString("mbox");
				jObject.getString("htel");
				jObject.getString("fax");
				jObject.getString("web");
			}else{
				// Any nonzero code only shows a toast and leaves the fields unchanged.
				ToastUtils.show(getApplicationContext(), "识别失败！");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.imageView1://标签添加
			intent = new Intent(context, SelectTagActivity.class);
			intent.putExtra("from", 2);
			startActivityForResult(intent, 1);
			break;
		case R.id.imageView2://共享添加
			intent = new Intent(context, EnterpriseMultiSelect.class);
			intent.putExtra("mode", 22);
			startActivityForResult(intent, 2);
			break;

		case R.id.titlebar_right_button:
			// A name is the only required field.
			if(DateRangeUtils.isEmpty(nameEdit.getText().toString())){
				ToastUtils.show(context, "请填写姓名");
				break;
			}
			// Builds an id such as {1B4E28BA-2FA1-11D2-883F-0016D3CCA427}, which links the member
			// row to its tag and share rows.
			String callerId = "{"+UUID.randomUUID().toString().toUpperCase()+"}";
			// Every DAO is opened and closed inside the shared lock so no other holder uses the
			// database while it is open.
			synchronized (AppGlobals.dbLock) {
				CrmMemberDao memberDao = new CrmMemberDao(context);
				memberDao.open();
				memberDao.insert(orgId, userUmid, callerId, nameEdit.getText().toString(), postEdit.getText().toString()
						,companyEdit.getText().toString(),mobileEdit.getText().toString(),telEdit.getText().toString(),
						emailEdit.getText().toString(), addressEdit.getText().toString(),
						remarkEdit.getText().toString(), 1, 0L, 0L, 0, 0, 0);
				memberDao.close();
			}
		
			if(nonameList!=null)
			{
				for(int i=0;i<nonameList.size();i++)
				{
					// The lock is taken once per row, so other work can run between the inserts.
					synchronized (AppGlobals.dbLock) {
						CrmTagDao tagDao = new CrmTagDao(context);
						tagDao.open();
						tagDao.insert(orgId, callerId, nonameList.get(i).getLableno(), 0, 0);
						tagDao.close();
					}
				}
			}
			if(shareStaffList!=null)
			{
				for(int i=0;i<shareStaffList.size();i++){
					synchronized (AppGlobals.dbLock) {
						CrmShareDao shareDao = new CrmShareDao(context);
						shareDao.open();
						shareDao.insert(orgId, shareStaffList.get(i).getUmid(),callerId , 0, 0, 0, 0);
						shareDao.close();
					}
				}
			}
			// The sync starts only after all local rows are written; RESULT_OK then tells the
			// caller that a member was added.
			TaskRunner.execute(new CrmSyncRequest(context, 0));
			ToastUtils.show(context, "新建完成");
			setResult(RESULT_OK);
			finish();
			break;
		}
		
	}

	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		try {
			// getCurrentFocus() can return null; the resulting exception is caught and the fling
			// ignored.
			if(inputMethodManager!=null)
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Builds a chip for the label and adds it only if no existing chip has the same lableNo. For
	 * example, adding label numbers 7, 9 and 7 leaves two chips.
	 */
	public void addTag(CrmLableNoAndLableName item){
		TagItemView tagItem = new TagItemView(this, context);
		tagItem.nameText.setText(item.getLablename());
		tagItem.lableNo = item.getLableno();
		boolean isSame = false;
		for(TagItemView tag : tagItems){
			if(tag.lableNo.equals(tagItem.lableNo)){
				isSame = true;
			}
		}
		if(!isSame){
			tagItems.add(tagItem);
			tagFlowLayout.addView(tagItem.itemView);
		}
	}
	
	/**
	 * Same duplicate rule as addTag, keyed on umid compared with ==.
	 */
	public void addShareStaff(StaffInfoBean item){
		TagItemView shareItem = new TagItemView(this, context);
		shareItem.nameText.setText(item.getName());
		shareItem.umid = item.getUmid();
		boolean isSame = false;
		for(TagItemView share : shareItems){
			if(share.umid==shareItem.umid){
				isSame = true;
			}
		}
		if(!isSame){
			shareItems.add(shareItem);
			shareFlowLayout.addView(shareItem.itemView);
		}
		
	}
	/**
	 * Called with a chip's view. Finds the TagItemView that owns v, drops the entries with its
	 * lableNo from nonameList so a later save skips them, then removes the chip.
	 */
	public void deletetagview(View v){
		TagItemView item = null;
		for(TagItemView tag : tagItems){
			if(v.equals(tag.itemView)){
				item=tag;
			}
		}
		if(item!=null){
			for(int i=0;i<nonameList.size();i++){
				if(item.lableNo.equals(nonameList.get(i).getLableno())){
					nonameList.remove(nonameList.get(i));
				}
			}
			tagItems.remove(item);
			
		}
		// The view is removed even when no matching chip was found.
		tagFlowLayout.removeView(v);
	}
	/**
	 * Mirrors deletetagview for share chips, matching shareStaffList entries by umid.
	 */
	public void deleteshareview(View v){
		TagItemView item = null;
		for(TagItemView tag : shareItems){
			if(v.equals(tag.itemView)){
				item=tag;
			}
		}
		if(item!=null){
			for(int i=0;i<shareStaffList.size();i++){
				if(item.umid==shareStaffList.get(i).getUmid()){
					shareStaffList.remove(shareStaffList.get(i));
				}
			}
			shareItems.remove(item);
			
		}
		shareFlowLayout.removeView(v);
	}
}
