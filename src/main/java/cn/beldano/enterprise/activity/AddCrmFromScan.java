/*
 * Lets the user add a customer from a photographed business card: the image at the "filepath"
 * extra is sent to HWCloudManager on a pool thread, and the JSON reply fills the edit form. The
 * thread and a 10-second timeout both post to the UI-thread handler hd, and the first one to
 * arrive clears isGetMessage and reveals the form. Tags and sharing staff come back from two
 * picker screens into nonamelist and stafflist, which are mirrored as removable chips in tagdata
 * and sharedata. Saving writes the customer, its labels and its shares under app.crmLock, then
 * starts an upload and closes.
 */
package cn.beldano.enterprise.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.CrmLableNoAndLableName;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.protocol.crm.upcrmprotocol.UpLoadCrmThread;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.OrgCrmLableUserAdapter;
import cn.beldano.um3.data.OrgCrmShareUserAdapter;
import cn.beldano.um3.data.OrgCrmUserDBSAdapter;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.hanvon.HWCloudManager;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描名片添加客户
 */
public class AddCrmFromScan extends BaseActivity
		implements OnClickListener,OnGestureListener {
	/**
	 * Cleared by handler message 5 or 6; once the timeout has fired, the recognition thread skips
	 * its loop and a late result is dropped.
	 */
	private volatile boolean isGetMessage = true;
	/**
	 * Replaced with the simple class name in onCreate.
	 */
	private String clsName = getMyName();
	private HWCloudManager hwCloudManagerBcard;
	
	private AddCrmFromScan act;
	private FlowLayout gv_tag,gv_share;
	private FrameLayout editstaffprocess, editstaffnormal;
	private EditText et_name, et_post, et_company, et_mobile, et_tel, et_email,
			et_address, et_remark;
	private ProgressDialog mProgressDialog = null;
	private ImageView iv_sign, iv_share;
	private TitlePanel tp;

	private CrmMember crmMember;
	public String path;
	private String result;
	private ArrayList<CrmLableNoAndLableName> nonamelist;

	private ArrayList<StaffInfoBean> stafflist;
	/**
	 * On-screen chips for the chosen labels and staff, kept in step with nonamelist and stafflist
	 * so that a tap can remove both.
	 */
	private ArrayList<Editable> tagdata,
					 sharedata; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		setContentView(R.layout.activity_crm_scanadd);
		clsName = getClass().getSimpleName();

		path = getIntent().getStringExtra("filepath");

		tagdata = new ArrayList<AddCrmFromScan.Editable>();
		sharedata = new ArrayList<AddCrmFromScan.Editable>();

		init();
		setAction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pausing also deletes the scanned image, so opening either picker removes the file the
		// recognition thread was given.
		act = null;

		File f = null;

		if (path != null && !path.equals(""))
			f = new File(path);

		if (f != null && f.exists() && f.isFile())
			f.delete();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGestureDetector = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 1 is the tag picker and request 2 the staff picker; a cancelled picker with null
		// data throws inside the try, and the exception is only printed.
		switch (requestCode) {
		case 1:
			try {
				nonamelist = (ArrayList<CrmLableNoAndLableName>) data
						.getSerializableExtra("nonamelist");
				hd.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 2:
			try {
				stafflist = (ArrayList<StaffInfoBean>) data
						.getSerializableExtra("list");
				hd.sendEmptyMessage(3);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	private GestureDetector mGestureDetector;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes through the detector first, so onFling can hide the keyboard; the event
		// is still dispatched normally afterwards.
		mGestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	private void setAction() {
		tp.right.setOnClickListener(this);
		iv_sign.setOnClickListener(this);
		iv_share.setOnClickListener(this);
	}

	private void init() {
		tp = new TitlePanel(act);
		tp.setTtile("扫描添加");
		tp.setRightTitle("保存");
		editstaffprocess = (FrameLayout) findViewById(R.id.editstaffprocess);
		editstaffnormal = (FrameLayout) findViewById(R.id.editstaffnormal);
		// Starts on the "recognising" panel; hd switches to the edit form on timeout or result.
		setTwoVisible(false);
		// 初始化用控件
		et_name = (EditText) findViewById(R.id.et_name);
		et_post = (EditText) findViewById(R.id.et_post);
		et_company = (EditText) findViewById(R.id.et_company);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_tel = (EditText) findViewById(R.id.et_tel);
		et_email = (EditText) findViewById(R.id.et_email);
		et_address = (EditText) findViewById(R.id.et_address);
		et_remark = (EditText) findViewById(R.id.et_remark);
		mGestureDetector = new GestureDetector(this);
		gv_tag = (FlowLayout) findViewById(R.id.gv_tag);
		gv_share = (FlowLayout) findViewById(R.id.gv_share);
		iv_sign = (ImageView) findViewById(R.id.imageView1);
		iv_share = (ImageView) findViewById(R.id.imageView2);
		new Editable(context);
		String appToken = "YOUR_HANVON_APP_TOKEN";
		hwCloudManagerBcard = new HWCloudManager(this, appToken);
		startThread();
		// Message 5 is the recognition timeout; the thread removes it when a non-empty result
		// arrives.
		hd.sendEmptyMessageDelayed(5, 10000); // 识别超时
	}
	/**
	 * @description：切换识别中界面与编辑界面
	 * @param iSShow
	 *            true时显示编辑界面
	 */
	private void setTwoVisible(boolean iSShow) {
		if (iSShow) {
			editstaffprocess.setVisibility(View.GONE);
			editstaffnormal.setVisibility(View.VISIBLE);
		} else {
			editstaffprocess.setVisibility(View.VISIBLE);
			editstaffnormal.setVisibility(View.GONE);
		}
	}


	/**
	 * Created on the main thread, so every case here runs on the UI thread; the recognition thread
	 * only posts messages and never touches views.
	 */
	Handler hd = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:

				// Rebuilds the chips from scratch each time a picker returns, so the chips always
				// match the latest selection.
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
			case 5:
				isGetMessage = false;

				UIToolKit.showToastShort(context, "识别超时!");
				setTwoVisible(true);
				break;
			case 6:
				isGetMessage = false;
				distinguish(result);
				setTwoVisible(true);
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * @description：开启识别线程
	 */
	private void startThread() {
		// The call blocks until the server answers, so it runs on the pool rather than the UI
		// thread; an empty or null result posts nothing and leaves the timeout to reveal the form.
		ThreadPool.runMethod(new Thread() {
			public void run() {
				/**
				 * 此部分代码不可在主线程中运行，否则将会导致程序不能正常运行。
				 */
				// 请求服务
				result = hwCloudManagerBcard.cardLanguage("chns", path);
				while (isGetMessage) {
					if (result == null || result.length() == 0) {
						break;
					} else {
						Logger.i("dev", result+"resultde zhi");
						if (result.length() > 0) {
							hd.removeMessages(5);
							hd.sendEmptyMessage(6);
							break;
						}
					}
				}
			}
		});

	}
	
	/**
	 * @description 识别
	 * @param result
	 *            识别返回的JSON字符串
	 */
	private void distinguish(String result) {
		// 处理结果集
		if (result == null||result.length()==0)
			; // 无识别结果
		else {
			JSONObject json = null;
			try {
				json = new JSONObject(result);
			} catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
			try {
				// A code other than 0 only shows a failure toast; the form stays empty for manual
				// entry.
				if (Integer.parseInt(json.getString("code")) != 0)
					UIToolKit.showToastShort(getApplicationContext(),
							"识别失败！");
				else if (Integer.parseInt(json.getString("code")) == 0) {
					json.getString("result");
					
					// Each value has brackets and quotes stripped, so ["138","139"] becomes
					// 138,139 and one field can hold several numbers.
					et_name.setText(json.getString("name").replace("[", "")
							.replace("]", "").replace("\"", "") );									// 姓名
					 et_post.setText(json.getString("title").replace("[", "")
					 .replace("]", "").replace("\"", "") );		// 职务
					 et_tel.setText(json.getString("tel").replace("[", "")
					 .replace("]", "").replace("\"", "") );

					 et_mobile.setText(json.getString("mobile").replace("[", "")
							 .replace("]", "").replace("\"", ""));					//手机
					 et_email.setText(json.getString("email").replace("[", "")
							 .replace("]", "").replace("\"", ""));					//邮箱
					 et_address.setText(json.getString("addr").replace("[", "")
							 .replace("]", "").replace("\"", ""));	//地址

					 et_company.setText(json.getString("comp").replace("[", "")
							 .replace("]", "").replace("\"", ""));	//工作单位
					// Runs after the "title" line, so the "post" value replaces it in the same
					// field; a key missing from the reply throws and stops filling at that field,
					// and fields already set keep their text.
					et_post.setText(json.getString("post").replace("[", "")
							.replace("]", "").replace("\"", ""));
					json.getString("dept");
					json.getString("degree");
					json.getString("mbox");
					json.getString("htel");
					json.getString("fax");
					json.getString("web");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	
	

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageView1) {
			Intent tag = new Intent(context, SelectTagActivity.class);
			tag.putExtra("from", 2);
			startActivityForResult(tag, 1);
			
		} else if (id == R.id.imageView2) {
			Intent staff = new Intent(context, EnterpriseMultiSelect.class);
			staff.putExtra("mode", 22);
			startActivityForResult(staff, 2);
			
		} else if (id == R.id.titlebar_right_button) {

			if (StringToolKit.isBlank(et_name.getText().toString())) {
				UIToolKit.showToastShort(context, "请填写姓名");
			}else{
				
				// Braced upper-case UUID such as {3F2504E0-4F89-11D3-9A0C-0305E82C3301}; the same
				// id links the customer, label and share rows.
				final String userid = "{"+UUID.randomUUID().toString().toUpperCase()+"}";
					
				// The shared lock keeps these writes from overlapping with other CRM database
				// users; each label and share insert takes it again separately.
				synchronized (app.crmLock) {

					OrgCrmUserDBSAdapter userDB = new OrgCrmUserDBSAdapter(
							context);

					userDB.open();

					userDB.insertData(
							orgid,
							umid,
							userid,
							et_name.getText().toString(),
							et_post.getText().toString(),
							et_company.getText().toString(),
							et_mobile.getText().toString(),
							et_tel.getText().toString(),
							et_email.getText().toString(),
							et_address.getText().toString(),
							et_remark.getText().toString(),
							1, 0, 0, 0, 0, 0);

					userDB.close();
				}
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
							
							OrgCrmShareUserAdapter shareDB = new OrgCrmShareUserAdapter(
									context);
							shareDB.open();
							shareDB.insertData(orgid, stafflist.get(i).getUmid(), userid, 0, 0, 0, 0);

							shareDB.close();
						}
					}
				}
				// The upload runs on the pool after all local rows are written, so it can pick up
				// the new customer.
				ThreadPool.runMethod(new UpLoadCrmThread(context, 0));
				
				UIToolKit.showToastShort(context, "新建完成");
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (imm != null) {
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

	public void addtagview(CrmLableNoAndLableName bean) {

		boolean isExist = false;

		Editable eb = new Editable(context);
		eb.title.setText(bean.getLablename());
		eb.no = bean.getLableno();
		
		// Labels are de-duplicated by their number string, so picking the same label twice shows
		// one chip.
		for(Editable e : tagdata){
			if(e.no.equals(eb.no)){
				isExist =true;
				break;
			}
		}
		if(!isExist){
			tagdata.add(eb);
			gv_tag.addView(eb.v);
			
		}
	}
	public void addshareview(StaffInfoBean bean) {

		boolean isExist = false;

		Editable eb = new Editable(context);
		eb.title.setText(bean.getName());
		eb.umid = bean.getUmid();
		
		for(Editable e : sharedata){
			// Staff are de-duplicated by their int umid.
			if(e.umid == eb.umid){
				isExist =true;
				break;
			}
		}
		if(!isExist){
			sharedata.add(eb);
			gv_share.addView(eb.v);
			
		}
	}

	/**
	 * Removes the tapped chip and the matching entries in nonamelist, so a later save or picker
	 * refresh no longer includes that label.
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
				if(removeItem.no.equals(nonamelist.get(i).getLableno())){
					nonamelist.remove(nonamelist.get(i));
				}
			}
			tagdata.remove(removeItem);

		}

		// Called for share chips as well; removeView ignores a view that is not a child of this
		// layout.
		gv_tag.removeView(v);
	}
	public void deleteshareview(View v) {

		Editable removeItem = null;

		for (Editable b : sharedata) {
			if (v.equals(b.v)) {
				removeItem = b;
			}
		}

		if (removeItem != null) {
			for(int i=0;i<stafflist.size();i++){
				if(removeItem.umid == stafflist.get(i).getUmid()){
					stafflist.remove(stafflist.get(i));
				}
			}
			sharedata.remove(removeItem);

		}

		gv_share.removeView(v);
	}
	
	
	/**
	 * One removable chip: the inflated view plus either a label number (tags) or a umid (shares).
	 */
	public class Editable { 
		Context context;
		public View v;
		public TextView title;
		public int umid;
		public String no;
		
		public Editable(Context context) {
			this.context = context;
			init();
		}
		
		private void init() {
			v = LayoutInflater.from(context).inflate(
					R.layout.crm_tag_share_item, null);
			title = (TextView) v.findViewById(R.id.title);
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The chip does not know which list it belongs to, so both removers run and
					// only the one holding this view changes anything.
					deletetagview(v);
					deleteshareview(v);
				}
			});
		}
	}
	

}
