/*
 * Binds a list of LiveDetailBean rows, sorted newest edit first, into item_createdlist_live rows.
 * Each row shows the creator, room title, address, cover picture, status text and a delete/end
 * button and an edit button that depend on the status. getView fills in a missing creator name or
 * job from the staff and group tables and saves it back to the bean. It loads the cover from the
 * bitmap map shared with ViewPagerListViewAdapter, then local files, then the downloader. Its
 * click handlers read the bean's status at click time. The constructor and setList both sort the
 * passed list in place, so callers see their own list reordered.
 */
package cn.beldano.enterprise.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.activity.CreateLiveActivity;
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

public class LiveListCreatedAdapter extends BaseAdapter {

	private Context mcontext;
	private List<LiveDetailBean> list;
	private LayoutInflater inflater;
	private DisplayMetrics dm;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * One builder field serves every row; each delete or end click replaces it with a fresh
	 * builder before showing its dialog.
	 */
	private AlertDialog.Builder alert;

	public LiveListCreatedAdapter(Context context, List<LiveDetailBean> mlist) {
		this.mcontext = context;
		this.list = mlist;
		// Sorts the caller's list in place and keeps that same reference, so later outside changes
		// to the list show up here unsorted.
		Collections.sort(list, new TimeComparator());
		inflater = LayoutInflater.from(mcontext);
		dm = mcontext.getResources().getDisplayMetrics();
	}
	
	/**
	 * Replaces and sorts the backing list but does not notify the ListView; the caller must call
	 * notifyDataSetChanged for rows to redraw.
	 */
	public void setList(List<LiveDetailBean> mlist){
		this.list = mlist;
		Collections.sort(list, new TimeComparator());
	}

	/*
	 * 按编辑时间倒序排序
	 */
	private class TimeComparator<T> implements Comparator<T> {
		@Override
		public int compare(T c1, T c2) {
			// The casts assume every element is a LiveDetailBean; any other element type throws
			// ClassCastException.
			LiveDetailBean cMsg1 = (LiveDetailBean) c1;
			LiveDetailBean cMsg2 = (LiveDetailBean) c2;
			long time1 = StringToolKit.String2long(cMsg1.getEditdate());
			long time2 = StringToolKit.String2long(cMsg2.getEditdate());
			// The larger parsed value sorts first: for values 9 and 5, compare(9,5) returns -1, so
			// 9 comes before 5; equal values keep their order because Collections.sort is stable.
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
		// The id is just the position, so it changes whenever the list is re-sorted.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final LiveDetailBean bean = list.get(position);
		ViewHolder holder = null;
		// Inflation and view lookups happen only for a new row; recycled rows reuse the holder
		// stored in the view's tag.
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.item_createdlist_live, null);
			holder = new ViewHolder();
			holder.iconPanel = new IconPanel(convertView);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			holder.position = (TextView) convertView
					.findViewById(R.id.position);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.delete = (TextView) convertView.findViewById(R.id.delete);
			holder.edit = (TextView) convertView.findViewById(R.id.edit);
			holder.pic = (ImageView) convertView.findViewById(R.id.pic);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String groupname = "", staffname ="", staffjob="";
		// The lookup runs only when the creator name or job is missing, so rows that were filled
		// and saved earlier skip the database.
		if(bean.getJob()==null || bean.getCreatename()==null){
			StaffInfoBean staff  =StaffInforBeanDao.queryOneByUmid(bean.getCreateumid(),MyApp.myApp.getOrgid()) ;
			List<GroupInfoBean> gl = null;
			try {
				// If no staff row was found, staff.getGroupNo() throws inside this try; the
				// exception is printed, gl stays null and groupname stays empty.
				gl = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId="+MyApp.myApp.getOrgid()+" and no='"+staff.getGroupNo()+"'");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(gl!=null && gl.size()>0){
				groupname = gl.get(0).getName();
			}
			if(staff!=null){
				staffname = staff.getName();
				staffjob = staff.getJob();
			}
			// Only non-empty values are written, and the job is set only when a group was found:
			// job "Manager" and group "Sales" give "Manager  Sales" with two spaces. Without a
			// group the job stays null and this lookup repeats on the next bind.
			if(!staffname.equals("")) bean.setCreatename(staffname);
			if(!groupname.equals("")) bean.setJob(staffjob+"  "+groupname);
			// Persists the filled fields so later binds can skip the lookup once both are set.
			MyApp.db.update(bean);
		}
		
		if(bean!=null)
		{
			// Prefers the loaded avatar for the creator's umid; otherwise IconPanel gets the
			// creator name, or an empty string, and 30.
			Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(bean.getCreateumid()) ;
			if(bm_um!=null)
			{
				holder.iconPanel.setIcon(bm_um) ;
			}
			else
			{
				holder.iconPanel.setIcon(bean.getCreatename()!=null ? bean.getCreatename():"", 30) ;
			}
		}
		holder.name.setText(bean.getCreatename() != null ? bean.getCreatename() : "");
		holder.position.setText(bean.getJob() != null ? bean.getJob() : "");
		holder.address.setText(bean.getLiveaddress());
		holder.title.setText(bean.getRoomname());
		// No picmd5 gives the default background. Otherwise the code tries a map or file bitmap
		// under roomid_orgid, then a scaled download from picurl into that key, and falls back to
		// the default background.
		if(bean.getPicmd5() != null && !bean.getPicmd5().equals("")){
			// 获取图片
			Bitmap bitmap = getIcon(bean.getRoomid() + "_" + bean.getOrgid());
			if (bitmap != null) {
				holder.pic.setBackground(new BitmapDrawable(bitmap));
			} else if(bean.getPicurl()!=null && !bean.getPicurl().equals("")){
				imageDownloader.downloadScale(holder.pic, bean.getPicurl(), bean.getRoomid() + "_" + bean.getOrgid());
			}
			else{
				holder.pic.setBackgroundResource(R.drawable.live_bg_pic);
			}
		} else {
			holder.pic.setBackgroundResource(R.drawable.live_bg_pic);
		}

		// Statuses 0, 1 and 2 set the status text and both buttons; any other value leaves them as
		// the recycled row last had them.
		switch (bean.getStatus()) {
		case 0:
			holder.status.setTextColor(mcontext.getResources().getColor(
					R.color.text_little_blue));
			// Status 0 shows the live date followed by 开始 and is the only case that makes the edit
			// button visible.
			holder.status.setText(bean.getLivedate() + "开始");
			holder.edit.setVisibility(View.VISIBLE);
			holder.delete.setVisibility(View.VISIBLE);
			holder.delete.setBackgroundResource(R.drawable.live_delete);
			holder.delete.setTextColor(mcontext.getResources().getColor(
					R.color.red));
			holder.delete.setText("删除直播");
			break;
		case 1:
			holder.status.setTextColor(mcontext.getResources().getColor(
					R.color.text_little_blue));
			holder.status.setText("直播中");
			holder.edit.setVisibility(View.GONE);
			holder.delete.setVisibility(View.VISIBLE);
			holder.delete.setTextColor(mcontext.getResources().getColor(
					R.color.gray));
			holder.delete.setBackgroundResource(R.drawable.live_end);
			holder.delete.setText("结束直播");
			break;
		case 2:
			holder.status.setTextColor(mcontext.getResources().getColor(
					R.color.gray));
			holder.status.setText("已结束");
			holder.edit.setVisibility(View.GONE);
			holder.delete.setVisibility(View.VISIBLE);
			holder.delete.setBackgroundResource(R.drawable.live_delete);
			holder.delete.setTextColor(mcontext.getResources().getColor(
					R.color.red));
			holder.delete.setText("删除直播");
			break;
		default:
			break;
		}

		// Listeners are reattached on every bind and capture this position's bean, so a recycled
		// row never acts on its previous item.
		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The status is read again at click time, so the action follows the bean's current
				// status, not the one shown at bind time.
				switch (bean.getStatus()) {
				case 0:
					// Statuses 0 and 2 ask for confirmation and then remove the room through
					// createLive.removelive; the cancel button only closes the dialog.
					alert = new AlertDialog.Builder(mcontext);
					alert.setMessage("确定删除该直播吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											MyApp.myApp.live.createLive
													.removelive(bean
															.getRoomid());
										}
									}).setNegativeButton("取消", null);
					alert.create();
					alert.show();
					break;
				case 1:
					// A running live (status 1) is instead ended after confirmation by passing 2,
					// an empty string and the room id to adminLive.manageLive.
					alert = new AlertDialog.Builder(mcontext);
					alert.setMessage("确定结束该直播吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									MyApp.myApp.live.adminLive.manageLive(2, "", bean.getRoomid());
								}
							}).setNegativeButton("取消", null);
			alert.create();
			alert.show();
					break;
				case 2:
					alert = new AlertDialog.Builder(mcontext);
					alert.setMessage("确定删除该直播吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											MyApp.myApp.live.createLive
													.removelive(bean
															.getRoomid());
										}
									}).setNegativeButton("取消", null);
					alert.create();
					alert.show();
					break;
				default:
					break;
				}
			}
		});
		
		holder.edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch(bean.getStatus()){
				// Only status 0 opens CreateLiveActivity, passing the whole bean serialized under
				// the key "livebean".
				case 0:
					Intent edit = new Intent(mcontext,CreateLiveActivity.class);
					Bundle bd = new Bundle();
					bd.putSerializable("livebean", bean);
					edit.putExtras(bd);
					mcontext.startActivity(edit);
					break;
				default:
					break;
				}
			}
		});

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
		public TextView address;
		public TextView title;
		public TextView delete;
		public TextView edit;
		public ImageView pic;
	}

	// 获取图片
	private Bitmap getIcon(String imgMd5) {
		// Checks the static map shared with ViewPagerListViewAdapter, creating it on first use,
		// then falls back to FileUtils.getBitmap. Only non-null results are cached, so a missing
		// file is looked up again on every call. The key passed in here is roomid_orgid.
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
