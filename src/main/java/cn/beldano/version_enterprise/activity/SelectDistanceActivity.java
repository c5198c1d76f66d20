/*
 * Screen for choosing the nearby-search radius. It shows CrmNearbyActivity.searchRadius as a label
 * and opens a five-option DistanceDialog when the row is tapped. Each option has its own listener
 * class bound to this activity, and leaving with back reports RESULT_OK.
 */
package cn.beldano.version_enterprise.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;
import cn.beldano.version_enterprise.view.DistanceDialog;

public class SelectDistanceActivity extends BaseActivity implements View.OnClickListener{
	
	private TitleBar titleBar;
	private SelectDistanceActivity self;
	private RelativeLayout distanceLayout;
	TextView distanceText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_distance_activity);
		self = this;
		initViews();
		bindListeners();
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed so the calling screen receives RESULT_OK.
		this.setResult(Activity.RESULT_OK);
		super.onBackPressed();
		finish();
	}

	private void bindListeners() {
		distanceLayout.setOnClickListener(this);
		// tv_distance has no case in onClick, so tapping the label falls to default and does
		// nothing.
		distanceText.setOnClickListener(this);
		titleBar.leftButton.setOnClickListener(new DistanceBackListener(this));
	}
	
	private void initViews() {
		titleBar = new TitleBar(self);
		titleBar.setTitle("筛选周边");
		
		distanceLayout = (RelativeLayout) findViewById(R.id.rl_distance);
		distanceText = (TextView) findViewById(R.id.tv_distance);
		// Maps metre strings to labels, for example "1000" to "1km". Any other value leaves the
		// layout's own text.
		if (CrmNearbyActivity.searchRadius.equals("300")) {
			distanceText.setText("300m");
		}else if (CrmNearbyActivity.searchRadius.equals("500")) {
			distanceText.setText("500m");
		}else if (CrmNearbyActivity.searchRadius.equals("1000")) {
			distanceText.setText("1km");
		}else if (CrmNearbyActivity.searchRadius.equals("3000")) {
			distanceText.setText("3km");
		}else if (CrmNearbyActivity.searchRadius.equals("5000")) {
			distanceText.setText("5km");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_distance:
				// A new dialog is built on every tap. The field keeps only the most recent one.
				distanceDialog = new DistanceDialog(activityContext);
				distanceDialog.getFirstOption().setOnClickListener(new DistanceOptionListener1(this));
				distanceDialog.getSecondOption().setOnClickListener(new DistanceOptionListener2(this));
				distanceDialog.getThirdOption().setOnClickListener(new DistanceOptionListener3(this));
				distanceDialog.getFourthOption().setOnClickListener(new DistanceOptionListener4(this));
				distanceDialog.getFifthOption().setOnClickListener(new DistanceOptionListener5(this));
				distanceDialog.show();
				break;

			default:
				break;
		}
	}
	DistanceDialog distanceDialog;
}
