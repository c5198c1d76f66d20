/*
 * Shows agenda content, passed under the TAG extra, in a PoorEdit view. The exported content is
 * returned under "retvalue" with RESULT_OK, then the screen finishes. This happens on a tap on the
 * root layout, on the editor's custom click, or on back press, so every exit returns the current
 * content.
 */
package cn.beldano.enterprise.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlxe.R;

import sun.bob.pooredit.PoorEdit;

public class AgendaViewActivity extends BaseActivity {
	public static final String TAG = "ExecutorViewTag";
	/**
	 * DATA holds the same key, "retvalue", that every exit path writes.
	 */
	public static final String DATA = "retvalue";
	private PoorEdit mPEditContent;
	private String showContent = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout(R.layout.activity_agenda_view);
		// This listener reads mPEditContent, which is assigned a few lines later; that is fine
		// because a click can only arrive after onCreate returns.
		findViewById(R.id.root_llayout_activity_agenda_view).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent();
				in.putExtra("retvalue",mPEditContent.exportMKContent());
				AgendaViewActivity.this.setResult(Activity.RESULT_OK, in);
                AgendaViewActivity.this.finish();
			}
		});
		mPEditContent = (PoorEdit) findViewById(R.id.pe_activity_agenda_view);
		mPEditContent.setBManager(true);
		mPEditContent.setCustomOnClickListener(new PoorEdit.CustomOnClickListener() {
			
			@Override
			public void onMyClick() {
				Intent in = new Intent();
				in.putExtra("retvalue",mPEditContent.exportMKContent());
				AgendaViewActivity.this.setResult(Activity.RESULT_OK, in);
                AgendaViewActivity.this.finish();
			}
		});
		// If the caller sets no TAG extra, this is null and null is what gets loaded.
		showContent = getIntent().getStringExtra(TAG);
		mPEditContent.loadMKContent(showContent,true);
	}
	@Override
	public void onBackPressed() {
		Intent in = new Intent();
		in.putExtra("retvalue",mPEditContent.exportMKContent());
		this.setResult(Activity.RESULT_OK, in);
        this.finish();
	}

}
