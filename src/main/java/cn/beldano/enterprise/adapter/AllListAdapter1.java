/*
 * Adapts a list of staff members into rows of the shared query_list_item layout, hiding its title
 * bar and showing name, job (defaulting to a fixed member label) and company when present. Each
 * bind starts a background IconTask for the row's avatar and records it in iconTasks, so only the
 * newest task for a panel may draw its bitmap. Tapping a row opens the staff card through
 * MultiCardUtils with the same extras the mixed contact adapter uses for staff.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class AllListAdapter1 extends BaseAdapter{

	private List<StaffInfoBean> list = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	/**
	 * Weak keys let an entry disappear once its icon panel is no longer strongly referenced, so
	 * abandoned rows do not keep their tasks alive.
	 */
	private final Map<IconPanel, IconTask> iconTasks = new WeakHashMap<IconPanel, IconTask>();


	public AllListAdapter1(List<StaffInfoBean> list, Context context) {
		this.list = list;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int pos) {
		// No bounds guard, unlike getCount, which treats a null list as empty.
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@SuppressWarnings("null")
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.query_list_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (RelativeLayout) convertView.findViewById(R.id.content);
			holder.rl_title = (RelativeLayout) convertView.findViewById(R.id.rl_title);
			holder.icon = new IconPanel(convertView);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.company = (TextView) convertView.findViewById(R.id.company);
			holder.job = (TextView) convertView.findViewById(R.id.job);
			holder.iv_click = (CheckBox) convertView.findViewById(R.id.iv_click);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// This adapter shows no group titles, so a recycled row's title bar is always hidden.
		holder.rl_title.setVisibility(View.GONE);
		
		final StaffInfoBean s = list.get(pos);
		// Records this as the panel's newest task, so a result still pending for the row's
		// previous staff member is ignored.
		setIcon(holder.icon, s);
		holder.name.setText(s.getName());
		// An empty job falls back to the fixed member label.
		holder.job.setText(StringToolKit.notBlank(s.getJob()) ? s.getJob() : "成员");
		if (StringToolKit.isBlank(s.getScompany())) {
			holder.company.setVisibility(View.GONE);
		} else {
			holder.company.setText(s.getScompany());
			holder.company.setVisibility(View.VISIBLE);
		}
		

		holder.content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent pcard = new Intent(mContext, Personal_Card.class);
				pcard.putExtra(Personal_Card.TARGET, "enterprise");
				pcard.putExtra("phone",s.getPhone() );
				pcard.putExtra("clickgroupno", s.getGroupNo());
				pcard.putExtra("staff", s);
				pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
				// The last argument is false here, matching the staff branch of the mixed contact
				// adapter.
				MultiCardUtils.go(mContext, pcard, LXMultiCard.MultiCardType.Card,
						s.getName(), s.getPhone(), s.getUmid(), "enterprise", false);
			}
		});
		
		
		return convertView;
	}
	
	private class ViewHolder {
		public TextView title;
		public RelativeLayout content;
		public RelativeLayout rl_title;
		public IconPanel icon;
		public TextView name;
		public TextView company;
		public TextView job;
		public CheckBox iv_click;

	}

	/**
	 * Registers before execute so onPostExecute finds this task as the panel's current one.
	 */
	private void setIcon(IconPanel icon,StaffInfoBean staff) {
		IconTask task = new IconTask(icon,staff.getName());
		iconTasks.put(icon, task);
		task.execute(staff.getUmid());

	}

	private class IconTask extends AsyncTask<Integer, Void, Bitmap> {
		private IconPanel iconView;
		private String userName;

		public IconTask(IconPanel view,String userName) {
			this.iconView = view;
			this.userName = userName;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			// Runs off the main thread, since the loader call may block; params[0] is the staff
			// umid passed to execute.
			return MyApp.myApp.iconLoader.getIcon(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// Draws only while the activity is live and this is still the panel's latest task; a
			// null bitmap falls back to the name-based icon.
			if (AddressbookVMain.isActivityLive && iconView != null && iconTasks.get(iconView) == this) {
				if (bm != null) {
					iconView.setIcon(bm);
				} else {
					iconView.setIcon(this.userName);
				}
			}
		}

	}
}
