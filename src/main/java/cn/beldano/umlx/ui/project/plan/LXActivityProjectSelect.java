/*
 * Lets the user pick project plans from a list and hands the picked set back to the screen that
 * opened it. onCreate reads a SelectType extra, sets the layout, builds the title and list panels,
 * then loads the current organisation's plans and binds them to the adapter. The adapter receives
 * this activity through setActivity, and addCount, subCount and setCount keep the "已选 N 项" label
 * in step. The title's right button pushes adapter.select into the static act of
 * LXActivityTodoEdit or LXActivityProjectPlanEdit, chosen by the type, and closes the screen.
 */
package cn.beldano.umlx.ui.project.plan;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.ui.adapter.LXAdapterProjectSelect;
import cn.beldano.umlx.ui.todo.LXActivityTodoEdit;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.List;

public class LXActivityProjectSelect extends BaseActivity {

	public static final String TYPE="LXActivityProjectSelectTYPE";
	public static enum SelectType 
	{
		TodoEdit,ProjectPlanEdit
	}
	
	
	/**
	 * Chooses which editing screen receives the selection when the done button is tapped.
	 */
	SelectType type;
	
	LXAdapterProjectSelect adapter=null;
	TitlePanel tp=null;
	
	public Panel p=null;
	
	List<LXProjectPlanBean> data=new ArrayList<LXProjectPlanBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Read before super.onCreate so the mode can be logged.
		type=(SelectType) getIntent().getSerializableExtra(TYPE);
		Logger.i("LXActivityProjectSelect", "onCreate mode:"+type);
		super.onCreate(savedInstanceState);
		layout(R.layout.lx_activity_project_select);
		
		// Both panels are built after layout(), because Panel's field initialisers look views up
		// by id and need the layout already set.
		tp=new TitlePanel(this);
		p=new Panel(this);
		
		// Order matters: init calls setCount, which needs p, and buildData needs both p.list and
		// the rows that loadData just read.
		init();
		loadData();
		buildData();
	}
	
	public void init()
	{
		tp.setTtile("选择项目");
		tp.setRightTitle("完成");
		tp.right.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("incomplete-switch")
			@Override
			public void onClick(View arg0) {
				
				switch(type)
				{

					
					case TodoEdit:
						// The result travels through the caller's static act reference. If that is
						// null a toast is shown, and the screen still finishes either way.
						if(LXActivityTodoEdit.act!=null)
						{
							LXActivityTodoEdit.act.p.setFromProjectList(adapter.select);
						}
						else
							{
								UIToolKit.showToastShort(context, "调用源异常");
							}
						
						finish();
						
						break;
					
					case ProjectPlanEdit:
						
						if(LXActivityProjectPlanEdit.act!=null)
						{
							LXActivityProjectPlanEdit.act.p.setFromProjectList(adapter.select);
						}
						else
							{
								UIToolKit.showToastShort(context, "调用源异常");
							}
						
						finish();
						
						break;
				}
				
			}
		});
		
		// Starts the label at "已选 0 项".
		setCount(0);
	}
	
	public void loadData()
	{	
		int orgid=this.getCurOrgid_Base();
		// Current org's plans with type 0 whose status is not 1, newest edit first. This replaces
		// the list created at field initialisation.
		data=MyApp.db.findAllByWhere(LXProjectPlanBean.class, "orgid=="+orgid+" and type==0 and not status==1", "lasteditdate desc");
	}
	
	public void buildData()
	{
		// The adapter is created and attached once. Later calls only swap in the data and refresh
		// the list.
		if(adapter==null)
		{
			adapter=new LXAdapterProjectSelect(context);
			adapter.setActivity(this);
			p.list.setAdapter(adapter);
		}
		
		adapter.setData(data);
		adapter.notifyDataSetChanged();
	}
	
	public void addCount()
	{
		setCount(getCount()+1);
	}
	
	public void subCount()
	{
		setCount(getCount()-1);
	}
	
	/**
	 * Every count change goes through here, so the stored value and the tips text never drift
	 * apart.
	 */
	public void setCount(int count)
	{
		this.count=count;
		p.setTips(""+this.count);
	}
	
	private int count=0;
	
	public int getCount()
	{
		return count;
	}
	
	
	public class Panel extends BasePanel
	{

		ListView list=loadList(R.id.list);
		Button 
				btn_select=loadButton(R.id.select_btn),
				btn_tips=loadButton(R.id.select_tips);

		public Panel(Activity act) {
			super(act);
			setAction();
		}
		
		public void setAction()
		{
			
			
			btn_select.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// Toggles on the adapter's own flag. The button then shows the opposite
					// action, so its label always names what the next tap will do.
					if(adapter.isSelectAll)
					{
							setSelect(false);
							adapter.selectAll(false);
						
					}
					else
						{
							setSelect(true);
							adapter.selectAll(true);
							
						}
					adapter.notifyDataSetChanged();
				}
			});
			
		}
		public void setSelect(boolean b)
		{
			
			btn_select.setText(b?"取消全选":"全选");
		}
		
		public void setTips(String s)
		{
			text(btn_tips, "已选 "+s+" 项");
		}
		
	}

}
