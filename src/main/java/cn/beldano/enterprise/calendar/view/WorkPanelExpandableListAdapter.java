/*
 * Feeds an ExpandableListView with a work panel of two groups, uncompleted and completed items,
 * each row being one record of a different kind such as a customer, a CRM message, a sign record,
 * an agenda, a note, a log, a to-do or a project plan. The caller supplies the rows as a nested
 * list, and initData builds the two group titles from string resources. getGroupView draws the
 * titles with an expand arrow and an empty-group message. getChildView reads each row's category
 * tag and casts its payload to the matching bean type to fill a recycled row layout.
 */
package cn.beldano.enterprise.calendar.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.db.bean.CrmMember;
import cn.beldano.enterprise.db.bean.CrmMessage;
import cn.beldano.enterprise.db.bean.SignWorkRecordBean;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlx.bean.notepad.LXLogBean;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanBean;
import cn.beldano.umlx.bean.project.plan.LXProjectPlanCommitDetail;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlx.enums.WorkPanelCategory;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkPanelExpandableListAdapter extends BaseExpandableListAdapter{
	private LayoutInflater m_inflater;
	/**
	 * Outer list is indexed by group position, so index 0 holds uncompleted rows and index 1
	 * completed rows. Each child is itself a List<Object>: index 0 a WorkPanelCategory, index 1
	 * the category label text, index 2 the bean, and index 3 an optional related bean.
	 */
	private List<List<Object>> m_data;
	/**
	 * One map per group, keyed by "name_text_grouplist_resource" to the title text; its size alone
	 * sets getGroupCount, which is 2 after initData.
	 */
	private List<? extends Map<String, ?>>  m_groupData;
	private Context m_context;
	/**
	 * Id of the signed-in user, read once at construction; getChildView compares it with an
	 * agenda's creator to decide whether the warn icon appears.
	 */
	private int m_myUmid=0;

	public WorkPanelExpandableListAdapter(Context context,
			List<List<Object>> data) {
		m_inflater = LayoutInflater.from(context);
		this.m_data = data;
		this.m_context = context;
		m_myUmid=DataManager.getInstance().mySelf().UMId();
		// initData reads m_context for the string resources, so it has to run after the context
		// field is assigned above.
		initData();
	}

	public List<List<Object>> getData(){
		return this.m_data;
	}
	/**
	 * Only swaps the reference. The new list still needs at least one inner list per group,
	 * because getChildrenCount indexes it by group position.
	 */
	public void setData(List<List<Object>> data){
		this.m_data = data;
	}
	/**
	 * Group order here fixes the meaning of group positions: 0 is the uncompleted title and 1 the
	 * completed title, matching the empty messages chosen in getGroupView.
	 */
	public void initData(){
		ArrayList<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		Map<String, String> m_groupMap = new HashMap<String, String>();
		m_groupMap.put("name_text_grouplist_resource", m_context.getString(R.string.today_uncompleted));
		groupData.add(m_groupMap);
		// A fresh map is needed for the second group; reusing the first would make both entries
		// share one map and show the same title.
		m_groupMap = new HashMap<String, String>();
		m_groupMap.put("name_text_grouplist_resource", m_context.getString(R.string.today_completed));
		groupData.add(m_groupMap);
		m_groupData = groupData;
	}
	@Override
	public int getGroupCount() {
		return m_groupData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Assumes m_data has an inner list for every group; with fewer lists, get throws
		// IndexOutOfBoundsException.
		return m_data.get(groupPosition).size();

	}

	@Override
	public Object getGroup(int groupPosition) {
		return m_groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return m_data.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v;
		// Inflates only when there is no recycled view; a reused view keeps whatever state the
		// last bind left on it.
		if (convertView == null) {
			v = m_inflater.inflate(R.layout.grouplist_resource, parent, false);
		} else {
			v = convertView;
		}

		// Hidden at the start of every bind because a recycled group view may still show the empty
		// message from another group.
		v.findViewById(R.id.empty_text_grouplist_resource).setVisibility(View.GONE);
		if (isExpanded) {
			((ImageView)v.findViewById(R.id.arrow_img_grouplist_resource)).setImageResource(R.drawable.collapse);
			// The empty message appears only for an expanded group with no children; a collapsed
			// group shows just the expansion arrow.
			if(getChildrenCount(groupPosition) <= 0){
				if(groupPosition == 0)
					((TextView)v.findViewById(R.id.empty_text_grouplist_resource)).setText("当前没有未办事项");
				else if(groupPosition == 1)
					((TextView)v.findViewById(R.id.empty_text_grouplist_resource)).setText("当前没有已办事项");
				v.findViewById(R.id.empty_text_grouplist_resource).setVisibility(View.VISIBLE);
			}
		} else
			((ImageView)v.findViewById(R.id.arrow_img_grouplist_resource)).setImageResource(R.drawable.expansion);

		bindView(v, m_groupData.get(groupPosition),
				new String[] { "name_text_grouplist_resource" },
				new int[] { R.id.name_text_grouplist_resource });

		return v;
	}

	/**
	 * Pairs from[i] with to[i] by index, so both arrays must line up; a view id not found in the
	 * layout is skipped, and each value is cast to String.
	 */
	private void bindView(View view, Map<String, ?> data, String from[],
			int to[]) {
		int len = to.length;
		for (int i = 0; i < len; ++i) {
			TextView v = (TextView) view.findViewById(to[i]);
			if (v != null)
				v.setText((String) data.get(from[i]));
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// First use of a row view: the looked-up children are cached in a ViewHolder stored as
			// the view's tag, so later binds skip findViewById.
			convertView = m_inflater.inflate(R.layout.workpanel_listview_item,
					null);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.category = (TextView) convertView
					.findViewById(R.id.category_text_workpanel_item);
			holder.info = (TextView) convertView.findViewById(R.id.info);
			holder.divider = (TextView) convertView
					.findViewById(R.id.divider_text_workpanel_item);
			holder.warnImg = (ImageView) convertView.findViewById(R.id.warnImg);
			holder.localStatusImg = (ImageView) convertView.findViewById(R.id.localstatus);
			holder.from = (TextView) convertView.findViewById(R.id.from);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Reset on every bind because a recycled row may have shown these icons for another
		// category. Only the sign, agenda and note cases turn the local status icon back on, and
		// only an agenda can show the warn icon.
		holder.warnImg.setVisibility(View.GONE);
		holder.localStatusImg.setVisibility(View.GONE);
		holder.divider.setVisibility(View.VISIBLE);
		if (isLastChild)
			holder.divider.setVisibility(View.GONE);

		// Positions outside the data return the row with only the resets above applied, without
		// binding any content.
		if (null == m_data || m_data.size() <= groupPosition)
			return convertView;

		List<Object> childData = m_data.get(groupPosition);
		if (null == childData || childData.size() <= childPosition)
			return convertView;

		List<Object> data = (List<Object>) childData.get(childPosition);
		String timeStr = "";
		// The category decides how index 2 is cast. A bean of a different type than the case
		// expects throws ClassCastException.
		WorkPanelCategory category = (WorkPanelCategory) data.get(0);
		switch (category) {
			case CUSTOMER_NEW: {
				CrmMember cust = (CrmMember) data.get(2);
				timeStr = timeToHHmm(cust.getCreatedate());
				holder.time.setText(timeStr);
				holder.category.setText((String) data.get(1));
				holder.info.setText(cust.getUmname());
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_customer);
			}
			break;
			case RECORD_NEW: {
				CrmMessage record = (CrmMessage) data.get(2);
				timeStr = timeToHHmm(record.getCreatedate());
				holder.time.setText(timeStr);
				holder.category.setText((String) data.get(1));
				// Index 3 holds the owning customer, whose name is shown in brackets before the
				// message. A record whose customer was not found (e.g. deleted) has no index 3.
				String strContent = record.getMsg();
				if (data.size() > 3) {
					strContent = "[" + ((CrmMember) data.get(3)).getUmname() + "] " + strContent;
				}
				holder.info.setText(strContent);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_customer);
			}
			break;
			case SIGNWORK: {
				SignWorkRecordBean sign = (SignWorkRecordBean) data.get(2);
				timeStr = timeToHHmm(sign.getDate());
				holder.time.setText(timeStr);
				String strCategory = "";
				// Types come in pairs per activity, and type 8 stands alone. A type outside 0..8
				// leaves the text empty.
				switch (sign.getType()) {
					case 0:
					case 1:
						strCategory = "工作考勤";
						break;
					case 2:
					case 3:
						strCategory = "森林防火";
						break;
					case 4:
					case 5:
						strCategory = "值班";
						break;
					case 6:
					case 7:
						strCategory = "午餐";
						break;
					case 8:
						strCategory = "我的足迹";
						break;
				}
				// Even types are sign-in, odd types sign-out; type 8 is a trace with no suffix
				if (sign.getType() == 0 || sign.getType() == 2
						|| sign.getType() == 4 || sign.getType() ==6) {
					strCategory += "-签到 ";
				}else if(sign.getType() != 8){
					strCategory += "-签退 ";
				}
				holder.category.setText(strCategory);
				// Address and remark are concatenated as they are; a null value renders as the
				// text "null".
				String strContent = "[位置：" + sign.getAddress() + "] [备注："
						+ sign.getRemark() + "] ";
				holder.info.setText(strContent);
				holder.img.setVisibility(View.VISIBLE);
				if (sign.getType() == 8) {
					holder.img.setImageResource(R.drawable.workspace_trace);
					}else{
					holder.img.setImageResource(R.drawable.workspace_signwork);
					}

				holder.localStatusImg.setVisibility(View.VISIBLE);
				// A true local status shows notepad_icon and a false one shows the local mark; the
				// agenda and note cases below use the same mapping.
				if (sign.isLocalStatus()) {
					holder.localStatusImg.setImageResource(R.drawable.notepad_icon);
				} else {
					holder.localStatusImg.setImageResource(R.drawable.notepad_local_mark);
				}
			}
			break;
			// Completed and pending agendas share one binding; their difference only shows through
			// the label at index 1.
			case NETAGENDA_COMPLETION:
			case NETAGENDA_TODO: {
				AgendaBean agenda = (AgendaBean) data.get(2);
				// A non-blank extra1 text replaces the formatted start time in the time column.
				if (StringToolKit.notBlank(agenda.getExtra1())) {
					timeStr = agenda.getExtra1();
				} else {
					timeStr = timeToHHmm(agenda.getStartdate());
				}

				holder.time.setText(timeStr);
				holder.category.setText((String) data.get(1));
				holder.info.setText(agenda.getSmsg());
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_agenda);
				// The warn icon appears only on agendas this user created that also carry
				// non-blank warn tips.
				if (agenda.getCreateumid() == m_myUmid
						&& StringToolKit.notBlank(agenda.getWarnTips())) {
					holder.warnImg.setVisibility(View.VISIBLE);
				}

				holder.localStatusImg.setVisibility(View.VISIBLE);
				if (agenda.isLocalStatus()) {
					holder.localStatusImg.setImageResource(R.drawable.notepad_icon);
				} else {
					holder.localStatusImg.setImageResource(R.drawable.notepad_local_mark);
				}
			}
			break;
			case CLOUDNOTE_NEW: {
				NotePadBean note = (NotePadBean) data.get(2);
				timeStr = timeToHHmm(note.getCreateDate());
				holder.time.setText(timeStr);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_note);
				holder.category.setText((String) data.get(1));
				holder.info.setText(note.getTitle());

				holder.localStatusImg.setVisibility(View.VISIBLE);
				if (note.getLocalStatus()) {
					holder.localStatusImg.setImageResource(R.drawable.notepad_icon);
				} else {
					holder.localStatusImg.setImageResource(R.drawable.notepad_local_mark);
				}
			}
			break;
			case WORKLOG_NEW: {
				LXLogBean log = (LXLogBean) data.get(2);
				timeStr = timeToHHmm(log.getCreateDate());
				holder.time.setText(timeStr);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_log);
				holder.category.setText((String) data.get(1));
				holder.info.setText(log.getTitle());
			}
			break;
			case TODO_COMPLETION: {
				LXTodoBean todo = (LXTodoBean) data.get(2);
				if (category == WorkPanelCategory.TODO_NEW) {
					timeStr = timeToHHmm(todo.getCreatedate());
				} else {
					timeStr = "今日";
				}

				holder.time.setText(timeStr);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_todo);
				holder.category.setText((String) data.get(1));
				holder.info.setText(todo.getSname());
			}
			break;
			case TODO_TODO: {
				LXTodoBean todo = (LXTodoBean) data.get(2);
				if (category == WorkPanelCategory.TODO_NEW) {
					timeStr = timeToHHmm(todo.getCreatedate());
				} else {
					timeStr = "今日";
				}

				holder.time.setText(timeStr);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_todo);
				holder.category.setText((String) data.get(1));
				holder.info.setText(todo.getSname());
			}
			break;
			// An executed to-do needs its parent LXTodoBean at index 3. The info reads like
			// "[Report] drafted:50%", built from the parent name, the commit message and the
			// completion rate.
			case TODO_EXECUTE: {
				LXToDoCommitDetailBean todoExecute = (LXToDoCommitDetailBean) data
						.get(2);
				timeStr = timeToHHmm(todoExecute.getCommittedate());
				holder.time.setText(timeStr);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_todo);
				holder.category.setText((String) data.get(1));
				holder.info.setText("[" + ((LXTodoBean) data.get(3)).getSname()
						+ "] " + todoExecute.getMsg() + ":"
						+ todoExecute.getCompletionrate() + "%");
			}
			break;
			case TODO_NEW: {
				LXTodoBean todo = (LXTodoBean) data.get(2);
				// Only here does the test match, so new to-dos show their creation time as HH:mm.
				if (category == WorkPanelCategory.TODO_NEW) {
					timeStr = timeToHHmm(todo.getCreatedate());
				} else {
					timeStr = "今日";
				}

				holder.time.setText(timeStr);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_todo);
				holder.category.setText((String) data.get(1));
				holder.info.setText(todo.getSname());
			}
			break;
			// Same layout as the to-do commit, but index 3 must be the parent LXProjectPlanBean,
			// and the message comes from getSmsg.
			case PLAN_EXECUTE: {
				LXProjectPlanCommitDetail planExecute = (LXProjectPlanCommitDetail) data
						.get(2);
				timeStr = timeToHHmm(planExecute.getCommittedate());
				holder.time.setText(timeStr);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_plan);
				holder.category.setText((String) data.get(1));
				holder.info.setText("[" + ((LXProjectPlanBean) data.get(3)).getSname()
						+ "] " + planExecute.getSmsg() + ":"
						+ planExecute.getCompletionrate() + "%");
			}
			break;
			case PLAN_COMPLETION: {
				LXProjectPlanBean plan = (LXProjectPlanBean) data.get(2);
				// In the completed and pending plan cases the PLAN_NEW test is false, so those
				// rows show 今日; only the PLAN_NEW case formats the creation time.
				if (category == WorkPanelCategory.PLAN_NEW) {
					timeStr = timeToHHmm(plan.getCreatedate());
				} else {
					timeStr = "今日";
				}

				holder.time.setText(timeStr);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_plan);
				holder.category.setText((String) data.get(1));
				holder.info.setText(plan.getSname());
			}
			break;
			case PLAN_TODO: {
				LXProjectPlanBean plan = (LXProjectPlanBean) data.get(2);
				if (category == WorkPanelCategory.PLAN_NEW) {
					timeStr = timeToHHmm(plan.getCreatedate());
				} else {
					timeStr = "今日";
				}

				holder.time.setText(timeStr);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_plan);
				holder.category.setText((String) data.get(1));
				holder.info.setText(plan.getSname());
			}
			break;
			case PLAN_NEW: {
				LXProjectPlanBean plan = (LXProjectPlanBean) data.get(2);
				if (category == WorkPanelCategory.PLAN_NEW) {
					timeStr = timeToHHmm(plan.getCreatedate());
				} else {
					timeStr = "今日";
				}

				holder.time.setText(timeStr);
				holder.img.setVisibility(View.VISIBLE);
				holder.img.setImageResource(R.drawable.calendar_plan);
				holder.category.setText((String) data.get(1));
				holder.info.setText(plan.getSname());
			}
			break;
		}

		// A category without a case keeps the texts and image left by the recycled row, apart from
		// the resets applied above.
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds the child views found once per inflated row; it is stored as that row's tag and read
	 * back when the row is recycled.
	 */
	private class ViewHolder {
		public TextView category;
		public TextView info;
		public TextView from;
		public TextView divider;
		public ImageView img;
		public ImageView warnImg;
		public TextView time;
		public ImageView localStatusImg;
	}

	/**
	 * Formats epoch milliseconds as 24-hour HH:mm in the default time zone, for example a time of
	 * 14:05 local gives "14:05". Zero, negative values and any formatting exception all yield an
	 * empty string, leaving the time column blank.
	 */
	private String timeToHHmm(long longTime) {
		String s = "";

		try {
			if (longTime > 0)
				s = new SimpleDateFormat("HH:mm").format(new Date(longTime));
		} catch (Exception e) {
		}
		return s;
	}
}
