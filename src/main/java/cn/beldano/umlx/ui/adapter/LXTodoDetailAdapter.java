/*
 * Renders a to-do's commit history as a timeline list. Each row shows the executor name (looked up
 * in the local staff DAO by user id and org id), the commit date as month-day, a progress label,
 * and an icon shown when the entry is a daily log. Row 0 carries an add area that is visible only
 * when editing is allowed; clicking it calls isJumpTreat on LXActivityTodoDetail.self. The row at
 * maxPos gets the bottom timeline image. Row views are recycled through the Panel holder, so every
 * visual state is reset on each bind.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.umlx.bean.todo.LXToDoCommitDetailBean;
import cn.beldano.umlx.ui.todo.LXActivityTodoDetail;
import cn.beldano.umlxe.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LXTodoDetailAdapter extends BaseAdapter {

	private Context context = null;
	private List<LXToDoCommitDetailBean> list;
	/**
	 * Index of the last row, fixed when the adapter is built, so later changes to the list size
	 * are not reflected; an empty list gives -1, so no row gets the bottom image.
	 */
	private int maxPos = 0;
	/**
	 * Pattern keeps a trailing space, e.g. a commit on March 5 formats as "03-05 ".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MM-dd ");
	private boolean isCanEdit;

	public LXTodoDetailAdapter(Context context, List<LXToDoCommitDetailBean> list, boolean isCanEdit) {
		this.context = context;
		this.list = list;
		this.isCanEdit = isCanEdit;
		// Must run after list is assigned, because getCount reads it.
		maxPos = (getCount() - 1);
	}

	/**
	 * Leaves list null, so getCount is 0 and getView, which dereferences list, is never reached.
	 */
	public LXTodoDetailAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int pos) {
		return list == null ? null : list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup group) {

		LXToDoCommitDetailBean detail = list.get(pos);

		Panel p = null;
		// Holder pattern: the Panel is stored in the tag, so recycled rows skip the view lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.todo_detail_item, null);
			p = new Panel(convertView);
			convertView.setTag(p);
		} else {
			p = (Panel) convertView.getTag();
		}

		if (detail != null) {
			
			// Runs first because it restores the default timeline image, which a recycled view may
			// still have replaced by a last-row image.
			p.setAddLayout(pos);

			p.setContent(detail.getMsg());

			String date = sdf.format(new Date(detail.getCommittedate()));

			p.setDate(date);

			// -1 shows "0%", 0 shows "办理中", any other value shows itself with a percent sign, e.g.
			// 40 gives "40%".
			int rate = detail.getCompletionrate();
			String status;
			switch (rate) {
			case -1:status = "0%";break;
			case 0:status = "办理中";break;
			default:status = rate + "%";
			}
			if (detail.getIsdailylog() == 1) {
				p.showAdd2log();
			} else {
				p.hideAdd2log();
			}
			p.setStatus(status);

			// An unknown staff member yields "", so the title reads just "执行人:".
			String name = getName(detail.getUserid(), detail.getOrgid());

			p.setTitle(name);

			// A recycled view can keep this listener on a later row, but setAddLayout hides the
			// add area for pos > 0.
			if(pos == 0){
				p.addLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if(LXActivityTodoDetail.self != null){
							LXActivityTodoDetail.self.isJumpTreat();
						}
					}
				});
			}
			
			if (pos == maxPos) {
				p.pic.setImageResource(R.drawable.time_line_bottom);
				
				// With a single read-only row, setAddLayout has already hidden the add area and
				// set the header image; this replaces that image with the end image.
				if(maxPos == 0 && !isCanEdit){
					p.addLayout.setVisibility(View.GONE);
					p.pic.setImageResource(R.drawable.time_line_end_colleague);
				}
			}
		}
		return convertView;
	}

	private String getName(String userid, int orgid) {
		StaffInfoBean sib = StaffInforBeanDao.queryOneByStaffNo(userid, orgid);
		return sib != null ? sib.getName() : "";
	}

	private class Panel extends BasePanel {

		/**
		 * These initializers run after super(v) returns, so BasePanel already holds the row view
		 * when the loaders are called.
		 */
		private TextView tv_date = loadText(R.id.tv_date);
		private TextView tv_status = loadText(R.id.tv_status);
		private TextView tv_title = loadText(R.id.tv_title);
		private ImageView iv_add2log = loadImage(R.id.iv_add2log);
		private ImageView pic = loadImage(R.id.pic);
		private TextView tv_content = loadText(R.id.tv_content);
		private RelativeLayout addLayout;
		private Drawable defaultPic;

		public Panel(View v) {
			super(v);
			addLayout = (RelativeLayout) v.findViewById(R.id.addLayout);
			// Captured from the freshly inflated row, so it can later restore recycled rows.
			defaultPic = pic.getDrawable();
		}

		public void setTitle(String text) {
			text(tv_title, "执行人:" + text);
		}

		public void setStatus(String text) {
			text(tv_status, "进度:" + text);
		}

		public void showAdd2log() {
			show(iv_add2log);
		}

		public void hideAdd2log() {
			hide(iv_add2log);
		}

		public void setContent(String text) {
			text(tv_content, text);
		}

		public void setDate(String text) {
			text(tv_date, text);
		}
		
		/**
		 * Row 0 shows the add area only when editing is allowed; otherwise it uses the thin header
		 * image. All other rows hide the add area.
		 */
		public void setAddLayout(int pos){
			pic.setImageDrawable(defaultPic);
			if (pos > 0) {
				addLayout.setVisibility(View.GONE);
			} else {
				if(isCanEdit){
					addLayout.setVisibility(View.VISIBLE);
				}else{
					addLayout.setVisibility(View.GONE);
					pic.setImageResource(R.drawable.time_line_header_thin);
				}
			}
		}
	}

}
