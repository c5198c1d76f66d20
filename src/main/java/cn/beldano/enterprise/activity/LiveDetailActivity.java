/*
 * Shows one live broadcast passed in the "livebean" extra. initview fills in the creator's name,
 * job, group and icon, then the cover picture, time and address, and adds one chip per
 * participant, all read from the local database. loadStatus runs on every onResume: it swaps in
 * the stored copy of the bean and labels the status button. The button's click listener reads that
 * same bean, so it acts on the latest stored status. Participant chips are kept in step across
 * data, umlist and fl_member by add(Editable), and act is set in onCreate and onResume and cleared
 * in onPause.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.ViewPagerListViewAdapter;
import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LiveDetailActivity extends BaseActivity {

	private LiveDetailActivity act;
	private TitlePanel tp;
	private IconPanel iconPanel;
	private TextView name;
	private TextView position;
	private TextView title;
	private TextView tv_time;
	private TextView tv_address;
	private TextView tv_livestatus;
	private FlowLayout fl_member;
	private ImageView pic;
	private LiveDetailBean bean;
	/**
	 * Umids of the participants shown, appended in the same order as data by add(Editable).
	 */
	private List<Integer> umlist = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_live);
		act = this;
		// May be null, in which case initview and loadStatus fill nothing.
		bean = (LiveDetailBean) getIntent().getSerializableExtra("livebean");
		initview();
		setAction();
	}

	private void setAction() {
		tv_livestatus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//直播的创建者点击直播状态时,状态是进行中,或者是创建且已到直播时间,都进入直播间.
				//普通人只能在直播进行中进入直播间
				
				if (bean.getCreateumid() == umid) {
					// A creator with status 0 may enter only once the current time in millis is
					// past livedate as parsed by String2long; before that the click does nothing.
					if (bean.getStatus() == 0) {
						if (System.currentTimeMillis() > StringToolKit.String2long(bean.getLivedate())) {
							// Sends manageLive with code 1 for this room, then opens the room
							// page, which gets the same bean under "livebean".
							MyApp.myApp.live.adminLive.manageLive(1,"",bean.getRoomid());
							Intent live=new Intent(act,LiveRoomActivity.class);
							Bundle bd = new Bundle();
							bd.putSerializable("livebean", bean);
							live.putExtras(bd);
							startActivity(live);
						}
					}else if (bean.getStatus() == 1) {
						// A creator with status 1 enters at once, with no time check.
						MyApp.myApp.live.adminLive.manageLive(1,"",bean.getRoomid());
						Intent live=new Intent(act,LiveRoomActivity.class);
						Bundle bd = new Bundle();
						bd.putSerializable("livebean", bean);
						live.putExtras(bd);
						startActivity(live);
					}
				}else {
					// Other users enter only at status 1 and go through memberEnterExitLive
					// instead of adminLive; status 0 or 2 ignores the click.
					if (bean.getStatus() == 1) {
						MyApp.myApp.live.memberEnterExitLive.manageLive(1,"",bean.getRoomid());
						Intent live=new Intent(act,LiveRoomActivity.class);
						Bundle bd = new Bundle();
						bd.putSerializable("livebean", bean);
						live.putExtras(bd);
						startActivity(live);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		act = this;
		loadStatus();
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Intents built in the click listener use act, and clicks only arrive while the page is
		// resumed and act is set again.
		act = null;
	}
	
	private void initview() {
		// Must exist before the participant loop below, because add() iterates data to drop
		// duplicates.
		data = new ArrayList<>();
		tp = new TitlePanel(act);
		tp.setTtile("直播详情");
		iconPanel = new IconPanel(act);
		name = (TextView) findViewById(R.id.name);
		position = (TextView) findViewById(R.id.position);
		title = (TextView) findViewById(R.id.title);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_livestatus = (TextView) findViewById(R.id.tv_livestatus);
		pic = (ImageView) findViewById(R.id.pic);
		fl_member = (FlowLayout) findViewById(R.id.fl_member);
		
		if (bean != null) {
			//根据bean设置数据
			StaffInfoBean staff = StaffInforBeanDao.queryOneByUmid(bean.getCreateumid(), MyApp.myApp.getOrgid());
			//获取创建者组织名和岗位
			List<GroupInfoBean> grouplist = null;
			try {
				// If staff is null, getGroupNo throws inside this try, so grouplist stays null and
				// groupname stays empty.
				grouplist = MyApp.db.findAllByWhere(GroupInfoBean.class, "enterpriseId=" + MyApp.myApp.getOrgid() + " and no='"+staff.getGroupNo()+"'");
			} catch (Exception e) {
				e.printStackTrace();
			}
			String groupname = "";
			String staffname = "";
			String staffjob = "";
			// Only the first matching group is used.
			if (grouplist != null && grouplist.size() > 0) {
				groupname = grouplist.get(0).getName();
			}
			if (staff != null) {
				staffname = staff.getName();
				staffjob = staff.getJob();
			}
			//头像图片
			if (staff != null) {
				 // Falls back to an icon drawn from the name at size 30 when the loader has no
				 // bitmap for the creator's umid.
				 Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(staff.getUmid()); 
		    	 if(bm_um==null){
		    		 iconPanel.setIcon(staff.getName(), 30);	
		    	 }else{
		    		 iconPanel.setIcon(bm_um);
		    	 }
			}
			name.setText(staffname);
			position.setText(staffjob + "  " + groupname);
			//直播图片
			if (bean.getPicmd5() != null && !bean.getPicmd5().equals("")) {
				// A non-empty picmd5 only signals that a cover exists; the bitmap is looked up
				// under roomid + "_" + orgid, so room "r8" in org 5 gives "r8_5", and if nothing
				// is found the background is left as laid out.
				Bitmap bitmap = getIcon(bean.getRoomid() + "_" + bean.getOrgid());
				if (bitmap != null) {
					Drawable drawable = new BitmapDrawable(bitmap);
					pic.setBackground(drawable);
				}
			}else {
				pic.setBackgroundResource(R.drawable.live_bg_pic);
			}
			title.setText(bean.getRoomname());
			tv_time.setText(bean.getLivedate());
			tv_address.setText(bean.getLiveaddress());
			//参与人员
			try {
				if (bean.getUserlist() != null && bean.getUserlist().length() > 0) {
					// data was just created above, so both lists start empty here.
					umlist.clear();
					// userlist is a JSON array of objects each carrying an int "umid", e.g.
					// [{"umid":12},{"umid":40}]; a malformed entry ends the loop there and keeps
					// the chips already added.
					JSONArray jsonArray = new JSONArray(bean.getUserlist());
					for (int i = 0; i < jsonArray.length(); i++) {
						// This local shadows the inherited umid only inside the loop.
						int umid = jsonArray.getJSONObject(i).getInt("umid");
						StaffInfoBean b = StaffInforBeanDao.queryOneByUmid(umid,MyApp.myApp.getOrgid());
						// Umids with no staff record in this org are skipped.
						if (b != null) {
							add(b);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The status button shows the live's stored status: the live may have started or ended since
	 * this page was opened (LiveRoomActivity.saveStatus keeps it), and the click acts on it too.
	 */
	private void loadStatus() {
		if (bean != null) {
			// Reads the row with the same _id; if there is none, the bean from the Intent is kept.
			LiveDetailBean stored = MyApp.db.findById(bean.get_id(), LiveDetailBean.class);
			if (stored != null) {
				bean = stored;
			}
			//进入直播
			if (bean.getCreateumid() == umid) {
				// For the creator, status 0 and 1 both read "enter live" because the click handler
				// can open the room in either case; 2 means ended, and any other value leaves the
				// button as it was.
				switch (bean.getStatus()) {
				case 0:
				case 1:
					tv_livestatus.setBackgroundResource(R.drawable.bg_live_create_corner);
					tv_livestatus.setText("进入直播");
					break;
				case 2:
					tv_livestatus.setBackgroundResource(R.drawable.bg_live_detail_gray);
					tv_livestatus.setText("已结束");
					break;
				default:
					break;
				}
			}else {
				// Other users see 0 as upcoming and 1 as watch live, matching the click rule that
				// only status 1 opens the room.
				switch (bean.getStatus()) {
				case 0:
					tv_livestatus.setBackgroundResource(R.drawable.bg_live_create_corner);
					tv_livestatus.setText("即将开始");
					break;
				case 1:
					tv_livestatus.setBackgroundResource(R.drawable.bg_live_create_corner);
					tv_livestatus.setText("观看直播");
					break;
				case 2:
					tv_livestatus.setBackgroundResource(R.drawable.bg_live_detail_gray);
					tv_livestatus.setText("已结束");
					break;
				default:
					break;
				}
			}
		}
	}
	//以下是参与人员
	List<Editable> data;
	/**
	 * Looks up imgMd5 in the static imagesMap shared with ViewPagerListViewAdapter, creating that
	 * map with capacity 16 on first use, then falls back to FileUtils.getBitmap; only a non-null
	 * result is cached, so a miss is retried from file on the next call.
	 */
	private Bitmap getIcon(String imgMd5){
		Bitmap bm = null;
		if(ViewPagerListViewAdapter.imagesMap!=null){
			bm = ViewPagerListViewAdapter.imagesMap.get(imgMd5);
		}else{
			ViewPagerListViewAdapter.imagesMap = new HashMap<String, Bitmap>(16);
		}
		if(bm==null){
			bm = FileUtils.getBitmap(imgMd5);
			if(bm!=null){
				ViewPagerListViewAdapter.imagesMap.put(imgMd5, bm);
			}
		}
		return bm;
	}
	/**
	 * One participant chip: a view inflated from live_created_photo, holding an IconPanel and a
	 * red-dot label used as the delete marker, which stays hidden until setCanDelete(true).
	 */
	public class Editable{
		private boolean canDelete = false;
		public IconPanel icon;
		public String name;
		public int umid;
		public TextView delete;
		public View v;
		Context context;
		
		public boolean isCanDelete() {
			return canDelete;
		}
		public Editable(Context context){
			this.context = context;
			init();
		}

		public void setCanDelete(boolean canDelete) {
			this.canDelete = canDelete;
			if(canDelete == false){
				delete.setVisibility(View.GONE);
			}else{
				delete.setVisibility(View.VISIBLE);
			}
		}
		/**
		 * Finds the entry whose root view equals v (the last match wins), drops it from data and
		 * removes v from fl_member; umlist is not touched.
		 */
		public void delete(View v){
			Editable removeItem = null;
			for(Editable b : data){
				if(v.equals(b.v)){
					removeItem = b;
				}
			}
			if(removeItem != null){
				data.remove(removeItem);
			}
			fl_member.removeView(v);
		}
		private void init(){
			// Inflated with a null parent, so it gets its layout params only when
			// fl_member.addView attaches it.
			v = LayoutInflater.from(context).inflate(R.layout.live_created_photo, null);
			icon = new IconPanel(v);
			delete = (TextView)v.findViewById(R.id.tv_reddot);
			delete.setVisibility(View.GONE);
			v.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View vv) {
				}
			});
		}
	}
	/**
	 * Skips the viewer's own umid and any umid already in data, and otherwise builds a chip with a
	 * name-drawn icon of size 25 when the loader has none. For example, if umid 12 is already
	 * shown, a second 12 in userlist adds nothing.
	 */
	public void add(StaffInfoBean bean){
		//不显示自己
		boolean isExist = bean.getUmid() == umid;
		for(Editable sea : data){
			if(sea.umid==bean.getUmid()){
				isExist = true;
				break;
			}
		}
		
		if(!isExist){
			Editable ea = new Editable(act);
			ea.umid = bean.getUmid();
			ea.name = bean.getName();
			 Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(bean.getUmid()); 
	    	 if(bm_um == null){
	    		 ea.icon.setIcon(bean.getName(), 25);	
	    	 }else{
	    		 ea.icon.setIcon(bm_um);
	    	 }				
			add(ea);
		}
	}
	
	/**
	 * Checks for a duplicate again, then appends to data, umlist and fl_member together so their
	 * order stays aligned.
	 */
	public void add(Editable ea){
		boolean isExist = false;
		for(Editable sea : data){
			if(sea.umid==ea.umid){
				isExist = true;
				break;
			}
		}
		
		if(!isExist){
			data.add(ea);
			umlist.add(ea.umid);
			fl_member.addView(ea.v);
		}
	}
}
