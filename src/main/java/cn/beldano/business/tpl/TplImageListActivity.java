/*
 * Shows a list of template entries for one UMTaxBean passed in the launching intent, and lets
 * company users edit or delete entries. Each network call goes through app.http with an integer
 * flag; htmlListener forwards that flag and the response body to handler, whose case 0 loads the
 * list, case 1 follows a delete and case 3 receives edit data, while case 2 is a local ten-second
 * timeout posted by buildProcess. For API entries the list is requested in onResume, so it reloads
 * each time the screen comes back to the front. beans holds the parsed rows that the adapter shows
 * and that the click handlers index by position.
 */
package cn.beldano.business.tpl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.adapter.TaxTplAdapterImageList;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplBean;
import cn.beldano.business.lytax.bean.UMTplPublish;
import cn.beldano.business.lytax.tpl.Start;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

public class TplImageListActivity extends BaseActivity 
{

	Panel panel;
	
	/**
	 * Intent extra key under which callers put the UMTaxBean; without it onCreate shows a toast
	 * and finishes.
	 */
	public static final String Extra="TaxTplImageListActivity";
	
	TitlePanel titlePanel;
	
	String title="";
	String url="";
	
	UMTaxBean tax = null;
	
	/**
	 * Set when the user picks edit on a long-pressed row and read later by JumpToEdit, so it holds
	 * the last row chosen for editing.
	 */
	UMTaxBean editTax=null;
	
	/**
	 * Replaced as a whole on each successful list parse; click handlers index it by list position,
	 * so it must match the adapter's data.
	 */
	public List<UMTplBean> beans=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tax =(UMTaxBean) this.getIntent().getSerializableExtra(Extra);
		if(tax!=null)
		{
			Logger.i("TplImageListActivity", "TplImageListActivity>>>>>>>>>>>>>>tax.getParameter:"+tax.getParameter());
			Logger.w(TaxLoader.superToString(tax));
			layout(R.layout.tax_activity_tpl_image_list);
			titlePanel= new TitlePanel(this);
			panel = new Panel(this);
			pageTitle = tax.getSCaption();
			Logger.i("fanjishuo____onCreate",pageTitle);
			titlePanel.setTtile(tax.getSCaption());
			
			// Mode 0 adds no right title; 1 shows a settings label; any other value shows a
			// publish label only for a company user of type 0. The right-side click handler is
			// attached for every non-zero mode, whichever label was set.
			int editMode=tax.getEditmode();
			if(editMode!=0)
			{
				if(editMode==1)
				{//个人可编辑
					titlePanel.setRightTitle("设置");
				}
				else
				{//企业模式
					
					// Loads the company on demand before it is read through app.company below.
					if(MyApp.myApp.company==null)
						MyApp.myApp.getAppCompany();
					
					if(app.company!=null&&app.company.getUserType()==0)
					{
						titlePanel.setRightTitle("发布");
					}	
				}
				
				titlePanel.right.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						Start.edit(context,tax);
					}
				});
			}
		}
		else
		{
			UIToolKit.showToastShort(context, "解析数据异常");
			this.finish();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Registering before the request below ties the reply to this activity's htmlListener.
		app.http.setListener(this, htmlListener);
		
		
		// itype 1 loads the list through the API with flag 0; any other type opens the entry's URL
		// in the web view and closes this screen.
		if(tax.getItype()==1)
		{//api
			Logger.i("TplImageListActivity", "onResume>>>>>>>>>>>>>>tax.getParameter:"+tax.getParameter());
			
			app.http.request(this, tax, 0);
		}
		else
		{//url
			Start.webBowser(context, tax.getSCaption(), tax.getSUrl());
			this.finish();
		}
		
	}
	
	@Override
	protected void onPause() 
	{
		// Cancels a pending timeout and closes any progress dialog so neither outlives the visible
		// screen.
		super.onPause();
		handler.removeMessages(2);
		dismissDialog();
	}
	
	@Override
	protected void onDestroy() {
		app.http.removeListener(this);
		super.onDestroy();
	}

	
	/**
	 * Creates and attaches the adapter on the first call, then pushes beans into it; while beans
	 * is null the list stays empty.
	 */
	public void buildData()
	{
		if(adapter == null)
		{
			adapter = new TaxTplAdapterImageList(context);
			panel.list.setAdapter(adapter);
		}
		
		if(beans!=null)
		{
			adapter.setData(beans);
			adapter.notifyDataSetChanged();
		}
		
	}
	
	TaxTplAdapterImageList adapter = null;
	
	public class Panel extends BasePanel
	{
		/**
		 * Field initializers run after super(act), so the base panel is ready when the list is
		 * looked up, and the list exists before the constructor calls setAction.
		 */
		ListView list=loadList(R.id.list);

		public Panel(Activity act) {
			super(act);
			setAction();
		}

		public void setAction()
		{
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				UMTaxBean mUMTaxBean ;
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long rowId) {
					// The opened entry takes this page's caption as its title before Start.next
					// opens it.
					UMTplBean bean = beans.get(position);
					mUMTaxBean=bean.toTaxBean();
					mUMTaxBean.setsCaption(pageTitle);

					Start.next(context, mUMTaxBean);
				}
			});
			
			setOnItemLongclickListener();
		}

		/**
		 * 长按列表进行编辑与删除
		 */
		private void setOnItemLongclickListener()
		{
			if(MyApp.myApp.company==null)
				MyApp.myApp.getAppCompany();
			
			// Checked once, when the panel is built: long-press editing is offered only to a
			// company user of type 0 when the edit mode is above 1.
			if(app.company!=null&&app.company.getUserType()==0&&tax.getEditmode()>1)
			{
				list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long rowId)
					{
							final UMTplBean bean = beans.get(position);

							String[] items=new String[]{"编辑","删除"};

							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle("提示");

							builder.setItems(items, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									switch(which)
									{
									case 0:
										editTax = bean.toTaxBean();
										
										// API entries fetch their edit data with flag 3 under a
										// progress dialog and continue in handler case 3; itype 0
										// entries open their edit URL in the web view instead, and
										// other types do nothing.
										if(editTax.getItype()==1)
										{
											buildProcess("正在获取编辑数据...");
											app.http.request(context, editTax, 3);
										}
										else if(editTax.getItype()==0)
										{
											String temurl = bean.getEditUrl();
											Logger.i("TplImageListActivity","onItemLongClick edit  >>>>editurl:"+temurl+" id:"+bean.getId());
											Intent next = Start.goWebBowser(context, editTax.getSCaption(), editTax.getEditurl(),editTax);
											next.putExtra("isEditUrl", true);//这里isEditUrl代表传入的连接是一个可编辑内容的链接
											startActivity(next);
										}
										break;
									case 1:
										SysDialogToolKit.ShowInfoBuilder(context, "提示", "确定要删除此条内容?", "确定", "", "取消", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface confirmDialog, int confirmWhich) {
												String temurl = bean.getEditUrl();
												Logger.i("TplImageListActivity","onItemLongClick  delete >>>>editurl:"+temurl+" id:"+bean.getId());
												int id=bean.getId();
												// Appends the id and type=2, choosing the separator
												// by whether a query already exists: with id 7,
												// edit.do becomes edit.do?id=7&type=2 and
												// edit.do?a=1 becomes edit.do?a=1&id=7&type=2.
												if(temurl.contains("?"))
													temurl+="&id="+id;
												else
													temurl+="?id="+id;
												temurl+="&type=2";
												buildProcess("正在删除...");
												// Flag 1 routes the reply to handler case 1.
												app.http.request(context, HTTPUtils.RequestType.HttpClientPost, temurl, null, 1, "UTF-8");
											}
										}, null, null);
										break;
									}
								}
								
							});
							builder.setNegativeButton("取消", null);
							builder.show();
							return true;
						} 
				});
			}
		}
		
	}


	String pageTitle;
	HTTPUtils.HTTPListener htmlListener = new HTTPUtils.HTTPListener() 
	{
		@Override
		public void onHttpListener(int flag, WebPage page) 
		{
			Logger.i("HTTPListener get page");
			// Only the HTML text and the request flag reach the handler; the flag becomes msg.what
			// and picks the case below.
			TplImageListActivity.this.handler.obtainMessage(flag, page.getHtml()).sendToTarget();
		}
	};
	

	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case 0:
				
				Logger.i("Handler set TextView String.");
				
				String json = msg.obj.toString();
				
				try 
				{
					// Expects a JSON object whose "ummsg" field holds an array of UMTplBean. If
					// parsing fails or the list is null, the user sees a toast and beans keeps its
					// previous value, the rows still shown.
					String list = new JSONObject(json).get("ummsg").toString();
					Gson gson = new Gson();
					List<UMTplBean> got= gson.fromJson(list, new TypeToken<List<UMTplBean>>(){}.getType());
					
					Logger.w("bs size:"+got.size());
					beans=got;
					for (UMTplBean b : beans) 
					{
						Logger.i("--"+TaxLoader.superToString(b));
					}
					
					buildData();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
					UIToolKit.showToastShort(context, "解析网络数据异常！");
				}
				
				break;
			case 1://delete
				// The reply body is not inspected: receiving flag 1 clears the timeout, shows the
				// success toast and, for API entries, re-requests the list with flag 0.
				handler.removeMessages(2);
				dismissDialog();
				UIToolKit.showToastShort(context, "删除成功");
				if(tax.getItype()==1)
				{
					Logger.i("TplImageListActivity","handle 1 request");
					app.http.request(context, tax, 0);
				}
				break;
				
			case 2://request over time
				// Posted by buildProcess after 10 * 1000 ms, that is 10 seconds, unless a reply
				// removes it first; it only closes the dialog and leaves the request itself alone.
				dismissDialog();
				UIToolKit.showToastShort(context, "操作超时");
				break;
			case 3:
				handler.removeMessages(2);
				dismissDialog();
				String html = msg.obj.toString();
				
				try {
					
					Gson gson = new Gson();
					
					// The whole reply is parsed as one UMTplPublish object, unlike case 0, which
					// reads the ummsg field first.
					publish = gson.fromJson(html, UMTplPublish.class);
					
					Logger.i("jsonObject", TaxLoader.superToString(publish));
					
					JumpToEdit();
					
				} catch (Exception e) {
					UIToolKit.showToastShort(context, "解析数据异常");
					e.printStackTrace();
				}
				break;
				
			}
		};
	};
	
	ProgressDialog dialog=null;
	/**
	 * Each call creates a new dialog and restarts the timeout, so dismissDialog only reaches the
	 * most recently built dialog.
	 */
	public void buildProcess(String text)
	{
		dialog = new ProgressDialog(context);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(text);
		handler.removeMessages(2);
		handler.sendEmptyMessageDelayed(2, 10*1000);
		dialog.show();
	}
	
	private void dismissDialog()
	{
		if(dialog!=null)
			dialog.dismiss();
	}
	
	UMTplPublish publish=null;
	
	/**
	 * Does nothing unless the edit action set editTax; it hands both that row's tax bean and the
	 * parsed publish data to the publish screen.
	 */
	private void JumpToEdit()
	{
		if(editTax!=null)
		{
			Intent edit = new Intent(context,TplUploadPublishActivity.class);
			edit.putExtra("TplUploadPublishActivity", editTax);
			edit.putExtra("Type", 1);//1为修改编辑
			edit.putExtra("data", publish);
			startActivity(edit);
		}
	}
	
	
}
