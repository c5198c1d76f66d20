/*
 * Backs a list that mixes staff entries and department (group) entries for the current
 * organization. getView picks a row layout by each entry's runtime type and reuses row views
 * through holders kept in the view tag. Staff rows show name, job label, company, icon and online
 * state; group rows show name and member count. A tap opens a personal card for staff, or asks the
 * owning OrgInfo screen to open the group. For enterprise admins, a long tap offers edit and
 * delete: edit launches an editing screen, while delete runs local checks and then calls OrgInfo's
 * send-delete methods.
 */
package cn.beldano.enterprise.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.NewEditStaffActivity;
import cn.beldano.enterprise.activity.OrgInfo;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.toolkit.TabInfoUtil;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.SysDialogToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.MessageActivity_Ver3;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.enterprise.InputActivity;
import cn.beldano.um3.ui.message.FileExplorerNext;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 * 通讯录Adapter
 * 
 *
 */
public class OrgInfoAdapter extends BaseAdapter{

	
	/**
	 * Entries are expected to be StaffInfoBean or GroupInfoBean; getView binds only those two
	 * types.
	 */
	private List<Object> list = null;
	private Context mContext = null;
	/**
	 * Owning screen; group taps and confirmed deletions are handed to it.
	 */
	private OrgInfo mAct = null;
	private LayoutInflater mInflater = null;
	/**
	 * Two row kinds, matching the 0/1 values from getItemViewType.
	 */
	private final int VIEW_TYPE = 2;
	/**
	 * Organization id is read from MyApp once, in the constructor, and is used by the database
	 * lookups in isHaveChild and deleteGroup.
	 */
	private int curOrgid;
	
	public OrgInfoAdapter(List<Object> list, Context context, OrgInfo act){
		this.list = list;
		this.mContext = context;
		this.mAct = act;
		this.curOrgid = MyApp.myApp.getOrgid();
		this.mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		// A null list is treated as empty.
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
	
    /**
     * Null observers are ignored rather than passed to BaseAdapter.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
    	if(observer != null){
    			super.registerDataSetObserver(observer);
    	}
       
    }
    
    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE;
    }
    
    // 0: staff, 1: group
    public int getItemViewType(int position) {
    	// Any entry that is not a StaffInfoBean, including a GroupInfoBean, maps to view type 1.
    	int flag = getItem(position) instanceof StaffInfoBean ? 0 : 1;
		return flag;
    }
    
    public void unregisterDataSetObserver(DataSetObserver observer) {
    	if(observer != null){
    			super.unregisterDataSetObserver(observer);
    	}
      
    }

	@Override
	public View getView(int pos, View v, ViewGroup arg2) {
		
		Object obj = list.get(pos);
		
		getItemViewType(pos);
		
		if(obj instanceof StaffInfoBean){
			
			StaffHolder s;
			// With no recycled view, inflate a staff row and cache its child views in a
			// StaffHolder stored as the tag.
			if(v == null){
				v = mInflater.inflate(R.layout.staff_item, null);
				s = new StaffHolder();
				s.layout = (RelativeLayout) v.findViewById(R.id.staffLayout);
				s.iconPanel = new IconPanel(v);
				s.offlineImg = (ImageView) v.findViewById(R.id.offlineImg);
				s.pcImg = (ImageView) v.findViewById(R.id.pcImg);
				s.phoneImg = (ImageView) v.findViewById(R.id.phoneImg);
				s.name = (TextView) v.findViewById(R.id.name);
				s.onlineTxt = (TextView) v.findViewById(R.id.onlineTxt);
				s.company = (TextView) v.findViewById(R.id.company);
				s.job = (TextView) v.findViewById(R.id.job);
				v.setTag(s);
			}else{
				// A recycled view whose tag is not a StaffHolder, such as a group row, is replaced
				// by a freshly inflated staff row.
				Object o = v.getTag();
				if(o instanceof StaffHolder){
					
					s = (StaffHolder) o;
				}else{
					v = mInflater.inflate(R.layout.staff_item, null);
					s = new StaffHolder();
					s.layout = (RelativeLayout) v.findViewById(R.id.staffLayout);
					s.iconPanel = new IconPanel(v);
					s.offlineImg = (ImageView) v.findViewById(R.id.offlineImg);
					s.pcImg = (ImageView) v.findViewById(R.id.pcImg);
					s.phoneImg = (ImageView) v.findViewById(R.id.phoneImg);
					s.name = (TextView) v.findViewById(R.id.name);
					s.onlineTxt = (TextView) v.findViewById(R.id.onlineTxt);
					s.company = (TextView) v.findViewById(R.id.company);
					s.job = (TextView) v.findViewById(R.id.job);
					v.setTag(s);
				}
			}
			
			final StaffInfoBean si = (StaffInfoBean)obj;
			

			s.name.setText(si.getName());
			s.job.setText(getStaffJob(si));
			setCompanyStatus(s.company, si);
			setIcon(s.iconPanel, si.getUmid(), si.getName(), pos);
			setOnlineStatus(s, si);

			
			// Listeners are set again on every bind so they capture this row's bean, not the bean
			// from the row's earlier use.
			s.layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Clears the static device id held by MessageActivity_Ver3 before the card
					// opens.
					MessageActivity_Ver3.curDeviceUuid = "";
					clickStaff(si);
				}
			});
			
			s.layout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// Only admins get the menu, but true is returned in every case, so the long
					// press is always consumed.
					if(MyApp.myApp.isEnterpriseAdmin){
						String[] items = new String[]{"编辑成员","删除成员"};
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setItems(items, new DialogInterface.OnClickListener() {		
							@Override
							public void onClick(DialogInterface dialog, int pos) {
								// pos indexes the items array: 0 edits the member, 1 deletes it.
								switch(pos){
									case 0:
										editStaff(si);
										break;
									case 1:
										delStaff(si);
										break;
									default: break;
								}			
							}
						});
						builder.setNegativeButton("取消", null);
						builder.show();				
					}
					return true;
				}
			});

	
			
		}else if(obj instanceof GroupInfoBean){
			
			GroupHolder g;
			// Same inflate-or-reuse logic as staff rows, using GroupHolder and the group layout.
			if(v == null){
				v = mInflater.inflate(R.layout.item_expandtitle, null);
				g = new GroupHolder();
				g.layout = (RelativeLayout) v.findViewById(R.id.groupLayout);
				g.header = (ImageView) v.findViewById(R.id.header);
				g.title = (TextView) v.findViewById(R.id.title);
				g.count = (TextView) v.findViewById(R.id.count);
				v.setTag(g);
			}else{
				Object o = v.getTag();
				if(o instanceof GroupHolder){
					g = (GroupHolder) o;
				}else{
					v = mInflater.inflate(R.layout.item_expandtitle, null);
					g = new GroupHolder();
					g.layout = (RelativeLayout) v.findViewById(R.id.groupLayout);
					g.header = (ImageView) v.findViewById(R.id.header);
					g.title = (TextView) v.findViewById(R.id.title);
					g.count = (TextView) v.findViewById(R.id.count);
					v.setTag(g);
				}
			}
			
			final GroupInfoBean gi = (GroupInfoBean)obj;
			
			g.header.setImageResource(R.drawable.multilevel_list_arrow);
			g.title.setText(gi.getName());
			// The count text is left empty when the member count is zero or negative; for example,
			// 5 shows "5".
			g.count.setText(gi.getMemberCount() > 0 ? gi.getMemberCount() + "" : "");
					
			g.layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mAct.refreshCurrenPage(gi, false);
				}
			});
			
			
			g.layout.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {

					if(MyApp.myApp.isEnterpriseAdmin){
					
						String [] items = new String[]{"编辑部门","删除部门"};
								
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("提示");
						builder.setItems(items, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int pos) {
								switch(pos){
									case 0:
										editGroup(gi);
										break;
									case 1:
										deleteGroup(gi);									
										break;
									default: break;
								}
								
							}
						});
		
						builder.setNegativeButton("取消", null);
						builder.show();
					}
						
						
					return true;
				}
			});
			
		}
		
		return v;
	}

	private void setCompanyStatus(TextView view, StaffInfoBean u){
		// The company line appears only for org types 1, 3 and 4 with a non-blank company.
		// Otherwise it is set to GONE, so a recycled row never shows stale text.
		switch(MyApp.curOrgType){
		case 1: 
		case 3: 
		case 4: 
			if(StringToolKit.notBlank(u.getScompany())){
				view.setText(u.getScompany());	
				view.setVisibility(View.VISIBLE);
			}else{
				view.setVisibility(View.GONE);
			}			
			break;
		
		default: view.setVisibility(View.GONE); break;
		}
	}
	
	/**
	 * An explicit job string wins. Otherwise type 0 gives the administrator label, and other types
	 * get a label chosen by org type: 1 gives alumnus, and 3 or 4 give member. For example, a
	 * blank job with type 2 in org type 1 yields "校友".
	 */
	private String getStaffJob(StaffInfoBean u){
		String job = "";
		if(StringToolKit.notBlank(u.getJob())){
			job = u.getJob();
		}else{
			if(u.getType() == 0){
				job = "管理员";
			}else{
				switch(MyApp.curOrgType){
				case 1: job = "校友";break;
				case 3:
				case 4: job = "会员";break;
				case 7: job = "成员";break;
				default: job = "成员";break;
				}
			}
		}
		return job;
	}
	
	private void setIcon(IconPanel view, int umid, String name, int position){
		// The icon is set only while OrgInfo.act is non-null. It uses the bitmap cached by
		// iconLoader for this umid, or a name-based icon when there is none.
		if(OrgInfo.act != null){
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
			if(bm != null){
				view.setIcon(bm);
			}else{
				view.setIcon(name);
			}
		}
	}
	
	private void setOnlineStatus(StaffHolder h, StaffInfoBean u){
		// Online code 0 shows "[在线]" plus PC and phone markers per flag. Codes 2 and 3 show
		// "[未开通]". Every other code shows "[离线]". Each branch sets all four views so recycled rows
		// stay consistent.
		switch (u.getOnline()) {
		case 0:
			h.pcImg.setVisibility(u.isPcOnline()?View.VISIBLE:View.GONE);
			h.phoneImg.setVisibility(u.isPhoneOnline()?View.VISIBLE:View.GONE);
			h.onlineTxt.setText("[在线]");
			h.offlineImg.setVisibility(View.GONE);
			break;
		case 2:
		case 3:
			h.pcImg.setVisibility(View.GONE);
			h.phoneImg.setVisibility(View.GONE);
			h.onlineTxt.setText("[未开通]");
			h.offlineImg.setVisibility(View.VISIBLE);
			break;
		default:
			h.pcImg.setVisibility(View.GONE);
			h.phoneImg.setVisibility(View.GONE);
			h.onlineTxt.setText("[离线]");
			h.offlineImg.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Adds the number of sub-groups whose parentNode equals this group's number to the number of
	 * staff returned by StaffInforBeanDao. A null result counts as zero, and any positive total
	 * means the group has children.
	 */
	private boolean isHaveChild(GroupInfoBean bean){
		int childSize = 0;
		// The group number is turned into a quoted SQL string literal by sqlEscapeString before it
		// is put into the where clause.
		List<GroupInfoBean> groupList = MyApp.db.findAllByWhere(GroupInfoBean.class,
				"enterpriseId=" + curOrgid + " and parentNode=" + DatabaseUtils.sqlEscapeString(String.valueOf(bean.getNo())));
		List<StaffInfoBean> staffList = StaffInforBeanDao.queryOneGroupByGroupNo(bean.getNo(),curOrgid);
		if(groupList != null){
			childSize = childSize + groupList.size();
		}
		if(staffList != null){
			childSize = childSize + staffList.size();
		}
		return childSize > 0;
	}
	
	private void editGroup(GroupInfoBean g){
		// InputActivity receives type=false together with the group's number, parent node and
		// member count.
		Intent next = new Intent(mContext, InputActivity.class);
		next.putExtra("type", false);
		next.putExtra("no", g.getNo());
		next.putExtra("parentNode", g.getParentNode());
		next.putExtra("memberCount", g.getMemberCount());
		mContext.startActivity(next);
	}
	
	private void deleteGroup(final GroupInfoBean g){
		// isAdmin becomes true when the signed-in user's key equals the phone of a staff record in
		// this group with deleteTag=0 and version=0.
		String myPhone = DataManager.getInstance().mySelf().key();
		List<StaffInfoBean> l = MyApp.db.findAllByWhere(StaffInfoBean.class, "enterpriseId=" + curOrgid +" and groupNo=" + DatabaseUtils.sqlEscapeString(String.valueOf(g.getNo())) +  " and deleteTag=0 and version=0");
		boolean isAdmin = false;
		for(StaffInfoBean b : l){
			if(myPhone.equals(b.getPhone())){
				isAdmin = true;
				break;
			}
		}
		
		// Checks run in order: containing the current user blocks deletion with a toast, then any
		// children block it with an info dialog, and only then is a yes/no confirmation shown.
		if(isAdmin){
			UIToolKit.showToastShort(mContext, "不能删除有管理员的部门！");
		}else if(isHaveChild(g)){
			// Information-only dialog: a single "是" button with no listener.
			SysDialogToolKit.ShowInfoBuilder(mContext,"提示","无法删除“" + g.getName() + "”，该部门下存在子部门或成员！","是","","",null,null,null);
		}else{	
			SysDialogToolKit.ShowInfoBuilder(mContext,"提示","是否要删除“" + g.getName() + "”?","是","","否",
					new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The actual department deletion is delegated to OrgInfo.
							mAct.sendDelDepartment(g);
						}
					},null,null);
		}
	}
	
	private void editStaff(StaffInfoBean u){
		// NewEditStaffActivity receives the whole bean plus mode=false and the staff phone.
		Intent edit = new Intent(mContext, NewEditStaffActivity.class);
		edit.putExtra("staffinfobean", u);
		edit.putExtra("mode", false);
		edit.putExtra("phone", u.getPhone());
		mContext.startActivity(edit);
	}
	
	private void delStaff(final StaffInfoBean u){
		// A member whose phone equals the signed-in user's key cannot be deleted.
		if(DataManager.getInstance().mySelf().key().equals(u.getPhone())){
			UIToolKit.showToastShort(mContext, "无法删除自己！");
		}else{
			SysDialogToolKit.ShowInfoBuilder(mContext,"提示","是否要删除“" + u.getName() + "”?","是","","否",
					new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mAct.sendDelStaffInfo(u);			
						}
					},null,null);		
		}
	}

	private void clickStaff(final StaffInfoBean u){
		// Builds the Personal_Card intent with the staff bean, phone, group number and the
		// address-book tab name.
		Intent pcard = new Intent(mContext, Personal_Card.class);
		pcard.putExtra(Personal_Card.TARGET, "enterprise");
		pcard.putExtra("phone", u.getPhone());
		pcard.putExtra("clickgroupno", u.getGroupNo());
		pcard.putExtra("staff", u);
		pcard.putExtra("LXMultiCardPathName", TabInfoUtil.getTabNameByTag(TabInfoUtil.TabTAG.addressbook));		
		// A pending share intent stored in MyApp turns the tap into a message card that carries
		// the shared text and, for non-text/plain types, a file path.
		if(MyApp.myApp.gShareIntent != null){
			Bundle bundle = MyApp.myApp.gShareIntent.getExtras();
			pcard.putExtra("number", u.getPhone());
			String strShareText = bundle.getString(Intent.EXTRA_TEXT);
			if(strShareText != null && strShareText.length()>0){
				pcard.putExtra("content", bundle.getString(Intent.EXTRA_TEXT));
			}
			if(!MyApp.myApp.gShareIntent.getType().equals("text/plain")){
				// The resolved path is also stored in the static FileExplorerNext.path.
				FileExplorerNext.path = getFileNameByUri((Uri)bundle.get(Intent.EXTRA_STREAM));
			    pcard.putExtra("path", FileExplorerNext.path);
			}
			MultiCardUtils.go(mContext, pcard, LXMultiCard.MultiCardType.Msg, u.getName(), u.getPhone(), u.getUmid(), null, false);
			// Clearing gShareIntent means a pending share is delivered to only one staff member.
			MyApp.myApp.gShareIntent = null;
		}else{
			// With no pending share, the card opens in Card mode with the "enterprise" target.
			MultiCardUtils.go(mContext, pcard, LXMultiCard.MultiCardType.Card, u.getName(), u.getPhone(), u.getUmid(), "enterprise", false);
		}
		
	}

    // 根据Uri得到文件名称
	private String getFileNameByUri(Uri uri) {
		// A content URI is resolved through MediaStore and a file URI yields its path. Any other
		// scheme gives null, and any exception also returns null.
		String fileName = null;
		try {
			if (uri.getScheme().toString().compareTo("content") == 0) {
				fileName = uri2FilePath(uri);
			} else if (uri.getScheme().compareTo("file") == 0) {
				fileName = uri.getPath().toString();
			}
		} catch (Exception e) {
			return null;
		}
		return fileName;
	}

	// content:// to file://
	private String uri2FilePath(Uri uri) {
		String filePath = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			// managedQuery requires mContext to be an Activity; a failed cast is caught and yields
			// null.
			Cursor actualimagecursor = ((Activity) mContext).managedQuery(uri,
					proj, null, null, null);
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// Only the first row's DATA column is read.
			actualimagecursor.moveToFirst();
			filePath = actualimagecursor.getString(actual_image_column_index);
			// 4.0版本一样会自动关闭
			if (Integer.parseInt(Build.VERSION.SDK) < 14) {
				actualimagecursor.close();
			}
		} catch (Exception e) {
			return null;
		}
		return filePath;
	}
	
	/**
	 * Caches a staff row's child views so getView avoids repeated findViewById calls.
	 */
	private static class StaffHolder{
		public RelativeLayout layout;
		public IconPanel iconPanel;
		public ImageView offlineImg;
		public ImageView pcImg;
		public ImageView phoneImg;
		public TextView name;
		public TextView onlineTxt;
		public TextView company;
		public TextView job;
	}
	
	/**
	 * Caches a group row's child views.
	 */
	private static class GroupHolder{
		public RelativeLayout layout;
		public ImageView header;
		public TextView title;
		public TextView count;
		
	}

}
