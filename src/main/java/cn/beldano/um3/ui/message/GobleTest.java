/*
 * A test screen that lists eight fixed entries in a ListView and registers itself as event handler
 * for the stranger-card protocol and the all-kinds-user protocol, only logging whatever they
 * return. Registration happens in onCreate under the key "Goble_test" and is undone in onDestroy,
 * so the protocols hold this activity only while it is alive; row taps are handed to
 * GobleTestItemClickListener.
 */
package cn.beldano.um3.ui.message;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.circle.MayKnowBean;
import cn.beldano.um3.data.StrangerCardBean;
import cn.beldano.um3.protocol.circle.Protocol_CircleGetAllKindsUMuser;
import cn.beldano.um3.protocol.circle.Protocol_GetStrangerCarte;
import cn.beldano.um3.toolKits.Logger;

import java.util.ArrayList;
import java.util.List;

public class GobleTest extends Activity implements 
		Protocol_GetStrangerCarte.EventHandler
	  , Protocol_CircleGetAllKindsUMuser.EventHandler{

	Context context = this;
	ListView listView;
	MyApp app;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.trace(this, "onCreate");
		
		app = (MyApp)this.getApplication();
		// Both protocol objects keep their handlers in an ehMap keyed by name, so onDestroy must
		// remove the same "Goble_test" key for the entry to go away.
		app.getStatangerCarte.ehMap.put("Goble_test", this);
		app.CircleGetAllKindsUMuser.ehMap.put("Goble_test", this);
		
		listView = new ListView(this);
		setContentView(listView);
		
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, this.buildMenuItems()));

		listView.setOnItemClickListener(new GobleTestItemClickListener(this));
	}

	@Override
	protected void onDestroy() {
		app.getStatangerCarte.ehMap.remove("Goble_test");
		app.CircleGetAllKindsUMuser.ehMap.remove("Goble_test");
		super.onDestroy();
	}
	
	/**
	 * Labels appear in this order; the first two put a number before the protocol class name.
	 */
	private List<String> buildMenuItems() {
		List<String> list = new ArrayList<String>();
		
		list.add( "100.Protocol_GetStrangerCarte");
		list.add( "32.Protocol_CircleGetAllKindsUMuser");
		list.add( "后台上载框架测试");
		list.add( "多功能名片");
		list.add( "新的激活界面");
		list.add( "js调用本地代码" );
		list.add( "textView超链接");
		list.add( "滑动的通讯录" );
		
		return list;
	}

	@Override
	public void onStrangerCartInfoReponsed(StrangerCardBean card) {
		// Each card field is only logged; nothing is shown on screen.
		Logger.log("onStrangerCartInfoReponsed");
		Logger.log("地址：" + card.getAddress());
		Logger.log("手机：" + card.getCellphone());
		Logger.log("公司：" + card.getCompany());
		Logger.log("姓名：" + card.getName());
		Logger.log("职位：" + card.getPost());
		Logger.log("性别：" + card.getSex());
		Logger.log("UMID：" + card.getUmid());
	}

	@Override
	public void onStrangerCartIconReponsed(Bitmap bitmap, int umid) {
		Logger.log("onStrangerCartIconReponsed");
	}

	@Override
	public void onFail(int cause) {
		Logger.log("onFail");
	}

	@Override
	public void onGetAllKindsUMuserResponsed(List<Object> arrayList) {
		Logger.log( "onGetAllKindsUMuserResponsed");
		// The raw-List double cast lets the Object list be iterated as MayKnowBean; an element of
		// any other type throws ClassCastException when the loop reaches it.
		for(MayKnowBean bean : (List<MayKnowBean>)(List)arrayList){
			Logger.log("umid:" + bean.getUmid() + "|cell:" + bean.getCell());
		}
	}

}
