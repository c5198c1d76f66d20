/*
 * Shows and changes the nearby-search radius, which is held in the static
 * CrmNearbyActivity.distance as a metre string. initview turns the current value into a label. A
 * tap on the distance row opens a CrmSelectDistanceDialog whose five options each write the new
 * value back and update the label. Leaving through back or the title's left button reports
 * RESULT_OK. The chosen value travels through the static field, not through the result.
 */
package cn.beldano.enterprise.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.view.CrmSelectDistanceDialog;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

/**
 * 筛选周边
 */
public class SelectDistanceActivity extends BaseActivity implements View.OnClickListener {
	
	private TitlePanel tp;
	private SelectDistanceActivity act;
	private RelativeLayout rl_distance;
	private TextView tv_distance;
	private CrmSelectDistanceDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_distance_activity);
		act = this;
		initview();
		setAction();
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed, which finishes the activity; no data
		// Intent is attached.
		setResult(RESULT_OK);
		super.onBackPressed();
		finish();
	}

	private void setAction() {
		rl_distance.setOnClickListener(this);
		tv_distance.setOnClickListener(this);
		tp.left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void initview() {
		tp = new TitlePanel(act);
		tp.setTtile("筛选周边");
		rl_distance = (RelativeLayout) findViewById(R.id.rl_distance);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		// distance must be non-null here, because equals is called on it. Five values are
		// recognised; for example, "300" shows "300m" and "1000" shows "1km". Any other value
		// leaves the layout's default text.
		if(CrmNearbyActivity.distance.equals("300")) {
			tv_distance.setText("300m");
		}else if(CrmNearbyActivity.distance.equals("500")) {
			tv_distance.setText("500m");
		}else if(CrmNearbyActivity.distance.equals("1000")) {
			tv_distance.setText("1km");
		}else if(CrmNearbyActivity.distance.equals("3000")) {
			tv_distance.setText("3km");
		}else if(CrmNearbyActivity.distance.equals("5000")) {
			tv_distance.setText("5km");
		}
		
	}

	@Override
	public void onClick(View v) {
		// Only the row's id opens the dialog. A new dialog is built on each tap, and all five
		// listeners are attached before show.
		if (v.getId() == R.id.rl_distance) {
			dialog = new CrmSelectDistanceDialog(context);
			TextView tv_threehundred = dialog.getthreehundred();
			tv_threehundred.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Writes the static field first so the nearby screen sees the choice, then
					// updates the label to match.
					CrmNearbyActivity.distance = "300";
					tv_distance.setText("300m");
					dialog.dismiss();
				}
			});
			TextView tv_fivehundred = dialog.getfivehundred();
			tv_fivehundred.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CrmNearbyActivity.distance = "500";
					tv_distance.setText("500m");
					dialog.dismiss();
				}
			});
			TextView tv_onethousand = dialog.getonethousand();
			tv_onethousand.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CrmNearbyActivity.distance = "1000";
					tv_distance.setText("1km");
					dialog.dismiss();
				}
			});
			TextView tv_threethousand = dialog.getthreethousand();
			tv_threethousand.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CrmNearbyActivity.distance = "3000";
					tv_distance.setText("3km");
					dialog.dismiss();
				}
			});
			TextView tv_fivethousand = dialog.getfivethousand();
			tv_fivethousand.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CrmNearbyActivity.distance = "5000";
					tv_distance.setText("5km");
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

}
