package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.umlx.ui.project.plan.LXActivityProjectPlanEdit;
import cn.beldano.umlxe.R;

/**
 * Menu screen whose eleven clickable views share one listener, which dispatches on the view id to
 * open a plan screen, go back, or show a toast.
 */
public class LXActivityProjectPlanMain extends BaseActivity {
	
	/**
	 * Filled by initview from the layout; each stays null until then.
	 */
	private RelativeLayout rl_doing_plan,rl_done_plan,rl_look_plan,rl_week_plan,rl_month_plan,rl_quarter_plan,rl_project_plan,rl_year_plan,rl_other_plan;
	private TextView back_text_activity_projectmain,right_text_activity_projectmain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initview, because findViewById only searches the inflated content and
		// would return null here otherwise.
		setContentView(R.layout.activity_projectplanmain);
		initview();
		// Runs after initview so the fields are no longer null; calling setListeners first would
		// throw a NullPointerException.
		setAction();
	}
	
	/**
	 * Every view gets the same listener instance, so adding a view means registering it here and
	 * adding an id branch in onClick.
	 */
	private void setAction() {
		rl_doing_plan.setOnClickListener(listener);
		rl_done_plan.setOnClickListener(listener);
		rl_look_plan.setOnClickListener(listener);
		rl_week_plan.setOnClickListener(listener);
		rl_month_plan.setOnClickListener(listener);
		rl_quarter_plan.setOnClickListener(listener);
		rl_project_plan.setOnClickListener(listener);
		rl_year_plan.setOnClickListener(listener);
		rl_other_plan.setOnClickListener(listener);
		back_text_activity_projectmain.setOnClickListener(listener);
		right_text_activity_projectmain.setOnClickListener(listener);
	}

	/**
	 * The casts assume each id is a RelativeLayout or TextView in activity_projectplanmain; a
	 * different widget type there would cause a ClassCastException.
	 */
	private void initview() {
		rl_doing_plan = (RelativeLayout) this.findViewById(R.id.rl_doing_plan);
		rl_done_plan = (RelativeLayout) this.findViewById(R.id.rl_done_plan);
		rl_look_plan = (RelativeLayout) this.findViewById(R.id.rl_look_plan);
		rl_week_plan = (RelativeLayout) this.findViewById(R.id.rl_week_plan);
		rl_month_plan = (RelativeLayout) this.findViewById(R.id.rl_month_plan);
		rl_quarter_plan = (RelativeLayout) this.findViewById(R.id.rl_quarter_plan);
		rl_project_plan = (RelativeLayout) this.findViewById(R.id.rl_project_plan);
		rl_year_plan = (RelativeLayout) this.findViewById(R.id.rl_year_plan);
		rl_other_plan = (RelativeLayout) this.findViewById(R.id.rl_other_plan);
		back_text_activity_projectmain = (TextView) this.findViewById(R.id.back_text_activity_projectmain);
		right_text_activity_projectmain = (TextView) this.findViewById(R.id.right_text_activity_projectmain);
	}
	
	/**
	 * Initialized as a field, so it already exists when onCreate calls setAction.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Views are told apart by resource id alone; an id with no matching branch does
			// nothing.
			int id = v.getId();
			if(id == R.id.right_text_activity_projectmain){
				// The right-hand text opens no screen and only shows a short toast.
				UIToolKit.showToastShort(context, "标准版暂不提供支持");
				
			}else if(id == R.id.back_text_activity_projectmain){
				// Uses the activity's back handling rather than finish, so any onBackPressed
				// override in the hierarchy still applies.
				LXActivityProjectPlanMain.this.onBackPressed();
				
			}else if(id == R.id.rl_doing_plan){
				// The first three entries open their own activities with no extras.
				Intent doing = new Intent(context,ProjectPlanDoingActivity.class);
				startActivity(doing);
				
			}else if(id == R.id.rl_done_plan){
				Intent done = new Intent(context,ProjectPlanDoneActivity.class);
				startActivity(done);
				
			}else if(id == R.id.rl_look_plan){
				Intent look = new Intent(context,ProjectPlanLookActivity.class);
				startActivity(look);
				
			}else if(id == R.id.rl_week_plan){
				// The remaining entries all open the same edit screen in add mode, differing only
				// in the int under "type"; the week entry sends 1.
				Intent week = new Intent(context,LXActivityProjectPlanEdit.class);
				week.putExtra("LXActivityProjectPlanEditType", LXActivityProjectPlanEdit.EditType.add);
				week.putExtra("type", 1);
				startActivity(week);
			
			}else if(id == R.id.rl_month_plan){
				Intent month = new Intent(context,LXActivityProjectPlanEdit.class);
				month.putExtra("LXActivityProjectPlanEditType", LXActivityProjectPlanEdit.EditType.add);
				month.putExtra("type", 2);
				startActivity(month);
			
			}else if(id == R.id.rl_quarter_plan){
				Intent quarter = new Intent(context,LXActivityProjectPlanEdit.class);

				quarter.putExtra("LXActivityProjectPlanEditType", LXActivityProjectPlanEdit.EditType.add);
				quarter.putExtra("type", 3);
				startActivity(quarter);
			
			}else if(id == R.id.rl_project_plan){
				Intent project = new Intent(context,LXActivityProjectPlanEdit.class);
				project.putExtra("LXActivityProjectPlanEditType", LXActivityProjectPlanEdit.EditType.add);
				// The project entry sends 0, not the next number after quarter's 3, so the order
				// of the values does not follow the order of the branches.
				project.putExtra("type", 0);
				startActivity(project);
				
			}else if(id == R.id.rl_year_plan){
				Intent year = new Intent(context,LXActivityProjectPlanEdit.class);
				year.putExtra("LXActivityProjectPlanEditType", LXActivityProjectPlanEdit.EditType.add);
				year.putExtra("type", 4);
				startActivity(year);
			
			}else if(id == R.id.rl_other_plan){
				Intent other = new Intent(context,LXActivityProjectPlanEdit.class);
				other.putExtra("LXActivityProjectPlanEditType", LXActivityProjectPlanEdit.EditType.add);
				// The other entry sends 5, the highest value used here. Together the six entries
				// send 0 to 5, each value once.
				other.putExtra("type", 5);
				startActivity(other);
			
			}
		}
		
	};
}
