/*
 * Adapts a mixed list of personal contacts (User), company staff (StaffInfoBean) and customers
 * (CrmPersonBean) into rows of one layout, with a group title shown on the first row of each run
 * of the same type. getView binds each row by type, while isNeedTitle, getPinnedHeaderState,
 * isMove and configurePinnedHeader compare neighbouring items to place the inline titles and drive
 * the pinned header of PinnedHeaderListView. Each group has one shared hide flag, toggled by any
 * row's checkbox; the checkbox calls notifyDataSetChanged so every row of that type collapses or
 * reappears. Staff avatars load in the background through IconTask, and the iconTasks map keeps
 * only the newest task per icon panel so a recycled row never shows a stale picture.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.AddressbookVMain;
import cn.beldano.enterprise.activity.PinnedHeaderListView;
import cn.beldano.enterprise.db.bean.CrmPersonBean;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.User;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllListAdapter extends BaseAdapter implements
		AbsListView.OnScrollListener, PinnedHeaderListView.PinnedHeaderAdapter {

	/**
	 * Backing list; the constructor filters it in place, so it holds only the three supported
	 * types.
	 */
	private List<Object> list = null;

	private Context mContext = null;

	private LayoutInflater mInflater = null;
	
	/**
	 * Read once in the constructor and used as the title of the staff group, both inline and in
	 * the pinned header.
	 */
	private String curOrgName = "";
	
	private final String PerosnContact = "个人通讯录";
	
	private final String CrmContact = "我的客户";
	
	/**
	 * One flag per group, shared by every row of that type: true collapses the content view of all
	 * those rows.
	 */
	private boolean NotUser = false;
	
	private boolean NotStaff = false;
	
	private boolean NotCrm = false;
	
	/**
	 * Latest icon task per panel; IconTask.onPostExecute applies its bitmap only while it is still
	 * the entry for its panel.
	 */
	private final Map<IconPanel, IconTask> iconTasks = new HashMap<IconPanel, IconTask>();

	public AllListAdapter(List<Object> list, Context context) {
		// Runs before the list is stored, and removes entries from the caller's own list object.
		checkData(list);
		this.list = list;
		this.mContext = context;
		this.curOrgName = MyApp.myApp.getOrgName();
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int pos) {
		// Past the end this yields null instead of throwing, which isNeedTitle relies on when it
		// checks neighbours.
		return list != null && pos < getCount() ? list.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Passes the first visible position so the list can reposition its pinned header on every
		// scroll step.
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).controlPinnedHeader(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The keyboard closes as soon as the user starts dragging the list.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			InputMethodManager inputManager = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// A keyboard the user opened explicitly stays open.
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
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
		
		// Only the three handled types can be here, because checkData removed everything else from
		// the list.
		final Object obj = getItem(pos);
		
		if (obj instanceof User) {
			if(NotUser){
				holder.content.setVisibility(View.GONE);
			}else{
				holder.content.setVisibility(View.VISIBLE);
			}		
			final User user = (User) obj;
			// Drops any pending staff-avatar task for this recycled panel so its late result
			// cannot overwrite this contact's name icon.
			iconTasks.remove(holder.icon);
			holder.icon.setIcon(user.name() + "");
			holder.name.setText(user.name() + "");
			holder.company.setVisibility(View.GONE);
			holder.job.setText("");
			
			if(isNeedTitle(pos)){
				holder.title.setText(PerosnContact);
				holder.rl_title.setVisibility(View.VISIBLE);
			}else{
				holder.rl_title.setVisibility(View.GONE);
			}
			
			holder.content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent pcard = new Intent(mContext, Personal_Card.class);
					pcard.putExtra(Personal_Card.TARGET, "addressbookactivity");
					pcard.putExtra("LXMultiCardPathName", "通讯录");
					pcard.putExtra("data", (User)obj);
					// Uses the first non-null of umer1, umer2, umer3 for the card's key and id, in
					// that order.
					if(user.umer1()!=null){						
						MultiCardUtils.goCard(mContext, pcard, user.name()+"", user.umer1().key(), user.umer1().UMId());
					}else if(user.umer2()!=null){
						MultiCardUtils.goCard(mContext, pcard, user.name()+"", user.umer2().key(), user.umer2().UMId());
					}else{
						MultiCardUtils.goCard(mContext, pcard, user.name()+"", user.umer3().key(), user.umer3().UMId());
					}
				}
			});
		} else if (obj instanceof StaffInfoBean) {
			if(NotStaff){
				holder.content.setVisibility(View.GONE);
			}else{
				holder.content.setVisibility(View.VISIBLE);
			}
			final StaffInfoBean s = (StaffInfoBean) obj;
			// Starts an asynchronous load keyed by the staff umid; the name-based icon is the
			// fallback when no bitmap comes back.
			setIcon(holder.icon, s);
			holder.name.setText(s.getName());
			holder.job.setText(StringToolKit.notBlank(s.getJob()) ? s.getJob() : "成员");
			if (StringToolKit.isBlank(s.getScompany())) {
				holder.company.setVisibility(View.GONE);
			} else {
				holder.company.setText(s.getScompany());
				holder.company.setVisibility(View.VISIBLE);
			}
			
			if(isNeedTitle(pos)){
				holder.title.setText(curOrgName);
				holder.rl_title.setVisibility(View.VISIBLE);
			}else{
				holder.rl_title.setVisibility(View.GONE);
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
					MultiCardUtils.go(mContext, pcard, LXMultiCard.MultiCardType.Card,
							s.getName(), s.getPhone(), s.getUmid(), "enterprise", false);
				}
			});
			
		} else if (obj instanceof CrmPersonBean) {
			if(NotCrm){
				holder.content.setVisibility(View.GONE);
			}else{
				holder.content.setVisibility(View.VISIBLE);
			}
			final CrmPersonBean crm = (CrmPersonBean) obj;
			iconTasks.remove(holder.icon);
			holder.icon.setIcon(crm.getName(),30);
			holder.name.setText(crm.getName());
			holder.job.setText("客户");
			if (StringToolKit.isBlank(crm.getCompany())) {
				holder.company.setVisibility(View.GONE);
			} else {
				holder.company.setText(crm.getCompany());
				holder.company.setVisibility(View.VISIBLE);
			}
			
			if(isNeedTitle(pos)){
				holder.title.setText(CrmContact);
				holder.rl_title.setVisibility(View.VISIBLE);
			}else{
				holder.rl_title.setVisibility(View.GONE);
			}
			
			holder.content.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Show the customer as a staff card
					StaffInfoBean s = new StaffInfoBean();
					s.setName(crm.getName());
					s.setTel(crm.getTel());
					s.setPhone(crm.getPhone());
					s.setGroupNo(crm.getDeptNo());
					s.setEnterpriseId(crm.getOrgId());
					s.setScompany(crm.getCompany());
					s.setEmail(crm.getEmail());
					s.setAddress(crm.getAddress());
					
					Intent pcard = new Intent(mContext, Personal_Card.class);
					pcard.putExtra(Personal_Card.TARGET, "enterprise");
					pcard.putExtra("phone", s.getPhone());
					pcard.putExtra("clickgroupno", s.getGroupNo());
					pcard.putExtra("staff", s);
					pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
					
					MultiCardUtils.go(mContext, pcard, LXMultiCard.MultiCardType.Card,
							s.getName(), s.getPhone(), s.getUmid(), "enterprise", true);
				}
			});

		}
		
		// The old listener is removed first: setChecked on a recycled row would otherwise fire the
		// previous row's listener and flip that row's group flag.
		holder.iv_click.setOnCheckedChangeListener(null);
		// Shows the group's hide flag; anything that is neither User nor StaffInfoBean reads
		// NotCrm.
		holder.iv_click.setChecked(obj instanceof User ? NotUser : obj instanceof StaffInfoBean ? NotStaff : NotCrm);
		holder.iv_click.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean iSCheck) {
				if(iSCheck){
					if(obj instanceof User){
						NotUser = true;
					}else if(obj instanceof StaffInfoBean){
						NotStaff = true;
					}else{
						NotCrm = true;
					}
				}else{
					if(obj instanceof User){
						NotUser = false;
					}else if(obj instanceof StaffInfoBean){
						NotStaff = false;
					}else{
						NotCrm = false;
					}
				}
				// Rebinds every row so all rows of the toggled group pick up the new visibility.
				notifyDataSetChanged();
			}
		});
		
		
		return convertView;
	}
	
	
	/**
	 * True at position 0 and wherever the item's type differs from the one before it. For [User,
	 * User, Staff], positions 0 and 2 get a title and position 1 does not.
	 */
	private boolean isNeedTitle(int pos){
		boolean need = true;
		if(pos != 0){
			if(pos< 0){
				need =  false;
			}else{
				Object CurObj = getItem(pos);
				Object PreObj = getItem(pos -1);
				if(CurObj == null || PreObj == null){
					need =  false;
				}else{
					if(CurObj instanceof User){
						if(PreObj instanceof User){
							need =  false;
						}
					}else if(CurObj instanceof StaffInfoBean){
						if(PreObj instanceof StaffInfoBean){
							need =  false;
						}
					}else if(CurObj instanceof CrmPersonBean){
						if(PreObj instanceof CrmPersonBean){
							need =  false;
						}
					}else{
						need =  false;
					}
				}
			}
		}
		return need;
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
	 * The task is registered before execute so its onPostExecute check finds itself as the panel's
	 * current task.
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
			return MyApp.myApp.iconLoader.getIcon(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// Skips the result when the activity is gone or when a newer bind replaced this task
			// for the same panel.
			if (AddressbookVMain.isActivityLive && iconView != null && iconTasks.get(iconView) == this) {
				if (bm != null) {
					iconView.setIcon(bm);
				} else {
					iconView.setIcon(this.userName);
				}
			}
		}

	}

	@Override
	public int getPinnedHeaderState(int position) {
		// Empty list or negative position returns 0; otherwise 2 when this item ends its group and
		// 1 when it does not.
		if (getCount() == 0 || position < 0) {
			return 0;
		}
		return isMove(position) ? 2 : 1;
	}

	@Override
	public void configurePinnedHeader(View headerView, int position,int alpaha) {

		// Picks the header text from the item's type; when curOrgName is empty the staff header
		// text is left as it was.
		Object obj = list.get(position);
		String headerValue = "";
		if (obj instanceof User) {
			headerValue = PerosnContact;
		} else if (obj instanceof StaffInfoBean) {
			headerValue = curOrgName;
		}else if (obj instanceof CrmPersonBean) {
			headerValue = CrmContact;
		}
		
		if (!TextUtils.isEmpty(headerValue)) {
			TextView headerTextView = (TextView) headerView
					.findViewById(R.id.header);
			headerTextView.setText(headerValue);
		}
	}

	/**
	 * True when the next item belongs to another group. For [User, Staff], pos 0 gives true; the
	 * last item always gives false.
	 */
	private boolean isMove(int pos) {
		if(pos + 1 < list.size()){
			Object CurObj = list.get(pos);
			Object NextObj = list.get(pos + 1);
			if (CurObj == null || NextObj == null) {
				return false;
			}
			if (CurObj instanceof User) {
				return !(NextObj instanceof User);
			} else if (CurObj instanceof StaffInfoBean) {
				return !(NextObj instanceof StaffInfoBean);
			}else if(CurObj instanceof CrmPersonBean){
				return !(NextObj instanceof CrmPersonBean);
			}
		}
		return false;
	}

	/**
	 * Removes every entry that is not one of the three handled types. After a removal, i and size
	 * both step back so the item that shifted into slot i is checked too. For [User, "x", Staff],
	 * "x" is removed at i=1, i returns to 0, and Staff is then checked at i=1.
	 */
	private void checkData(List<Object> data) {

		if (data != null) {
			int size = data.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					Object obj = data.get(i);
					if (obj instanceof StaffInfoBean || obj instanceof User||obj instanceof CrmPersonBean) {
					} else {
						data.remove(i);
						i--;
						size--;
					}
				}
			}
		}
	}
}
