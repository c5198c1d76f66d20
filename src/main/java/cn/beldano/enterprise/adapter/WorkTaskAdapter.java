/*
 * Shows a list of LXTodoBean tasks, one row per bean, each with its title, body, an importance
 * badge, a start-end date range and an icon when the task has attachments. Rows are recycled
 * through a ViewHolder kept in the view's tag. setData only replaces the list reference, so the
 * caller calls notifyDataSetChanged afterwards for the list to redraw.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.toolkit.EnclosureUtil;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.bean.todo.LXTodoBean;
import cn.beldano.umlxe.R;

import java.util.Date;
import java.util.List;

/**
 * 工作任务adapter
 */
public class WorkTaskAdapter extends BaseAdapter {
	/**
	 * Must not be null, since getCount, getItem and getView read it directly.
	 */
	private List<LXTodoBean> data;

	// 加载item布局
	private LayoutInflater mInflater = null;

	private Context context;

	public WorkTaskAdapter(Context context, List<LXTodoBean> data) {

		this.context = context;
		this.data = data;
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<LXTodoBean> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup viewgroup) {
		LXTodoBean bean = data.get(position);
		ViewHolder holder = null;
		if (convertview == null) {
			holder = new ViewHolder();
			convertview = mInflater.inflate(R.layout.item_worktask, null);
			holder.tv_title = (TextView) convertview
					.findViewById(R.id.tv_title);
			holder.tv_sign = (TextView) convertview.findViewById(R.id.tv_sign);
			holder.tv_content = (TextView) convertview
					.findViewById(R.id.tv_content);
			holder.tv_date = (TextView) convertview.findViewById(R.id.tv_date);
			holder.iv_enclosure = (ImageView) convertview
					.findViewById(R.id.iv_enclosure);
			convertview.setTag(holder);
		} else
			holder = (ViewHolder) convertview.getTag();
		holder.tv_title.setText(StringToolKit.replaceBr(bean.getSname()));
		holder.tv_content.setText(bean.getSmsg());
		// The badge is made visible first because a recycled row may have hidden it for an earlier
		// bean. Importance 1, 2 and 3 each pick a style and label; any other value hides the
		// badge.
		holder.tv_sign.setVisibility(View.VISIBLE);
		switch (bean.getImportant()) {
		case 1:
			holder.tv_sign.setBackgroundResource(R.drawable.x_shapecolor_important);
			holder.tv_sign.setText("重要");
			break;
		case 2:
			holder.tv_sign.setBackgroundResource(R.drawable.x_shapecolor_ordinary);
			holder.tv_sign.setText("普通");
			break;
		case 3:
			holder.tv_sign.setBackgroundResource(R.drawable.x_shapecolor_general);
			holder.tv_sign.setText("一般");
			break;
		default:
			holder.tv_sign.setVisibility(View.GONE);
			break;
		}
		// Both ends are rendered by StringToolKit.Date2Word with format code 10 and joined by a
		// hyphen.
		holder.tv_date.setText(StringToolKit.Date2Word(
				new Date(bean.getStartdate()), 10)
				+ "-"
				+ StringToolKit.Date2Word(new Date(bean.getEnddate()), 10));
		// Attachments are parsed from the bean's extra field; the icon shows only for a non-null,
		// non-empty result, and is hidden otherwise so a recycled row does not keep it.
		List<LXLogEnclosureBean> list = EnclosureUtil.loadEnclosureData(bean
				.getExtra());
		if (list != null && list.size() > 0)
			holder.iv_enclosure.setVisibility(View.VISIBLE);
		else
			holder.iv_enclosure.setVisibility(View.GONE);
		return convertview;
	}

	private static class ViewHolder {
		public TextView tv_title;
		public ImageView iv_enclosure;
		public TextView tv_sign;
		public TextView tv_content;
		public TextView tv_date;
	}
}
