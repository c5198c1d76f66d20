/*
 * Binds LiveDetailBean rows, sorted newest edit first, into item_joinlist_live rows showing the
 * creator's avatar, name, job and group, the room title, a status text and a cover picture. Unlike
 * LiveListCreatedAdapter it has no buttons, and it queries the creator's staff and group rows on
 * every bind without saving them to the bean. Covers come from the bitmap map shared with
 * ViewPagerListViewAdapter, then local files, then a download keyed by roomid_orgid.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class LiveListJoinAdapter extends BaseAdapter {

	private Context mcontext;
	private List<LiveDetailBean> list;
	private LayoutInflater inflater;
	private DisplayMetrics dm;
	private final ImageDownloader imageDownloader = new ImageDownloader();

	public LiveListJoinAdapter(Context context, List<LiveDetailBean> mlist) {
		this.mcontext = context;
		this.list = mlist;
		// Sorts the caller's list in place and keeps that reference.
		Collections.sort(list, new TimeComparator());
		inflater = LayoutInflater.from(mcontext);
		dm = mcontext.getResources().getDisplayMetrics();
	}
	
	/**
	 * Does not notify the ListView; the caller must call notifyDataSetChanged afterwards.
	 */
	public void setList(List<LiveDetailBean> mlist){
		this.list = mlist;
		Collections.sort(list, new TimeComparator());
	}
	
	/*
	 * 按编辑时间倒序排序
	 */
	private class TimeComparator<T> implements Comparator<T>{
		@Override
		public int compare(T c1, T c2) {
			LiveDetailBean cMsg1 = (LiveDetailBean) c1;
			LiveDetailBean cMsg2 = (LiveDetailBean) c2;
			long time1 = StringToolKit.String2long(cMsg1.getEditdate());
			long time2 = StringToolKit.String2long(cMsg2.getEditdate());
			// Newest first: the larger parsed edit date returns -1 and sorts ahead.
			return time1 > time2 ? -1 : (time1 < time2 ? 1 : 0);
		}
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
		LiveDetailBean bean = list.get(position);
		ViewHolder holder = null;
		// Inflation and view lookups happen only for a new row; recycled rows reuse the holder
		// from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_joinlist_live, null);
			holder = new ViewHolder();
			holder.iconPanel = new IconPanel(convertView);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.position = (TextView) convertView
					.findViewById(R.id.position);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Caps the cover height at the screen width divided by 2.8, truncated: a 1080-pixel-wide
		// screen gives 385.
		int screenWidth = dm.widthPixels;
		holder.pic.setMaxHeight((int) (screenWidth / 2.8));

		// Staff and group are queried on every bind, including recycled rows, and nothing is
		// written back.
		StaffInfoBean staff = StaffInforBeanDao.queryOneByUmid(
				bean.getCreateumid(), MyApp.myApp.getOrgid());
		List<GroupInfoBean> gl = null;
		try {
			// A null staff throws NullPointerException inside this try, leaving gl null and
			// groupname empty.
			gl = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId="
					+ MyApp.myApp.getOrgid() + " and no='"
					+ staff.getGroupNo() + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String groupname = "", staffname ="", staffjob="";
		if(gl!=null && gl.size()>0) groupname = gl.get(0).getName();
		if(staff!=null){
			staffname = staff.getName();
			staffjob = staff.getJob();
		}
		// When no staff row is found the icon panel is set from the empty name.
		if(staff!=null)
		{
			// The avatar key is the staff row's umid rather than the bean's createumid, and the
			// fallback passes 40 instead of 30.
			Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(staff.getUmid()) ;
			if(bm_um!=null)
			{
				holder.iconPanel.setIcon(bm_um) ;
			}
			else
			{
				holder.iconPanel.setIcon(staff.getName(), 40) ;
			}
		}
		else
		{
			holder.iconPanel.setIcon(staffname, 40) ;
		}
		holder.name.setText(staffname);
		// Job and group are always joined with two spaces, so with no staff and no group the text
		// is just those two spaces.
		holder.position.setText(staffjob + "  " + groupname);
		holder.title.setText(bean.getRoomname());
		// Status values other than 0, 1 and 2 leave the status text as the recycled row last had
		// it.
		switch (bean.getStatus()) {
		case 0:
			holder.status.setTextColor(mcontext.getResources().getColor(
					R.color.text_little_blue));
			holder.status.setText(bean.getLivedate() + "开始");
			break;
		case 1:
			holder.status.setTextColor(mcontext.getResources().getColor(
					R.color.text_little_blue));
			holder.status.setText("直播中");
			break;
		case 2:
			holder.status.setTextColor(mcontext.getResources().getColor(
					R.color.gray));
			holder.status.setText("已结束");
			break;
		default:
			break;
		}
		// There is no picmd5 check here: any miss in the map and local files starts a download
		// from picurl, whatever its value.
		Bitmap bitmap = getIcon(bean.getRoomid() + "_" + bean.getOrgid());
		if (bitmap != null) {
			holder.pic.setBackground(new BitmapDrawable(bitmap));
		} else {
			imageDownloader.download(holder.pic, bean.getPicurl(),
					bean.getRoomid() + "_" + bean.getOrgid());
		}

		return convertView;
	}

	/**
	 * Holds the row's child views so findViewById runs once per inflated row.
	 */
	private class ViewHolder {
		public IconPanel iconPanel;
		public TextView name;
		public TextView status;
		public TextView position;
		public TextView title;
		public ImageView pic;
	}

	// 获取图片
	private Bitmap getIcon(String imgMd5) {
		// Checks the shared static map, creating it on first use, then local files via
		// FileUtils.getBitmap, and caches only non-null results.
		Bitmap bm = null;
		if (ViewPagerListViewAdapter.imagesMap != null)
			bm = ViewPagerListViewAdapter.imagesMap.get(imgMd5);
		else {
			ViewPagerListViewAdapter.imagesMap = new HashMap<String, Bitmap>(16);
		}
		if (bm == null) {
			bm = FileUtils.getBitmap(imgMd5);
			if (bm != null) {
				ViewPagerListViewAdapter.imagesMap.put(imgMd5, bm);
			}
		}
		return bm;
	}
}
