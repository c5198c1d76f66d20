package cn.beldano.umlx.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.enterprise.activity.LXPersonalCardRelative;
import cn.beldano.enterprise.poisearch.PoiSearchActivity;
import cn.beldano.enterprise.protocol.orginfo.Protocol_GetStaffOnlineStatus;
import cn.beldano.enterprise.protocol.personalcard.EProtocol_PersonalcardRelative;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.Recommend;
import cn.beldano.um3.protocol.Protocol_PersonalCard_Message;
import cn.beldano.um3.protocol.Protocol_SMSReply;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.Protocol_queryPartUserStatus;
import cn.beldano.um3.protocol.circle.Protocol_CircleRename;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.UMWebBowser;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.notepad.LXActivityReview;
import cn.beldano.umlxe.R;

public class LXMultiCardPersonalCard 
	extends BaseActivity 
	implements 
	Protocol_SMSReply.EventHandler, 
	Protocol_getPersonalInforFromServer.EventHandler,
	Protocol_PersonalCard_Message.EventHandler,
	Protocol_GetStrangerCarte.EventHandler,
	Protocol_queryPartUserStatus.EventHandler,
	Protocol_CircleRename.EventHandler,
	EProtocol_PersonalcardRelative.IGetPersonalcardRelative,
	Protocol_GetGrouperIcon.GetGrouperIconListener,
	Protocol_GetStaffOnlineStatus.IStaffOnlineStatus
	{

	/**
	 * Every constant is lower case, including the triple-s messsagedetailphoto, because getAnimal
	 * lower-cases its input and then needs an exact name match.
	 */
	public static enum TAG{
		none,
		enterprise,//企业通讯录过来的
		sendcard,//发送名片过来的
		lbs,// 附近.热点过来的 las
		circleboardnew,//通讯板new的单元格过来的
		calldetail, //通话记录详情过来的
		messsagedetailphoto, //图片消息详情过来的
		cardlook, //查看名片的消息卡片过来的
		othersactivity, //一些其他流程过来的
		addressbookactivity,//通讯录过来的界面
		umservice,//来电
		infoswpae,//保证,信息
		msglook,//查看自己名片的消息卡片, 扫码查看名片
		search,//查询需要加好友
		circlememberview,
		circlechat,
		;

		/*
		 * 这样方便处理名片状态
		 * */
		public static TAG getAnimal(String tagStr) {
			// Blank input yields none. Otherwise the text is lower-cased before valueOf, so
			// "ENTERPRISE" matches enterprise, but a name that is not a constant makes valueOf
			// throw IllegalArgumentException.
			TAG animal = none;
			if(StringToolKit.notBlank(tagStr)){
				animal = TAG.valueOf(tagStr.toLowerCase());
			}

			return animal;
		}
	}

	///////////////////////
	//main_view
	///////////////////////
	public Panel panel;
	class Panel{
		Activity act;
		public Panel(Activity act){
			this.act = act;
			// init must run before setViewAction, because the listeners are attached to the fields
			// init fills in. Swapping the two calls would throw a NullPointerException on the
			// first setOnClickListener.
			init();
			setViewAction();
		}
		
		//左上角图标
		public TextView umidUnderIcon;
		//自己需要显示的
		public TextView company;
		//手机号
		public TextView mobile;
		public TextView phone;
		public TextView email;
		public TextView address;
		public TextView v6;

		public RelativeLayout companyLayout;
		public RelativeLayout mobileLayout;
		public RelativeLayout phoneLayout;
		public RelativeLayout emailLayout;
		public RelativeLayout addressLayout;
		public RelativeLayout kv6;

		public TextView k1;//公司
		public TextView k2;
		public TextView k3;
		public TextView k4;
		public TextView k5;
		public TextView k6;
		
		public RelativeLayout rel_project;
		public RelativeLayout rel_todo;
		public RelativeLayout rel_log;

		public TextView tv_val_project;
		public TextView tv_val_todo;
		public TextView tv_val_log;

		public ImageView icon_um_call;
		public ImageView icon_um_msg;
		public ImageView icon_normal_call;
		public ImageView icon_normal_msg;
		public ImageView invate;
		public ImageView company_search;
		public ImageView address_search;

		public IconPanel icon;
		public TextView name;
		public TextView sex;
		public TextView department;
		public TextView area;
		public TextView sign;

		public ListView lv_sign;
		

		FrameLayout icon_layout;
		public void init(){
			
			invate = (ImageView)load(R.id.invate);
			icon_um_call = (ImageView)load(R.id.icon_call2);
			icon_um_msg = (ImageView)load(R.id.icon_msg2);	
			icon_normal_call = (ImageView)load(R.id.icon_call3);
			icon_normal_msg = (ImageView)load(R.id.icon_msg3);	

			company_search = (ImageView)load(R.id.company_search);
			address_search = (ImageView)load(R.id.address_search);	

			companyLayout = (RelativeLayout)view(R.id.kv1);
			mobileLayout = (RelativeLayout)view(R.id.kv2);
			phoneLayout = (RelativeLayout)view(R.id.kv3);
			emailLayout = (RelativeLayout)view(R.id.kv4);
			addressLayout = (RelativeLayout)view(R.id.kv5);
			kv6 = (RelativeLayout)view(R.id.kv6);
			
			k1 = (TextView)view(R.id.key1);
			k2 = (TextView)view(R.id.key2);
			k3 = (TextView)view(R.id.key3);
			k4 = (TextView)view(R.id.key4);
			k5 = (TextView)view(R.id.key5);
			k6 = (TextView)view(R.id.key6);
			lv_sign = (ListView)view(R.id.lv_sign);
			
			company = (TextView)view(R.id.value1);
			mobile= (TextView)view(R.id.value2);
			phone = (TextView)view(R.id.value3);
			email = (TextView)view(R.id.value4);
			address = (TextView)view(R.id.value5);
			v6= (TextView)view(R.id.value6);
			
			rel_project = (RelativeLayout)view(R.id.relative_project);
			rel_todo = (RelativeLayout)view(R.id.relative_todo);
			rel_log = (RelativeLayout)view(R.id.relative_log);
			
			tv_val_project = (TextView)view(R.id.value_project);
			tv_val_todo = (TextView)view(R.id.value_todo);
			tv_val_log = (TextView)view(R.id.value_log);

			icon_layout = (FrameLayout)view(R.id.icon_layout);
			icon = new IconPanel(icon_layout);
			name = (TextView)view(R.id.name);
			sex = (TextView)view(R.id.sex);
			department = (TextView)view(R.id.umid);
			area = (TextView)view(R.id.lbs);
			sign = (TextView)view(R.id.signature);

			umidUnderIcon = (TextView)view(R.id.underIconUmid);
		}

		/*
		 * 只操作当前界面view的快捷操作
		 * */
		public android.view.View view(int id){
			// This looks only in the activity's current content view, so it returns null for ids
			// missing from the layout set before the Panel is built.
			return act.findViewById(id);
		}

		//////////////////////////////////////////////////////////////////////////////////////////
		/*
		 * 给view设置操作
		 * */
		private void setViewAction(){
			invate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String tempInvite="";
					// Text under the icon marks the person as a Lianxin user. Only then, and only
					// for an enterprise admin, is a personalised message built with the admin's
					// staff name, the company short name and the login account PNumber@orgid.
					// Every other case uses the invite_sms resource.
					if(panel.umidUnderIcon.getText().toString().length()>0){
						//联信用户
						if(app.isEnterpriseAdmin){
							//是管理员
							DataManager data = DataManager.getInstance();
							String name = data.queryStaffNameByUmid(orgid, data.mySelf().UMId());
							tempInvite="【联信】您已被【"+name+"】添加到【"+MyApp.myApp.company.getShortname()+"】，登录帐号为【"+
									PNumber+"@"+orgid+"】,初始密码：123456，请登录后立即修改，下载联信企业版www.download.example/app，开始协同高效办公吧！";
						}else{
							tempInvite=getResources().getString(R.string.invite_sms);
						}
					}else{
						tempInvite=getResources().getString(R.string.invite_sms);
					}
					Intent mIntent = new Intent(Intent.ACTION_SEND);
					mIntent.setType("text/*");
					mIntent.putExtra(Intent.EXTRA_SUBJECT, "Share");
					mIntent.putExtra(Intent.EXTRA_TEXT, tempInvite);
					mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The chooser lets the user pick which app sends the invite text.
					startActivity(Intent.createChooser(mIntent, "发送到"));
				}
			});
			rel_project.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(context,LXPersonalCardRelative.class);
					in.putExtra("show_tag", 1);
					in.putExtra("userid", userid);
					startActivity(in);
				}
			});
			rel_todo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(context,LXPersonalCardRelative.class);
					in.putExtra("show_tag", 2);
					in.putExtra("userid", userid);
					in.putExtra("umid",umid);
					startActivity(in);
				}
			});
			rel_log.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The log entry opens a different activity and passes the phone number instead
					// of umid.
					Intent in = new Intent(context,LXActivityReview.class);
					in.putExtra("show_tag", 3);
					in.putExtra("userid", userid);
					in.putExtra("phone", PNumber);
					startActivity(in);
				}
			});
			company.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String tempCompany=s.toString();
					// The search icon is hidden while the company text is blank, so a search is
					// only offered for a non-blank name.
					if(StringToolKit.isBlank(tempCompany)){
						company_search.setVisibility(View.GONE);
					}else{
						company_search.setVisibility(View.VISIBLE);
					}
				}
			});
			company_search.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					UMTaxBean bean = new UMTaxBean();
					bean.setSCaption("单位搜索");
					bean.setEditmode(0);
					Recommend rec = new Recommend();
					rec.setTitle("单位详情");
					// Uri.encode percent-escapes the company name so that spaces and Chinese
					// characters survive in the query, for example "A B" becomes "A%20B".
					rec.setUrlStr("http://www.baidu.com/s?wd="+Uri.encode(company.getText().toString()));
					Intent intent = new Intent(context, UMWebBowser.class);
					intent.putExtra("Recommend", rec);
					intent.putExtra("bean", bean);
					context.startActivity(intent);
				}
			});
			address.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String tempAddress=s.toString();
					// The address search icon follows the same rule as the company one and is
					// hidden while the address is blank.
					if(StringToolKit.isBlank(tempAddress)){
						address_search.setVisibility(View.GONE);
					}else{
						address_search.setVisibility(View.VISIBLE);
					}
				}
			});
			address_search.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent in = new Intent(context,PoiSearchActivity.class);
					// The raw address text is passed as the keyword, and the POI search does the
					// lookup.
					in.putExtra("keywords", address.getText().toString());
					context.startActivity(in);
				}
			});
		}
	}

	//-----------user info-------------
	private String userid;
	private int umid;
	/**
	 * The default is "" rather than null, so the invite text and the "phone" extra never contain
	 * "null" before a number is set.
	 */
	private String PNumber = "";

}
