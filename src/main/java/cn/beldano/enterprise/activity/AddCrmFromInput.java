/*
 * Screen for entering a new CRM contact by hand. It has text fields for the contact details and
 * two chip rows, one for labels and one for the staff the contact is shared with; both are chosen
 * in other screens. Each picker returns through onActivityResult, which stores the returned list
 * and posts a message to the handler. The handler rebuilds the matching row from that list.
 * Tapping a chip removes it from its row and from the backing list. Confirm writes the contact,
 * then one label row per chosen label and one share row per chosen staff member, each under
 * app.crmLock, then starts an upload and finishes with RESULT_OK.
 */
package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmLableNoAndLableName;
import cn.beldano.enterprise.protocol.crm.upcrmprotocol.UpLoadCrmThread;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.OrgCrmLableUserAdapter;
import cn.beldano.um3.data.OrgCrmShareUserAdapter;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.UUID;

public class AddCrmFromInput extends BaseActivity implements View.OnClickListener ,GestureDetector.OnGestureListener{
	
	private TitlePanel tp;
	private EditText et_name,et_post,et_company,et_mobile,et_tel,et_email,et_address,et_remark;
	private FlowLayout gv_tag,gv_share;
	private ImageView iv_sign,iv_share;
	private GestureDetector mGestureDetector;
	/**
	 * Labels returned by the label picker. It stays null until a pick returns; after that, chip
	 * deletions prune it and the confirm step saves what remains.
	 */
	private ArrayList<CrmLableNoAndLableName> nonamelist;
	/**
	 * Staff returned by the staff picker, with the same null-until-picked and pruning rules as
	 * nonamelist.
	 */
	private ArrayList<StaffInfoBean> stafflist;
	
	/**
	 * Set in onCreate and onResume and cleared in onPause; initview reads it for the title panel,
	 * so onCreate assigns it before calling initview.
	 */
	private AddCrmFromInput act;
	private String clsName = null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputaddcrm);
        clsName = this.getClass().getSimpleName();
		
        // Both chip lists must exist before any handler message arrives, because the rebuild code
        // clears and iterates them.
        tagdata = new ArrayList<AddCrmFromInput.Editable>();
        sharedata = new ArrayList<AddCrmFromInput.Editable>();
		act = this;
		initview();
		setAction();
    }
	
	@Override
	protected void onResume() {

		act = this;
		super.onResume();
	}

	@Override
	protected void onPause() {
		
		act = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		mGestureDetector = null;
	}
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch passes through the gesture detector first, even over child views that would
		// consume it, so a fling anywhere can hide the keyboard; the event then continues through
		// normal dispatch.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Message 2 rebuilds the label row and message 3 the share row. Clearing first makes a repeat
	 * pick replace the earlier chips rather than append to them.
	 */
	Handler hd = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 2:
				tagdata.clear();
				gv_tag.removeAllViews();
				for(int i=0;i<nonamelist.size();i++){
					addtagview(nonamelist.get(i));
				}
				break;
			case 3:
				sharedata.clear();
				gv_share.removeAllViews();
				for(int i=0;i<stafflist.size();i++){
					addshareview(stafflist.get(i));
				}
				break;
			}
		}
		
	};

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the label picker and 2 the staff picker. resultCode is not checked; if data
        // is null, the cast line throws inside the try and the previous list is kept.
        switch(requestCode){
        case 1:
        	try {
        		nonamelist = (ArrayList<CrmLableNoAndLableName>) data.getSerializableExtra("nonamelist");
        		hd.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	break;
        	
        case 2:
        	try {
        		stafflist = (ArrayList<StaffInfoBean>) data.getSerializableExtra("list");
        		hd.sendEmptyMessage(3);
			} catch (Exception e) {
				e.printStackTrace();
			}
        	break;
        }
    }
    
    private void setAction() {
    	tp.right.setOnClickListener(this);
    	iv_sign.setOnClickListener(this);
    	iv_share.setOnClickListener(this);
	}

	private void initview() {
    	tp =new TitlePanel(act);
    	tp.setTtile("新建客户");
    	tp.setRightTitle("确定");
		et_name = (EditText) findViewById(R.id.et_name);
		et_post = (EditText) findViewById(R.id.et_post);
		et_company = (EditText) findViewById(R.id.et_company);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_tel = (EditText) findViewById(R.id.et_tel);
		et_email = (EditText) findViewById(R.id.et_email);
		et_address = (EditText) findViewById(R.id.et_address);
		et_remark = (EditText) findViewById(R.id.et_remark);
		// This activity is the listener, so its onFling below receives the flings that
		// dispatchTouchEvent feeds in.
		mGestureDetector = new GestureDetector(this);
		gv_tag = (FlowLayout) findViewById(R.id.gv_tag);
		gv_share = (FlowLayout) findViewById(R.id.gv_share);
		iv_sign = (ImageView) findViewById(R.id.imageView1);
		iv_share = (ImageView) findViewById(R.id.imageView2);
		Editable e = new Editable(context);
		
		
    }

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();
		switch(id){
		case R.id.imageView1:
			Intent sign = new Intent(context,SelectTagActivity.class);
			sign.putExtra("from", 0);
			// Request codes 1 and 2 here must match the cases in onActivityResult.
			startActivityForResult(sign, 1);
			break;
		case R.id.imageView2:
			Intent j = new Intent(context,EnterpriseMultiSelect.class);
			j.putExtra("mode", 20);
			startActivityForResult(j, 2);
			break;
		case R.id.titlebar_right_button:
			// A blank name stops the save with a toast; every other field may be empty and is
			// stored as the empty string.
			if(StringToolKit.isBlank(et_name.getText().toString())){
				UIToolKit.showToastShort(context, "请填写姓名");
				return;
			}
			// An upper-case random UUID in braces, such as {3F2504E0-4F89-11D3-9A0C-0305E82C3301}.
			// The same id links the label and share rows to this contact.
			String userid = "{"+UUID.randomUUID().toString().toUpperCase()+"}";
			// Each write opens and closes its own adapter under app.crmLock, so it is serialized
			// with any other code that locks on the same object.
			synchronized (app.crmLock) {
				OrgCrmUserDBSAdapter userDB = new OrgCrmUserDBSAdapter(context);
				userDB.open();
				userDB.insertData(orgid, umid, userid, et_name.getText().toString(), et_post.getText().toString(), 
						et_company.getText().toString(), et_mobile.getText().toString(), 
						et_tel.getText().toString(), et_email.getText().toString(), 
						et_address.getText().toString(), et_remark.getText().toString(), 1, 0L, 0L, 0, 0, 0);
				userDB.close();
			}
			
			// nonamelist is null when no label was ever picked, and the loop is skipped.
			if(nonamelist!=null){
				for(int i=0;i<nonamelist.size();i++){
					synchronized (app.crmLock) {
						OrgCrmLableUserAdapter LUDB = new OrgCrmLableUserAdapter(context);
						LUDB.open();
						LUDB.insertData(orgid, userid, nonamelist.get(i).getLableno(), 0, 0);
						LUDB.close();
					}
				}
			}
			
			if(stafflist!=null){
				for(int i=0;i<stafflist.size();i++){
					synchronized (app.crmLock) {
						OrgCrmShareUserAdapter LUDB = new OrgCrmShareUserAdapter(context);
						LUDB.open();
						LUDB.insertData(orgid, stafflist.get(i).getUmid(), userid, 0, 0, 0, 0);
						LUDB.close();
					}
				}
			}
			
			// Started only after every local insert has returned, and run on the thread pool
			// rather than the UI thread.
			ThreadPool.runMethod(new UpLoadCrmThread(context,0));
			UIToolKit.showToastShort(context, "新建完成");
			setResult(Activity.RESULT_OK);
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
		
		// getCurrentFocus can return null when no view has focus; the catch absorbs the resulting
		// exception. Returning false leaves the fling unconsumed.
		if (imm != null){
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
	 * One chip: an inflated item view and its title, plus the label number in no for a label chip
	 * or the staff umid for a share chip. Its click calls both delete methods, and only the list
	 * holding a chip with this view changes.
	 */
	public class Editable{
		public View v;
		public TextView title;
		public String no;
		public int umid;
		Context context;
		public Editable(Context context) {
			this.context = context;
			init();
		}
		
		private void init() {
			v = LayoutInflater.from(context).inflate(R.layout.crm_tag_share_item, null);
			title = (TextView) v.findViewById(R.id.title);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					deletetagview(arg0);
					deleteshareview(arg0);
				}
			});
		}
	}
	
	private ArrayList<Editable> tagdata;
	private ArrayList<Editable> sharedata;
	/**
	 * The chip is built before the duplicate check and discarded if a chip with the same label
	 * number exists. For example, labels A, B, A give two chips.
	 */
	public void addtagview(CrmLableNoAndLableName bean){
		boolean isExist = false;
		Editable eb = new Editable(context);
		eb.title.setText(bean.getLablename());
		eb.no = bean.getLableno();
		for(Editable e:tagdata){
			if(e.no.equals(eb.no)){
				isExist = true;
				break;
			}
		}
		if(!isExist){
			tagdata.add(eb);
			gv_tag.addView(eb.v); 
		}
	}
	
	/**
	 * Same as addtagview but keyed by umid; staff with umids 5, 7, 5 give two chips.
	 */
	public void addshareview(StaffInfoBean bean){
		boolean isExist = false;
		Editable eb = new Editable(context);
		eb.title.setText(bean.getName());
		eb.umid = bean.getUmid();
		for(Editable e:sharedata){
			if(e.umid == eb.umid){
				isExist = true;
				break;
			}
		}
		if(!isExist){
			sharedata.add(eb);
			gv_share.addView(eb.v); 
		}
	}
	
	/**
	 * Finds the chip whose view is v, then drops every label with its number from nonamelist so it
	 * is not saved. Finally it removes the chip from tagdata and the view from the row. For a
	 * share chip nothing matches, so nonamelist is not read.
	 */
	public void deletetagview(View v){
		Editable removeItem = null;
		for(Editable b:tagdata){
			if(v.equals(b.v)){
				removeItem =b;
			}
		}
		if(removeItem!=null){
			for(int i=0;i<nonamelist.size();i++){
				if(removeItem.no.equals(nonamelist.get(i).getLableno())){
					nonamelist.remove(nonamelist.get(i));
				}
			}
			tagdata.remove(removeItem);
		}
		gv_tag.removeView(v);
	}
	
	/**
	 * Mirror of deletetagview for share chips, matching staff in stafflist by umid.
	 */
	public void deleteshareview(View v){
		Editable removeItem = null;
		for(Editable b:sharedata){
			if(v.equals(b.v)){
				removeItem =b;
			}
		}
		if(removeItem!=null){
			for(int i=0;i<stafflist.size();i++){
				if(removeItem.umid == stafflist.get(i).getUmid()){
					stafflist.remove(stafflist.get(i));
				}
			}
			sharedata.remove(removeItem);
		}
		gv_share.removeView(v);
	}
}
