/*
 * Lets the user choose one of four importance levels (0 to 3) with a radio group and returns the
 * choice to the caller. The incoming "important" extra preselects a button, and each check change
 * stores its level. The save button returns the level under the same key with RESULT_OK, while the
 * left button finishes without setting a result.
 */
package cn.beldano.um3.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

public class LabelSelectActivity extends BaseActivity {

	private TitlePanel mTitlePanel;
	RadioGroup mGroupLevel;
	/**
	 * Level of the checked button (none 0, a 1, b 2, c 3), which is the value returned on save.
	 */
	int mNImportantId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_label_select);

		initView();
		initData();
	}

	private void initView() {

		mTitlePanel = new TitlePanel(this);

		mGroupLevel = (RadioGroup) findViewById(R.id.level_group_activity_label_select);
		// Installed in initView, before initData calls check, so the preselection also sets
		// mNImportantId through this callback.
		mGroupLevel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				if (checkedId == R.id.none_level_radio_activity_label_select) {

					mNImportantId = 0;
				} else if (checkedId == R.id.a_level_radio_activity_label_select) {

					mNImportantId = 1;
				} else if (checkedId == R.id.b_level_radio_activity_label_select) {

					mNImportantId = 2;
				} else if (checkedId == R.id.c_level_radio_activity_label_select) {

					mNImportantId = 3;
				}
			}
		});

	}

	private void initData() {

		mTitlePanel.setTtile("标签");
		mTitlePanel.left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		mTitlePanel.setRightTitle("保存");
		mTitlePanel.right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				intent.putExtra("important", mNImportantId);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// A value outside 0 to 3 checks no button but is kept and returned unchanged on save.
		mNImportantId = getIntent().getIntExtra("important", 0);
		switch (mNImportantId) {

		case 0:

			mGroupLevel.check(R.id.none_level_radio_activity_label_select);
			break;

		case 1:

			mGroupLevel.check(R.id.a_level_radio_activity_label_select);
			break;

		case 2:

			mGroupLevel.check(R.id.b_level_radio_activity_label_select);
			break;

		case 3:

			mGroupLevel.check(R.id.c_level_radio_activity_label_select);
			break;

		default:
			break;
		}
	}
}
