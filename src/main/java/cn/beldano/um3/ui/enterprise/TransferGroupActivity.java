/*
 * Lets the user pick one department from a fixed list of five names and return it to the calling
 * screen. The name passed in the "title" extra starts out selected. Item clicks keep exactly one
 * item selected. The confirm button returns the first selected name as "title" with RESULT_OK and
 * closes the screen.
 */
package cn.beldano.um3.ui.enterprise;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.um3.adapter.GroupAdapter;
import cn.beldano.um3.adapter.GroupItem;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class TransferGroupActivity extends BaseActivity{
	
	TitlePanel titleBar;
	ListView listView;
	
	GroupAdapter adapter;
	String title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the extra is absent this is null, and no item starts selected because equals(null)
		// is false.
		title = getIntent().getStringExtra("title");
		
		layout(R.layout.activity_transfer_group);
		titleBar = new TitlePanel(this);
		titleBar.setTtile("调动部门");
		titleBar.setRightTitle("确定");
		titleBar.doRight(true);
		titleBar.right.setOnClickListener(new TransferClickListener(this));
		
		listView = (ListView) view(R.id.list);
		
		String[] groups = new String[]{"飞鸽设计部","飞鸽研发部","UM设计部","UM研发部","商务部"};
		List<GroupItem> list = new ArrayList<GroupItem>();
		// Each name becomes one item, selected only when it equals the incoming title exactly.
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

	/** "确定" hands the chosen department's name back as "title". */
	static class TransferClickListener implements View.OnClickListener {
		final TransferGroupActivity act;

		TransferClickListener(TransferGroupActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// Returns the first selected item. If none is selected, no result is set, so the
			// caller receives the default cancelled result. The screen closes either way.
			for (int i = 0; i < act.adapter.getCount(); i++) {
				GroupItem item = (GroupItem) act.adapter.getItem(i);
				if (item.isSelected()) {
					act.setResult(RESULT_OK, new Intent().putExtra("title", item.getName()));
					break;
				}
			}
			act.finish();
		}
	}

	/** A click selects that department alone. */
	static class TransferItemClickListener implements AdapterView.OnItemClickListener {
		final TransferGroupActivity act;

		TransferItemClickListener(TransferGroupActivity act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clears every other item and selects the clicked position, so at most one department
			// is selected; notifyDataSetChanged redraws the list.
			for (int i = 0; i < act.adapter.getCount(); i++) {
				((GroupItem) act.adapter.getItem(i)).setSelected(i == position);
			}
			act.adapter.notifyDataSetChanged();
		}
	}
}
