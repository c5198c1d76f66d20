/*
 * Builds a live-stream record and sends it with the chosen viewers. With no "livebean" extra it
 * creates one: random upper-case UUID room id, the user's name as title, start time now. With the
 * extra it edits that bean. A picked image goes from onActivityResult to the uploader, whose
 * callbacks post to hd. Submitting posts a 15 s timeout (message 2); a matching server response
 * cancels it and posts 3 (create) or 4 (edit), which save or update the bean and finish. The bean,
 * umlist, data and fl_member are shared by the listeners, the lifecycle methods and the Editable
 * tiles.
 */
package cn.beldano.enterprise.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.adapter.ViewPagerListViewAdapter;
import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.db.bean.LiveDetailBean;
import cn.beldano.enterprise.db.dao.StaffInforBeanDao;
import cn.beldano.enterprise.protocol.Protocol_CreateLive;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.enterprise.toolkit.imgpicker.ImagePickerMain;
import cn.beldano.enterprise.view.WheelCrmRunTimeDialog;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.enterprise.EnterpriseMultiSelect;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.InputDialog;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class CreateLiveActivity extends BaseActivity implements Protocol_CreateLive.CreateLiveListener{
	/**
	 * act is cleared in onPause and set again in onResume, so it is null while the screen is
	 * paused; act1 is only ever set, never cleared.
	 */
	public static CreateLiveActivity act,act1;
	private TitlePanel tp;
	private TextView tv_time,tv_create,et_address;
	private RelativeLayout rl_time;
	private EditText et_title;
	private ImageView pic,delete_pic;
	private FlowLayout fl_member;    			//新建直播观看人员
	/**
	 * One umid per viewer tile in data. It is sent with the bean on submit, and checklive rejects
	 * the form when it is empty.
	 */
	private List<Integer> umlist = new ArrayList<Integer>();   //人员umid集合
	private LiveDetailBean bean;   			// 直播详情
	private String livedate;  				// 直播时间
	/**
	 * Only read, by checklive, so the bean always gets the default 0.
	 */
	private int status;
	/**
	 * Viewer tiles in the same order as the first children of fl_member. add relies on this to
	 * find the trailing add tile at index data.size().
	 */
	List<Editable> data;
	private TextView tv_uploadpic;			//上传直播图片
	/**
	 * Last picked image. It is set in onActivityResult and read later by the upload success
	 * callback and by hd message 0.
	 */
	private File f;
	private Bitmap bm;
	/**
	 * Millis of the chosen start time. Finish shadows it with a local string of the same name.
	 */
	private long date;
	private List<StaffInfoBean> staffInfoList;
	/**
	 * 图片上传文件监听器  
	 */
	private IFileUploadCallBack uploadFileListener = new IFileUploadCallBack() {
		
		@Override
		public void onTrans(FileTransBean file, int percent) {
		}
		
		// Only bean fields are set here. The preview and toast are left to hd message 0, and the
		// MD5 is computed again from f.
		@Override
		public void onSuccess(FileTransBean file) {
			bean.setPicname(f.getName());
			bean.setPicmd5(getFileMD5(f));
			hd.sendEmptyMessage(0);	
		}
		
		@Override
		public void onStart(FileTransBean file) {
		}
		
		@Override
		public void onFail(FileTransBean file) {
			hd.sendEmptyMessage(1);
		}
		
		@Override
		public void onConnectError(FileTransBean file) {}
		
		@Override
		public void onConnect(FileTransBean file) {}
	}; 
	
	/**
	 * Messages 0 and 1 report the upload result, 2 is the submit timeout, and 3 and 4 carry the
	 * server's LiveDetailBean in obj for create and edit.
	 */
	public Handler hd = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:   // 上传图片成功  
				// The preview is decoded from the local picked file, not from the server, and
				// rotated according to that same path.
				Bitmap bm = FileUtils.getImage(f.getPath());
				bm = MobileToolKit.rotateBitmap(bm, f.getPath());	// 解决图片翻转	
				Drawable drawable = new BitmapDrawable(bm);
				pic.setBackground(drawable);
				UIToolKit.showToastShort(act, "上传图片成功");
				break;
				
			case 1:    // 图片上传失败 
				UIToolKit.showToastShort(act, "上传图片失败");
				break;
				
			// Reached only when OnCreateLiveResponse did not remove the message within 15 s. It
			// restores the button label that matches edittype.
			case 2: 
				if(bean.getEdittype()==0){
					tv_create.setText("创建");
					tv_create.setClickable(true);
					UIToolKit.showToastShort(act, "创建直播超时");
				}else if(bean.getEdittype()==1){
					tv_create.setText("完成");
					tv_create.setClickable(true);
					UIToolKit.showToastShort(act, "编辑直播超时"); 
				}
				break;

			case 3: // 创建活动	
				tv_create.setText("创建");
				tv_create.setClickable(true);
				UIToolKit.showToastShort(act, "创建直播成功");
				LiveDetailBean b = (LiveDetailBean) msg.obj;
				// umid here is the inherited field for the current user, not a viewer id. The
				// server's dates and user list overwrite the local ones before saving.
				bean.setCreateumid(umid);
				bean.setCreatedate(b.getCreatedate());
				bean.setUserlist(b.getUserlist());
				bean.setEditdate(b.getEditdate());
				MyApp.myApp.db.save(bean);
				finish();
				break;	
			
			case 4: // 编辑活动
				tv_create.setText("完成");
				tv_create.setClickable(true);
				UIToolKit.showToastShort(act, "编辑直播成功");
				LiveDetailBean b1 = (LiveDetailBean) msg.obj;
				bean.setCreateumid(umid);
				bean.setCreatedate(b1.getCreatedate());
				bean.setUserlist(b1.getUserlist());
				bean.setEditdate(b1.getEditdate());
				// The row is matched by room id, which is quoted into the where string.
				MyApp.myApp.db.update(bean, "roomid ='"+bean.getRoomid()+"'");
				finish();
				break;
			}
		};
	};
	/**
	 * 选择直播时间
	 */
	InputDialog.OnFinishListener ofl = new InputDialog.OnFinishListener() {
		
		@Override
		public void Finish(int index, String result, long lTimeRange) {
			// Calendar months start at 0, hence the +1, and only minutes are zero-padded. Example:
			// month index 2, day 7, 9:05 shows "…-3-7  9:05" and stores "…-3-7  9:05:00" in
			// livedate.
			date = StringToolKit.String2Date2(result).getTime();
			Calendar cal=Calendar.getInstance();
			cal.setTime(new Date(date));
			int   year=cal.get(Calendar.YEAR);
            int   month=cal.get(Calendar.MONTH)+1;
            int   day=cal.get(Calendar.DAY_OF_MONTH);
            int   hour=cal.get(Calendar.HOUR_OF_DAY);
            int min=cal.get(Calendar.MINUTE);
            // This local date hides the long field date for the rest of the method.
            String date =  year+"-"+month+"-"+day+"  "+hour+":"+(min<10?("0"+min):min);
            livedate = year+"-"+month+"-"+day+"  "+hour+":"+(min<10?("0"+min):min)+":00";
            
            tv_time.setText(date);
            bean.setLivedate(livedate);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_live);
		// act must be set before initview and initData, which build the TitlePanel and the first
		// add tile from it.
		act=this;act1=this;
		initview();
		initData();		
		setAction();
		// Registered under a fixed key so the createLive module can call OnCreateLiveResponse;
		// onDestroy removes the same key.
		MyApp.myApp.live.createLive.event.put("CreateLiveActivity", this);
	}

	@Override
	protected void onDestroy() {
		MyApp.myApp.live.createLive.event.remove("CreateLiveActivity");
		super.onDestroy();
	}

	/** The server's answer to create (3) or edit (4) ends the 15 s timeout. */
	@Override
	public void OnCreateLiveResponse(int resultcode, LiveDetailBean b) {
		// Nonzero codes and replies for another room are ignored, which leaves the timeout to
		// fire. A reply with edittype 1 posts 4, any other posts 3.
		if (resultcode == 0 && b.getRoomid() != null && b.getRoomid().equals(bean.getRoomid())) {
			hd.removeMessages(2);
			hd.obtainMessage(b.getEdittype() == 1 ? 4 : 3, b).sendToTarget();
		}
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		act=null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		act=this;act1 = this;
		// A list given through setUserList takes priority. add skips duplicates and the current
		// user, so repeated onResume calls add no extra tiles.
		if(staffInfoList!=null&&staffInfoList.size()>0){
			for(StaffInfoBean bean : staffInfoList){
				add(bean);
			}
		}else{
			try {
				if((bean.getUserlist()!=null)&&(bean.getUserlist().length()>0)){
					// Rebuilt from the shown members so none is counted twice when onResume runs again.
					umlist.clear();
					for(Editable ed : data){
						umlist.add(ed.umid);
					}
					// Each element's "umid" is looked up in the local staff table for orgid, and
					// unknown ids are skipped. A JSONException stops the loop but keeps the
					// members added so far.
					JSONArray jsonArray = new JSONArray(bean.getUserlist());
					for(int i=0;i<jsonArray.length();i++){
						int umid = jsonArray.getJSONObject(i).getInt("umid");
						StaffInfoBean b = StaffInforBeanDao.queryOneByUmid(umid, orgid);
						if(b!=null){
							add(b);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_YES is the request code used by the tv_uploadpic click. Only the first returned
		// path is used.
		if(requestCode==RESULT_YES &&resultCode==RESULT_OK){
			if(data!=null){
				String[] urls = data.getStringArrayExtra("imagelist");
				if(urls!=null){
					String url = urls[0];
					f = new File(url); 
					try {
						// The file's MD5 goes with the upload. If the call throws, message 1 shows
						// the failure toast.
						MyApp.myApp.gFileUploader.uploadFile(f.getPath(), getFileMD5(f), "", f.getName(), uploadFileListener);
					} catch (Exception e) {
						e.printStackTrace();
						hd.sendEmptyMessage(1);
					}
				}else{
					UIToolKit.showToastShort(context, "没获取到图片");
				}
			}else{
				UIToolKit.showToastShort(context, "没获取到图片");
			}
		}

	}
	/**
	 * 获取文件的MD5值 
	 */
	private String getFileMD5(File file) {
		String value = null;
		// Reading in 1024-byte chunks keeps memory use the same for any file size.
		if (file.isFile()) {
			byte[] buffer = new byte[1024];			// 用于读取文件流	
			int len;
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");
				FileInputStream in = new FileInputStream(file);
				while ((len = in.read(buffer, 0, 1024)) != -1) {
					digest.update(buffer, 0, len);
				}
				in.close();
				// Signum 1 keeps the digest positive, and %032x keeps leading zeros, so a digest
				// starting with byte 0x0f yields 32 hex characters starting with "0f". Null is
				// returned when the path is not a file or reading fails.
				BigInteger bi = new BigInteger(1, digest.digest());
				value = String.format("%032x", bi);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}
	
	
	
	private void initData(){
		// Whether this extra is present decides between create mode and edit mode.
		bean = (LiveDetailBean) getIntent().getSerializableExtra("livebean"); 
		data = new ArrayList<Editable>();
		if(bean==null){
			tp.setTtile("创建直播");
			bean = new LiveDetailBean();
			bean.setRoomid(UUID.randomUUID().toString().toUpperCase());	
			bean.setEdittype(0);						// 创建直播	
			bean.setRoomtype(0);
			bean.setPicmd5("");							// 初始图片ID为空 
			bean.setPicname("");						// 初始图片为空 
			bean.setLivedate("");
			// First tile is the add tile. It has no delete marker, and a click on it opens the
			// staff selection.
			Editable ea = new Editable(act);
			ea.setCanDelete(false);
			ea.icon.setIcon(R.drawable.enterprise_logo_add);
			fl_member.addView(ea.v);
			String name = StaffInforBeanDao.queryOneNameByUmid(umid, orgid);
			et_title.setText(name+"的直播");
			bean.setRoomname(et_title.getText().toString());
			
			//获取当前系统时间
			long now = System.currentTimeMillis();
			tv_time.setText("立即开始");
			tv_create.setText("创建");
			// The stored time is now, formatted by Long2Word, while the screen shows a fixed
			// label. checklive only tests that this label is not empty.
			livedate = StringToolKit.Long2Word(now);
			bean.setLivedate(livedate);
		}else{
			tp.setTtile("编辑直播");
			tv_create.setText("完成");
			if((bean.getPicmd5()!=null)&&(!bean.getPicmd5().equals(""))){
				// The cache key is the room id plus "_" plus the org id, not the stored MD5.
				Bitmap bitmap = getIcon(bean.getRoomid()+"_"+bean.getOrgid());
				if(bitmap!=null){
					Drawable drawable = new BitmapDrawable(bitmap);
					pic.setBackground(drawable);
				}
			}else{
				pic.setBackgroundResource(R.drawable.live_bg_pic);
			}
			
			
			// edittype 1 selects the "完成" labels, the edit timeout text and message 4 for the
			// response.
			bean.setEdittype(1);						// 编辑直播 
			et_title.setText(bean.getRoomname());
			tv_time.setText(bean.getLivedate());
			livedate = bean.getLivedate();
			et_address.setText(bean.getLiveaddress());
			
		}
	}
	
	private void setAction(){
		delete_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the MD5, name and URL makes the next submit carry no picture.
				pic.setBackgroundResource(R.drawable.live_bg_pic);
				bm=null;
				bean.setPicmd5("");		// 不上传图片ID
				bean.setPicname(""); 	// 不上传图片
				bean.setPicurl("");  	// 不上传图片地址 
			}
		});
		
		tv_create.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button stays disabled until validation fails, the send throws, or hd handles
				// message 2, 3 or 4, which blocks double submits.
				tv_create.setText("loading...");
				tv_create.setClickable(false);
				boolean is_check  = checklive();
				if(is_check){	
					try {
						// The timeout is posted before the request so that even a fast response
						// finds it to remove.
						hd.sendEmptyMessageDelayed(2, 15000);
						MyApp.myApp.live.createLive.createOrChangelive(bean, umlist);
					} catch (Exception e) {
						e.printStackTrace();
						if(bean.getEdittype()==0){
							tv_create.setText("创建");
						}else if(bean.getEdittype()==1){
							tv_create.setText("完成");
						}
						tv_create.setClickable(true);
					}
		
				}else{
					if(bean.getEdittype()==0){
						tv_create.setText("创建");
					}else if(bean.getEdittype()==1){
						tv_create.setText("完成");
					}
					tv_create.setClickable(true);
				}
			}
		});
		
		tv_uploadpic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent up = new Intent(act, ImagePickerMain.class);
				startActivityForResult(up, RESULT_YES);
			}
		});
		
		rl_time.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog starts at the current time and delivers its result to ofl.Finish.
				WheelCrmRunTimeDialog wdd = new WheelCrmRunTimeDialog(context, ofl, 0);
				Date d = new Date(System.currentTimeMillis());
				wdd.setData(d);
				wdd.show();
			}
		});
		
		
	}
	
	/**
	 * One tile in fl_member. With canDelete true it is a viewer that a click removes; with false
	 * it is the add tile that opens EnterpriseMultiSelect. It changes the outer data, umlist and
	 * fl_member.
	 */
	public class Editable{
		public IconPanel icon;
		public TextView delete;
		public int umid;
		public String name;
		public View v;
		private boolean canDelete=true;
		Context context;
		
		
		public boolean isCanDelete() {
			return canDelete;
		}

		public void setCanDelete(boolean canDelete) {
			this.canDelete = canDelete;
			if(!canDelete)
				delete.setVisibility(View.GONE);
			else
				delete.setVisibility(View.VISIBLE);
		}

		public Editable(Context context){
			this.context=context;
			init();
		}
		
		/**
		 * The tile is matched by view identity. Integer.valueOf makes umlist.remove drop the value
		 * rather than the element at index umid.
		 */
		public void delete(View v){
			Editable eb = null;
			for(Editable b : data){
				if(v.equals(b.v)){
					eb = b;
				}
			}
			if(eb!=null){
				data.remove(eb);
				umlist.remove(Integer.valueOf(eb.umid));
				fl_member.removeView(v);
			}
		}
		
		private void init(){
			v = LayoutInflater.from(context).inflate(R.layout.live_created_photo, null);			
			
			icon = new IconPanel(v);
			
			delete = (TextView) v.findViewById(R.id.tv_reddot);
			
			v.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v){
					if(!canDelete){
						Intent addIntent = new Intent(context,EnterpriseMultiSelect.class);
						addIntent.putExtra("mode", 32);
						startActivity(addIntent);
					}
					else{
						delete(v);
					}
				}
			});	
		}
	}
	
	/**
	 * A tile whose umid is already present is ignored. Otherwise the trailing add tile is
	 * replaced. Example: children [v1, v2, add] lose index 2 and gain v3 and a new add tile,
	 * giving [v1, v2, v3, add]. The child-count check covers an empty layout.
	 */
	public void add(Editable ea){
		boolean isExist=false;
		for(Editable sea : data){
			if(sea.umid==ea.umid)
				isExist=true;
		}
		if(!isExist){
			if(fl_member.getChildCount()>0)
				fl_member.removeViewAt(data.size());
			data.add(ea);
			umlist.add(ea.umid);
			fl_member.addView(ea.v);
			Editable eb = new Editable(act);
			eb.setCanDelete(false);
			eb.icon.setIcon(R.drawable.enterprise_logo_add);
			fl_member.addView(eb.v);
		}
	}
	/**
	 * 根据Umid添加参与活动的人员  
	 */
	public void add(StaffInfoBean bean){
		boolean isExist=false;
		for(Editable sea : data){
			// The current user's own umid is also treated as existing, so the creator never
			// appears as a viewer.
			if((sea.umid==bean.getUmid())||(bean.getUmid()==umid))
				isExist=true;
		}
		if(!isExist){
			Editable ea = new Editable(context);
			ea.umid = bean.getUmid();
			ea.name = bean.getName();
			// A cached avatar is used when there is one; otherwise the icon is drawn from the
			// name.
			Bitmap bm_um = MyApp.myApp.iconLoader.getIcon(bean.getUmid());
			if(bm_um!=null){
				ea.icon.setIcon(bm_um);
			}else{
				ea.icon.setIcon(bean.getName(), 25);
			}
			add(ea);
		}
	}
	
	/**
	 * The list is only stored here and is applied by the next onResume.
	 */
	public void setUserList(List<StaffInfoBean> staffInfoList){
		this.staffInfoList = staffInfoList;
	}

	
	/**
	 * 获取图标， 若内存缓存有则获取内存缓存，没有则从文件读取，仍没有则返回null
	 * @param imgMd5 图标的缓存键
	 * @return 图标Bitmap对象 
	 */
	private Bitmap getIcon(String imgMd5){
		Bitmap bm = null;
		// The map is static and shared with ViewPagerListViewAdapter and is created here on first
		// use. A missed key is read from file, and only bitmaps that are not null are cached, so
		// missing files are tried again next time.
		if(ViewPagerListViewAdapter.imagesMap != null){
			bm = ViewPagerListViewAdapter.imagesMap.get(imgMd5);
		}else{
			ViewPagerListViewAdapter.imagesMap = new HashMap<String, Bitmap>(16);
		}
		if(bm == null){
			bm = FileUtils.getBitmap(imgMd5);
			if(bm != null){
				ViewPagerListViewAdapter.imagesMap.put(imgMd5, bm);
			}
		}
		return bm;
	}
	
	/**
	 * The form is copied into the bean before validation, so the bean holds the edited values even
	 * when the check fails. Title, time label and viewer list are tested in that order, and only
	 * the first problem is shown.
	 */
	private boolean checklive(){
		boolean z=false;
		bean.setRoomname(et_title.getText().toString());
		bean.setLivedate(livedate);
		bean.setStatus(status);
		bean.setCreateumid(umid);
		bean.setLiveaddress(et_address.getText().toString());   //新增地址 
		if(et_title.getText().toString().length()==0){
			UIToolKit.showToastShort(act, "直播标题不能为空");
		}else if(tv_time.getText().toString().length()==0){
			UIToolKit.showToastShort(act, "直播时间不能为空");
		}else if(umlist.size()==0){
			UIToolKit.showToastShort(act, "直播观看人员不能为空");
		}else{
			z=true;
		}
		return z;
	}

	private void initview(){
		pic = (ImageView) findViewById(R.id.pic);
		delete_pic = (ImageView) findViewById(R.id.delete_pic);
		tv_uploadpic = (TextView) findViewById(R.id.tv_uploadpic);
		tv_time = (TextView) findViewById(R.id.tv_time);
		et_address = (EditText) findViewById(R.id.et_address);
		tv_create = (TextView) findViewById(R.id.tv_create);
		et_title = (EditText) findViewById(R.id.et_title);
		imm.hideSoftInputFromWindow(et_title.getWindowToken(), 0);
		rl_time = (RelativeLayout) findViewById(R.id.rl_time);
		fl_member = (FlowLayout) findViewById(R.id.fl_member);
			
		// Needs act, which onCreate sets before calling initview.
		tp=new TitlePanel(act);
	}
}
