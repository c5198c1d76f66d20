package cn.beldano.umlx.ui.todo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import cn.beldano.um3.adapter.TodoListSelectAdapter;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlxe.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** 选择工作任务 */
public class LXActivityTodoSelect extends BaseActivity implements TodoListSelectAdapter.ICheckEventListener {

	private TitlePanel tp;
	private ListView mTodoList;
	private TodoListSelectAdapter mTodoListSelectAdapter;
	private List<LXTodoBean> mTodoListData = new ArrayList<LXTodoBean>();
	private Button mBtnSelect, mBtnTips;
	/**
	 * Number of rows currently checked. It is compared with the list size to choose between
	 * select-all and clear-all.
	 */
	private int mNCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lx_activity_todo_select);
		initView();
	}

	private void initView() {
		tp = new TitlePanel(this);
		tp.setTtile("选择任务");
		tp.setRightTitle("确定");
		tp.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Refuses to finish while nothing is checked.
					if(mNCount <= 0) {
						UIToolKit.showToastShort(context, "请先选择任务");
					} else {
						Intent mIntent = new Intent();
						// The full list is sent, not only the checked rows, so checked rows are
						// told apart only by each bean's selected flag.
						mIntent.putExtra("list", (Serializable)mTodoListData);
						setResult(Activity.RESULT_OK, mIntent);
						finish();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		mBtnSelect = (Button) findViewById(R.id.select_btn_activity_todo_select);
		mBtnSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean b = false;
				// Toggle: when every row is already counted, clear all, otherwise select all. With
				// 5 rows and 2 checked, a press gives 5 and a second press gives 0. On an empty
				// list 0 equals 0, so a press always clears.
				if(getNCount() == mTodoListData.size()) {
					setNCount(0);
					b = false;
				} else {
					setNCount(mTodoListData.size());
					b = true;
				}
				setSelectAll(b);
				// 更新文字
				mBtnTips.setText("已选 " + getNCount() + " 项");
				// 更新adapter
				mTodoListSelectAdapter.notifyDataSetChanged();
			}
		});
		mBtnTips = (Button) findViewById(R.id.select_tips_btn_activity_todo_select);
		mTodoList = (ListView) findViewById(R.id.list_activity_todo_select);
		mTodoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LXTodoBean todoBean = mTodoListData.get(position);
				boolean b = !todoBean.isSelected();
				todoBean.setSelected(b);
				// Updates the visible row's checkbox directly through its view holder instead of
				// redrawing the list; onCheckListener then moves the count.
				TodoListSelectAdapter.ViewHolder viewHolder = (TodoListSelectAdapter.ViewHolder) view.getTag();
				viewHolder.mCheckBox.setChecked(b);
				onCheckListener(todoBean.isSelected());
			}
		});
		initAdapter();
	}
	
	 @Override
	 protected void onResume() {
	  super.onResume();
	  updateAdapter();
	 }
	 
	 @Override
	 protected void onDestroy() {
	  super.onDestroy();
	 }
	 
	 @Override
	 protected void onPause() {
	  super.onPause();
	 }
	 
	 private void initAdapter() {
	  mTodoListSelectAdapter = new TodoListSelectAdapter(this, 0, mTodoListData, this);
	  mTodoList.setAdapter(mTodoListSelectAdapter);
	 }

	 private void updateAdapter() {
	      mTodoListData.clear();

	      // Reloads on every resume, so earlier checks are dropped. Rows with status 1 are left
	      // out and the newest come first.
	      List<LXTodoBean> list = MyApp.db.findAllByWhere(LXTodoBean.class, "orgid = " + orgid + " and not status = 1", "createdate desc");

	      if(list != null && list.size() > 0) {
	    	  mTodoListData.addAll(list);
	      }
	      
	      mTodoListSelectAdapter.notifyDataSetChanged();
	      // The reloaded rows start unselected, so the selection count starts again from zero.
	      setNCount(0);
	      // With an empty list the count and size are both 0, so the button reads as clear-all.
	      setSelect(getNCount() == mTodoListData.size());
	      mBtnTips.setText("已选 " + getNCount() + " 项");
	 }
	 
	 public int getNCount() {
		 return mNCount;
	 }
	 
	 public void setNCount(int nCount) {
		 this.mNCount = nCount;
	 }
	 
	 @Override
	public void onCheckListener(boolean isCheck) {
		if(isCheck) {
			setNCount(getNCount() + 1);
		} else {
			setNCount(getNCount() - 1);
		}
		setSelect(getNCount() == mTodoListData.size());
		mBtnTips.setText("已选 " + getNCount() + " 项");
	}
	 
	public void setSelect(boolean flag) {
		mBtnSelect.setText(flag ? "取消全选" : "全选");
	}
	
	public void setSelectAll(boolean isSelected) {
		for(int i=0; i < mTodoListData.size(); i++) {
			mTodoListData.get(i).setSelected(isSelected);
		}
		setSelect(isSelected);
	}
	 
}
