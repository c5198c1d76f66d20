/*
 * Shows one published entry described by a UMTaxBean extra and, depending on the bean's edit mode,
 * offers share, edit and delete from a title-bar popup. setAction sets up the title bar and
 * requests the entry with flag 0. The listener turns a "0" body into handler message -1 and any
 * other body into message 0, which Gson parses into publish for the inner Panel to show. Delete
 * posts with flag 1 and schedules a 3-second timeout as message 2; message 1 cancels that timeout,
 * and each of the two closes the dialog. The handler, the menu items and the delete URL all share
 * publish.
 */
package cn.beldano.business.tpl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplPublish;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息详情
 *
 */
public class TplPublishDetailActivity extends BaseActivity {
	public static final String Extra = "TplPublishDetailActivity";

	/**
	 * Rebuilt on every click of the right title button, so the menu always matches the current
	 * isAdmin value.
	 */
	private PopupMenu mPopupMenu;

	TitlePanel titlePanel;
	Panel panel;
	
	/**
	 * Set true only when edit mode is 10 and the company user type is 0. It selects the three-item
	 * menu over the share-only one.
	 */
	private boolean isAdmin = false;
	/**
	 * 资讯类型
	 */
	UMTaxBean tax=null;
	UMTplPublish publish=null;
	
	Context mContext=this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tax=(UMTaxBean) getIntent().getSerializableExtra(Extra);
		if(tax!=null){
			layout(R.layout.tpl_activity_publish_detail);
			titlePanel = new TitlePanel(this);
			panel = new Panel(this);
			// Listens before setAction sends the request: a fast answer can come before onResume.
			app.http.setListener(context, listener);
			setAction();
		}else{
			UIToolKit.showToastShort(context, "解析数据异常");
			finish();
		}
		
	}

	@Override
	protected void onResume() {
		// onCreate already registered the listener, so this call matters on later resumes, for
		// example after returning from the edit screen.
		super.onResume();
		app.http.setListener(context, listener);

	}

	@Override
	protected void onDestroy() {
		app.http.removeListener(context);
		super.onDestroy();
	}

	public void setAction() {
		titlePanel.setTtile("");
		// Edit mode trace. A mode of 0 adds no right button and no click listener. A mode of 1
		// shows the "设置" text and a share-only menu. A mode of 10 with company user type 0 shows
		// the more icon and the admin menu. Any other mode shows the more icon with a share-only
		// menu.
		int edtiMode = tax.getEditmode();
		if (edtiMode != 0) {
			if (edtiMode == 1) {
				titlePanel.setRightTitle("设置");
			} else {
				isAdmin = false;
				titlePanel.setRight(R.drawable.x_bg_btn_more);
			}
			if (edtiMode == 10) {
				// If the company is still null after getAppCompany, isAdmin stays false.
				if (MyApp.myApp.company == null)
					MyApp.myApp.getAppCompany();
				if(app.company != null){
					if (app.company.getUserType() == 0) {
						isAdmin = true;
						titlePanel.setRight(R.drawable.x_bg_btn_more);
					}
				}
			}

			titlePanel.right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Both branches run the same calls; only the menu that bulidShareMenu builds
					// depends on isAdmin.
					if (isAdmin) {
						bulidShareMenu(isAdmin);
						mPopupMenu.setWidth(120);
						mPopupMenu.showAsDropDown(titlePanel.right, 0, 0);
					} else {
						bulidShareMenu(isAdmin);
						mPopupMenu.setWidth(120);
						mPopupMenu.showAsDropDown(titlePanel.right, 0, 0);
					}
				}

			});
		}
		titlePanel.setTtile(tax.getSCaption());
		app.http.request(context, tax, 0);
	}

	HTTPUtils.HTTPListener listener = new HTTPUtils.HTTPListener() {

		@Override
		public void onHttpListener(int flag, WebPage page) {
			switch (flag) {
			case 0:
			{
				// A null page on flag 0 is dropped with no toast, and the panel stays empty. Flag
				// 1 forwards the page even when null; the handler then treats it as a failure.
				if (page != null) {
					String html = page.getHtml();
					Logger.d("html:"+html);
					if("0".equals(html)){
						handler.sendEmptyMessage(-1);
					}else{
						handler.obtainMessage(0, html).sendToTarget();
					}
				}
				break;
			}
			case 1:
				handler.obtainMessage(1, page).sendToTarget();
				break;
			}
		}
	};
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:{
					UIToolKit.showToastShort(context, "服务器没有此条数据");
					break;
				}
				case 0: {
					String html = msg.obj.toString();
					try {
						Gson gson = new Gson();
						// Malformed JSON throws and is caught. An empty body makes Gson return
						// null, so publish becomes null and the next line throws, which is also
						// caught; share then does nothing.
						publish = gson.fromJson(html,
								UMTplPublish.class);
						Logger.i("jsonObject", TaxLoader
								.superToString(publish));
						panel.setTitle(publish.getTitle());
						panel.setContent(publish.getContent());
						panel.setSubmiter(publish.getSubmitter());
						panel.setEditor(publish.getEditor());
						
					} catch (Exception e) {
						UIToolKit.showToastShort(context, "解析数据异常");
						e.printStackTrace();
					}
				}
				break;
				case 1:
					// Removing the pending timeout keeps the "操作超时" toast from following an answer
					// that has already arrived.
					removeMessages(2);
					dismissDialog();
					if (msg.obj != null && "OK".equals(((WebPage) msg.obj).getHtml())) {
						// The toast uses mContext, this activity, after finish has been called.
						finish();
						UIToolKit.showToastShort(mContext, "删除成功！");
					} else {
						UIToolKit.showToastShort(context, "删除失败");
					}
					break;
				// Fires 3000 ms after buildProcess. The request itself is not cancelled, so a
				// later answer still shows message 1's toast.
				case 2:
					dismissDialog();
					UIToolKit.showToastShort(context, "操作超时");
					break;
			}

		}
	};
	/**
	 * Reads only the first query parameter's value. "a?class=5&x=1" gives "class=5&x=1", then
	 * "class=5", then "5", then 5. It returns -1 when there is no "?", no "&" after it, or the
	 * value is not all digits.
	 */
	private int getTypeByUrlclass(String urlStr){
		int type=-1;	
		String url=null;
		Logger.O("getTypeByUrlclass urlStr:"+urlStr);
		if(null!=urlStr&&urlStr.length()>0){
			if(urlStr.contains("?")){
				 url=urlStr.substring(urlStr.indexOf("?")+1);
				if(url.indexOf("&") != -1){
					url=url.substring(0,url.indexOf("&"));
					url=url.substring(url.indexOf("=")+1);
						Logger.O(" url:"+url);
					if(StringToolKit.isOnlyNum(url)){
						type=Integer.parseInt(url);
					}
				}
			}
		}
		return type;
	}

	private void bulidShareMenu(boolean isAdmin) {
		if (isAdmin) {
			List<PopupMenu.MenuBean> datas = new ArrayList<PopupMenu.MenuBean>();
			PopupMenu.MenuBean menu1 = new PopupMenu.MenuBean(R.drawable.pop_conf_password, "分享");
			PopupMenu.MenuBean menu2 = new PopupMenu.MenuBean(R.drawable.pop_conf_password, "编辑");
			PopupMenu.MenuBean menu3 = new PopupMenu.MenuBean(R.drawable.pop_conf_password, "删除");
			datas.add(menu1);
			datas.add(menu2);
			datas.add(menu3);
			mPopupMenu = new PopupMenu(mContext, datas);
			mPopupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					switch (arg2) {
					case 0:
						// Share does nothing until the entry has loaded.
						if (publish == null)
							break;
						String message = publish.getTitle() + "\r\n"
								+ publish.getContent();
						Intent mIntent = new Intent(Intent.ACTION_SEND);
						mIntent.setType("text/*");
						mIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
						mIntent.putExtra(Intent.EXTRA_TEXT, message);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// 设置弹出框标题
						startActivity(Intent.createChooser(mIntent, "分享到"));
						break;
					case 1:
						// Opens TplUploadPublishActivity in edit mode (Type 1) with the current
						// publish, which is null if loading failed.
						Intent edit=new Intent(context,TplUploadPublishActivity.class);
						edit.putExtra("TplUploadPublishActivity", tax);
						edit.putExtra("Type", 1);
						edit.putExtra("data", publish);
						startActivity(edit);
						break;
					case 2:
						SysDialogToolKit.ShowInfoBuilder(context,
								"提示", "确定要删除此条内容?", "确定", "", "取消",
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// Builds the delete URL with "?" or "&" before the id (the
										// loaded entry's, else the bean's), then "&type=2". For example "e?class=5" with id 3
										// becomes "e?class=5&id=3&type=2". The request uses flag
										// 1, whose answer the listener passes to the handler as what 1.
										String temurl = tax.getEditurl();
										Logger.i("TplImageListActivity",
												"onItemLongClick  delete >>>>editurl:"
														+ temurl
														+ " id:" + tax.getId());
										int id=publish!=null?publish.getId():tax.getId();
										if (temurl.contains("?"))
											temurl = temurl + "&id="+id;
										else
											temurl =temurl +"?id="+id;
										temurl = temurl + "&type=2";
										buildProcess("正在删除...");
										app.http.request(context, HTTPUtils.RequestType.HttpClientPost, temurl, null, 1,"UTF-8");
									}
								}, null, null);
						break;
					}
					// The admin popup closes after any item, even a share that did nothing.
					mPopupMenu.dismiss();
				}
			});
		} else {
			List<PopupMenu.MenuBean> datas = new ArrayList<PopupMenu.MenuBean>();
			PopupMenu.MenuBean menu1 = new PopupMenu.MenuBean(R.drawable.pop_conf_password, "分享");
			datas.add(menu1);
			mPopupMenu = new PopupMenu(mContext, datas);
			mPopupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					switch (arg2) {
					case 0:
						if (publish == null)
							break;
						String message = publish.getTitle() + "\r\n"
								+ publish.getContent();
						Intent mIntent = new Intent(Intent.ACTION_SEND);
						mIntent.setType("text/*");
						mIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
						mIntent.putExtra(Intent.EXTRA_TEXT, message);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// 设置弹出框标题
						startActivity(Intent.createChooser(mIntent, "分享到"));
						break;
					}
				}
			});
		}

	}

	/**
	 * Holds the four detail TextViews. The submitter and editor setters add a label in front of
	 * the value.
	 */
	public class Panel extends BasePanel {
		public Panel(Activity act) {
			super(act);
			init();
		}

		TextView tv_title;
		TextView tv_content;
		TextView tv_submiter;
		TextView tv_editor;

		/**
		 * Runs from the constructor, so Panel must be created after layout has set the content
		 * view.
		 */
		public void init() {
			tv_title = loadText(R.id.tv_title);
			tv_submiter = loadText(R.id.tv_submitter);
			tv_editor = loadText(R.id.tv_editor);
			tv_content = loadText(R.id.tv_content);
		}

		public void setTitle(String text) {
			text(tv_title, text);
		}
		public void setSubmiter(String text){
			text(tv_submiter, "作者:"+text);
		}
		public void setEditor(String text){
			text(tv_editor, "编辑:"+text);
		}

		public void setContent(String text) {
			// Only "<br>" and "&nbsp;" are converted; any other markup is shown as plain text.
			text=text.replace("<br>", "\n");
			text=text.replace("&nbsp;"," ");
			text(tv_content, text);
		}
	}
	private ProgressDialog dialog=null;
	private void buildProcess(String text) {
		dialog = new ProgressDialog(context);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(text);
		// Any earlier timeout is removed before a new one is scheduled, so at most one timeout
		// message is pending.
		handler.removeMessages(2);
		handler.sendEmptyMessageDelayed(2, 3000);
		dialog.show();
	}
	/**
	 * Dismisses without an isShowing check. It is called from the timeout message and the delete answer.
	 */
	private void dismissDialog(){
		if(dialog!=null)
			dialog.dismiss();
	}
}
