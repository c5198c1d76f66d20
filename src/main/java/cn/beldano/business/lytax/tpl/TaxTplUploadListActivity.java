/*
 * Edits and uploads one tax template. onCreate reads a required UMTaxBean and an optional
 * UMTplAdminDetail from the intent; without the tax bean it shows a toast and closes. Panel holds
 * the form fields and a row of contact chips (Editable), which the detail prefills. Tapping the
 * right title posts Panel.getParam to the upload URL. The reply reaches htmlListener, registered
 * in onResume, which passes the page HTML through handler to be shown in a dialog.
 */
package cn.beldano.business.lytax.tpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplAdminDetail;
import cn.beldano.enterprise.db.config.HttpUtils;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.um3.ui.view.WheelDataDialog;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class TaxTplUploadListActivity extends BaseActivity {
	
	public static final String Extra = "TaxTplUploadListActivity";
	public static final String Detail = "Detail";
	/**
	 * Points at the most recently resumed instance; onDestroy clears it only while it still refers
	 * to the instance being destroyed.
	 */
	public static TaxTplUploadListActivity act = null;
	public Panel p;
	TitlePanel titlePanel;
	UMTaxBean tax = null;
	UMTplAdminDetail detail = null;
	
	// Shows the server's response page in a dialog
	HTTPUtils.HTTPListener htmlListener = new HTTPUtils.HTTPListener(){
		@Override
		public void onHttpListener(int flag, WebPage page) {
			Logger.i(flag+"--" + TaxLoader.superToString(page));
			if(page != null)
			{
				handler.obtainMessage(0, page.getHtml()).sendToTarget();
			}
		}};
	
	/**
	 * Built while the activity is being constructed, so it handles messages on that thread's
	 * looper. Message 0 carries the page HTML as obj and shows it in a dialog with a single
	 * dismiss button.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case 0:
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setMessage(msg.obj.toString());
				b.setNegativeButton("OK", null);
				b.show();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tax = (UMTaxBean) getIntent().getSerializableExtra(Extra);
		detail = (UMTplAdminDetail) getIntent().getSerializableExtra(Detail);
		if(tax != null)
		{
			// The content view is set before TitlePanel and Panel are built, so their view lookups
			// have a layout to search.
			layout(R.layout.tax_activity_tpl_upload_list);
			titlePanel = new TitlePanel(TaxTplUploadListActivity.this);
			p = new Panel(TaxTplUploadListActivity.this);
			
			titlePanel.setRightTitle("完成");
			titlePanel.setTtile(tax.getSCaption());
			
			// The header chip is added to the layout but not to Panel.data, so it is never sent
			// and never deleted; setHeader also hides its delete mark and blocks its click.
			Editable editable = new Editable(context);
			editable.title.setText("指定纳税人");
			editable.title.setTextColor(Color.parseColor("#3e3e3e"));
			editable.setHeader();
			p.concact.addView(editable.v);
			
			// With a detail, its title replaces the tax caption, and its field values and user
			// list are copied into the form.
			if(detail != null)
			{
				titlePanel.setTtile(""+detail.getTitle());
				p.text(p.type_left0, detail.getType());
				p.text(p.content, detail.getContent());
				p.text(p.type_left, detail.getTaxType());
				p.text(p.type_right, detail.getInsType());
				p.text(p.sendDate, detail.getDate());
				
				Logger.i("getUserList:"+detail.getUserList());
				
				p.setUserList(detail.getUserList());
			}
			
			// Each tap posts the current form again with request flag 0; the reply goes to
			// htmlListener.
			titlePanel.right.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
					String url = HttpUtils.getBaseurl() + "test/?s=Upload&class=NoTitleContent&type=0";
					app.http.request(context, HTTPUtils.RequestType.HttpClientPost, url, p.getParam(), 0);	
				}});
		}else
		{
			UIToolKit.showToastShort(context,"解析数据异常");
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		// The listener is registered under this context on every resume and removed only in
		// onDestroy.
		app.http.setListener(context,htmlListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.http.removeListener(context);
		if (act == this) {
			act = null;
		}
	}
	
	// One contact entry in the flow layout; tapping it removes it unless it is the header
	public class Editable {
		public RelativeLayout background;
		public TextView title;
		public TextView delete;
		public View v;
		public boolean canDelete = true;
		public boolean isHeader = false;
		public String phone = "";
		Context context;
		public Editable(Context context)
		{
			this.context = context;
			init();
		}
		
		public void setHeader()
		{
			this.delete.setVisibility(View.GONE);
			this.background.setBackgroundDrawable(new BitmapDrawable());
			title.setTextColor(Color.parseColor("#4c4c4c"));
			this.isHeader = true;
		}
		
		public void setDeleteDisable()
		{
			this.delete.setVisibility(View.GONE);
			this.canDelete = false;
		}
		
		private void init()
		{
			v = LayoutInflater.from(context).inflate(R.layout.lx_item_log_editable,
					null);
			background = (RelativeLayout)v.findViewById(R.id.background);
			title = (TextView)v.findViewById(R.id.title);
			delete = (TextView)v.findViewById(R.id.delete);
			v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Header chips and chips with canDelete false ignore taps; any other chip
					// removes itself through the enclosing activity's Panel p.
					if(!isHeader && canDelete)
					{
						p.delete(v);
					}
				}});
		}
		
		/**
		 * Selects one of two background drawables depending on isUM.
		 */
		public void setUM(boolean isUM)
		{
			background.setBackgroundResource(isUM ? R.drawable.um_msg_contact_bg : R.drawable.common_msg_contact_bg);
		}
	}
	
	// Form fields of the template and the list of assigned contacts
	public class Panel extends BasePanel {

	    FlowLayout concact;
	    ImageView addConcact;
		TextView sendDate;
		EditText content;
		TextView type_left0;
		TextView type_left;
		TextView type_right;
		
		/**
		 * Today's date as formatted by Long2WordYear; it is the default send date and the lower
		 * bound ofl checks against.
		 */
		String today;
		
		/**
		 * setUserList writes this from a staff list, but getUserList rebuilds it from the chips on
		 * every call.
		 */
		String userList;
		
		/**
		 * The taxpayers are rebuilt from the chips, so a removed chip is not sent.
		 */
		public HashMap<String,String> getParam(){
			HashMap<String,String> param=new HashMap<String, String>();
			String type = getText(type_left0);
			String content = getText(Panel.this.content);
			String date = getText(sendDate);
			String taxType = getText(type_left);
			String industry = getText(type_right);
			param.put("type", type);
			param.put("taxType", taxType);
			param.put("industry", industry);
			param.put("content", content);
			param.put("userList",getUserList());
			param.put("date", date);
			return param;
		}
		
		public Panel(Activity act) {
			super(act);
			init();
		}
		

		private void init() {
			concact = (FlowLayout) load(R.id.area);
			addConcact = loadImage(R.id.add_contact);
			sendDate = loadText(R.id.senddate);
			content = loadEdit(R.id.et_content);
			type_left0 = (TextView)load(R.id.type_left0);
			type_left = (TextView)load(R.id.type_left);
			type_right = (TextView)load(R.id.type_right);
			// The send date field starts at today's date.
			Date date = Calendar.getInstance().getTime();
			today = StringToolKit.Long2WordYear(date.getTime());
			text(sendDate, today);
			
			setAction();
			setSpanerAdapter();
		}
		
		// users is a ":"-separated list of phone numbers
		public void setUserList(String u)
		{
			if (MyApp.myApp.company == null) {
				MyApp.myApp.getAppCompany();
			}
			if(StringToolKit.notBlank(u)){
				String[] us = u.split(":");
				if(us.length > 0){
				Logger.i("us len:"+us.length);
				for(String s : us){
				Logger.i("us:"+s);
				List<StaffInfoBean>  blist = MyApp.db.findAllByWhere(StaffInfoBean.class, "phone=='"+s.replace("'", "''")+"' and version=0 and enterpriseId="+TaxTplUploadListActivity.this.getCurOrgid_Base());
				if  ( blist!=null && blist.size()>0) {
					Logger.i("blist size"+blist.size());
					StaffInfoBean bean = blist.get(0);
					add(bean);
				}}}
			}
		}
		
		/**
		 * Each of the three fields opens a list dialog of its own item array, and the chosen
		 * item's text becomes that field's value, which getParam later reads.
		 */
		public void setSpanerAdapter() {
		

			type_left0.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TaxTplUploadListActivity.this.context);  
			        builder.setTitle("提示");  
			        builder.setItems(leftItems0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							text(type_left0, leftItems0[which]);
						}});
			        builder.show();
				}
			});
			
			type_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TaxTplUploadListActivity.this.context);  
			        builder.setTitle("提示");  
			        builder.setItems(leftItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							text(type_left, leftItems[which]);
						}});
			        builder.show();
				}
			});
			
			type_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TaxTplUploadListActivity.this.context);  
			        builder.setTitle("提示");  
			        builder.setItems(rightItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							text(type_right, rightItems[which]);
						}});
			        builder.show();
				}
			});
		}
		
		/**
		 * The date picker opens at the field's current text when it is not blank. The contact
		 * picker is opened with mode 5 through startActivity, so no result comes back to this
		 * activity.
		 */
		private void setAction() {
			sendDate.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String date = sendDate.getText().toString();
					WheelDataDialog wdd = new WheelDataDialog(TaxTplUploadListActivity.this.context, ofl, 0);
					if (StringToolKit.notBlank(date)) {
						wdd.setData(date);
					}
					wdd.show();
				}
			});
			
			addConcact.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent addIntent = new  Intent ( TaxTplUploadListActivity.this.context, EnterpriseMultiSelect.class );
				    addIntent.putExtra( "mode", 5 );
				    TaxTplUploadListActivity.this.startActivity( addIntent );
				}
			});
		}
		
		// Accepts the picked send date only if it is not before today
		InputDialog.OnFinishListener ofl = new InputDialog.OnFinishListener() {
			@Override
			public void Finish(int who, String date, long lTimeRange) {
				switch (who) {
				case 0:
					Date selectDate = StringToolKit.String2Date(date);
					Date todayDate = StringToolKit.String2Date(today);
					if (selectDate.getTime() < todayDate.getTime()) {
						UIToolKit.showToastShort(TaxTplUploadListActivity.this.context, "不能选择以前的时间！");
					}else{
						text(sendDate, date);
					}
					break;
				default:
					break;
				}
			}
		};
		
		String[] leftItems0 = new String[]{"I", "II", "III", "IV", "V" };
		String[] leftItems = new String[]{"1", "2", "3", "4", "5" };
		String[] rightItems = new String[]{"A", "B", "C", "D", "E" };

		/**
		 * Removable chips in the order they were added; getUserList reads the phones from this
		 * list.
		 */
		List<Editable> data = new ArrayList<Editable>();
		public void add(StaffInfoBean bean)
		{
			// A staff member whose phone matches an existing chip is skipped, so each phone
			// appears at most once.
			boolean contain = false;
			for(Editable sea : data)
			{
				if(sea.phone.equals(bean.getPhone()))
				{
					contain = true;
					break;
				}
			}
			if(!contain)
			{
				Editable editable = new Editable(TaxTplUploadListActivity.this.context);
				editable.title.setText(""+bean.getName());
				editable.phone = ""+bean.getPhone();
				data.add(editable);
				concact.addView(editable.v);
			}
		}
		
		/**
		 * Finds the chip whose root view is v and removes it from data; the view is removed from
		 * the layout in any case.
		 */
		public void delete(View v)
		{
			Editable e = null;
			for(Editable item : data)
			{
				if(v.equals(item.v))
				{
					e = item;
				}
			}
			if(e != null)
			{
				data.remove(e);
			}
			System.out.println("del element:" + v.toString());
			concact.removeView(v);
		}

		/**
		 * Adds a chip per staff member, with add dropping any repeated phones, and joins all
		 * phones into userList. For example, phones 111 and 222 give "111:222:", and the last
		 * colon is cut to leave "111:222"; an empty list leaves "".
		 */
		public void setUserList(List<StaffInfoBean> staffInfoList) {
			String users="";
			if(staffInfoList.size()>0){
				for (StaffInfoBean user : staffInfoList) {
					add(user);
					users+=user.getPhone()+":";
				}}
			int len = users.length();
			if(len > 1){
				users = users.substring(0, len-1);
			}
			userList= users;
		}
		
		/**
		 * Joins the phones of the remaining chips with ":" and drops the trailing colon, so chips
		 * 111 and 222 give "111:222". With no chips the result is "".
		 */
		public String getUserList()
		{
			userList = "";
			for(Editable ea : data){
				userList += ea.phone+":";
			}
			int len = userList.length();
			if(len > 1){
				userList = userList.substring(0, len-1);
			}
			Logger.w("get UserList:"+ userList);
			return 	userList;
		}
	}
	
}
