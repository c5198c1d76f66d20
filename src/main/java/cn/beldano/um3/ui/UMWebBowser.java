/*
 * Shows one web page in an AdvancedWebView under a title bar with back and close controls, plus a
 * right-hand button whose role depends on the edit mode of the bean passed in. onCreate reads the
 * intent extras, sets up the button and popup menu, and then loads the URL from the Recommend or
 * the home address. This activity is the web view's listener, so its page callbacks drive the
 * progress bar, replace the title with the page's own title and show the close control once there
 * is history. Lifecycle calls are forwarded to the web view. The static self refers to the most
 * recently created instance until that instance is destroyed.
 */
package cn.beldano.um3.ui;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.beldano.business.lytax.WebViewCall;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.tpl.Start;
import cn.beldano.enterprise.toolkit.AdvancedWebView;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

/** 
 * 网页浏览打开及标题调整
 */
public class UMWebBowser extends BaseActivity implements AdvancedWebView.Listener  {
	/**
	 * Appended to the app's private files directory to build the single path that
	 * setWebViewCacheEnable uses for both the database and the app cache.
	 */
	private final String APP_CACHE_DIRNAME = "/webcache";
	
	String title;
	String loadurl;
	private String HOME_URL = "http://m.hao123.com";
	AdvancedWebView webView = null;
	TextView tv_off;
	TextView tv_back;
	TextView tv_title;
	Button btn_right;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to this instance, so
	 * destroying an older instance does not wipe a newer one's reference.
	 */
	public static UMWebBowser self;
	private ProgressBar openWebProgressBar;
	
	Recommend rec;
	/**
	 * webview显示内容类
	 */
	UMTaxBean tax = null;
	/**
	 * From the "isEditUrl" extra, default false; when true, edit mode 10 skips setting up the edit
	 * button.
	 */
	boolean isEditUrl = false;
	/**
	 * From the "isBack" extra, default true, and forced to false in edit mode 10; when false, back
	 * leaves the activity instead of stepping back through web history.
	 */
	boolean canDoBack = true;
	
	/**
	 * Showing also resets the text to the edit label, so callers that need other text or a
	 * background set it afterwards, as the mode 0 and mode 11 branches do.
	 */
	public void RightButton(boolean display){
		if(display){
			show(btn_right);
			btn_right.setText("编辑");
		}else{
			hide(btn_right);
		}
	}
	
	
	
	
	/**
	 * Exposes a WebViewCall object to page JavaScript under the name "wvc"; onCreate calls this
	 * before the first loadUrl, so the first page can already reach it.
	 */
	@SuppressLint("JavascriptInterface")
	public void initMulCard() {
		WebViewCall wvc = new WebViewCall();
		webView.addJavascriptInterface(wvc, "wvc");
	}

	private boolean check(){
		boolean b = false;
		
		List<PackageInfo> packageInfos = getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
		for(PackageInfo packageInfo : packageInfos){
			if("com.adobe.flashplayer".equals(packageInfo.packageName)){
				b = true;
				break;
			}
		}
		
		return b;
	}
	
	private PopupMenu popupMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.webrowser);
		self = this;
		
		check();
		
		tv_back = (TextView)load(R.id.back);
		tv_title = (TextView)load(R.id.title);
		tv_off = (TextView)findViewById(R.id.off);
		btn_right = (Button)load(R.id.btn_right);
		// Built before the edit-mode switch because mode 0 attaches its item listener to this
		// popup.
		popupMenu = new PopupMenu(context, getMenuList());
		
		//加载缓存
		webView = (AdvancedWebView) load(R.id.webrowser_webview);
		
		boolean enable_cache = false;
		// Caching is off unless the "enable_cache" extra is true, and the settings are applied
		// here, before the first page load.
		enable_cache = getIntent().getBooleanExtra("enable_cache", false);
		if(enable_cache){
			setWebViewCacheEnable(webView);
		}
		
		// Registers this activity for the page, download and progress callbacks implemented below.
		webView.setListener(this, this);
		
		openWebProgressBar = (ProgressBar)load(R.id.open_progress);
		rec = (Recommend) getIntent().getSerializableExtra("Recommend");
		tax = (UMTaxBean) getIntent().getSerializableExtra("bean");
		isEditUrl = getIntent().getBooleanExtra("isEditUrl", false);
		canDoBack = getIntent().getBooleanExtra("isBack", true);
		if(tax != null){
			
				Logger.i("song", "tax.getEditmode():"+tax.getEditmode());
				// Mode 0 gives a menu button, mode 10 an edit button for some users, mode 11 a
				// publish label, and any other value hides the button; without a bean the button
				// keeps its layout state.
				switch(tax.getEditmode()){
				case 0:
					RightButton(true);
					btn_right.setText("");
					btn_right.setBackgroundResource(R.drawable.x_bg_btn_more);
					btn_right.setOnClickListener(new View.OnClickListener(){
						public void onClick(View arg0) {
							popupMenu.showAsDropDown(arg0);
						}
					});
					popupMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							switch (position) {						
							case 0:// 分享到
								// Uses the loadurl field, which is set once below and is not
								// updated by page navigation, so the shared link is the first URL
								// loaded.
								String detail = tax.getSCaption() + "\r\n"+ loadurl;
								Intent mIntent = new Intent(Intent.ACTION_SEND);
								mIntent.setType("text/*");
								mIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
								mIntent.putExtra(Intent.EXTRA_TEXT, detail);
								mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(Intent.createChooser(mIntent, "分享到"));
								break;
							case 1:// 在浏览器打开
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								if(!loadurl.contains("http"))
									loadurl = "http://"+loadurl;
								Uri content_url = Uri.parse(loadurl);
								intent.setData(content_url);
								startActivity(intent);
								break;
							default:
								break;
							}
							popupMenu.dismiss();
						}
					});
					break;
				case 10: //编辑模版
					// Needs a company with user type 0 and isEditUrl false; otherwise mode 10
					// leaves the button as the layout set it.
					if(app.company!=null && app.company.getUserType()==0 ){
						if(!isEditUrl){
							canDoBack=false;
							RightButton(true);
							 btn_right.setText("编辑");
							 btn_right.setOnClickListener(new View.OnClickListener() {
								 
								public void onClick(View arg0) {
									// Adds type=1 with the right separator: "a/b" gives
									// "a/b?type=1" and "a/b?x=2" gives "a/b?x=2&type=1".
									String url= tax.getEditurl();
									if(url.contains("?"))
										url+="&type=1";
									else
										url+="?type=1";
									// The same bean object is changed in place to the edit URL and
									// mode 0 before Start.next receives it, so the next screen
									// sees menu mode.
									tax.setSUrl(url);
									tax.setEditmode(0);
									Logger.i("song", "url"+url);
									Start.next(context, tax);
								}
							  });
						}
					}
					break;
				case 11:	//动态
					RightButton(true);
					btn_right.setText("发布");
					break;
				default:
					RightButton(false);
					break;
			
			}
		}
		
		// A Recommend extra supplies both title and URL; a missing title falls back to the default
		// text below.
		if(rec !=null){
			
			title = rec.getTitle();
			loadurl = rec.getUrlStr();
		}
		if(title==null)
			title = "联信";
		
		tv_title.setText(title);
		tv_back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		tv_off.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		initMulCard();
		if(loadurl==null)
			loadurl = HOME_URL;
		Logger.i("song", "loadurl:"+loadurl);
		webView.loadUrl(loadurl);
	}
	
	
	/**
	 * LOAD_CACHE_ELSE_NETWORK serves any cached copy, even a stale one, and uses the network only
	 * when nothing is cached; DOM storage, database and app cache are all enabled on the shared
	 * path.
	 */
	private void setWebViewCacheEnable(AdvancedWebView wv){
		//cache
		wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setDatabaseEnabled(true);
		String cacheDirPath = getFilesDir().getAbsolutePath() + APP_CACHE_DIRNAME;
		Logger.i("Web cachePath:" + cacheDirPath);
		wv.getSettings().setDatabasePath(cacheDirPath);
		wv.getSettings().setAppCachePath(cacheDirPath);
		wv.getSettings().setAppCacheEnabled(true);
		Logger.i("Web databasepath:" + wv.getSettings().getDatabasePath());
	}
	
	/**
	 * Order matters: position 0 is share and position 1 is open in browser, matching the switch in
	 * the popup listener.
	 */
	private List<PopupMenu.MenuBean> getMenuList(){
		List<PopupMenu.MenuBean> menulist = new ArrayList<PopupMenu.MenuBean>(6);
		
		PopupMenu.MenuBean mb1 = new PopupMenu.MenuBean(R.drawable.pop_share, "分享到");
		PopupMenu.MenuBean mb2 = new PopupMenu.MenuBean(R.drawable.pop_browser, "在浏览器打开");
		
		menulist.add(mb1);
		menulist.add(mb2);
		return menulist;
	}

	 @Override
	protected void onDestroy() {
		if (self == this) self = null;
		webView.onDestroy();
	    super.onDestroy();
	}

	@Override
	protected void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes results to the web view as well, so activities it started can report back to it.
		webView.onActivityResult(requestCode, resultCode, intent);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onBackPressed() {
		// With back disabled for web history, back always leaves; otherwise it steps back in the
		// page history while there is some.
		if (!canDoBack) {
			super.onBackPressed();
		}else
	    if (webView != null && webView.canGoBack()) {
	        webView.goBack();
	    } else {
	    	super.onBackPressed();
	    }
	}
	
	
	@Override
	public void onPageStarted(String url, Bitmap favicon) {
		openWebProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		String strTitle = view.getTitle();
		// A null or blank page title keeps the current one, which is the Recommend title or the
		// default text.
		if(strTitle != null && strTitle.trim().length() > 0 ){
			tv_title.setText(strTitle);
		}
		openWebProgressBar.setVisibility(View.GONE);
		// The close control is shown only while there is history, because only then does back step
		// within the page instead of leaving.
		if(webView.canGoBack())	tv_off.setVisibility(View.VISIBLE);
		else tv_off.setVisibility(View.GONE);
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl) {
		//TODO  加载错误回调
	}

	@Override
	public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		// Downloads go to any app that can view the URL; when none exists, the download is only
		// logged.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.i("song", "no activity for download:" + url);
		}
	}

	@Override
	public void onExternalPageRequest(String url) {
		//TODO 外部请求处理
	}

	@Override
	public void onProgressChanged(int progress) {
		openWebProgressBar.setProgress(progress);
		if(openWebProgressBar.getVisibility()==View.VISIBLE){
		}
		// A value of 100 resets the bar to 0 and hides it; any value strictly between 0 and 100
		// shows it again, e.g. 40 shows the bar at 40.
		if(openWebProgressBar.getProgress() == 100){
			openWebProgressBar.setProgress(0);
			openWebProgressBar.setVisibility(View.GONE);
		}
		if (openWebProgressBar.getVisibility() !=View.VISIBLE 
				&& openWebProgressBar.getProgress()>0
				&& openWebProgressBar.getProgress()<100) {
			openWebProgressBar.setVisibility(View.VISIBLE);
		} 
		
	}
}
