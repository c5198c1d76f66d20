/*
 * Runs a screen that adds a CRM department or edits an existing one, picking the mode from the
 * launching intent's "type" extra. In edit mode the department is loaded from the local FinalDb by
 * organisation id and department number, and the screen closes if no row matches. Tapping the
 * title bar's right button validates the name, reads the form into a CrmGroupBean and passes it to
 * operateCrmGroup. A progress dialog is shown along with a three-second timeout message, and
 * mHandler turns messages 1, 4 and 3 into success, failure and timeout feedback, with retry
 * dialogs that click the button again.
 */
package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.View;
import android.widget.EditText;

import cn.beldano.enterprise.db.bean.CrmGroupBean;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.afinal.FinalDb;

import java.util.List;

/**
 * 编辑CRM部门
 */
public class EditCrmGroupActivity extends BaseActivity{
	
	/**
	 * Set in onResume and cleared in onDestroy, so it holds this instance only between those
	 * calls.
	 */
	public static EditCrmGroupActivity act; 
	private TitlePanel tp;
	private Panel p = null;
	/**
	 * Comes from the "type" extra; true means a new department, false means editing the one named
	 * by the "no" extra.
	 */
	private boolean isNew = true;
	private FinalDb db = MyApp.db;
	/**
	 * Either the parent department number or "CRM"; getData maps "CRM", null and blank to an empty
	 * parent number.
	 */
	private String parentNode="";
	private int orgid;
	private String clsName = this.getClass().getSimpleName();
	private CrmGroupBean group;
	private String gNo;
	private ProgressDialog pd;

	private int myUmid = DataManager.getInstance().mySelf().UMId();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		if(in != null){
			isNew = in.getBooleanExtra("type", true);
			parentNode = in.getStringExtra("parentNode");
			gNo = in.getStringExtra("no");
		}
		orgid = getCurOrgid_Base();
		layout(R.layout.crm_group_operation);
		initViews();
		// Edit mode needs a department number; a blank one, or one with no stored row, closes the
		// screen.
		if(!isNew){
			if(StringToolKit.isBlank(gNo)){
				// finish() does not return, so the focus and keyboard steps below still run before
				// the activity closes.
				finish();
			}else{
				// quotes escaped so the department number stays a literal in the where clause
				List<CrmGroupBean> list = db.findAllByWhere(CrmGroupBean.class, "orgId="+orgid+" and deptNo='"+gNo.replace("'", "''")+"'");
				if(list.size()>0){
					CrmGroupBean bean = list.get(0);
					if(bean != null){
						group =bean;
						p.setData(group);
					}else{
						finish();
					}
				}else{
					finish();
				}
			}
		}
		// Moves the cursor to the end of the order field whenever it gains focus.
		p.setCurPos(p.et_input_index);
		p.et_input.setFocusable(true);
		p.et_input.setFocusableInTouchMode(true);
		p.et_input.requestFocus();
		input(p.et_input, true);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Hides the soft keyboard using the window token, after the default back handling has run.
		if(imm != null)
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
	}
	
	@Override
	protected void onResume() {
		act = this;
		addProtocol();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		removeProtocol();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		act = null;
		super.onDestroy();
	}
	
	
	
	private void initViews(){
		tp = new TitlePanel(this);
		p = new Panel(this);

		tp.setTtile(isNew ? "添加部门" : "编辑部门");
		
		tp.setRightTitle("确定");
		tp.right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				String name = p.et_input.getText().toString();
				if(StringToolKit.isBlank(name)){
					UIToolKit.showToastShort(context, "请输入部门名称");
					return;
				}
				pd = new ProgressDialog(context);
				pd.setTitle("提示");
				group = p.getData();
				if(isNew){
					boolean isNamed = false;
					// Checks for an exact name match against every department of this
					// organisation; a match only asks for confirmation and does not block the add.
					List<CrmGroupBean> blist = db.findAllByWhere(CrmGroupBean.class, "orgId="+orgid);
					if(blist.size()>0){
						for(CrmGroupBean g : blist){
							if(g.getName().equals(group.getName())){
								isNamed = true;
								break;
							}
						}
					}
					if(isNamed){
						AlertDialog.Builder b = new AlertDialog.Builder(context);
						b.setTitle("提示");
						b.setMessage("此部门名称已存在，是否继续操作？");
						b.setNeutralButton("继续", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								pd.setMessage("正在添加部门...");
								// Arms the timeout before sending; message 3 fires after 3000 ms
								// unless a success message removes it first.
								mHandler.sendEmptyMessageDelayed(3, 3000L);
								operateCrmGroup(group,0);
								pd.setCancelable(false);
								pd.show();
							}
						});
						b.setNegativeButton("取消", null);
						b.show();
					}else{
						pd.setMessage("正在添加部门...");
						mHandler.sendEmptyMessageDelayed(3, 3000L);
						operateCrmGroup(group,0);
						pd.setCancelable(false);
						pd.show();
					}
				}else{
					pd.setMessage("正在修改部门...");
					mHandler.sendEmptyMessageDelayed(3, 3000L);
					// getData builds a fresh bean without a department number, so edit mode copies
					// it from the intent before sending.
					group.setDeptNo(gNo);
					operateCrmGroup(group,1);
					pd.setCancelable(false);
					pd.show();
				}
				// Hides the keyboard after the request is started, or after the duplicate-name
				// dialog is shown.
				input(v, false);
			}
		});
	}
	
	/**
	 * Runs on the thread that created it; 1 is success, 4 is failure, 3 is timeout and 0 shows
	 * msg.obj as a toast.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1://成功
				dismissPd();
				
				// Removing the pending message 3 stops the timeout dialog from appearing after a
				// success.
				mHandler.removeMessages(1);
				mHandler.removeMessages(3);
				
				UIToolKit.showToastShort(context, isNew ?"添加成功！" : "修改成功！");
				finish();
				break;
			case 4://失败
				dismissPd();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("提示");
				builder.setMessage(isNew ? "添加部门失败，是否重试？" :"编辑部门失败，是否重试？");
				builder.setNegativeButton("取消", null);
				builder.setNeutralButton("重试", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Retrying clicks the confirm button again, which re-reads the form and
						// repeats validation.
						tp.right.performClick();
					}
				});
				builder.show();
				break;
			case 3:
				mHandler.removeMessages(1);
				mHandler.removeMessages(3);
				dismissPd();
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle("提示");
				b.setMessage("操作超时，是否重试？");
				b.setNegativeButton("取消", null);
				b.setNeutralButton("重试", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tp.right.performClick();
					}
				});
				b.show();
				break;
			case 0:
				// Expects msg.obj to be set; its string form becomes the toast text.
				UIToolKit.showToastShort(context, msg.obj.toString());
				break;
			}
		};
	};
	private class Panel extends BasePanel {
		public EditText et_input,et_input_index;

		public Panel(Activity act) {
			super(act);
			init();
		}

		private void init() {
			et_input = (EditText) load(R.id.input);
			et_input_index = (EditText) load(R.id.index_no);
			if(isNew){
				// For a new department the order field starts at one above the highest stored
				// order below 999.
				long[] maxno = getGroupNumberMax();
				et_input_index.setText(""+maxno[1]);
			}
		}
		
		public void setData(CrmGroupBean bean){
			et_input.setText(""+bean.getName());
			et_input_index.setText(""+bean.getGroupOrder());
			et_input.setFocusable(true);
			// In edit mode the order is shown but cannot take focus.
			et_input_index.setFocusable(false);
		}
		
		public void setCurPos(final EditText edit) {
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						edit.requestFocus();
						CharSequence info = edit.getText();
						// setSelection needs a Spannable text; this puts the caret after the last
						// character.
						if (info instanceof Spannable) {
							edit.setSelection(info.length());
						}
					}
				}
			});
		}
		
		private CrmGroupBean getData(){
			CrmGroupBean bean = new CrmGroupBean();
			bean.setOrgId(orgid);
			bean.setName(et_input.getText().toString());
			bean.setGroupOrder(et_input_index.getText().toString());
			if(StringToolKit.notBlank(parentNode)){
				if(parentNode.equals("CRM")){
					bean.setParentNo("");
				}else{
					bean.setParentNo(parentNode);
				}
			}else{
				bean.setParentNo("");
			}
			
			return bean;
		}
	}
	/**
	 * Builds a one-item JSON request, with edittype 0 for an add and 1 for an edit, and logs it.
	 * For example, an add with name Sales, no parent and order 3 gives
	 * {"count":1,"data":[{"edittype":0,"parentno":"","deptno":"null","name":"Sales","order":3}]}.
	 */
	private void operateCrmGroup(CrmGroupBean b,int type){
		StringBuilder json = new StringBuilder();
		json.append("{\"count\":1,");
		json.append("\"data\":[");
		json.append("{\"edittype\":");
		json.append(type);
		json.append(",\"");
		json.append("parentno\":\"");
		json.append(b.getParentNo());
		json.append("\",");
		json.append("\"deptno\":\"");
		json.append(b.getDeptNo());
		json.append("\",");
		json.append("\"name\":\"");
		json.append(b.getName());
		json.append("\",");
		json.append("\"order\":");
		// The order is written without quotes, so the JSON is valid only if the field holds a
		// number.
		json.append(b.getGroupOrder());
		json.append("}]}");
		Logger.e("operateCrmPerson:"+json.toString());
	}
	private void addProtocol(){
	}
	
	private void removeProtocol(){
	}
	
	/**
	 * Returns {next department number, next order}. Only all-digit values below 999 count, so
	 * numbers "3", "7" and "1200" give 8. With no rows, or with app.company null, both values are
	 * 1.
	 */
	private long[] getGroupNumberMax(){
		long maxGroupNum = 0,maxIndexNum = 0,nol=0;
		long[] max = new long[2];
		if(app.company != null){
			List<CrmGroupBean> list = db.findAllByWhere(CrmGroupBean.class, "orgId="+orgid);
			for(CrmGroupBean sinf :list){
				String number = sinf.getDeptNo();
				if(StringToolKit.isOnlyNum(number)){
					nol = Long.parseLong(number);
					// Values of 999 or more are skipped, so they never raise the maximum.
					if(nol >= maxGroupNum&& nol < 999){
						maxGroupNum = nol;
					}
				}
				number = sinf.getGroupOrder();
				if(StringToolKit.isOnlyNum(number)){
					nol = Long.parseLong(number);
					if(nol >= maxIndexNum && nol < 999){
						maxIndexNum = nol;
					}
				}
			}
		}
		++maxGroupNum;
		max[0] = maxGroupNum;
		++maxIndexNum;
		max[1] = maxIndexNum;
		return max;
	}
	
	private void dismissPd(){
		// Needed because pd is created only on a confirm click, and timeout or failure messages
		// may arrive after it has closed.
		if(pd != null && pd.isShowing()){
			pd.dismiss();
		}
	}
}
