/*
 * Lists CRM attachments, showing each one's name, a type icon and a download control whose state
 * comes from two app-wide maps keyed by the attachment MD5: downfileOk holds 0 while downloading,
 * -1 on failure and 1 when done, and downfileStatus holds the percent text. Tapping the control
 * starts a download through the app file loader with downFileEvent as its callback. The callback
 * updates both maps, and on success it stores the written path in the enclosure table under
 * crmLock. It then posts to hd so the list redraws. For image attachments already on disk,
 * loadBitemap decodes a thumbnail in the background into a soft-reference cache keyed by path,
 * then asks hd for a redraw.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.enterprise.activity.CheckCrmRecordActivity;
import cn.beldano.enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.OrgCrmMsgEnclosureAdapter;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CrmEnclosureAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater = null; 
	private ArrayList<CrmEnclosureBean> list;
    /**
     * Thumbnails keyed by local file path. Soft references let the VM reclaim bitmaps under memory
     * pressure, and addImageCache empties the whole map once it holds more than 63 entries.
     */
    private HashMap<String,SoftReference<Bitmap>> imageCache;
    /**
     * When false, the download control is hidden on every row whatever its download state.
     */
    private boolean isCheck;
	public CrmEnclosureAdapter(Context context, ArrayList<CrmEnclosureBean> list,boolean isCheck) {
		super();
		this.context = context;
		this.list = list;
		mInflater = LayoutInflater.from(context);
		imageCache = new HashMap<String, SoftReference<Bitmap>>(64);
		this.isCheck = isCheck;
		// A null list becomes an empty one, so getCount returns 0 instead of throwing.
		if (this.list == null) {
			this.list = new ArrayList<CrmEnclosureBean>();
		}
    }
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CrmEnclosureBean getItem(int pos) {
		return list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup) {
		CrmEnclosureBean bean = getItem(pos);
		ViewHolder holder = null;
		if (convertView == null) {
	           convertView = mInflater.inflate(R.layout.activity_crmenclosure, null);
	           holder = new ViewHolder();
	           holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
	           holder.name = (TextView) convertView.findViewById(R.id.tv_name);
	           convertView.setTag(holder);             
	    } else {
	        holder = (ViewHolder) convertView.getTag();
	    }
		
		// The holder caches only name and icon, so these two views are looked up again on every
		// bind.
		final TextView iv_progress = (TextView) convertView.findViewById(R.id.iv_progress);
		final TextView iv_get = (TextView) convertView.findViewById(R.id.iv_get);
		
		final String name = bean.getEnclosurename();
		String path = bean.getEnclosurepath();
		final String md5 = bean.getEnclosuremd5();
		final String packid = bean.getPackid();
		
		holder.name.setText(name);
		
		// The state branches below can make the control visible again, so the same check at the
		// end of the state logic is the one that decides.
		if(!isCheck){
			iv_get.setVisibility(View.GONE);
		}
		
		// A missing entry means no download of this MD5 has been started in this process, so the
		// else branch decides from the file on disk.
		if(MyApp.myApp.downfileOk.get(md5)!= null){
			if(MyApp.myApp.downfileOk.get(md5)==0){//文件正在下载
				iv_get.setVisibility(View.GONE);
				iv_progress.setVisibility(View.VISIBLE);
				iv_progress.setText(MyApp.myApp.downfileStatus.get(md5)+"%");
				
			}else if(MyApp.myApp.downfileOk.get(md5)==-1){//下载失败
				
				iv_get.setVisibility(View.VISIBLE);	
				iv_progress.setVisibility(View.GONE);
				
			}else if(MyApp.myApp.downfileOk.get(md5)==1){//下载成功
				// Even after a successful download the control comes back if the bean's stored
				// path is empty or no longer names an existing file.
				File f = null;
				if (path != null && !"".equals(path)) {
					f = new File(path);
				}
				if (f != null && f.isFile()) {
					iv_get.setVisibility(View.GONE);
					iv_progress.setVisibility(View.GONE);
				} else {
					iv_get.setVisibility(View.VISIBLE);
					iv_progress.setVisibility(View.GONE);
				}
			}
			
		}else{//没有下载
			if(path!=null && !path.equals("")){
				File f = new File(path);
				if (f != null && f.isFile()) {
					iv_get.setVisibility(View.GONE);
					iv_progress.setVisibility(View.GONE);
				} else {
					iv_get.setVisibility(View.VISIBLE);
					iv_progress.setVisibility(View.GONE);
				}
			}else{
				iv_get.setVisibility(View.VISIBLE);
				iv_progress.setVisibility(View.GONE);
			}
		}
		
		if(!isCheck){
			iv_get.setVisibility(View.GONE);
		}
		
		// The icon depends on the file name, checked in this order: document, image, audio, video,
		// then other; the first match wins.
		if (FileUtils.isDocumentFile(name)) {
			holder.icon.setImageResource(R.drawable.file_icon_office);
		} else if (FileUtils.isImageFile(name)) {
			
			File f = null;
			if (path != null && !path.equals("")) {
				f = new File(path);
			}
			// Only an existing file is decoded. On first display the lookup below usually misses
			// because the load is asynchronous, so the generic image icon shows until the task's
			// refresh.
			if (f != null && f.isFile()) {
				addImageCache(path);
			}
			SoftReference<Bitmap> soft = imageCache
					.get(path);
			if (soft != null) {
				Bitmap image = soft.get();
				if (image != null) {
					holder.icon.setImageBitmap(image);
				} else {
					holder.icon.setImageResource(R.drawable.file_icon_image);
				}

			} else {
				holder.icon.setImageResource(R.drawable.file_icon_image);
			}

		} else if (FileUtils.isAudioFile(name)) {
			holder.icon.setImageResource(R.drawable.file_icon_music);
		} else if (FileUtils.isVideoFile(name)) {
			holder.icon.setImageResource(R.drawable.file_icon_video);
		} else {
			holder.icon.setImageResource(R.drawable.file_icon_other);
		}
		
		
		// A new listener is set on each bind and captures this row's name, md5 and packid, so a
		// recycled row downloads the item it currently shows.
		iv_get.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The progress text is shown at once, before the loader's first callback arrives.
				iv_get.setVisibility(View.GONE);
				iv_progress.setVisibility(View.VISIBLE);
				
				try {
					String pathString = FileUtils.getDownFilePath(name);
					MyApp.myApp.fileLoader.downloadFile(packid, pathString,
							md5, downFileEvent);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		return convertView;
	}
	
	private class ViewHolder {
		public TextView name;
		public ImageView icon;
	}
	
	/**
	 * Callbacks never touch views directly. They record state in the shared maps and post to hd,
	 * which runs on the looper of the thread that built this adapter.
	 */
	public TransFile.EventHandler downFileEvent = new TransFile.EventHandler() {

		@Override
		public void onTransData(long traned, long totalLen, TransFile file) {
			String percent = FileUtils.getXYPercent(traned, totalLen);
			MyApp.myApp.downfileStatus.put(file.getFileMD5Checksum(), ""
					+ percent);
			// Each chunk re-marks the state as 0, so a row redrawn mid-transfer keeps showing
			// progress.
			MyApp.myApp.downfileOk.put(file.getFileMD5Checksum(), 0);
			hd.sendEmptyMessage(0);
		}

		@Override
		public void onStart(TransFile file) {
			MyApp.myApp.downfileOk.put(file.getFileMD5Checksum(), 0);// 文件正在下载
			MyApp.myApp.downfileStatus.put(file.getFileMD5Checksum(), ""
					+ "0");
			hd.sendEmptyMessage(0);
		}

		@Override
		public void onSuccess(TransFile file) {
			// crmLock serialises enclosure-table access with CrmMessageAdapter's attachment query.
			// The path is saved by MD5 before the state becomes 1.
			synchronized (MyApp.myApp.crmLock) {
				OrgCrmMsgEnclosureAdapter enclosure = new OrgCrmMsgEnclosureAdapter(
						context);
				enclosure.open();
				enclosure.updatePath(file.getFilePath(),
						file.getFileMD5Checksum());
				enclosure.close();
			}
			MyApp.myApp.downfileOk.put(file.getFileMD5Checksum(), 1);
			// Success signals the record activity with code 4 rather than posting to hd.
			if(CheckCrmRecordActivity.act!=null){
				CheckCrmRecordActivity.act.hd.sendEmptyMessage(4);
			}
			
		}

		@Override
		public void onAborted(TransFile file, String msg) {

		}

		@Override
		public void onFailed(TransFile file, Exception e) {
			Logger.i("crmenclosureadapter downFileEvent:" + e.toString());
			e.printStackTrace();
			// A state of -1 makes the get control reappear on the next redraw; code 2 also shows a
			// toast.
			MyApp.myApp.downfileOk.put(file.getFileMD5Checksum(), -1);// 文件下载失败
			hd.sendEmptyMessage(2);
		}
	};
	
	/**
	 * Code 0 only refreshes the list, while codes 1 and 2 also show a short toast first.
	 */
	private Handler hd = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				notifyDataSetChanged();
				break;
			case 1:
				UIToolKit.showToastShort(context, "下载成功");
				notifyDataSetChanged();
				break;
			case 2:
				UIToolKit.showToastShort(context, "下载失败");
				notifyDataSetChanged();
				break;
			}
		};
	};
	
    /**
     * A decode starts only when there is no entry for the path or its bitmap has been reclaimed.
     * For example, with 64 entries cached, a new path clears every thumbnail before loading, and
     * the others are decoded again on later binds.
     */
    public void addImageCache(String path) { 
		SoftReference<Bitmap> soft = imageCache.get(path);
		if (soft != null) {
			if (soft.get() == null) {
				if(imageCache.size()>63){
					imageCache.clear();
				}
				new loadBitemap().execute(path);
			}
		} else {
			if(imageCache.size()>63){
				imageCache.clear();
			}
			new loadBitemap().execute(path);
		}
	}
    
    
    /**
     * Decodes within a 240 by 320 bound off the UI thread. onPostExecute runs on the main thread,
     * so imageCache is written only there.
     */
    private class loadBitemap extends AsyncTask<String, Void, Boolean> {
		private String path;
		private Bitmap shortPic;
		@Override
		protected Boolean doInBackground(String... params) {
			path = params[0];
			shortPic = FileUtils.getImage(path, 240, 320);
			return shortPic != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Stores the thumbnail and posts a refresh only when decoding returned a bitmap.
			if (shortPic != null) {
				SoftReference<Bitmap> draw = new SoftReference<Bitmap>(shortPic);
				imageCache.put(path, draw);
				hd.obtainMessage(0).sendToTarget();
			}
			super.onPostExecute(result);
		}
	}
    
	
}
