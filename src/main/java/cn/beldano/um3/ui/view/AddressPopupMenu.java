/*
 * Shows a popup list of organisations under the title bar. The list starts with a fixed "通讯录"
 * entry at position 0, followed by any EnterpriseSimpleBean rows already stored locally. On show,
 * it registers for enterprise data, requests the user's organisations, and starts a 15-second
 * timeout. Each bean that arrives is posted to the handler, which merges it into the list by orgId
 * and resizes the open window. On dismiss, the listeners are removed and the pending handler
 * messages are cleared.
 */
package cn.beldano.um3.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.EnterpriseSimpleBean;
import cn.beldano.um3.protocol.enterprise.Protocol_GetEnterprise;
import cn.beldano.um3.service.UMService;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.enterprise.ConfigEnterpriseActivity1;
import cn.beldano.umlx.data.backstage.DataBus;
import cn.beldano.umlx.data.backstage.DataListener;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class AddressPopupMenu implements Protocol_GetEnterprise.EnterpriseListListener{
	
	public PopupWindow menu;
	public ListView list;
	Button btn;
	MenuAdapter adapter;
	public List<EnterpriseSimpleBean> data;
	Context context;
	int dipWidth,dipHeight,itemHeight;
	String clsName = "AddressPopupMenu";
	DissmissListener listener = null;
	
	/**
	 * 标准构造函数
	 * @param context
	 */
	public AddressPopupMenu(Context context){
		this.context = context;
		dipWidth = UIToolKit.dip2px(context, 200);		
		dipHeight = UIToolKit.dip2px(context, 42);
		itemHeight = UIToolKit.dip2px(context, 32);
		
		loadData();
		init();
	}
	
	/**
	 * 设置Popupmenu消失时的监听事件。
	 * @param event
	 */
	public void setOnDissmissListener(DissmissListener event)
	{
		this.listener = event;
	}
	View view;
	/**
	 * 在屏幕顶部居中显示
	 * @param v
	 */
	public void show(View v){
		// The data listener is registered before the request goes out so no reply is missed.
		// Message 2 fires the timeout toast after 15000 ms unless a reply (message 1) cancels it
		// first.
		addProtocol();
		MyApp.myApp.enterprise.getEnterprise.getMyEnterprise();
		handler.sendEmptyMessageDelayed(2, 15000);
		int yOffset = UIToolKit.dip2px(context, 72);
		menu.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
		this.view = v;
	}
	
	/**
	 * 消失
	 */
	public void dismiss(){
		// menu.dismiss() fires the window's onDismiss, which calls this method again after menu has
		// been cleared. Every step here must therefore be safe to repeat.
		handler.removeMessages(2);
		handler.removeMessages(1);
		handler.removeMessages(0);
		removeProtocol();
		// The dismiss listener runs only while menu is still set, so the nested call from the
		// window's own onDismiss does not notify it a second time.
		if(listener!=null && menu!=null)
		{
			listener.onDissmiss();
		}
		if(menu!=null)
		{
			// menu is cleared before the window is dismissed, so the nested call finds it null and
			// skips this block.
			PopupWindow m = menu;
			menu = null;
			if(m.isShowing())m.dismiss();
		}
	}
	
	private void loadData(){
		data = new ArrayList<EnterpriseSimpleBean>();
		EnterpriseSimpleBean first = new EnterpriseSimpleBean();
		first.setOrgId(0);
		first.setShortName("通讯录");
		data.add(first);
		
		// The stored rows are appended after the fixed first entry, whose orgId is 0.
		List<EnterpriseSimpleBean> dlist = MyApp.db.findAll(EnterpriseSimpleBean.class);
		
		Logger.v(clsName + "  loadData dlist null:"+(dlist==null));
		if(dlist!=null) Logger.v("dlist size:"+dlist.size());
		
			if(dlist!=null && dlist.size()>0)
			{
				data.addAll(dlist);
			}
	}
	
	private void init(){
		LayoutInflater inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
		View member= inflater.inflate(R.layout.address_popup, null); 
		menu = new PopupWindow(context);
		menu.setContentView(member);
		menu.setWidth(dipWidth);
		// The height grows with the entry count up to six rows. For example, 3 entries give
		// (3+1)*dipHeight+20 pixels, and 6 or more are capped at 6*dipHeight. The handler repeats
		// this formula when rows arrive.
		if(data.size() < 6)
		{
			menu.setHeight((data.size()+1) * dipHeight+20);
		}else
		{
			menu.setHeight(dipHeight * 6);
		}
		menu.setBackgroundDrawable(new BitmapDrawable());
		menu.setAnimationStyle(-1);
		menu.setFocusable(true);
		list = (ListView)member.findViewById(R.id.menu_list);
		btn = (Button)member.findViewById(R.id.btn);
		adapter = new MenuAdapter(context);
		list.setAdapter(adapter);
		// The popup is closed before the activity starts or the toast shows; the activity opens
		// only when MyApp reports the account as activated.
		btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				dismiss();
				if(MyApp.myApp.isActivated){
					Intent it_new = new Intent(context, ConfigEnterpriseActivity1.class);
					it_new.putExtra("type", true);
					context.startActivity(it_new);
				}else{
					UIToolKit.showToastShort(context,"要创建组织请先验证手机号!");
				}
			}});
		menu.setOnDismissListener(new PopupWindow.OnDismissListener(){

			@Override
			public void onDismiss() {
				dismiss();
			}});
	}
	
	class MenuAdapter extends BaseAdapter{
		
		Context context;
		public MenuAdapter(Context context){
			this.context = context;
		}
		
		/**
		 * Scans for the first row with the same orgId and replaces it in place, keeping its
		 * position. When no row matches, the bean is appended at the end.
		 */
		public void addData(EnterpriseSimpleBean bean)
		{
			
			boolean isExist = false;
			int index = 0;
			
			for(EnterpriseSimpleBean esb : data)
			{
				if(esb.getOrgId() == bean.getOrgId()){
					isExist = true;
					break;
				}else{
					index++;
				}
			}
			
			if(isExist)
			{
				data.remove(index);
				data.add(index, bean);
			}else
			{
				data.add(bean);
			}
		
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		/**
		 * The row id is the organisation's orgId, so the fixed first row has id 0.
		 */
		@Override
		public long getItemId(int position) {
			return data.get(position).getOrgId();
		}

		@SuppressLint("ResourceType")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EnterpriseSimpleBean bean = data.get(position);
			LinearLayout layout = new LinearLayout(context);
			layout.setPadding(5, 5, 5, 5);
			layout.setOrientation(LinearLayout.VERTICAL);
			final TextView tv = new TextView(context);
			// In enterprise mode, the row whose orgId equals the current org id gets a dot marker
			// and the highlight background. Otherwise the highlight always goes to row 0.
			if(MyApp.myApp.isEnterprise){
				int orgId = MyApp.myApp.getOrgid();
				if(orgId == bean.getOrgId()){
					Spanned eStr = Html.fromHtml(data.get(position).getShortName()+"&nbsp;<font color=\"#00e4ff\">•</font>");	
					tv.setText(eStr);
					tv.setBackgroundResource(R.drawable.bg_popupmenu_s);
				}else{
					tv.setBackgroundResource(0);
					tv.setText(data.get(position).getShortName());
				}
			}else{
				if(position==0){
					Spanned eStr = Html.fromHtml(data.get(position).getShortName()+"&nbsp;<font color=\"#00e4ff\">•</font>");	
					tv.setText(eStr);
					tv.setBackgroundResource(R.drawable.bg_popupmenu_s);
				}else{
					tv.setBackgroundResource(0);
					tv.setText(data.get(position).getShortName());
					tv.setText(""+data.get(position).getShortName());
				}

			}
			
			tv.setPadding(5, 0, 0, 0);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setHeight(itemHeight);
			tv.setWidth(dipWidth-10);
			tv.setTextSize(18);
			
			layout.addView(tv);
			
			// Only the first row gets an extra divider view below its text.
			if(position==0)
			{
				View v = new View(context);
				v.setBackgroundResource(R.drawable.bg_title_menu_d);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(0, 10, 0, 2);
				
				v.setLayoutParams(lp);
				layout.addView(v);
			}
			
			return layout;
		}
		
	}
	
	public interface DissmissListener
	{
		void onDissmiss();
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A reply cancels the pending timeout before merging. The window is resized only while
			// it is still showing, since menu is null after dismiss.
			case 1:
				handler.removeMessages(2);
				EnterpriseSimpleBean bean = (EnterpriseSimpleBean)msg.obj;
				adapter.addData(bean);
				if(menu!=null&&menu.isShowing())
				{
					if(data.size() < 6)
					{
						menu.update(dipWidth, (data.size()+1) * dipHeight+20);
					}else
					{
						menu.update(dipWidth, dipHeight * 6);
					}
				}
				break;
			case 2:
				UIToolKit.showToastShort(context, "获取组织信息超时");
				break;
			default:
				break;
			}
		}

	};
	
	void addProtocol() {
		// The key is the literal "clsName", not the value of the clsName field, and removeProtocol
		// removes that same key.
		MyApp.myApp.enterprise.getEnterprise.event.put("clsName", this);
		if(UMService.umService!=null)
			UMService.umService.addBackListener(DataBus.Type.AddressGetEnterpriseList,
					eListListener);
	}
	
	public void removeProtocol() {

		MyApp.myApp.enterprise.getEnterprise.event.remove("clsName");
		if(UMService.umService!=null)
			UMService.umService.removeBackListener(DataBus.Type.AddressGetEnterpriseList);

	}
	
	DataListener eListListener = new DataListener() {

		@Override
		public void onDataReceiver(Intent intent) {
			// Only the serialized bean under "data" is passed on; result and type default to -1
			// when the extras are missing.
			int result = intent.getIntExtra("result", -1);
			int type = intent.getIntExtra("type", -1);
			EnterpriseSimpleBean bean = (EnterpriseSimpleBean) intent.getSerializableExtra("data");
			
			AddressPopupMenu.this.onEnterpriseListResponseExecute(type, result, bean);

		}

	};
	
	public void onEnterpriseListResponseExecute(int type,int result,EnterpriseSimpleBean bean){
    	// The bean travels as message 1, so the list change and window resize happen on the
    	// handler's thread.
    	handler.obtainMessage(1, bean).sendToTarget();
    }

	@Override
	public void onEnterpriseListResponse(int type, int result,
			List<EnterpriseSimpleBean> bean, int totalsize) {
		
	}
}
