/*
 * Log home screen. Its links either open the log list or start a new log. init, called once from
 * onCreate after the layout is set, wires every view: back, two entries to LXActivityLog with
 * category 0 or 1, a right-side text that only shows a toast, and three rows that open
 * LXActivityLogEdit. The lifecycle overrides only call super.
 */
package cn.beldano.umlx.ui.notepad;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlxe.R;

/**
 * 日志首页
 */
public class DailylogActivity extends BaseActivity {

	private TextView mTextBack;
	private TextView right_text_activity_dailylog;
	private RelativeLayout  mRLayoutOwn,mRLayoutOther;
	private RelativeLayout  mRLayoutDay,mRLayoutWeek,mRLayoutMonth;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dailylog);
		// Must follow setContentView; before it, findViewById finds none of these views.
		this.init(savedInstanceState);
	}
	
	private void init( Bundle savedInstanceState )
	{
		this.mTextBack				=		(TextView) this.findViewById( R.id.back_text_activity_dailylog );
		this.right_text_activity_dailylog				=		(TextView) this.findViewById( R.id.right_text_activity_dailylog );
		this.mRLayoutOwn			=		(RelativeLayout)this.findViewById(R.id.own_rlayout_activity_dailylog);
		this.mRLayoutOther			=		(RelativeLayout)this.findViewById(R.id.other_rlayout_activity_dailylog);
		this.mRLayoutDay			=		(RelativeLayout)this.findViewById(R.id.day_rlayout_activity_dailylog);
		this.mRLayoutWeek			=		(RelativeLayout)this.findViewById(R.id.week_rlayout_activity_dailylog);
		this.mRLayoutMonth			=		(RelativeLayout)this.findViewById(R.id.month_rlayout_activity_dailylog);
		this.mTextBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DailylogActivity.this.onBackPressed();
			}
		});
		this.mRLayoutOwn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the list through the context field inherited from BaseActivity, with
				// category 0 for this entry and 1 for the other entry below.
				Intent mIntent = new Intent( DailylogActivity.this.context ,LXActivityLog.class );
				mIntent.putExtra("category", 0);
				DailylogActivity.this.context.startActivity( mIntent );
			}
		});
		this.mRLayoutOther.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent( DailylogActivity.this.context ,LXActivityLog.class );
				mIntent.putExtra("category", 1);
				DailylogActivity.this.context.startActivity( mIntent );
			}
		});
		this.right_text_activity_dailylog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The right-side text starts nothing; it only shows this short toast.
				UIToolKit.showToastShort(DailylogActivity.this.context, "标准版暂不提供支持");
			}
		});
		// The rows map to dailylogtype 0 for day, 1 for week and 2 for month.
		this.mRLayoutDay.setOnClickListener(new CreateLogClickListener( 0 ) );
		this.mRLayoutWeek.setOnClickListener(new CreateLogClickListener( 1 ));
		this.mRLayoutMonth.setOnClickListener( new CreateLogClickListener( 2 ) );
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
	}
	
	/**
	 * One listener class serves all three rows; only the stored type differs between instances.
	 */
	private class CreateLogClickListener implements View.OnClickListener
	{
		private int mIDailylogType = 0;
		public CreateLogClickListener( int iDailylogType )
		{
			this.mIDailylogType = iDailylogType;
		}
		@Override
		public void onClick(View v) {
			Intent edit = new Intent( DailylogActivity.this.context , LXActivityLogEdit.class );
			// LXActivityLogEdit_TYPE is 1 for every row; only dailylogtype varies.
			edit.putExtra( "LXActivityLogEdit_TYPE" , 1);
			edit.putExtra("dailylogtype", this.mIDailylogType);
			DailylogActivity.this.context.startActivity( edit );
		}
	}
}
