/*
 * Reads a business-card image with HWCloudManager, fills an editable staff form from the result,
 * and submits it as a new member of the current organization. On create, a pool thread runs
 * recognition on the image path from the intent, while a 10 s message on hd waits as a timeout.
 * Whichever comes first stops the wait and swaps the progress frame for the form. Saving validates
 * the form, keeps the bean in lastStaff, sends it through app.enterprise.editStaff and arms a 15 s
 * timeout on mHandler. onModifyStaffResponse, delivered only while the activity is registered,
 * cancels that timeout, stores the staff locally on success and reports through mHandler.
 */
package cn.beldano.enterprise.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.protocol.enterprise.Protocol_EditStaff;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.config.DBWorker;
import cn.beldano.umlx.data.UnityDB.UnityContactDAO;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;
import com.hanvon.HWCloudManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Activity_ScanAddStaff extends BaseActivity implements Protocol_EditStaff.ModifyStaffListener{
	private Activity_ScanAddStaff act;
	private TitlePanel tp;
	/**
	 * Cleared by hd on either a result or the timeout; volatile so the recognizer thread's loop
	 * sees the change.
	 */
	private volatile boolean isGetMessage = true;
	private EditText et_name;
	private EditText et_phone;
	private EditText et_part;
	private EditText et_post;
	private EditText et_tel;
	private EditText et_mail;
	private EditText et_address;
	private EditText et_sort;
	public String path;
	private HWCloudManager hwCloudManagerBcard;
	private String result;
	private FrameLayout editstaffprocess;
	private FrameLayout editstaffnormal;
	
	private FinalDb db = DBWorker.getInstance().initAfinalDB(context);
	private GroupInfoBean loadBean;
	/**
	 * Static so the response callback can reach the bean just submitted; each save overwrites it.
	 */
	public static StaffInfoBean lastStaff;
	private String clsName = getMyName();
	private ProgressDialog mProgressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		setContentView(R.layout.enterprise_scan_addstaff);
		path = getIntent().getStringExtra("CrimeCameraFragment.filename");
		loadBean = (GroupInfoBean) this.getIntent().getSerializableExtra("groupInfoBean");
		init();
		setAction();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Index [1] is the next sort number, recomputed on every resume so it counts staff added
		// in the meantime.
		long[] maxno = getStaffNoMax();
		et_sort.setText(maxno[1] + "");
		act = this;
		addProtocol();
	}
	/**
	 * Scans all staff of the current organization and returns {highest numeric staff number + 1,
	 * highest numeric remark + 1}, skipping values that are not all digits. For staff numbers "7",
	 * "12", "A3" and remarks "2", "5", the result is {13, 6}. With no company or no staff, it is
	 * {1, 1}.
	 */
	public static long[] getStaffNoMax(){
		long maxStaffNo = 0;
		long maxIndexNo = 0;
		if(MyApp.myApp.company != null){
			List<StaffInfoBean> list = StaffInforBeanDao.queryAllByOrgid(MyApp.myApp.getOrgid());
			for(StaffInfoBean sinf : list){
				String no = sinf.getStaffNo();
				if(StringToolKit.isOnlyNum(no)){
					long nol = Long.parseLong(no);
					if(nol >= maxStaffNo){
						maxStaffNo = nol;
					}
				}
				no = sinf.getRemark();
				if(StringToolKit.isOnlyNum(no)){
					long nol = Long.parseLong(no);
					if(nol >= maxIndexNo){
						maxIndexNo = nol;
					}
				}
			}
		}
		long[] arrl = new long[2];
		arrl[0] =  maxStaffNo + 1;
		arrl[1] = maxIndexNo + 1;
		return arrl;
	}
	@Override
	protected void onPause() {
		super.onPause();
		act = null;
		removeProtocol();
	}
	private void addProtocol() {
		// Registers under clsName so the edit-staff protocol can deliver onModifyStaffResponse;
		// onPause removes the entry again.
		app.enterprise.editStaff.event.put(clsName, this);
	}
	private void removeProtocol() {
		app.enterprise.editStaff.event.remove(clsName);
	}
	private void setAction() {
		tp.right.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Saving needs app.connNotificationState to equal 2; any other value shows the
				// no-network message and sends nothing.
				if (app.connNotificationState != 2) {
					UIToolKit.showToastShort(context, getString(R.string.no_net_contect));
					return;
				}
				if(StringToolKit.isBlank(et_name.getText().toString())){
					UIToolKit.showToastShort(context, "请填写姓名");
					return;
				}
				String phoneStr = et_phone.getText().toString();
				if(StringToolKit.isBlank(phoneStr)){
					UIToolKit.showToastShort(context, "请填写手机");
					return;
				}
				if(StringToolKit.isMoblieNumber(phoneStr) == false){
					UIToolKit.showToastShort(context, "手机号码格式不对");
					return;
				}
				StaffInfoBean bean = getData();
				// Stored before sending so onModifyStaffResponse can update this same object with
				// the returned umid.
				lastStaff = bean;
				if(mProgressDialog == null){
					mProgressDialog = new ProgressDialog(context);
				}
				mProgressDialog.setTitle("提示");
				mProgressDialog.setMessage("正在创建用户...");
		        app.enterprise.editStaff.AddStaff(bean);
		        if (act != null) { 
		        	mProgressDialog.show(); 
		        }
				// Shows the timeout dialog unless a response removes message 3 within 15 s.
				mHandler.sendEmptyMessageDelayed(3, 15000);
			}
		});
	}
	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(Object value){
		return String.valueOf(value).replace("'", "''");
	}
	public StaffInfoBean getData(){
		StaffInfoBean bean = new StaffInfoBean();
		bean.setEnterpriseId(app.getOrgid());
		String name = et_name.getText().toString();
		bean.setName(name);
		if(loadBean != null){//存在选择默认分组 
			// Looks up the stored group that matches the preselected one on organization, parent
			// node, name and remark. The first match's number becomes the staff's group; with no
			// match, the group stays unset.
			List<GroupInfoBean> blist = db.findAllByWhere(GroupInfoBean.class, "enterpriseId=="+getCurOrgid_Base()+" and parentNode=='"+escapeSql(loadBean.getParentNode())+"' and name=='"+escapeSql(loadBean.getName())+"' and remark=='"+escapeSql(loadBean.getRemark())+"'");
			if(blist.size() > 0){
				GroupInfoBean binf = blist.get(0);
				bean.setGroupNo(binf.getNo());
			}
		}
		String job = et_post.getText().toString();
		bean.setJob(job);
		String tel = et_tel.getText().toString();
		bean.setTel(tel);
		String phone = et_phone.getText().toString();
		bean.setPhone(phone);
		String address = et_address.getText().toString();
		bean.setAddress(address);
		String email = et_mail.getText().toString();
		bean.setEmail(email);
		bean.setScompany(et_part.getText().toString());
		int index = 0;
		String index_s = et_sort.getText().toString();
		// A non-numeric sort entry leaves index at 0: "abc" shows a toast, resets the field to
		// "0", and the bean still gets remark "0".
		try{
			index = Integer.parseInt(index_s);
		}catch(Exception e){
			UIToolKit.showToastShort(context, "排序号必须为数字");
			et_sort.setText("0");
		}
		bean.setRemark(index + "");
		// The members' initial password that 添加成员 tells: 123456 unless 维护组织 sets another.
		bean.setPwd(UIToolKit.getUserPassWord(app.getOrgid()));
		return bean;
	}
	private void init() {
		tp = new TitlePanel(act);
		tp.setTtile("名片扫描添加");
		tp.setRightTitle("保存");
		editstaffprocess = (FrameLayout)findViewById(R.id.editstaffprocess);
		editstaffnormal = (FrameLayout)findViewById(R.id.editstaffnormal);
		et_name = (EditText)findViewById(R.id.et_name);
		et_phone = (EditText)findViewById(R.id.et_phone);
		et_part = (EditText)findViewById(R.id.et_part);
		et_post = (EditText)findViewById(R.id.et_post);
		et_tel = (EditText)findViewById(R.id.et_tel);
		et_mail = (EditText)findViewById(R.id.et_mail);
		et_address = (EditText)findViewById(R.id.et_address);
		et_sort = (EditText)findViewById(R.id.et_sort);
		setTwoVisible(false);
		hwCloudManagerBcard = new HWCloudManager(this, "YOUR_HANVON_API_KEY");
		startThread();
		// If no result message arrives within 10 s, message 1 ends the wait.
		hd.sendEmptyMessageDelayed(1, 10000);
	}
	private void setTwoVisible(boolean iSShow){
		if(iSShow == true){
			editstaffprocess.setVisibility(View.GONE);
			editstaffnormal.setVisibility(View.VISIBLE);
		}else{
			editstaffprocess.setVisibility(View.VISIBLE);
			editstaffnormal.setVisibility(View.GONE);
		}
	}
	
	private void startThread(){
		ThreadPool.runMethod(new Thread(){
			@Override
			public void run() {
				// The recognizer is called once, and the loop then exits only when the result is
				// non-empty or when hd clears isGetMessage.
				result = hwCloudManagerBcard.cardLanguage("chns", path);
				while(isGetMessage){
					if(result == null)
					{
						continue;
					}else{
						Logger.i("cardscan", result +"resultde zhi");
						if(result != null && result.length() > 0){
							// Cancels the pending timeout before reporting, so only one of the two
							// messages is handled.
							hd.removeMessages(1);
							hd.sendEmptyMessage(2);
							break;
						}
					}
					
				}
			}
		});
	}
	/**
	 * Both cases clear isGetMessage and reveal the form; case 2 first fills the form from result.
	 */
	Handler hd = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 2:
				isGetMessage = false;
				distinguish(result);
				setTwoVisible(true);
				break;
			case 1:
				isGetMessage = false;
				UIToolKit.showToastShort(context, "识别超时!");
				setTwoVisible(true);
				break;
			}
		};
	};
	/**
	 * Expects a JSON object whose "code" is 0 on success. Each field has brackets and double
	 * quotes stripped, so ["Li"] becomes Li. getString throws on a missing key, which is caught,
	 * so fields after the first missing key stay unfilled. Unparseable JSON leaves the form as it
	 * was.
	 */
	private void distinguish(String result){
		if(result != null && result.length() != 0){
			JSONObject json = null;
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(json == null){
				return;
			}
			try {
				String code = json.getString("code");
				if(Integer.parseInt(code)!=0){
					UIToolKit.showToastShort(getApplicationContext(), "识别失败！");
				}else{
					json.getString("result");
						et_name.setText((json.getString("name").replace("[", "").replace("]", "").replace("\"", "")));
						et_post.setText((json.getString("title").replace("[", "").replace("]", "").replace("\"", "")));
						et_tel.setText((json.getString("tel").replace("[", "").replace("]", "").replace("\"", "")));
						et_phone.setText((json.getString("mobile").replace("[", "").replace("]", "").replace("\"", "")));
						et_mail.setText((json.getString("email").replace("[", "").replace("]", "").replace("\"", "")));
						et_address.setText((json.getString("addr").replace("[", "").replace("]", "").replace("\"", "")));
						et_part.setText((json.getString("comp").replace("[", "").replace("]", "").replace("\"", "")));
						json.getString("post");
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
	public void onModifyStaffResponse(int type, int result, int orgid, int version, int umid) {
		// Removing message 3 first keeps the timeout dialog from appearing after a response has
		// arrived.
		mHandler.removeMessages(3);
		if(mProgressDialog != null){
            mProgressDialog.dismiss();
        }
		final StaffInfoBean bean = lastStaff;
		Message msg = new Message();
		// result 0 means success; 2 and 3 get their own messages, and any other non-zero value
		// gets the generic failure.
		if(result == 0){
			msg.what = 0;
			msg.obj = "添加成功";
			// The umid returned with the response is set before the bean is written to the local
			// contact store.
			bean.setUmid(umid);
			UnityContactDAO unitidao = new UnityContactDAO(context);
			unitidao.insertOneStaffInfo(bean);
		}else{
			msg.what = 1;
			msg.obj = "添加失败";
			if(result == 2){
				msg.obj = "已存在相同手机号的人员";
			}else if(result == 3){
				msg.obj = "成员编号已存在，请修改后重试";
			}
		}
		// Handed to mHandler so the toast and finish run on the thread that created it.
		mHandler.sendMessage(msg);
	}
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if (mHandler == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				String tips0 = msg.obj.toString();
				if (StringToolKit.notBlank(tips0)) {
					UIToolKit.showToastShort(context, tips0);
				}
				finish();
				break;
			case 1:
				String tips1 = msg.obj.toString();
				if (StringToolKit.notBlank(tips1)) {
					UIToolKit.showToastShort(context, tips1);
				}
				break;
			// Retry clicks the save button again, which reruns validation and sends a fresh bean;
			// the dialog appears only while the activity is resumed.
			case 3://错误超时
				mHandler.removeMessages(3);
				if(act != null){
					AlertDialog.Builder b = new AlertDialog.Builder(context);
					b.setTitle("提示");
					b.setMessage("操作超时，是否重试？");
					b.setNegativeButton("取消", null);
					b.setNeutralButton("重试", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						tp.right.performClick();
					}});
					b.show();
				}
				break;
			}
		};
	};
}
