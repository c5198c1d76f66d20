/*
 * Lets the user pick reminder lead times from the six fixed labels in reminderOptions. On creation
 * it reads the current choice from the "RESULT" extra, a comma-separated list of labels or "无" for
 * none, and marks matches in the parallel 0/1 array selected before showing the options in a grid.
 * Pressing the title bar's left button joins the marked labels back into the same form and returns
 * them as an activity result under "RESULT".
 */
package cn.beldano.version_enterprise.calendar.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;

import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

public class ChooseTips extends BaseActivity implements View.OnClickListener{

	public static final String[] reminderOptions = {"15分钟", "30分钟", "1小时", "3小时", "1天", "3天"};
	private GridView optionGrid;
	LayoutInflater inflater;
	private TitleBar titleBar;
	/**
	 * One entry per reminderOptions label, 1 when that label is chosen.
	 */
	int[] selected;
	TipGridAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setupViews();
		this.setupTitleBar();
	}
	
	private void setupViews(){
		setContentView(R.layout.agenda_tip_grid);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//设置标题栏
		titleBar = new TitleBar(this);
		titleBar.setTitle("提醒");
		titleBar.setRightText("保存");
		selected = new int[]{0, 0, 0, 0, 0, 0};
		Intent intent = this.getIntent();
		if (intent != null) {
			String tips = intent.getStringExtra("RESULT"); //15分钟,30分钟
			boolean hasTips = DateRangeUtils.isNotEmpty(tips);
			if (hasTips && !tips.equals("无")) {
				int lenOpt = reminderOptions.length;
				// A single label is trimmed before matching; in the comma branch each piece is
				// matched as is, so spaces after commas stop a match.
				if (!tips.contains(",")) {
					for (int i = 0; i < lenOpt; ++i) {
						if (tips.trim().equals(reminderOptions[i])) {
							selected[i] = 1;
							break;
						}
					}
				} else {
					String[] tipArr = tips.split(",");
					int lenTips = tipArr == null ? 0 : tipArr.length;
					if (lenTips > 0) {
						for (int i = 0; i < lenTips; ++i) {
							for (int j = 0; j < lenOpt; ++j) {
								if (tipArr[i].equals(reminderOptions[j])) {
									selected[j] = 1;
									break;
								}
							}
						}
					}
				}
			}
		}
		optionGrid = (GridView)findViewById(R.id.menuGrid);
		adapter = new TipGridAdapter(this, reminderOptions);
		optionGrid.setAdapter(adapter);
		optionGrid.setOnItemClickListener(new TipItemClickListener(this));
	}

	private void setupTitleBar() {
		//返回
		titleBar.setRightButtonVisible(false);
		titleBar.setLeftButtonVisible(true);
		titleBar.leftButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlebar_left_button: {
				int count = selected.length;
				StringBuilder tips = new StringBuilder("");
				for (int i = 0; i < count; ++i) {
					if (selected[i] == 1) {
						tips.append(reminderOptions[i]).append(",");
					}
				}
				Intent intent = new Intent();
				String result = tips.toString();
				// Drops the trailing comma; with nothing selected the result is "无", which the
				// parsing above treats as no reminders.
				result = DateRangeUtils.isNotEmpty(result)
							? result.substring(0, result.length() - 1)
							: "无";
				intent.putExtra("RESULT", result);
				// -1 is Activity.RESULT_OK.
				this.setResult(-1, intent);
				finish();
			} break;
		}
	}
}
