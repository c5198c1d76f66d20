/*
 * Collects a review text for one CrmMessage of one CrmMember, both passed in as serializable
 * extras, and sends it through app.enterprise.manageCrmMessageReview. Save validates the text,
 * shows a progress dialog, sends the request and schedules timeout message 2 after 10 seconds. A
 * response with result 0 cancels the timeout, stores the review locally under app.crmLock, then
 * posts message 1, which shows a toast and finishes. On timeout a dialog offers retry, which
 * re-clicks Save. The response listener is registered under the simple class name only between
 * onResume and onPause.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.CrmReviewMsg;
import cn.beldano.enterprise.protocol.crm.Protocol_ManageCrmMessageReview;
import cn.beldano.um3.data.OrgCrmMsgReviewAdapter;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class CrmReviewActivity extends BaseActivity implements Protocol_ManageCrmMessageReview.ManageCrmMessageReviewListener{

    private	CrmReviewActivity act;
    private String clsName;
    private TitlePanel titlePanel;
    private CrmMember crmMember;
    private CrmMessage crmMessage;
    private EditText et_review;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
    	setContentView(R.layout.activity_review_crm);
        clsName = getClass().getSimpleName().toString();
        // Both extras are dereferenced when saving and on response, so the caller must supply
        // them.
        crmMember = (CrmMember) getIntent().getSerializableExtra("CrmMember");
        crmMessage = (CrmMessage) getIntent().getSerializableExtra("CrmMessage");
        initview();
        setAction();
    }
    
    @Override
	protected void onResume() {
    	act = this;
		super.onResume();
		if(imm == null){
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		}
		// Toggles the soft keyboard on every resume, using the InputMethodManager cached in imm.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        addProtocol();
	}
    
    @Override
	protected void onPause() {
    	act = null;
		super.onPause();
		removeProtocol();
	}
    private void removeProtocol() {
    	app.enterprise.manageCrmMessageReview.event.remove(clsName);
    }
    private void addProtocol() {
    	app.enterprise.manageCrmMessageReview.event.put(clsName,this);
    }
    private void setAction(){
    	titlePanel.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 // Text that StringToolKit.isBlank rejects shows a toast and sends nothing.
				 if(StringToolKit.isBlank(et_review.getText().toString())){
					 UIToolKit.showToastShort(context, "点评不能为空");
				 }else{
					 if(mProgressDialog == null){
				         mProgressDialog = new ProgressDialog(context);
					 }
					 mProgressDialog.setTitle("提示");
					 mProgressDialog.setMessage("正在保存...");
					 // The progress dialog is shown only while act is non-null, meaning the
					 // activity has not been paused.
					 if(act != null){
						mProgressDialog.show();
					 }
			         app.enterprise.manageCrmMessageReview.sendManageCrmMessageReviewRequest(umid,orgid,crmMember.getUserid(),
			        		 crmMessage.getPackid(), et_review.getText().toString(), 0);
			         // After 10000 ms message 2 fires the timeout path unless a result-0 response
			         // has removed it first.
			         messageHandler.sendEmptyMessageDelayed(2, 10000);
				 }
			}
		});
    }
    private void initview(){
    	titlePanel = new TitlePanel(act);
		titlePanel.setTtile("点评");
		titlePanel.setRightTitle("保存");
    	et_review = (EditText) findViewById(R.id.et_review);
    }
    private ProgressDialog mProgressDialog = null;

	@Override
	public void OnManageCrmMessageReviewResponse(int umid,int result,
			int orgId, CrmReviewMsg crmReviewMsg) {
		// Only result 0 is acted on. Any other result leaves message 2 pending, so the timeout
		// dialog appears later.
		if(result ==0 ){
           messageHandler.removeMessages(2);
           synchronized(app.crmLock){
        	   OrgCrmMsgReviewAdapter msgreview = new OrgCrmMsgReviewAdapter(act);
               msgreview.open();
               // The review text is read again from et_review, so what is stored is the field's
               // content when the response arrives.
               msgreview.insertData(orgId, umid, crmMember.getUserid(), crmMessage.getPackid(), crmReviewMsg.getReviewpackid(), 
            		   umid, et_review.getText().toString(), crmReviewMsg.getCreatetime(), crmReviewMsg.getEdittime(), 0);
               msgreview.close();
              }
        	   // The toast, dismissal and finish go through the handler as message 1.
        	   messageHandler.sendEmptyMessage(1);
          }
	}
	Handler messageHandler = new Handler() {  
        public void handleMessage(Message msg) {   
            switch (msg.what) {   
            case 1:
            	UIToolKit.showToastShort(context, "评论成功");
            	if(mProgressDialog != null){
            		mProgressDialog.dismiss();
            	}
            	finish();
            	break;   
            case 2:
            	// Clears any further queued timeouts before handling this one.
            	messageHandler.removeMessages(2);
            	if(mProgressDialog != null){
            		mProgressDialog.dismiss();
            	}
            	setTimeOutBuildShow();
            	break;
            default:   
    			break;   
            }   
        }
    }; 
    protected void setTimeOutBuildShow() {
		
		// No dialog is built once onPause has cleared act.
		if(act != null){
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle("提示");
		b.setMessage("操作超时，是否重试？");
		b.setNegativeButton("取消",null);
		b.setNeutralButton("重试", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Retry re-runs the Save click, which validates again, resends and schedules a new
				// 10-second timeout.
				titlePanel.right.performClick();
				
			}
		});
		b.show();
	 }
		
	}
}
