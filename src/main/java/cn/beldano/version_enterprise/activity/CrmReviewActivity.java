/*
 * Lets the user write a review of a CRM message for a member. The member and message are passed in
 * through the intent extras "CrmMember" and "CrmMessage", and the title bar's "保存" button hands
 * off to ReviewSaveListener. Between onResume and onPause the activity is entered in
 * app.session.manager.activityMap under its simple class name. onReviewResult handles a successful
 * save (code 0): it cancels message 2, stores the review locally through ReviewDao while holding
 * app.dbLock, then posts message 1. showRetryDialog offers a retry through ReviewRetryListener.
 */
package cn.beldano.version_enterprise.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.beldano.um3.data.ReviewDao;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.db.bean.CrmMember;
import cn.beldano.version_enterprise.db.bean.CrmMessage;
import cn.beldano.version_enterprise.db.bean.CrmReviewMsg;
import cn.beldano.version_enterprise.protocol.callback.CrmReviewListener;

public class CrmReviewActivity extends BaseActivity implements CrmReviewListener{
	
	private String activityTag;
	EditText  reviewInput;
	TitleBar titleBar;
	CrmMember member;
	CrmMessage message;
	ProgressDialog progressDialog = null;
	
	Handler handler = new ReviewHandler(this);
	/**
	 * Set to this in onCreate and onResume and cleared in onPause; showRetryDialog checks it, and
	 * onReviewResult passes its current value to ReviewDao.
	 */
	CrmReviewActivity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		activity = this;
		this.setContentView(R.layout.activity_review_crm);
		activityTag = this.getClass().getSimpleName();
		// The caller must supply both extras: onReviewResult calls member.getUserid() and
		// message.getPackid() without a null check.
		member = (CrmMember) getIntent().getSerializableExtra("CrmMember");
		message = (CrmMessage)getIntent().getSerializableExtra("CrmMessage");
		initViews();
		initListeners();
	}

	@Override
	protected void onResume() {
		activity = this;
		super.onResume();
		if (inputMethodManager == null)
			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The InputMethodManager is fetched once into the inherited field; each resume toggles the
		// soft keyboard, using hide flag HIDE_NOT_ALWAYS.
		inputMethodManager.toggleSoftInput(0,  InputMethodManager.HIDE_NOT_ALWAYS);
		this.register();
	}
	
	@Override
	protected void onPause() {
		activity = null;
		super.onPause();
		this.unregister();
	}
	
	private void unregister(){
		app.session.manager.activityMap.remove(activityTag);
	}
	
	private void register(){
		app.session.manager.activityMap.put(activityTag, this);
	}
	
	private void initListeners(){
		//保存
		titleBar.rightButton.setOnClickListener(new ReviewSaveListener(this));
	}
	
	private void initViews(){
		titleBar = new TitleBar(activity);
		titleBar.setTitle("点评");
		titleBar.setRightButtonText("保存");
		reviewInput = (EditText)this.findViewById(R.id.et_review);
	}

	@Override
	public void onReviewResult(int optype, int resultCode, int moduleType,CrmReviewMsg reviewMsg) {
		if(resultCode == 0){
			// Any pending message 2 is dropped once a successful result arrives, so it is not
			// delivered after success.
			handler.removeMessages(2);
			// Locking app.dbLock serialises this open/insert/close sequence with other code that
			// locks the same object.
			synchronized (app.dbLock) {
				ReviewDao dao = new ReviewDao(activity);
				dao.open();
				// optype is passed as both the second and the sixth argument, and the stored text
				// is read from reviewInput when the result arrives, not when save was pressed.
				dao.insert(
						moduleType, 
						optype, 
						member.getUserid(), 
						message.getPackid(), 
						reviewMsg.getReviewpackid(), 
						optype, 
						reviewInput.getText().toString(), 
						reviewMsg.getCreatetime(), 
						reviewMsg.getEdittime(),
						0);
				dao.close();
			}
			handler.sendEmptyMessage(1);
		}
	}
	
	protected void showRetryDialog(){
		if(activity != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(CrmReviewActivity.this.context);
			builder.setTitle("提示");
			builder.setMessage("操作超时，是否重试？");
			builder.setNegativeButton("取消", null);
			// The cancel button has no listener, so it only dismisses the dialog; the neutral "重试"
			// button runs ReviewRetryListener.
			builder.setNeutralButton("重试", new ReviewRetryListener(this));
			builder.show();
		}
	}
}
