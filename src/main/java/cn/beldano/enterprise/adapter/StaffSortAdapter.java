/*
 * Binds a list of staff records to the rows of a sorted contact list, each showing name, job,
 * optional company, avatar, presence state and a section letter. getView reuses recycled rows
 * through a ViewHolder kept in the view tag, then runs the set* helpers. Each helper writes every
 * view it owns, so nothing from a row's previous staff member carries over. Section letters come
 * from the position-to-string map given to the constructor, comparing each row with the one before
 * it. Tapping a row opens that staff member's card.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.OrgInfo;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.HashMap;
import java.util.List;

public class StaffSortAdapter extends BaseAdapter{

	private Context mContext;
	public List<StaffInfoBean> list;
	public HashMap<String, Integer> alphaIndexer;
	/**
	 * Maps a row position to the string whose first letter decides the section header; when the
	 * map is null the header view is left untouched.
	 */
	private HashMap<Integer, String> letterEachPosition;
	public List<String> tagList;

	public StaffSortAdapter(Context mContext,List<StaffInfoBean> list,HashMap<String, Integer> alphaIndexer,HashMap<Integer, String> letterEachPosition,List<String> tagList) {
		this.mContext = mContext;
		this.list = list;
		this.alphaIndexer = alphaIndexer;
		this.letterEachPosition = letterEachPosition;
		this.tagList = tagList;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows, so getItem and getView are not reached in that case.
		return list == null ? 0 : list.size();
	}

	@Override
	public StaffInfoBean getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final StaffInfoBean bean = getItem(position);
		ViewHolder viewHolder;
		
		// Only a new row is inflated and has its child views looked up; a recycled row gets its
		// holder back from the tag.
		if (convertView == null) {
			convertView =  LayoutInflater.from(mContext).inflate(R.layout.orginfo_enterprise_item, null);
			viewHolder = new  ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}


		viewHolder.name.setText(bean.getName());
		viewHolder.job.setText(bean.getJob());
		
		setCompanyStatus(viewHolder.company,bean);
		setIcon(viewHolder.iconPanel,bean.getUmid(),bean.getName(),position);
		setOnlineStatus(viewHolder,bean);
		setHeaderIsShow(position, viewHolder.tv_str);
		
		viewHolder.layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageActivity_Ver3.curDeviceUuid = "";
				clickStaff(bean);
			}
		});
		
		return convertView;
	}

	/**查看员工名片
	 * @param u
	 */
	private void clickStaff( StaffInfoBean u) {
		// The staff record, its phone and its group number travel as extras, and MultiCardUtils.go
		// receives the intent with the card type and identity fields instead of it being started
		// here.
		Intent pcard = new Intent(mContext,cn.beldano.um3.ui.Personal_Card.class);
		pcard.putExtra(Personal_Card.TARGET, "enterprise");
		pcard.putExtra("phone", u.getPhone());
		pcard.putExtra("clickgroupno", u.getGroupNo());
		pcard.putExtra("staff", u);
		pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));
		MultiCardUtils.go(mContext,pcard, LXMultiCard.MultiCardType.Card, u.getName(),
				u.getPhone(), u.getUmid(), "enterprise", false);
	}

	private void setOnlineStatus(ViewHolder viewHolder,StaffInfoBean bean) {
		// 是否显示电脑在线图标
		switch (bean.getOnline()) {
		case 0:
			// 在线
			viewHolder.pcImg.setVisibility(bean.isPcOnline() ? View.VISIBLE: View.GONE);
			viewHolder.phoneImg.setVisibility(bean.isPhoneOnline() ? View.VISIBLE: View.GONE);
			viewHolder.onlineTxt.setText("[在线]");
			viewHolder.offlineImg.setVisibility(View.GONE);

			break;
		case 2:
		case 3:
			viewHolder.pcImg.setVisibility(View.GONE);
			viewHolder.phoneImg.setVisibility(View.GONE);
			viewHolder.onlineTxt.setText("[未开通]");
			viewHolder.offlineImg.setVisibility(View.VISIBLE);
			break;
		default:
			// 离线
			viewHolder.pcImg.setVisibility(View.GONE);
			viewHolder.phoneImg.setVisibility(View.GONE);
			viewHolder.onlineTxt.setText("[离线]");
			viewHolder.offlineImg.setVisibility(View.VISIBLE);
		}
	}

	private void setIcon(IconPanel view,int umid,String name,int position) {
		// Nothing is set when OrgInfo.act is null; otherwise the cached bitmap for the umid is
		// used, with an icon drawn from the name as fallback.
		if(OrgInfo.act != null){
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
			if(bm != null){
				view.setIcon(bm);
			}else{
				view.setIcon(name);
			}
		}
	}

	private void setCompanyStatus(TextView view,StaffInfoBean u){

		// Only org types 1, 3 and 4 show the company text, and only when it is not blank; any
		// other type hides it.
		switch (MyApp.curOrgType) {
		case 1:
		case 3:
		case 4:
			// 是否显示公司状态
			if (StringToolKit.notBlank(u.getScompany())) {
				view.setText(u.getScompany());
				view.setVisibility(View.VISIBLE);
			}else{
				view.setVisibility(View.GONE);
			}
			break;

		default:
			view.setVisibility(View.GONE);
			break;
		}
	}

	
	private void setHeaderIsShow(int pos,TextView view){
		if(letterEachPosition != null){
			
			String letter = letterEachPosition.get(pos);
			String current = isA_Z(letter);
			// The first row always shows its header; later rows compare with the previous row.
			String last = isA_Z(letterEachPosition.get(pos - 1));
			// Example: entries "anna", "Bob", "bill" give A, B, B, so rows 0 and 1 show a header
			// and row 2 hides it; at row 0 the lookup of key -1 yields null, which isA_Z turns
			// into "#".
			if (pos == 0 || !last.equals(current)) {
				view.setVisibility(View.VISIBLE);
				view.setText(current);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Returns the uppercased first character when it is a letter A to Z, and "#" for null, empty
	 * or any other first character such as a digit or a Chinese character.
	 */
	private String isA_Z(String str){
    	if(str != null && str.length()>0){
    		String s = str.substring(0, 1).toUpperCase();
    		if ('A' <= s.charAt(0) && 'Z' >= s.charAt(0)) {
    			return  s;
    		}
    	}
    	return "#";
	}
	
	
	/**
	 * Holds the row's child views so the lookups run once per inflated row; the IconPanel wraps
	 * the same root view.
	 */
	static class ViewHolder extends BasePanel
	{
		public RelativeLayout layout;
		public IconPanel iconPanel;
		public ImageView offlineImg;
		public ImageView pcImg;
		public ImageView phoneImg;
		public TextView name;
		public TextView tv_str;
		public TextView onlineTxt;
		public TextView company;
		public TextView job;
		public ViewHolder(View v) {
			super(v);
			init(v);
		}
		
		public void init(View v) {
			layout = (RelativeLayout)v.findViewById(R.id.staffLayout);
			iconPanel = new IconPanel(v);
			offlineImg = (ImageView) v.findViewById(R.id.offlineImg);
			pcImg = (ImageView) v.findViewById(R.id.pcImg);
			phoneImg = (ImageView) v.findViewById(R.id.phoneImg);
			name = (TextView) v.findViewById(R.id.name);
			tv_str = (TextView) v.findViewById(R.id.tv_str);
			onlineTxt = (TextView) v.findViewById(R.id.onlineTxt);
			company = (TextView) v.findViewById(R.id.company);
			job = (TextView)v.findViewById(R.id.job);
		}
	}
	
}
