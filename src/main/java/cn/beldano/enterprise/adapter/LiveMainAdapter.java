/*
 * Supplies rows for a list of live broadcast entries. The constructor and setList sort the given
 * list newest-first by edit date and keep only the first pullcount*20 entries, and getView binds
 * each kept entry to a reused row. When an entry lacks its creator name or job, getView looks up
 * the staff record and group, writes them into the entry and saves it through MyApp.db. Room
 * pictures come from a bitmap map held in a static field of ViewPagerListViewAdapter, then from a
 * file, then from a download keyed by room id and org id.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.imager.ImageDownloader;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlxe.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LiveMainAdapter extends BaseAdapter {

	private Context mcontext;
	private List<LiveDetailBean> list;
	private int pullcount;
	private LayoutInflater inflater;
	private DisplayMetrics dm;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	
	public LiveMainAdapter(Context mcontext, List<LiveDetailBean> list,int pullcount) {

		this.mcontext = mcontext;
		this.list = list;
		this.pullcount = pullcount;

		// Collections.sort reorders the caller's list in place, so the caller sees the new order
		// too.
		Collections.sort(list, new TimeComparator());

		inflater = LayoutInflater.from(mcontext);
		dm = mcontext.getResources().getDisplayMetrics();
		// Keeps a subList view of the sorted list holding the first pullcount*20 entries:
		// pullcount 2 with 55 entries keeps 40, with 30 entries keeps all 30, and pullcount 0
		// keeps none.
		this.list = list.subList(0, pullcount * 20 > list.size() ? list.size() : pullcount * 20);
	}
	
	
	public void setList(List<LiveDetailBean> list,int pullcount) {

		this.list = list;
		this.pullcount = pullcount;

		Collections.sort(list, new TimeComparator());
		// Same trimming as the constructor, so each step of pullcount adds twenty more rows.
		this.list = list.subList(0, pullcount * 20 > list.size() ? list.size() : pullcount * 20);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public LiveDetailBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LiveDetailBean bean = list.get(position);
		
		ViewHolder holder;
		// Inflates and looks up child views only when no reused row is passed in; the holder
		// stored by setTag lets reused rows skip findViewById.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.item_livemain, null);
			holder = new ViewHolder();


			holder.iconPanel = new IconPanel(convertView);

			holder.name = (TextView) convertView
					.findViewById(R.id.name);

			holder.status = (TextView) convertView
					.findViewById(R.id.status);

			holder.position = (TextView) convertView
					.findViewById(R.id.position);
			
			holder.address = (TextView) convertView
					.findViewById(R.id.address);
			
			holder.title = (TextView) convertView
					.findViewById(R.id.title);
			
			holder.pic = (ImageView) convertView
					.findViewById(R.id.pic);
			
			holder.rl_pic = (RelativeLayout) convertView
					.findViewById(R.id.rl_pic);
			
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		String groupname = "";
		String staffname = "";
		String staffjob = "";
		// Fills a missing creator name or job from the staff table; a field stays null when
		// nothing is found for it, so this branch runs again on later binds.
		if(bean.getJob() == null || bean.getCreatename() == null){
    		StaffInfoBean staff = StaffInforBeanDao.queryOneByUmid(bean.getCreateumid(), MyApp.myApp.getOrgid());

        	List<GroupInfoBean> grouplist = null;
			try {
				// Quotes in the group number are doubled for the SQL literal; a failed query, or a
				// null staff record, is caught here and leaves grouplist null.
				grouplist = MyApp.db.findAllByWhere(GroupInfoBean.class,"enterpriseId="+MyApp.myApp.getOrgid()+" and no='"+String.valueOf(staff.getGroupNo()).replace("'", "''")+"'");
			} catch (Exception e) {
				e.printStackTrace();
			}
        	if(grouplist != null && grouplist.size() > 0)
        		groupname = grouplist.get(0).getName();
        	if(staff!=null){
        		staffname = staff.getName();
        		staffjob = staff.getJob();
        	}		
		if(!staffname.equals(""))
			bean.setCreatename(staffname);
		if(!groupname.equals(""))
			bean.setJob(staffjob +"  "+groupname);

		MyApp.db.update(bean);
		}
		
		
    	Bitmap bm_um = null;
    	if(bean!=null){
    		// Prefers the cached avatar for the creator's umid and otherwise lets IconPanel draw
    		// from the name text.
    		bm_um = MyApp.myApp.iconLoader.getIcon(bean.getCreateumid());
        	if(bm_um!=null)
        		holder.iconPanel.setIcon(bm_um);
        	else
        		holder.iconPanel.setIcon(bean.getCreatename()!=null?bean.getCreatename():"",30);
    	}
    	
		holder.name.setText(bean.getCreatename()!=null?bean.getCreatename():"");
		holder.position.setText(bean.getJob()!=null?bean.getJob():"");
		holder.address.setText(bean.getLiveaddress());
		holder.title.setText(bean.getRoomname());
		
		// A status other than 0, 1 or 2 leaves the status view as the reused row last had it.
		switch (bean.getStatus()) {
		/**
		 * 0-计划；1-直播中；2-结束
		 * */
		case 0:
			holder.status.setTextColor(mcontext.getResources().getColor(R.color.text_little_blue));
			holder.status.setText(bean.getLivedate()+"开始");
			break;
		case 1:
			holder.status.setTextColor(mcontext.getResources().getColor(R.color.text_little_blue));
			holder.status.setText("直播中");
			break;
		case 2:
			holder.status.setTextColor(mcontext.getResources().getColor(R.color.gray));
			holder.status.setText("已结束");
			break;
		}

			if(bean.getPicmd5() == null || bean.getPicmd5().equals("")){
				holder.pic.setBackgroundResource(R.drawable.live_bg_pic);
			}else{
				
				// The key joins room id and org id, so room 12 in org 3 gives "12_3"; the same key
				// is passed to the downloader.
				Bitmap bitmap = getIcon(bean.getRoomid() + "_" + bean.getOrgid());

				if (bitmap != null) {
					Drawable drawable = new BitmapDrawable(bitmap);
					holder.pic.setBackground(drawable);
				} else {
					if(bean.getPicurl() == null || bean.getPicurl().equals("")){
						holder.pic.setBackgroundResource(R.drawable.live_bg_pic);
					}else{
						imageDownloader.downloadScale(holder.pic, bean.getPicurl(), bean.getRoomid() + "_" + bean.getOrgid());
					}
				}
			}

		return convertView;
	}

	/**
	 * Sorts newest first: a null edit date is passed to String2long as an empty string, and equal
	 * times compare as 0.
	 */
	private class TimeComparator implements Comparator {
		public int compare(Object c1, Object c2) {
			LiveDetailBean cMsg1 = (LiveDetailBean) c1;
			LiveDetailBean cMsg2 = (LiveDetailBean) c2;
			long time1 = StringToolKit.String2long(
					cMsg1.getEditdate() == null ? "" : cMsg1.getEditdate());
			long time2 = StringToolKit.String2long(
					cMsg2.getEditdate() == null ? "" : cMsg2.getEditdate());
			return time1 > time2 ? -1 : (time1 < time2 ? 1 : 0);
		}
	}

	private class ViewHolder {

		public IconPanel iconPanel;

		public TextView name;
		public TextView status;
		public TextView position;
		public TextView address;
		public TextView title;
		public ImageView pic;

		public RelativeLayout rl_pic;

	}
	
	/**
	 * @描述 获取图片，如果内存里面没有就从文件读取并添加到内存中
	 * @param id
	 * @return
	 */
	private Bitmap getIcon(String id) {

		Bitmap bm = null;

		// Creates the shared map on first use, and each bitmap read from file is added to it so
		// later lookups for that key are served from memory.
		if (ViewPagerListViewAdapter.imagesMap != null) {
			bm = ViewPagerListViewAdapter.imagesMap.get(id);
		} else {
			ViewPagerListViewAdapter.imagesMap = new HashMap<String, Bitmap>(16);
		}

		if (bm == null) {

			bm = FileUtils.getBitmap(id);
			if (bm != null)
				ViewPagerListViewAdapter.imagesMap.put(id, bm);

		}

		return bm;

	}


}
