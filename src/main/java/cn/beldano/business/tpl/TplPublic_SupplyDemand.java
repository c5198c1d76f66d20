/*
 * Lets the user write a title and content for a supply or demand entry, then posts them to the
 * edit URL carried by the UMTaxBean extra. onCreate reads the bean and the Type extra and builds
 * the views. In edit mode it fills the fields from a UMTplPublish extra and locks the
 * supply/demand choice. The save click checks the input, builds the form in getParam and the URL
 * in setAction, shows a progress dialog and posts with flag 0. The listener passes flag 0 answers
 * to the handler, which closes the dialog and finishes on "OK".
 */
package cn.beldano.business.tpl;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.bean.UMTplPublish;
import cn.beldano.http.HTTPUtils;
import cn.beldano.http.WebPage;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

import java.util.HashMap;

public class TplPublic_SupplyDemand extends BaseActivity {
	/**
	 * Key of the serialized UMTaxBean extra. Without that extra, onCreate shows a toast and
	 * finishes before any view is built.
	 */
	public static final String Extra="TplPublic_SupplyDemand";
	
	public static final String Type ="Type";
	/**
	 * 发送供需
	 */
	public static final String PubType ="pubType";
	/**
	 * 新增
	 */
	public final static int TYPE_ADD = 0;

	/**
	 * 编辑
	 */
	public final static int TYPE_EDIT = 1;
	/**
	 * 删除
	 */
	public final static int TYPE_DEL = 2;
	/**
	 * 供应
	 */
	public final static int TYPE_PUB_SUPPLY = 5;
	/**
	 * 需求
	 */
	public final static int TYPE_PUB_DEMAND = 6;
	
	private TitlePanel titlePanel;
	
	EditText edit_title;
	EditText edit_content;
	RadioGroup fragment;
	RadioButton radiobtn1,radiobtn2;
	
	/**
	 * Starts as supply. In add mode only the radio group listener changes it. In edit mode
	 * onCreate overwrites it from the PubType extra; a missing extra gives -1, which checks
	 * neither radio button.
	 */
	int pubType=TYPE_PUB_SUPPLY;
	/**
	 * 资讯类型
	 */
	UMTaxBean tax=null;
	UMTplPublish publish;
	ProgressDialog dialog = null;
	
	int type=TYPE_ADD;
	
	/**
	 * Stays -1 unless an edit receives a publish entry, so an edit without "data" sends "id=-1".
	 */
	int id = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tax=(UMTaxBean) getIntent().getSerializableExtra(Extra);
		// A missing Type extra yields -1, which is neither TYPE_ADD nor TYPE_EDIT. The edit
		// prefill is skipped, getParam adds no submitter/editor, and the save URL gets "type=-1".
		type=getIntent().getIntExtra(Type, -1);
		if(tax!=null){
			setContentView(R.layout.tpl_activity_vp_supply_demand_public);
			titlePanel = new TitlePanel(this);
			titlePanel.setTtile("信息内容");
			titlePanel.setRightTitle("保存");
			initview();
			setAction();
			if(type==TYPE_EDIT){
				pubType=getIntent().getIntExtra(PubType,-1);
				Logger.O("TYPE_EDIT pubType:"+pubType);
				publish=(UMTplPublish) getIntent().getSerializableExtra("data");
				if(publish!=null){
					id=publish.getId();
					edit_title.setText(publish.getTitle());
					edit_content.setText(publish.getContent());
				}
				if(pubType==TYPE_PUB_SUPPLY){
					radiobtn1.setChecked(true);
				}else if(pubType==TYPE_PUB_DEMAND){
					radiobtn2.setChecked(true);
				}
				
				// Both buttons are disabled as well, so an edit cannot switch an entry between
				// supply and demand.
				fragment.setClickable(false);
				radiobtn1.setEnabled(false);
				radiobtn2.setEnabled(false);
				
			}
		
		}else{
			UIToolKit.showToastShort(context, "解析数据异常");
			finish();
		}
		
	}

	@Override
	protected void onResume() {
		// Registered again on every resume and removed only in onDestroy, so answers that arrive
		// while paused still reach listener.
		app.http.setListener(context, listener);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		app.http.removeListener(context);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// An answer that arrives after the pause still reaches the handler, which calls
		// dismissDialog again; the isShowing check makes that a no-op.
		dismissDialog();
		super.onPause();
	}

	private void initview() {
		edit_title = (EditText) findViewById(R.id.et_title);
		edit_content = (EditText) findViewById(R.id.et_content);
		fragment = (RadioGroup) findViewById(R.id.fragment_panel);
		radiobtn1 = (RadioButton) findViewById(R.id.fragment_1);
		radiobtn2 = (RadioButton) findViewById(R.id.fragment_2);
		fragment.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


			@Override
			public void onCheckedChanged(RadioGroup arg0, int key) {
				if(key == R.id.fragment_1){
					pubType=TYPE_PUB_SUPPLY;
					Logger.i("onCheckedChanged public_supply_demand pubType:"+pubType);
				}else if(key == R.id.fragment_2){
					pubType=TYPE_PUB_DEMAND;
					Logger.i("onCheckedChanged public_supply_demand pubType:"+pubType);
				}
				
			}
		});
		
	}

	public void buildProcess(String text) {
		// Each call replaces the dialog field. No timeout is set here, so the dialog stays up
		// until an answer comes or the activity pauses.
		dialog = new ProgressDialog(context);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(text);
		dialog.show();
	}
	
	HTTPUtils.HTTPListener listener = new HTTPUtils.HTTPListener() {

		@Override
		public void onHttpListener(int flag, WebPage page) {
			// Only flag 0, the save request, is forwarded. Other flags are ignored.
			switch (flag) {
			case 0: {
				Logger.i("TplPublic_SupplyDemand http:" + page.getHtml()+" flag:"+flag);
				handler.obtainMessage(flag, page.getHtml()).sendToTarget();
				break;
			}
			default:
				break;
			}
		}
	};
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissDialog();
			switch (msg.what) {
				case 0:{
					String html = msg.obj.toString();
					String tip = "编辑";
					if (type == TYPE_ADD)
						tip = "发布";
					// Only an exact "OK" body counts as success. Any other body, empty included,
					// shows the failure toast and keeps the screen open for another save.
					if ("OK".equals(html)) {
						UIToolKit.showToastShort(context,tip + "成功！");
						TplViewPageSupplyDemandActivity.PUB_Edit_TYPE = pubType;
						finish();
					}else
						UIToolKit.showToastShort(context,tip + "失败！");
					break;
				}
			}
		}
	};

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
	
	private void setAction() {
		titlePanel.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are trimmed before the blank check, so input made only of spaces is
				// refused.
				String title = edit_title.getText().toString().trim();
				String content = edit_content.getText().toString().trim();
				if(StringToolKit.isBlank(title)){
					UIToolKit.showToastShort(context, "标题不能为空！");
				}else if(StringToolKit.isBlank(content)){
					UIToolKit.showToastShort(context, "内容不能为空！");
				}else{
					HashMap<String, String> map = getParam(title,content);
					String url=tax.getEditurl();
					Logger.w(map+" url:"+url);	
					// URL trace for an edit URL "e?class=5". Add as demand: "e?class=6", then
					// "e?class=6&type=0". Add as supply: "e?class=5&type=0". Edit with id 7:
					// "e?class=5&id=7&type=1".
					if(type==TYPE_ADD){
						if(pubType==TYPE_PUB_DEMAND){
							url=getDemandUrl(url);
						}
					}else if(type==TYPE_EDIT){
						if(url.contains("?"))
							url=url+"&id="+id;
						else url=url+"?id="+id;
					}
					url=url+(url.contains("?")?"&":"?")+"type="+type;
					buildProcess("同步数据...");
					app.http.request(context, HTTPUtils.RequestType.HttpClientPost, url, map, 0,"UTF-8");
				}
				
			}
		});
	}
	/**
	 * Always puts title and content. The name is MyApp.myApp.myName unless
	 * ProjectPlanDataUtils.getCreate returns a non-empty value for the current user's UMId. Add
	 * mode sends that name as submitter with an empty editor. Edit mode keeps the loaded entry's
	 * submitter (empty if none) and sends the name as editor.
	 */
	public HashMap<String, String> getParam(String title,
			String content) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", "" + title);
		map.put("content", "" + content);
		String myname = MyApp.myApp.myName;
		if (ProjectPlanDataUtils.getCreate(DataManager.getInstance().mySelf()
				.UMId()).length() > 0)
			myname = ProjectPlanDataUtils.getCreate(DataManager.getInstance()
					.mySelf().UMId());
		if (type == TYPE_ADD) {
			map.put("submitter", myname);
			map.put("editor", "");
		} else if (type == TYPE_EDIT) {
			String sub="";
			if(publish!=null){
				sub=publish.getSubmitter();
			}
			map.put("submitter", sub);
			map.put("editor", myname);
		}
		return map;
	}
	/**
	 * Replaces every occurrence of "class=5" with "class=6". A null or empty URL is returned
	 * unchanged.
	 */
	private String getDemandUrl(String url1){
		Logger.O("getDemandUrl:"+url1);
		String url=url1;
		if(url!=null&&url.length()>0){
			url=url.replace("class=5", "class=6");
			Logger.O("url:"+url);
		}
		return url;
	}
}
