/*
 * A menu screen whose rows and header texts share one click listener that branches on the clicked
 * view's id. The back text closes the screen and the right header text only shows a short toast.
 * Two rows open the waiting and handled task lists. Three rows open the to-do editor in add mode,
 * differing only in the type number they pass. initview must run before setAction, because
 * setAction calls methods on the fields that initview fills.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlx.ui.todo.LXActivityTodoEdit;
import cn.beldano.umlxe.R;

public class WorkTaskMainActivity extends BaseActivity {
	private WorkTaskMainActivity act;
	private RelativeLayout rl_waithandle,rl_okhandle,rl_important_task,rl_ordinary_task,rl_general_task;
	private TextView back_text_activity_worktaskmain,right_text_activity_dailylog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worktaskmain);
		act=this;
		initview();
		setAction();
		
		
	}
	private void setAction() {
		rl_waithandle.setOnClickListener(listener);
		rl_okhandle.setOnClickListener(listener);
		rl_important_task.setOnClickListener(listener);
		rl_ordinary_task.setOnClickListener(listener);
		rl_general_task.setOnClickListener(listener);
		back_text_activity_worktaskmain.setOnClickListener(listener);
		right_text_activity_dailylog.setOnClickListener(listener);
	}

	private void initview() {
		rl_waithandle=(RelativeLayout) findViewById(R.id.rl_waithandle);
		rl_okhandle=(RelativeLayout) findViewById(R.id.rl_okhandle);
		rl_important_task=(RelativeLayout) findViewById(R.id.rl_important_task);
		rl_ordinary_task=(RelativeLayout) findViewById(R.id.rl_ordinary_task);
		rl_general_task=(RelativeLayout) findViewById(R.id.rl_general_task);
		back_text_activity_worktaskmain=(TextView) findViewById(R.id.back_text_activity_worktaskmain);
		right_text_activity_dailylog=(TextView) findViewById(R.id.right_text_activity_dailylog);
	};
	
	/**
	 * Each click is matched against the seven ids in turn, and a view matching none of them is
	 * ignored.
	 */
	private View.OnClickListener listener=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id =v.getId();
			if (id==R.id.right_text_activity_dailylog) {
				// Shows a short toast saying the standard edition does not support this, rather
				// than opening another screen.
				UIToolKit.showToastShort(context, "标准版暂不提供支持");
			}else if (id==R.id.back_text_activity_worktaskmain) {
				onBackPressed();
			}else if (id==R.id.rl_waithandle) {
				Intent wait=new Intent(context, WorkTaskWaitHandleActivity.class);
				startActivity(wait);
				
			}else if (id==R.id.rl_okhandle) {
				Intent ok=new Intent(context, WorkTaskOkHandleActivity.class);
				startActivity(ok);
			}else if (id==R.id.rl_important_task) {
				// Each of the three task rows passes the add edit type plus a "type" extra: 1 for
				// important, 2 for ordinary, 3 for general. For example, tapping rl_ordinary_task
				// opens the editor with type 2.
				Intent important=new Intent(context,LXActivityTodoEdit.class);
				important.putExtra("LXActivityTodoEditType", LXActivityTodoEdit.ToDoEditType.add);
				important.putExtra("type", 1);
				startActivity(important);
				
			}else if (id==R.id.rl_ordinary_task) {
				Intent ordinary=new Intent(context, LXActivityTodoEdit.class);
				ordinary.putExtra("LXActivityTodoEditType", LXActivityTodoEdit.ToDoEditType.add);
				ordinary.putExtra("type", 2);
				startActivity(ordinary);
				
			}else if (id==R.id.rl_general_task) {
				Intent general=new Intent(context, LXActivityTodoEdit.class);
				general.putExtra("LXActivityTodoEditType", LXActivityTodoEdit.ToDoEditType.add);
				general.putExtra("type", 3);
				startActivity(general);
			}
			
		}
	};

	
}
