/*
 * Keeps contact icons in a memory cache of soft references, keyed as "umid_orgid", and falls back
 * to image files on storage when an entry is missing or has been cleared. Each lookup through
 * getIconRequest also posts a delayed message that, on a pool thread, asks the enterprise
 * grouper-icon protocol for a fresh icon. The ask is made only if the per-umid IconBean in
 * iconable allows updates. Server responses update the database row and the cache, write the image
 * to storage and notify every registered IconListener through mHandler. A successful response
 * clears the bean's update flag, so later lookups stop asking until updateIconState sets it again.
 */
package cn.beldano.um3.service;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.IconBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.protocol.Protocol_getPersonalInforFromServer;
import cn.beldano.um3.protocol.enterprise.Protocol_GetGrouperIcon;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class IconLoader implements Protocol_getPersonalInforFromServer.EventHandler,Protocol_GetGrouperIcon.GetGrouperIconListener {
	private static IconLoader iconLoader = null;
	public int iconPackid;//图标最新版本
	private LocalIconListener localIconListener;
	/**
	 * Values are soft references, so an entry can stay in the map while its bitmap has been
	 * reclaimed; readers must handle a null from get().
	 */
	public HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * Every listener in this map gets what-0 messages, whatever umid they were registered for.
	 */
	public HashMap<String, IconListener> event = new HashMap<String, IconListener>();//加载好后的监听

	/**
	 * Sparse map from umid to its update state, filled from the database at construction and
	 * changed by update() and the response callbacks.
	 */
	private SparseArray<IconBean> iconable = new SparseArray<IconBean>();//是否可以检查服务器
	private final int REQUEST_ICON = 2;

	private final String TAG = "iconLoader";

	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			// What 0 announces a server icon to all IconListeners, what 1 a local contact icon to
			// the single LocalIconListener, and REQUEST_ICON starts the server check posted by
			// getIconRequest.
			switch(msg.what){
			case 0:
				for(IconListener e : event.values()){
					e.onUMIconSuccess(msg.arg1);
				}
				break;
			case 1:
				int concactId = msg.arg1;
				if(localIconListener != null){
					localIconListener.onLocalIconSuccess(concactId);
				}
				break;
			case REQUEST_ICON://处理去服务器请求icon
				execRequestIcon(msg.arg1, msg.arg2);
				break;
			}
		}
	};

	private IconLoader (){
		// Loads every stored IconBean unless the database is missing or its name equals that
		// literal; nothing is loaded otherwise.
		if(MyApp.db!=null&&!MyApp.DB_NAME.equals("INTEWORK_UM2.db")){
			List<IconBean> list = MyApp.db.findAll(IconBean.class);
			if(list!=null){
				for(IconBean b : list){
					iconable.put(b.getUmid(), b);
				}
			}
		}
	}

	/**
	 * Loads only the rows of the given organisation; a zero or negative orgid leaves iconable
	 * empty.
	 */
	private IconLoader(int orgid){
		if(MyApp.db!=null&&orgid>0){
			List<IconBean> list = MyApp.db.findAllByWhere(IconBean.class, "orgid="+orgid);
			if(list!=null){
				for(IconBean b : list){
					iconable.put(b.getUmid(), b);
				}
			}
		}
	}

	public void update(int umid,IconBean bean){
		iconable.put(umid, bean);
	}

	public void setIconListener(LocalIconListener localIconListener){
		this.localIconListener = localIconListener;
	}
	public void removeListener(){
		this.localIconListener = null;
	}

	public interface LocalIconListener{
		public void onLocalIconSuccess(int contactId);//本地联系人头像加载完成
	}

	public interface IconListener{
		public void onUMIconSuccess(int umid);
	}

	/**
	 * Lazily creates one shared instance, and the organisation is fixed by the first call: later
	 * changes to the app's orgid do not reload iconable.
	 */
	public static IconLoader getInstance(){
		if(iconLoader == null){
			if(MyApp.myApp!=null){
				iconLoader = new IconLoader(MyApp.myApp.getOrgid());
			}else{
				iconLoader = new IconLoader();
			}
		}
		return iconLoader;
	}

	public void putIcon(String iconId, Bitmap icon){
		imageCache.put(iconId, new SoftReference<Bitmap>(icon));
	}

	public Bitmap getIcon(int iconId){
		return getOrgIcon(iconId);
	}
	/**
	 * Parses the id and resolves it in the current organisation; a non-numeric string is caught
	 * and gives null.
	 */
	public Bitmap getIcon(String iconId){
		try {
			return getIcon(Integer.parseInt(iconId));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}


	public Bitmap getOrgIcon(int iconId){//获取组织内联系人的icon
		if(MyApp.myApp!=null) return getIconRequest(iconId,MyApp.myApp.getOrgid());

		return null;
	}
	
	/**
	 * Reads the memory cache only, with no storage fallback and no server request, so it returns
	 * null for a missing or reclaimed entry.
	 */
	public Bitmap getIconRefreshing(int iconId,int orgid){
		String icon = iconId+"_"+orgid;
		if( imageCache != null ){
			if(imageCache.containsKey(icon)){
				SoftReference<Bitmap> sr = imageCache.get(icon);
				Bitmap bitmap = null;
				bitmap = sr.get();
				return bitmap;
			}
		}
		return null;
	}

	/**
	 * Recycles the bitmap before dropping the entry, so no view may still be drawing it after this
	 * call.
	 */
	public void relaseIcon(String key){
		if(imageCache.containsKey(key)){
			SoftReference<Bitmap> sr = imageCache.get(key);
			Bitmap bitmap = null;
			bitmap = sr.get();
			if(bitmap != null){
				bitmap.recycle();
			}
			imageCache.remove(key);
		}
	}

	//必须知道orgid
	public Bitmap getIconRequest(int umid,int orgid){
		if(mHandler!=null){
			// Posted on every lookup, even on a cache hit; the 500 ms delay lets the current
			// caller return before execRequestIcon runs.
			mHandler.sendMessageDelayed(Message.obtain(mHandler,REQUEST_ICON, umid,orgid),500);
		}
		
		// For umid 15 in org 3 the key is "15_3", which getSDIcon also uses to find the file
		// "um_15_3.db".
		String id = umid+"_"+orgid;
		Bitmap bitmap = null;
		if (imageCache.containsKey(id)) {
			SoftReference<Bitmap> srTemp = imageCache.get(id);
			bitmap = srTemp.get();
			if (bitmap == null) {
				//重新获取
				bitmap = getSDIcon(id);
			}
		} else {
			bitmap = getSDIcon(id);
		}
		return bitmap;
	}

	public void removeIcon(String key){
		if(imageCache!=null){
			if(imageCache.containsKey(key)){
				imageCache.remove(key);
			}
		}
	}


	/**
	 * A bitmap read from storage is put back into the memory cache under the same key; any read
	 * exception is printed and gives null.
	 */
	private Bitmap getSDIcon(String key){
		try {
			Bitmap bitmap = getUMIcon4SD(key);

			if(bitmap != null){
				putIcon(""+key, bitmap);
				return bitmap;
			}
		} catch ( Exception e) {
			e.printStackTrace();
		}
		return null;
	}



	private void execRequestIcon(final int iconId, final int orgid){
		ThreadPool.runMethod(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Ids that are zero or negative, or equal to 800, never reach the server.
					if(iconId > 0 && iconId != 800){//检查是否可以去服务器检查
						Logger.i("iconloader", "exec org getIcon:"+iconId+" ,ogrid:"+orgid);
						IconBean update = iconable.get(iconId);
						if(update!=null){
							if(update.getCanUpdate()){
								handleIconRequest(iconId);
							}
						}else{//创建新的状态
							IconBean newUpdate = new IconBean();
							newUpdate.setUmid(iconId);
							newUpdate.setOrgid(orgid);
							newUpdate.setCanUpdate(true);
							iconable.put(iconId, newUpdate);
							MyApp.db.save(newUpdate);
							handleIconRequest(iconId);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void handleIconRequest(int iconId) throws Exception{
		// Registers this loader with the protocol only once, under TAG, so repeated requests do
		// not add duplicate callbacks.
		if(MyApp.myApp.enterprise.getGrouperIcon.event.get(TAG)==null){
			MyApp.myApp.enterprise.getGrouperIcon.event.put(TAG, this);
		}
		MyApp.myApp.enterprise.getGrouperIcon.getOrgIcon(iconId);
	}
	
	@Override
	public void onGetPersonalInforFromServer(int umid, int result,
			PersonalInfor mpersonalInfor) {

	}
	@Override
	public void onGetPersonalIcon(int umid, int result, Bitmap bitmap) {
		// The row is matched on umid alone, and the bitmap is cached under the bare umid string
		// rather than the "umid_orgid" form used by getIconRequest.
		if(result==0){
			List<IconBean> list = MyApp.db.findAllByWhere(IconBean.class, "umid=="+umid);
			IconBean update = new IconBean();
			update.setUmid(umid);
			update.setCanUpdate(false);
			update.setUpdateTime(System.currentTimeMillis());
			// Reusing the stored row's id makes this an update instead of a second row for the
			// same umid.
			if(list.size()>0){
				update.setId(list.get(0).getId());
				MyApp.db.update(update);
			}else{
				MyApp.db.save(update);
			}
			iconable.put(umid, update);
			putIcon(""+umid, bitmap);
			mHandler.obtainMessage(0, umid, 0).sendToTarget();
		}
	}

	@Override
	public void onGetGrouperIconResponse(int result, int orgid, int umid,
			int packid, int version, Bitmap bitmap) {
//		result=0不代表有头像，bitmap不为空才更新
		if(bitmap!=null){
			List<IconBean> list = MyApp.db.findAllByWhere(IconBean.class, "umid="+umid+" and orgid="+orgid);
			IconBean update = new IconBean();
			update.setOrgid(orgid);
			update.setUmid(umid);
			update.setCanUpdate(false);
			update.setUpdateTime(System.currentTimeMillis());
			if(list.size()>0){
				update.setId(list.get(0).getId());
				MyApp.db.update(update);
			}else{
				MyApp.db.save(update);
			}
			// The same "umid_orgid" key names the memory entry and the file written to storage, so
			// a later getSDIcon can read it back.
			String iconId = umid+"_"+orgid;
			iconable.put(umid, update);
			putIcon(iconId, bitmap);
			mHandler.obtainMessage(0, umid, 0).sendToTarget();
			MyApp.saveUMIcon2SD(iconId, bitmap);
		}
	}

	/**
	 * Changes only the stored row for the current organisation; the in-memory iconable keeps its
	 * old flag until update() is called or a new instance loads it.
	 */
	public static void updateIconState(int umid,boolean isCanUpdate){
		if(MyApp.myApp.company != null){
			String sql = "umid="+umid+" and orgid="+MyApp.myApp.getOrgid();
			List<IconBean> list = MyApp.db.findAllByWhere(IconBean.class, sql);
			if(list!=null&&list.size()>0){
				IconBean bean = list.get(0);
				bean.setCanUpdate(isCanUpdate);
				MyApp.db.update(bean,sql);
			}
		}
	}

	/**
	 * The argument is used as the file key, so for an icon saved under "15_3" the caller must pass
	 * that whole string; missing directories or files are left alone.
	 */
	public static void deleteIcon(String umid){
		if(MobileToolKit.isSDCardEnable()){
			String pathStr = Environment.getExternalStorageDirectory() + "/umcall";
			File root = new File(pathStr);
			if(root.isDirectory()&&root.exists()){
				String subPathStr = root.getPath() + "/um_header";
				File path = new File(subPathStr);
				if(path.isDirectory()&&path.exists()){
					String fileStr = "um_"+umid+".db";
					File file = new File(path.getPath() + "/" + fileStr);
					if(file.exists()){
						file.delete();
					}
				}
			}
		}else{
			String pathStr = MyApp.myApp.getFilesDir().getAbsolutePath()+"/umlx";
			File root = new File(pathStr);
			if(root.isDirectory()&&root.exists()){
				String fileStr = "um_"+umid+".db";
				File file = new File(root.getPath() + "/" + fileStr);
				if(file.exists()){
					file.delete();
				}
			}
		}
	}

	/**
	 * With an SD card the path is external storage /umcall/um_header/um_<key>.db, otherwise the
	 * app's files directory /umlx/um_<key>.db. Nothing is created here, and any missing directory
	 * or file gives null.
	 */
	public Bitmap getUMIcon4SD(String key){
		if(MobileToolKit.isSDCardEnable()){
			String pathStr = Environment.getExternalStorageDirectory() + "/umcall";
			File root = new File(pathStr);
			if(root.isDirectory()&&root.exists()){
				String subPathStr = root.getPath() + "/um_header";
				File path = new File(subPathStr);
				if(path.isDirectory()&&path.exists()){
					String fileStr = "um_"+key+".db";
					File file = new File(path.getPath() + "/" + fileStr);
					if(file.exists()){
						return FileUtils.getImage(file.getPath());
					}
				}
			}
		}else{
			String pathStr = MyApp.myApp.getFilesDir().getAbsolutePath()+"/umlx";
			File root = new File(pathStr);
			if(root.isDirectory()&&root.exists()){
				String fileStr = "um_"+key+".db";
				File file = new File(root.getPath() + "/" + fileStr);
				if(file.exists()){
					return FileUtils.getImage(file.getPath());
				}
			}
		}
		return null;
	}
}
