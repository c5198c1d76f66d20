/*
 * List adapter for daily-log review entries. For each row it looks up the author and the reply
 * target in the staff table by umid within the current orgid. It shows the author's icon and name,
 * the review text with an optional reply prefix, and a formatted date.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.bean.notepad.LXLogReViewBean;
import cn.beldano.umlxe.R;

import java.util.List;

public class DailyLogReviewAdapter extends ArrayAdapter<LXLogReViewBean>{

	/**
	 * Holds a row's views and is stored as the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public class Panel extends BasePanel{
		FrameLayout mFLayoutIconPanel;
		IconPanel mIconLogo;
		TextView mTextName;
		TextView mTextDate;
		TextView mTextContent;
		public Panel(View v) {
			super(v);
			mFLayoutIconPanel = (FrameLayout)v.findViewById(R.id.icon_panel_dailylog_review_list_item);
			mIconLogo = new IconPanel(mFLayoutIconPanel);
			mTextName = loadText(R.id.name_text_dailylog_review_list_item);
			mTextDate = loadText(R.id.date_text_dailylog_review_list_item);
			mTextContent = loadText(R.id.content_text_dailylog_review_list_item);
		}
		/**
		 * Uses the icon loader's bitmap for umid when it has one; otherwise IconPanel draws the
		 * name at the given font size.
		 */
		public void setIcon(IconPanel view,int umid,String name,int fontSize){
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
			if(bm!=null)
				view.setIcon(bm);
			else{
				view.setIcon(name, fontSize);
			}
		}
	}
	
	public DailyLogReviewAdapter(Context context, int resource,
			List<LXLogReViewBean> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Panel panel;
		if(convertView==null){
			// Inflating with a null parent drops the root element's layout_* attributes.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.dailylog_review_list_item, null);
			panel = new Panel(convertView);
			convertView.setTag(panel);
		}else{
			panel = (Panel)convertView.getTag();
		}
		LXLogReViewBean bean = getItem(position);
		Logger.i("[getview]:"+bean.toSting());
		// Two database lookups run on every bind, on the thread that calls getView.
		StaffInfoBean staffBean = StaffInforBeanDao.queryOneByUmid(bean.getUmid(), MyApp.myApp.getOrgid());
		StaffInfoBean toStaffBean = StaffInforBeanDao.queryOneByUmid(bean.getToUmid(), MyApp.myApp.getOrgid());
		String name = "";
		String toName = "";
		
		// When the author is not found, the row keeps umid 0 and an empty name, so setIcon falls
		// back to drawing an empty name.
		int iUmid = 0;
		if(staffBean!=null){
			name = staffBean.getName();
			iUmid = staffBean.getUmid();
		}
		if(toStaffBean!=null){
			toName = toStaffBean.getName();
		}
		panel.setIcon(panel.mIconLogo,iUmid, name, Common.dp2px(16, getContext()));
		panel.mTextName.setText(name);
		String review;
		// The reply prefix appears only when the target umid resolves to a staff record; otherwise
		// the review text is shown alone.
		if(toName.isEmpty()){
			review = bean.getReview();
		}else{
			review = "回复:@"+toName+"  "+bean.getReview();
		}
		panel.mTextContent.setText(review);
		// A date of 0 or less clears the field, which is needed because a recycled row would
		// otherwise keep the previous item's date.
		if(bean.getDate()>0){
			panel.mTextDate.setText(""+StringToolKit.Long2WordMDHM(bean.getDate()));
		}else{
			panel.mTextDate.setText("");
		}
		return convertView;
	}

}
