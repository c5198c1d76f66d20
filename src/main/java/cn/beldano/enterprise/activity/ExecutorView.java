/*
 * Shows a one-row list built from the "ExecutorViewTag" intent extra, with ExecutorAdapter drawing
 * the single-element array and ExecutorItemClickListener handling taps on it.
 */
package cn.beldano.enterprise.activity;

import android.os.Bundle;
import android.widget.ListView;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlxe.R;

public class ExecutorView extends BaseActivity {

	private String executorTag = "";
	private ListView listView = null ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.project_todo_executor_view);
		listView = (ListView) findViewById(R.id.content_listView);
		executorTag = getIntent().getStringExtra("ExecutorViewTag");
		// If the extra is missing, the array still has one row, holding null.
		String[] list = {executorTag} ;
		listView.setAdapter(new ExecutorAdapter(ExecutorView.this, list));
		listView.setOnItemClickListener(new ExecutorItemClickListener(ExecutorView.this));
	}
}
