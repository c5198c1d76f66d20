/*
 * Forwards the text of a circle, personal chat or enterprise notice message into one of four
 * editors: project plan, to-do, work log or note. onCreate builds the views and reads the content
 * once. Row taps keep at most one checkbox ticked through setCheckBoxState. The title bar's right
 * button opens the editor for the ticked box with the content attached, then finishes this page.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.notepad.LXActivityEdit;
import cn.beldano.umlx.ui.notepad.LXActivityLogEdit;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanEdit;
import cn.beldano.umlx.ui.todo.LXActivityTodoEdit;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 图文消息转发至工作日志，项目计划等
 */
public class AddMessageToSomeWhere extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Extra key under which the forwarded text is passed to the chosen editor.
	 */
	public static final String Transmit_content = "content" ;
	private RelativeLayout addMsgTo_ProjectPlan_layout;
	private RelativeLayout addMsgTo_ToDo_layout;
	private RelativeLayout addMsgTo_WorkLog_layout;
	private RelativeLayout addMsgTo_Note_layout;
	private CheckBox projectPlan_checkBox;
	private CheckBox toDo_checkBox;
	private CheckBox workLog_checkBox;
	private CheckBox note_checkBox;
	/**
	 * Maps each flag to its checkbox so the selection can be scanned and cleared by index.
	 */
	private HashMap<Integer, CheckBox> checkBoxMap = new HashMap<Integer, CheckBox>(4);
	/**
	 * These flags are compile-time constants, which jumpToSelectedActivity needs in order to use
	 * them as switch case labels.
	 */
	private final int ProjectPlan_flag = 0;
	private final int ToDo_flag = 1;
	private final int WorkLog_flag = 2;
	private final int Note_flag = 3;
	
	/**
	 * Stays null when the intent carries none of the three message types, which blocks forwarding.
	 */
	private String transmitContent = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initPageAndViews();
		transmitContent = getDataFromIntent();
	}

	private TitlePanel titlePanel;
	private void initPageAndViews() {
		layout(R.layout.addmessage_tosomewhere);
		if(titlePanel == null){
			titlePanel = new TitlePanel(this);
		}
		titlePanel.setTtile("添加到");
		titlePanel.setRightTitle("下一步");	
		addMsgTo_ProjectPlan_layout = (RelativeLayout)this.findViewById(R.id.addmessage_projectplan);
		addMsgTo_ToDo_layout = (RelativeLayout)this.findViewById(R.id.addmessage_todo);
		addMsgTo_WorkLog_layout = (RelativeLayout)this.findViewById(R.id.addmessage_worklog);
		addMsgTo_Note_layout = (RelativeLayout)this.findViewById(R.id.addmessage_note);
		projectPlan_checkBox = (CheckBox)this.findViewById(R.id.addmessage_projectplan_cb);
		toDo_checkBox = (CheckBox)this.findViewById(R.id.addmessage_todo_cb);
		workLog_checkBox = (CheckBox)this.findViewById(R.id.addmessage_worklog_cb);
		note_checkBox = (CheckBox)this.findViewById(R.id.addmessage_note_cb);
		checkBoxMap.put(ProjectPlan_flag, projectPlan_checkBox);
		checkBoxMap.put(ToDo_flag, toDo_checkBox);
		checkBoxMap.put(WorkLog_flag, workLog_checkBox);
		checkBoxMap.put(Note_flag, note_checkBox);
		addMsgTo_ProjectPlan_layout.setOnClickListener(this);
		addMsgTo_ToDo_layout.setOnClickListener(this);
		addMsgTo_WorkLog_layout.setOnClickListener(this);
		addMsgTo_Note_layout.setOnClickListener(this);
		titlePanel.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				jumpToSelectedActivity();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		checkBoxMap = null;
	}

	@Override
	public void onClick(View mView) {
		int id = mView.getId();
		if (id == R.id.addmessage_projectplan) {
			setCheckBoxState(ProjectPlan_flag, projectPlan_checkBox);		
		} else if (id == R.id.addmessage_todo) {
			setCheckBoxState(ToDo_flag, toDo_checkBox);			
		} else if (id == R.id.addmessage_worklog) {
			setCheckBoxState(WorkLog_flag, workLog_checkBox);			
		} else if (id == R.id.addmessage_note) {
			setCheckBoxState(Note_flag, note_checkBox);
		}
	}
	
//只允许有一个具体的功能转发
	private void setCheckBoxState(int index, CheckBox checkBox){
		// Ticking a box first unticks every other box; unticking needs no clearing. The box is
		// then toggled, so tapping the ticked row leaves nothing selected. The map lookup returns
		// the same box that onClick passes, so the second setChecked repeats the first.
		if(!checkBox.isChecked()){
			for(Map.Entry<Integer, CheckBox> event : checkBoxMap.entrySet()){
				if(index != event.getKey())
					if(event.getValue().isChecked())
						event.getValue().setChecked(false);
			}
		}
		if(checkBox.isChecked()){
			checkBox.setChecked(false);
			checkBoxMap.get(index).setChecked(false);
		}
		else{
			checkBox.setChecked(true);
			checkBoxMap.get(index).setChecked(true);
		}

	}
	
	/**
	 * Returns the key of the first ticked box in map order, or -1 when none is ticked; with the
	 * single-selection rule, at most one matches when changes come through setCheckBoxState.
	 */
	private int getSelectedCheckBoxIndex(){
		int index = -1;
		for(Map.Entry<Integer, CheckBox> event : checkBoxMap.entrySet()){
			if(event.getValue().isChecked()) return event.getKey();
		}
		return index;
	}
	
//跳转后关闭当前Activity
	private void jumpToSelectedActivity(){	
		// Empty or missing content shows a toast and stays on the page.
		if(transmitContent == null || "".equals(transmitContent)){
			UIToolKit.showToastShort(context, "无转发内容");
		}else{
			int key = getSelectedCheckBoxIndex();
			// With no box ticked, the button does nothing.
			if(key != -1){
				Intent addIntent = new Intent();
				switch(key){
				 // Project plan and to-do editors get an add-type enum extra, while work log and
				 // note get the integer 1 under their own keys.
				 case ProjectPlan_flag: 
					 addIntent.setClass(context, LXActivityProjectPlanEdit.class);
					 addIntent.putExtra("LXActivityProjectPlanEditType", LXActivityProjectPlanEdit.EditType.add);
					 break;
				 case ToDo_flag: 
					 addIntent.setClass(context, LXActivityTodoEdit.class);
					 addIntent.putExtra("LXActivityTodoEditType", LXActivityTodoEdit.ToDoEditType.add);
					 break;
				 case WorkLog_flag: 
					 addIntent.setClass(context, LXActivityLogEdit.class);
					 addIntent.putExtra("LXActivityLogEdit_TYPE", 1);
					 break;
				 case Note_flag: 
					 addIntent.setClass(context, LXActivityEdit.class);
					 addIntent.putExtra("LXActivityEdit_TYPE", 1);
					 break;
				}			
				addIntent.putExtra(Transmit_content, transmitContent);
				startActivity(addIntent);
				// Finishing after the launch removes this page from the back stack.
				finish();
			}
		}
	}
	
	/**
	 * Checks the three extras in fixed order, circle message first, then personal chat, then
	 * enterprise notice, and takes the content of the first one present; later extras are ignored
	 * once one is found.
	 */
	private String getDataFromIntent(){
		String content = null;  
		CircleMessage circleMsg = (CircleMessage) this.getIntent().getSerializableExtra(
				"CircleChatMsgToAdd");
		if(circleMsg != null){
			content = circleMsg.getContent();
		}
		else{
			MessageDetail txsms = (MessageDetail) this.getIntent().getSerializableExtra(
						"PersonalChatMsgToAdd");
			if(txsms != null){
				content = txsms.content();
			}
			else{
				ENoticeMsgBean msg = (ENoticeMsgBean) this.getIntent().getSerializableExtra(
						"EnterpriseNoticeMsgToAdd");
				if(msg != null){
					content = msg.getContent();
				}
			}
		}
		return content;
	}
}
