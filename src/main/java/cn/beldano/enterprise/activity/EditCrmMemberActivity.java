/*
 * Edits an existing CRM contact: its fields, its labels and the staff it is shared with. onCreate
 * fills the form from the CrmMember passed in the Intent, then starts two pool threads that load
 * the contact's labels and sharers from the local database. Those threads hand their results to
 * the handler, which rebuilds the chip rows on the UI thread. The two picker screens send back new
 * selections through onActivityResult. Confirming rewrites the contact, label and share rows under
 * the CRM lock, then starts an upload and closes the screen.
 */
package cn.beldano.enterprise.activity;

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
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.crm.upcrmprotocol.UpLoadCrmThread;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmLableAdapter;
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
import java.util.List;

/**
 * crm编辑客户
 * 
 *
 */
public class EditCrmMemberActivity extends BaseActivity  implements  View.OnClickListener , GestureDetector.OnGestureListener {
	
	/**
	 * Static handle to the running screen: set in onCreate and onResume, cleared in onPause.
	 * initview passes it to TitlePanel, so it must be assigned before initview runs.
	 */
	public static EditCrmMemberActivity act = null;

	private TitlePanel tp;
	private FlowLayout gv_tag;
	private FlowLayout gv_share;

	private ImageView iv_sign;
	private ImageView iv_share;
	
	private EditText et_name,et_company,et_mobile,et_tel,et_email,et_post,
	et_address,et_remark;
	
	private CrmMember crmMember;
	
	private GestureDetector mGestureDetector;

	/**
	 * Chip wrappers for the labels and sharers, kept in step with the views inside gv_tag and
	 * gv_share.
	 */
	private List<Editable> tagdata,sharedata;

	private String clsName = null;
	
	/**
	 * Labels shown as chips and written on save. Loaded by thread01 or replaced by the
	 * SelectTagActivity result.
	 */
	private ArrayList<CrmLableNoAndLableName> nonamelist;// 标签名列表
	/**
	 * Share umids read from the database by thread02.
	 */
	private ArrayList<Integer> umlist;//数据库中共享人列表
	private ArrayList<String> lablenolist;//数据库中标签列表
	
	/**
	 * Current sharers. Loaded by thread02, replaced by the picker result, or reduced when a chip
	 * is tapped.
	 */
	private ArrayList<StaffInfoBean> stafflist;// 共享人列表
	/**
	 * Snapshot of the sharers loaded from the database. On save it is pruned to those no longer
	 * selected.
	 */
	private ArrayList<StaffInfoBean> deletelist;// 需删除的共享人列表
	/**
	 * Set to the same list object as stafflist when saving, not a copy.
	 */
	private ArrayList<StaffInfoBean> addlist;//需增加的共享人列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inputaddcrm);
		clsName = this.getClass().getSimpleName();
		tagdata = new ArrayList<Editable>();
		sharedata = new ArrayList<Editable>();
		nonamelist = new ArrayList<CrmLableNoAndLableName>();
		stafflist = new ArrayList<StaffInfoBean>();
		deletelist = new ArrayList<StaffInfoBean>();
		// Must come before initview, which builds the title bar from act.
		act = this;
		initview();
		buildData();
		setAction();
		// Both loaders read crmMember, so they are started only after buildData has set it.
		ThreadPool.runMethod(thread01);
		ThreadPool.runMethod(thread02);
	}
	
	private void buildData() {
		// Each form field gets the contact's value, or an empty string when that value is null.
		crmMember  = (CrmMember)getIntent().getSerializableExtra("CrmMember");
		try {
			et_name.setText(crmMember.getUmname()==null?"":crmMember.getUmname());
			et_company.setText(crmMember.getCompany()==null?"":crmMember.getCompany());
			et_post.setText(crmMember.getJob()==null?"":crmMember.getJob());
			et_mobile.setText(crmMember.getPhone()==null?"":crmMember.getPhone());
			et_address.setText(crmMember.getAddress()==null?"":crmMember.getAddress());
			et_email.setText(crmMember.getEmail()==null?"":crmMember.getEmail());
			et_tel.setText(crmMember.getTelephone()==null?"":crmMember.getTelephone());
			et_remark.setText(crmMember.getRemark()==null?"":crmMember.getRemark());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		act = this;
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		act = null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGestureDetector = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//SelectTagActivity回调
		if (requestCode == 1) {
			try {
				// The label picker's list replaces the current labels. Message 2 then redraws the
				// label chips from it.
				nonamelist = (ArrayList<CrmLableNoAndLableName>) data.getSerializableExtra("nonamelist");
				hd.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//EnterpriseMultiSelect回调
		if (requestCode == 2 && data != null) {
			// The picker result replaces the selected sharers. deletelist is left as loaded. A
			// picker left by back returns no data and keeps the sharers shown.
			umlist.clear();
			stafflist.clear();
			try {
				// The picker's list becomes the new sharer set. Message 3 redraws the share chips
				// from it.
				stafflist= (ArrayList<StaffInfoBean>)data.getSerializableExtra("list");
				hd.sendEmptyMessage(3);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	private void setAction() {
		tp.right.setOnClickListener(this);
		iv_sign.setOnClickListener(this);
		iv_share.setOnClickListener(this);
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("编辑客户");
		tp.setRightTitle("确定");
		gv_tag = (FlowLayout) findViewById(R.id.gv_tag);
		gv_share = (FlowLayout) findViewById(R.id.gv_share);
		et_name=(EditText) findViewById(R.id.et_name);
		et_post=(EditText) findViewById(R.id.et_post);
		et_company=(EditText) findViewById(R.id.et_company);
		et_mobile=(EditText) findViewById(R.id.et_mobile);
		et_tel=(EditText) findViewById(R.id.et_tel);
		et_email=(EditText) findViewById(R.id.et_email);
		et_address=(EditText) findViewById(R.id.et_address);
		et_remark=(EditText) findViewById(R.id.et_remark);
		iv_sign=(ImageView) findViewById(R.id.imageView1);
		iv_share=(ImageView) findViewById(R.id.imageView2);
		// Fed every touch by dispatchTouchEvent, so a fling anywhere reaches onFling.
		mGestureDetector = new GestureDetector(this);
		new Editable(context);
	}

	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageView1) {
			Intent intent=new Intent(context, SelectTagActivity.class);
			intent.putExtra("from", 1);
			intent.putExtra("list", nonamelist);
			// The current labels are sent so the picker opens with them already selected. The
			// sharer picker below gets stafflist the same way.
			startActivityForResult(intent,1);
		} else if (id == R.id.imageView2) {
			Intent inte = new Intent(context, EnterpriseMultiSelect.class);
			inte.putExtra("mode", 21);
			inte.putExtra("list", stafflist);
			startActivityForResult(inte, 2);
		} else if (id == R.id.titlebar_right_button) {
			// A blank name stops the save with a toast, and nothing is written.
			if(StringToolKit.isBlank(et_name.getText().toString())){UIToolKit.showToastShort(context, "请填写姓名");return;}
			addlist = stafflist;
			//防止addlist和deletelist空数组在循环中的空指针异常
			if(addlist==null){addlist=new ArrayList<StaffInfoBean>();}
			if(deletelist==null){deletelist=new ArrayList<StaffInfoBean>();}
			//处理共享人，若addlist和deletelist中有id重复的，则取消删除（全部共享人在下面重写）
			for(int i=0;i<addlist.size();i++){
				for(int j=0;j<deletelist.size();j++){
					if(addlist.get(i).getUmid()==deletelist.get(j).getUmid()){
						deletelist.remove(j);
						break;
					}else if(addlist.size()<1||deletelist.size()<1){
						break;
					}
				}
			}
			// Each database write takes the CRM lock and opens and closes its own adapter. This
			// keeps it from overlapping the loader threads' reads.
			synchronized(app.crmLock){
				OrgCrmUserDBSAdapter userDB = new OrgCrmUserDBSAdapter(context);
				userDB.open();
				// Writes the edited form values over the contact's row, keyed by its userid.
				userDB.updateData(crmMember.getUserid(), et_name.getText().toString(), et_post.getText().toString(),
						et_company.getText().toString(), et_mobile.getText().toString(), et_tel.getText().toString(),
						et_email.getText().toString(),0L , et_address.getText().toString(), et_remark.getText().toString(),
						1, 1, 0);
				userDB.close();
			}
			//更新标签
			synchronized(app.crmLock){
				OrgCrmLableUserAdapter LUDB= new OrgCrmLableUserAdapter(context);
				LUDB.open();
				// All of the contact's label rows are deleted first, so the inserts below leave
				// exactly the labels in nonamelist.
				LUDB.deletelableuser(crmMember.getUserid());
				LUDB.close();
			}
			for(int i=0;i<nonamelist.size();i++){
				synchronized(app.crmLock){
					OrgCrmLableUserAdapter LUDB= new OrgCrmLableUserAdapter(context);
					LUDB.open();
					LUDB.insertData(orgid, crmMember.getUserid(),
							nonamelist.get(i).getLableno(), 0, 0);
					LUDB.close();
				}
			}
			//更新共享人
			synchronized(app.crmLock){
				OrgCrmShareUserAdapter shareDB = new OrgCrmShareUserAdapter(context);
				shareDB.open();
				// The share rows are cleared the same way and then rebuilt from addlist and
				// deletelist.
				shareDB.deleteDataFromUserid(crmMember.getUserid());
				shareDB.close();
			}
			for(int i=0;i<addlist.size();i++){
				synchronized(app.crmLock){
					OrgCrmShareUserAdapter shareDB = new OrgCrmShareUserAdapter(context);
					shareDB.open();
					shareDB.insertData(orgid, addlist.get(i).getUmid(), crmMember.getUserid(), 0, 0, 0, 0);
					shareDB.close();
				}
			}
			// Sharers that were dropped are written back with 2 in the fifth argument, where kept
			// sharers get 0.
			for(int j=0;j<deletelist.size();j++){
				synchronized(app.crmLock){
					OrgCrmShareUserAdapter shareDB = new OrgCrmShareUserAdapter(context);
					shareDB.open();
					shareDB.insertData(orgid, deletelist.get(j).getUmid(), crmMember.getUserid(), 0, 2, 0, 0);
					shareDB.close();
				}
			}
			// The upload starts only after all local rows are written. Then the screen closes.
			ThreadPool.runMethod(new UpLoadCrmThread(context,0));
			UIToolKit.showToastShort(context, "编辑完成");
			finish();
		}
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		// A fling hides the soft keyboard for the focused view when imm is set.
		if (imm != null) {
			try {
				View v = getCurrentFocus();
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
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
	
	/**
	 * 添加标签
	 * bean 标签，标签名，标签编号
	 */
	public void addtagview(CrmLableNoAndLableName bean) {
		// A label whose number is already among the chips is skipped, so each label appears once.
		Editable eb = new Editable(context);
		eb.title.setText(bean.getLablename());
		eb.no = bean.getLableno();
		boolean isExist = false;
		for (Editable e : tagdata) {
			if (e.no.equals(eb.no)) {
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			tagdata.add(eb);
			gv_tag.addView(eb.v);
		}
	}
	/**
	 * 添加共享人
	 * @param bean 共享人
	 */
	public void addshareview(StaffInfoBean bean) {
		Editable eb = new Editable(context);
		try {
			eb.title.setText(bean.getName()==null?"":bean.getName());
			eb.umid = bean.getUmid();
		} catch (Exception e) {
			// A bean that fails to read still becomes a chip, with an empty title and umid 0.
			eb.title.setText("");
			eb.umid = 0;
			e.printStackTrace();
		}
		boolean isExist = false;
		for (Editable e : sharedata) {
			// Sharers are deduplicated by umid rather than by object.
			if (e.umid == eb.umid) {
				isExist = true;
				break;
			}
		}
		if (!isExist) {
			sharedata.add(eb);
			gv_share.addView(eb.v);
		}
	}

	/**
	 * Finds the tapped chip by its view, removes every label with that number from nonamelist,
	 * then drops the chip.
	 */
	public void deletetagview(View v) {
		Editable removeItem = null;
		for (Editable b : tagdata) {
			if (v.equals(b.v)) {
				removeItem = b;
			}
		}
		if (removeItem != null) {
			for(int i=0;i<nonamelist.size();i++){
				if(removeItem.no.equals(nonamelist.get(i).getLableno())){nonamelist.remove(nonamelist.get(i));}
			}
			tagdata.remove(removeItem);
		}
		gv_tag.removeView(v);
	}
	
	/**
	 * Same as deletetagview, but for sharers matched by umid in stafflist. The tapped view is
	 * taken out of gv_share.
	 */
	public void deleteshareview(View v) {
		Editable removeItem = null;
		for (Editable b : sharedata) {
			if (v.equals(b.v)) {
				removeItem = b;
			}
		}
		if (removeItem != null) {
			for(int i=0;i<stafflist.size();i++){
				if(removeItem.umid==stafflist.get(i).getUmid()){stafflist.remove(stafflist.get(i));}
			}
			sharedata.remove(removeItem);
		}
		gv_share.removeView(v);
	}
	
	/**
	 * One removable chip. For labels `no` holds the label number, and for sharers `umid` holds the
	 * staff id.
	 */
	public class Editable {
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
			v = LayoutInflater.from(context).inflate(
					R.layout.crm_tag_share_item, null);
			title = (TextView) v.findViewById(R.id.title);
			// A tap calls both delete methods. Each one acts only when the chip is in its own
			// list.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deletetagview(v);
					deleteshareview(v);
				}
			});
		}
	}
	/**
	 * 联系人标签
	 */
	Thread thread01 = new Thread() {
		// Reads the contact's label numbers, then looks up a name bean for each under the lock. It
		// posts message 2 only when at least one label was found.
		public void run() {
			OrgCrmLableUserAdapter crmlableanduser;
			OrgCrmLableAdapter crmlable ;
			nonamelist.clear();
			synchronized(MyApp.myApp.crmLock){
				crmlableanduser = new OrgCrmLableUserAdapter(context);
				crmlableanduser.open();
				lablenolist=crmlableanduser.QueryLableno(crmMember.getUserid());
				crmlableanduser.close();
			}
			for (int i = 0; i < lablenolist.size(); i++) {
				synchronized(MyApp.myApp.crmLock){
					crmlable = new OrgCrmLableAdapter(context);
					crmlable.open();
					nonamelist.add(crmlable.QueryLablename(lablenolist.get(i)));
					crmlable.close();
				}
			}
			if(nonamelist!=null&&nonamelist.size()!=0){
				hd.sendEmptyMessage(2);
			}
			
		}
	};
	/**
	 * 联系人共享人
	 */
	Thread thread02 = new Thread() {
		public void run() {
			OrgCrmShareUserAdapter share;
			// Looks up a staff bean for each shared umid. It skips lookups that return null and
			// umids already added.
			stafflist.clear();
			deletelist.clear();
			StaffInfoBean bean;
			synchronized(MyApp.myApp.crmLock){
				share = new OrgCrmShareUserAdapter(context);
				share.open();
				umlist = share.QueryShareUmid(crmMember.getUserid(), orgid);
				share.close();
			}
			for(int i=0;i<umlist.size();i++){
				bean = StaffInforBeanDao.queryOneByUmid(umlist.get(i) , orgid);
				try {
					bean.getName();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(bean!=null){
					boolean ishave=false;
					for(int k=0;k<stafflist.size();k++){
						if(bean.getUmid()==stafflist.get(k).getUmid()){
							ishave=true;
							break;
						}
					}
					if(!ishave){
						stafflist.add(bean);
						// Each loaded sharer goes into both lists, so deletelist starts as a copy
						// of what the database held.
						deletelist.add(bean);
					}
				}
			}
			if(stafflist!=null&&stafflist.size()!=0){
				hd.sendEmptyMessage(3);
			}
			
		}
	};
	
	/**
	 * Created on the UI thread, so the loader threads post here instead of touching views
	 * themselves.
	 */
	public Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// The chip row is cleared before rebuilding, so calling it again does not
				// duplicate chips.
				tagdata.clear();
				gv_tag.removeAllViews();
				for (int i=0;i<nonamelist.size();i++) {
					addtagview(nonamelist.get(i));
				}
				break;
			case 3:
				sharedata.clear();
				gv_share.removeAllViews();
				for (int i=0;i<stafflist.size();i++) {
					addshareview(stafflist.get(i));
				}
				break;
			// Messages 4 and 6 run the label and sharer loaders again.
			case 4:
				ThreadPool.runMethod(thread01);
				break;
			case 6:
				ThreadPool.runMethod(thread02);
				break;
			default:
				break;
			}
		}
	};
}
