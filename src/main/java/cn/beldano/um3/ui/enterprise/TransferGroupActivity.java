package cn.beldano.um3.ui.enterprise;

import android.os.Bundle;
import android.widget.ListView;

import cn.beldano.um3.adapter.GroupAdapter;
import cn.beldano.um3.adapter.GroupItem;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class TransferGroupActivity extends BaseActivity{
	
	TitleBar titleBar;
	ListView listView;
	
	GroupAdapter adapter;
	String title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		title = getIntent().getStringExtra("title");
		
		setContentLayout(R.layout.activity_transfer_group);
		titleBar = new TitleBar(this);
		titleBar.setTitle("调动部门");
		titleBar.setRightText("确定");
		titleBar.rightButton.setOnClickListener(new TransferClickListener(this));
		
		listView = (ListView) findView(R.id.list);
		
		String[] groups = new String[]{"飞鸽设计部","飞鸽研发部","UM设计部","UM研发部","商务部"};
		List<GroupItem> list = new ArrayList<GroupItem>();
		for(String name:groups){
			GroupItem item = new GroupItem();
			item.setName(name);
			if(name.equals(title)){
				item.setSelected(true);
				
			}
			else{
				item.setSelected(false);
			}
			list.add(item);
		}
		adapter = new GroupAdapter(context, list);
		listView.setAdapter(adapter);
		
		//listen
		listView.setOnItemClickListener(new TransferItemClickListener(this));
		
	}
}
