/*
 * Lets the user pick one destination (plan, to-do, work log or notepad) for message text forwarded
 * from a group chat, personal chat or enterprise notice, then opens that editor with the text.
 * onCreate builds the views, routes each row's tap to this activity and reads the content from the
 * launching Intent once. Row taps go through selectItem, which keeps at most one of the four
 * checkboxes checked. goToEditor then reads the checked type, picks the editor class and extra,
 * and finishes this screen.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.enterprise.notice.ENoticeMsgBean;
import cn.beldano.um3.toolKits.ToastUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlx.ui.notepad.LXActivityEdit;
import cn.beldano.umlx.ui.notepad.LXActivityLogEdit;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanEdit;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanEdit.EditType;
import cn.beldano.umlx.ui.todo.LXActivityTodoEdit;
import cn.beldano.umlx.ui.todo.LXActivityTodoEdit.ToDoEditType;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 消息添加，选择触发到哪里的转发处理界面
 * 
 * 可能有的方面：
 * 计划、待办事宜、工作日志、记事本
 * 
 * @ClassName: AddMessageToSomeWhere 
 */
public class AddMessageToSomeWhere extends BaseActivity implements View.OnClickListener{
	
	private TitleBar titleBar;
	
	private RelativeLayout projectPlanLayout;		// 计划
	private RelativeLayout todoLayout;				// 待办事宜
	private RelativeLayout worklogLayout;			// 工作日志
	private RelativeLayout noteLayout;				// 记事本
	
	private CheckBox projectPlanCheckBox;		// projectPlanLayout's checkbox
	private CheckBox todoCheckBox;				// todoLayout's checkbox
	private CheckBox worklogCheckBox;			// worklogLayout's checkbox
	private CheckBox noteCheckBox;				// noteLayout's checkbox
	
	/**
	 * Maps each type constant to its checkbox so selectItem and getCheckedIndex can scan all four
	 * rows in one loop.
	 */
	private HashMap<Integer,CheckBox> checkBoxes = new HashMap<Integer,CheckBox>(4);
	
	/**
	 * Used both as keys into checkBoxes and as case labels in goToEditor, which is why they must
	 * stay distinct compile-time constants.
	 */
	private final int typeProjectPlan = 0;		// 计划
	private final int typeTodo = 1;				// 待办事宜
	private final int typeWorklog = 2;			// 工作日志
	private final int typeNote = 3;				// 记事本
	
	/**
	 * Set once in onCreate; stays null when the Intent carried none of the three message extras.
	 */
	private String transmitContent = null;		// 需要转发的内容
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
		
		// Read after the views exist; goToEditor stops with a toast while this is null or empty.
		transmitContent = loadTransmitContent();
	}
	
	private void initViews(){
		
		setContentLayout(R.layout.addmessage_tosomewhere);
		// Reuses a title bar that is already set instead of building a second one.
		if (this.titleBar == null) {
			this.titleBar = new TitleBar(this);
		}
		this.titleBar.setTitle("添加到");
		this.titleBar.setRightText("下一步");
		
		projectPlanLayout = (RelativeLayout) findViewById(R.id.addmessage_projectplan);
		todoLayout = (RelativeLayout) findViewById(R.id.addmessage_todo);
		worklogLayout = (RelativeLayout) findViewById(R.id.addmessage_worklog);
		noteLayout = (RelativeLayout) findViewById(R.id.addmessage_note);
		
		projectPlanCheckBox = (CheckBox) findViewById(R.id.addmessage_projectplan_cb);
		todoCheckBox = (CheckBox) findViewById(R.id.addmessage_todo_cb);
		worklogCheckBox = (CheckBox) findViewById(R.id.addmessage_worklog_cb);
		noteCheckBox = (CheckBox) findViewById(R.id.addmessage_note_cb);
		
		checkBoxes.put(typeProjectPlan, projectPlanCheckBox);
		checkBoxes.put(typeTodo, todoCheckBox);
		checkBoxes.put(typeWorklog, worklogCheckBox);
		checkBoxes.put(typeNote, noteCheckBox);
		
		projectPlanLayout.setOnClickListener(this);
		todoLayout.setOnClickListener(this);
		worklogLayout.setOnClickListener(this);
		noteLayout.setOnClickListener(this);
		
		titleBar.rightButton.setOnClickListener(new NextClickListener(this));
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
		
		checkBoxes = null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addmessage_projectplan:		// 计划
			
			selectItem(typeProjectPlan, projectPlanCheckBox);
			
			break;
		case R.id.addmessage_todo:				// 待办事宜
			
			selectItem(typeTodo, todoCheckBox);
			
			break;
		case R.id.addmessage_worklog:			// 工作日志
			
			selectItem(typeWorklog, worklogCheckBox);
			
			break;
		case R.id.addmessage_note:				// 记事本
			
			selectItem(typeNote, noteCheckBox);
			
			break;

		default:
			break;
		}
	}
	
	private void selectItem(int type,CheckBox checkBox){
		
		// Only when the tapped box is about to become checked are the other boxes cleared, which
		// keeps at most one box checked.
		if(!checkBox.isChecked()){		// 如果本身没有选中，则检测其他选项
			for (Map.Entry<Integer, CheckBox> entry : checkBoxes.entrySet()) {
				
				if(type == entry.getKey()){		// 跳过本身
					continue;
				}
				
				if (entry.getValue().isChecked()) {
					entry.getValue().setChecked(false);		// 取消其他选项的选中
				}
				
			}
		}
		
		// Toggles the tapped box. For example, tapping the work-log row while the plan box is
		// checked first clears plan, then checks work log; tapping work log again unchecks it,
		// leaving none checked.
		if(checkBox.isChecked()){
			checkBox.setChecked(false);
			checkBoxes.get(type).setChecked(false);
		}else{
			checkBox.setChecked(true);
			checkBoxes.get(type).setChecked(true);
		}
	}
	
	/**
	 * 获取当前选中索引，没有选中时返回 -1
	 * @Title: getCheckedIndex 
	 */
	private int getCheckedIndex(){
		
		// Returns the first checked key in HashMap order; since selectItem allows at most one
		// checked box, that order does not change the result.
		for (Map.Entry<Integer, CheckBox> entry : checkBoxes.entrySet()) {
			if (entry.getValue().isChecked()) {
				return entry.getKey();
			}
		}
		return -1;
	}
	
	/**
	 * 跳转对应的编辑界面
	 * @Title: goToEditor 
	 */
	final void goToEditor(){
		
		if(transmitContent == null || "".equals(transmitContent)){
			ToastUtils.show(context, "无转发内容");
			return;
		}
		
		int checkedIndex = getCheckedIndex();
		
		// Nothing chosen: returns without feedback and the screen stays open.
		if(checkedIndex == -1){
			return;
		}
		
		Intent i = new Intent();
		// For example, with the work-log box checked, checkedIndex is 2, so LXActivityLogEdit
		// opens with LXActivityLogEdit_TYPE set to 1.
		switch (checkedIndex) {
		case typeProjectPlan:		// 计划
			
			i.setClass(context, LXActivityProjectPlanEdit.class);
			i.putExtra("LXActivityProjectPlanEditType", EditType.add);
			
			break;
		case typeTodo:				// 待办事宜
			
			i.setClass(context, LXActivityTodoEdit.class);
			i.putExtra("LXActivityTodoEditType", ToDoEditType.add);
			
			break;
		case typeWorklog:			// 工作日志
			
			i.setClass(context, LXActivityLogEdit.class);
			i.putExtra("LXActivityLogEdit_TYPE", 1);
			
			break;
		case typeNote:				// 记事本
			
			i.setClass(context, LXActivityEdit.class);
			i.putExtra("LXActivityEdit_TYPE", 1);
			
			break;

		default:
			break;
		}
		
		// Every destination receives the text under the same Transmit_content key.
		i.putExtra("Transmit_content", transmitContent);
		this.startActivity(i);
		
		// Closes the chooser so going back from the editor skips it.
		finish();
	}
	
	/**
	 * 加载需要转发的内容
	 * @Title: loadTransmitContent 
	 */
	private String loadTransmitContent(){
		
		String content = null;
		
		// 群聊
		CircleMessage cMsg = (CircleMessage) getIntent().getSerializableExtra("CircleChatMsgToAdd");
		// Checks the extras in a fixed priority: group chat first, then personal chat, then
		// enterprise notice; the first one present wins.
		if (cMsg != null) {
			content = cMsg.getContent();
		}else {
			
			// 个人聊天
			MessageDetail pMsg = (MessageDetail) getIntent().getSerializableExtra("PersonalChatMsgToAdd");
			if (pMsg != null) {
				content = pMsg.getContent();
			}else {
				
				// 企业通知
				ENoticeMsgBean eMsg = (ENoticeMsgBean) getIntent().getSerializableExtra("EnterpriseNoticeMsgToAdd");
				if (eMsg != null) {
					content = eMsg.getContent();
				}
			}
		}
		
		return content;
	}
	
}
