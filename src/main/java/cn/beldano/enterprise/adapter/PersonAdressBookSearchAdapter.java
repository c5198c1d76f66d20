/*
 * Shows User search results as rows with a name and a name-based icon. Tapping a row opens
 * Personal_Card through MultiCardUtils.goCard. The key and UM id come from the first non-null of
 * umer1 and umer2, falling back to umer3.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.beldano.um3.data.User;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.List;

public class PersonAdressBookSearchAdapter extends BaseAdapter {

	private List<User> list = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;

	public PersonAdressBookSearchAdapter(List<User> list, Context context) {
		this.list = list;
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		// No null guard, so the list must be non-null.
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Logs the list size on every bind.
		Logger.i("SearchAdapter",list.size()+"list.size");
		final User bean = list.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			// 获得ViewHolder对象
			holder = new ViewHolder();
			// 导入布局并赋值给convertview
			convertView = mInflater.inflate(R.layout.item_personal_list, null);
			// 初始化组件
			holder.icon = new IconPanel(convertView);

			holder.name = (TextView) convertView
				.findViewById(R.id.contactName_contact);
			// 取得ViewHolder对象，这样就省去了通过层层的findViewById去实例化我们需要的cb实例的步骤
			convertView.setTag(holder);
		} else {
			// Only one layout is inflated, so a recycled view's tag is taken to be a ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}
	
		// If reading the name throws, the row is blanked and gets a position-based icon instead.
		try {
			holder.icon.setIcon(bean.name()+"");
			holder.name.setText(bean.name()+"");
		} catch (Exception e) {
			holder.icon.setIcon("", position);
			holder.name.setText("");
			e.printStackTrace();
		}
		// Set again on each bind so the listener captures this row's User.
		convertView.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				Logger.i("SearchAdapter",bean.name()+"  name");
				Intent pcard = new Intent(mContext, Personal_Card.class);
				pcard.putExtra(Personal_Card.TARGET, "addressbookactivity");
				pcard.putExtra("LXMultiCardPathName", "通讯录");
				pcard.putExtra("data",bean);
				
				// umer1 takes priority over umer2, and umer2 over umer3, as the card's key and UM
				// id source.
				if(bean.umer1()!=null){
					MultiCardUtils.goCard(mContext, pcard, "" + bean.name(), bean.umer1().key(), bean.umer1().UMId());
				}else if(bean.umer2()!=null){
					MultiCardUtils.goCard(mContext, pcard, "" + bean.name(), bean.umer2().key(), bean.umer2().UMId());
				}else{
					MultiCardUtils.goCard(mContext, pcard, "" + bean.name(), bean.umer3().key(), bean.umer3().UMId());
				}
			}
		});

		return convertView;
	}

	private static class ViewHolder {

		public IconPanel icon;
		public TextView name;

	}

}
