/*
 * Lets the user type a new CRM customer's details, attach tags and choose staff to share the
 * customer with, then saves everything locally and starts a sync. Tags and staff are picked in
 * child activities started with request codes 1 and 2. Their results are stored in tagList or
 * shareList and posted to the handler, which rebuilds the matching FlowLayout of removable chips.
 * Pressing confirm requires a name, makes a new braced upper-case UUID as the customer id, and
 * writes the member row, one tag row per tag and one share row per staff entry, each under dbLock.
 * It then queues a CrmSyncRequest and finishes with RESULT_OK.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

import java.util.ArrayList;
import java.util.UUID;

public class AddCrmFromInput extends BaseActivity implements GestureDetector.OnGestureListener,
		 View.OnClickListener {
	
    /**
     * Self reference; set in onCreate before initViews because the TitleBar is built from it, and
     * cleared in onPause.
     */
    private AddCrmFromInput activity;
    private TitleBar titleBar;
    
    private EditText nameEdit;    
    private EditText  postEdit;
    private EditText companyEdit;
    private EditText mobileEdit;
    private EditText telEdit;
    private EditText emailEdit;
    private EditText addressEdit;
    private EditText remarkEdit;
    
    ArrayList<CrmLableNoAndLableName> tagList;
    ArrayList<StaffInfoBean> shareList;
    FlowLayout tagLayout ;
    FlowLayout shareLayout;
    /**
     * Chips currently shown in each FlowLayout, kept in step with the views so a tapped view can
     * be mapped back to its tag or staff entry.
     */
    ArrayList<TagItemView> tagItems;
    ArrayList<TagItemView> shareItems;
    
    private GestureDetector gestureDetector;
    private ImageView tagButton,shareButton;
    
    private String className = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_inputaddcrm);
		
		className = this.getClass().getSimpleName();
		
		tagItems = new ArrayList<TagItemView>();
		shareItems = new ArrayList<TagItemView>();
		
		activity = this;
		
		initViews();
		
		bindListeners();
		
	}

	
	@Override
	protected void onResume() {
		
		activity = this;
		super.onResume();
	}
	
	
	@Override
	protected void onPause() {
		
		activity = null;
		super.onPause();
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();
		
		// Cleared after teardown; dispatchTouchEvent relies on it being non-null while the screen
		// can still receive touches.
		gestureDetector = null;

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Every touch is fed to the detector before normal dispatch, so a fling anywhere on the
		// screen reaches onFling without consuming the event.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}


	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // resultCode is not checked. A cancelled pick with null data throws inside the try and is
	    // only logged, which leaves the previous list in place.
	    if (requestCode == 1)//select tags
		{
	    	try {
	    	
	    		// The picker returns the whole current selection, so it replaces tagList rather
	    		// than adding to it.
	    		tagList = (ArrayList<CrmLableNoAndLableName>)data.getSerializableExtra("nonamelist");
				
				handler.sendEmptyMessage(2);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    if (requestCode == 2)//select staff to share with
		{
	    	try {
	    	
	    		shareList = (ArrayList<StaffInfoBean>)data.getSerializableExtra("list");
				
				handler.sendEmptyMessage(3);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	

	} 
	
	
	
	private void bindListeners() 
	{
		titleBar.rightButton.setOnClickListener(this);
		tagButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		
	}

	private void initViews() 
	{	
		titleBar = new TitleBar(activity);
		titleBar.setTitle("新建客户");
		titleBar.setRightText("确定");
		
		nameEdit = (EditText)findViewById(R.id.et_name);
	    postEdit = (EditText)findViewById(R.id.et_post);
		companyEdit = (EditText)findViewById(R.id.et_company);
	    mobileEdit = (EditText)findViewById(R.id.et_mobile);
	    telEdit = (EditText)findViewById(R.id.et_tel);
	    emailEdit = (EditText)findViewById(R.id.et_email);
	    addressEdit = (EditText)findViewById(R.id.et_address);
	    remarkEdit = (EditText)findViewById(R.id.et_remark);
		gestureDetector = new GestureDetector(this);
		tagLayout = (FlowLayout)findViewById(R.id.gv_tag);
		shareLayout = (FlowLayout)findViewById(R.id.gv_share);
		tagButton = (ImageView)findViewById(R.id.imageView1);
		shareButton = (ImageView)findViewById(R.id.imageView2);
		

    	new TagItemView(this, context);
		
	}
	
	Handler handler = new Handler()
	{
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 2 && tagList != null) {
				
				// The tag chips are rebuilt from scratch: clearing both the views and tagItems
				// lets addTag's duplicate check start empty.
				tagLayout.removeAllViews();
				tagItems.clear();
				for (int i = 0; i < tagList.size(); i++) {
					addTag(tagList.get(i));
				}

			} 
			else if (msg.what == 3 && shareList != null) {
				
				shareLayout.removeAllViews();
				for (int i = 0; i < shareList.size(); i++) {
					addShare(shareList.get(i));
				}

			} 
			
			super.handleMessage(msg);
			
		}
	};


	@Override
	public void onClick(View arg0) {
		
		Intent i;
		
		switch(arg0.getId())
		{
		
		case R.id.imageView1 :
			i = new Intent(context,SelectTagActivity.class);
			i.putExtra("from", 0);
			startActivityForResult(i, 1);
			break;
		
		case R.id.imageView2 :
			i = new Intent(context,EnterpriseMultiSelect.class);
			i.putExtra("mode", 20);
			startActivityForResult(i, 2);
			break;
			
		case R.id.titlebar_right_button :
			
			// The name is the only required field; every other field is saved as typed, including
			// empty text.
			if (DateRangeUtils.isEmpty(nameEdit.getText().toString())) 
			{
				ToastUtils.show(context, "请填写姓名");
				return;
			}
			
			// The id is generated locally and wrapped in braces, for example
			// "{1B4E28BA-2FA1-11D2-883F-0016D3CCA427}", and the same value links the tag and share
			// rows to this member.
			String userid = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
			
			synchronized (app.dbLock) 
			{
				CrmMemberDao dao = new CrmMemberDao(context);
				dao.open();
				// orderId and myUmid are inherited from BaseActivity; usertype 1 marks a manually
				// entered customer. The date and flag arguments are zero for a fresh local record.
				dao.insert(orderId, myUmid,userid,
						nameEdit.getText().toString(),
						postEdit.getText().toString(), 
						companyEdit.getText().toString(), 
						mobileEdit.getText().toString(), 
						telEdit.getText().toString(), 
						emailEdit.getText().toString(), 
						addressEdit.getText().toString(), 
						remarkEdit.getText().toString(), 
						1,//usertype
						0L,
						0L, 
						0,
						0,
						0);
				dao.close();
			}
			
			if (tagList != null) 
			{
				for (int i1 = 0; i1 < tagList.size(); i1++) 
				{
					// The lock is taken and a DAO opened and closed once per tag, so other
					// database users can get in between rows.
					synchronized (app.dbLock) {
						CrmTagDao tagDao = new CrmTagDao(context);
						tagDao.open();
						tagDao.insert(orderId, userid,
								tagList.get(i1).getLableno(), 0, 0);
						tagDao.close();
					}
				}

			}
			
			if (shareList != null) 
			{
				for (int j = 0; j < shareList.size(); j++) 
				{
					synchronized (app.dbLock) 
					{
						CrmShareDao shareDao = new CrmShareDao(context);
						shareDao.open();
						shareDao.insert(orderId, shareList.get(j).getUmid(), userid, 0, 0, 0, 0);
						shareDao.close();
					}
				}

			}
			// The sync is queued only after all local rows are written, so the request sees the
			// member together with its tags and shares.
			TaskRunner.execute(new CrmSyncRequest(context,0));
			ToastUtils.show(context, "新建完成");
			this.setResult(RESULT_OK);
			finish();
			break;
		
	}
	
	}
	@Override
	public boolean onDown(MotionEvent arg0) 
	{
		return false;
	}


	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) 
	{
		if(imm!=null)
		{
			try
			{
				// getCurrentFocus() returns null when no view has focus; the catch absorbs the
				// resulting exception.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);

			}catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		// Returning false leaves the fling unconsumed, so normal touch handling continues.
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


	public void addTag(CrmLableNoAndLableName tag) {

		TagItemView item = new TagItemView(this, context);
		item.nameText.setText(tag.getLablename());
		item.labelNo = tag.getLableno();

		boolean b = false;

		// A tag whose labelNo is already shown is skipped, so the same tag never appears twice.
		for (TagItemView i : tagItems) 
		{
			if (i.labelNo.equals(item.labelNo)) {
				b = true;
				break;
			}
		}
		if (!b) {
			tagItems.add(item);
			tagLayout.addView(item.view);
		}

	}

	/**
	 * Builds a chip for one staff member and adds it unless a chip with the same umid is already
	 * listed.
	 */
	public void addShare(StaffInfoBean share) {
		
		TagItemView item = new TagItemView(this, context);
		item.nameText.setText(share.getName());
		item.umid = share.getUmid();

		
		
		boolean b = false;

		for (TagItemView i : this.shareItems) 
		{
			if (i.umid==item.umid) {
				b = true;
				break;
			}
		}
		if (!b) {
			shareItems.add(item);
			shareLayout.addView(item.view);
		}

	}

	/**
	 * Called with the chip view that was tapped. Removing the matching labelNo from tagList as
	 * well as the chip keeps the deleted tag out of the rows written on confirm. tagList is
	 * non-null whenever a chip is found, because chips are only created from it.
	 */
	public void deletetagview(View view) {
		
        TagItemView item = null;
        
        
        for (TagItemView i : this.tagItems) 
        {
			if(view.equals(i.view))
				item = i;
		}
        if (item != null)
        {
        	
        	for(int i = 0;i < tagList.size();i++)
        	{
        		if(item.labelNo.equals(tagList.get(i).getLableno()))
        		{
        			tagList.remove(tagList.get(i));
        		}
        	}
        	tagItems.remove(item);
        }
		tagLayout.removeView(view);

	}


	/**
	 * Mirrors deletetagview for share chips: the matching staff entries are dropped from shareList
	 * so no share row is written for them on confirm.
	 */
	public void deleteshareview(View view) {
		
        TagItemView item = null;
        for (TagItemView i : shareItems) 
        {
			if(view.equals(i.view))
				item = i;
		}
        if (item != null)
        {
        	
        	for(int i = 0;i < shareList.size();i++)
        	{
        		if(item.umid == (shareList.get(i).getUmid()))
        		{
        			shareList.remove(shareList.get(i));
        		}
        	}
        	shareItems.remove(item);
        }
		shareLayout.removeView(view);

	}

}
