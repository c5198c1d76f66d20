/*
 * List adapter for a daily log's attachments. Each bind picks an icon by file type, with an image
 * thumbnail decoded off the UI thread into a soft-reference cache. It also checks whether a local
 * copy exists with the expected MD5, and makes the row clickable to start a download when it does
 * not. Download progress comes from the shared maps in MyApp. The transfer callbacks post messages
 * to a Handler so that list refreshes and toasts run on that Handler's thread.
 */
package cn.beldano.umlx.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.TransFileEventHandler;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlxe.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class DialyLogEnclosureAdapter extends ArrayAdapter<LXLogEnclosureBean> 
	implements TransFileEventHandler.EventHandler{

	/**
	 * Created without a Looper argument, so it binds to the constructing thread's looper. The
	 * adapter must therefore be built on a thread that has one. Message 0 refreshes the list, 1
	 * adds a success toast and 2 adds a failure toast.
	 */
	private Handler dlHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case 0 :  
				notifyDataSetChanged();
				break;
			case 1 : 
				UIToolKit.showToastShort(getContext(), "下载成功");
				notifyDataSetChanged();
				break;
			case 2 : 
				UIToolKit.showToastShort(getContext(), "下载失败");
				notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Thumbnails keyed by file path. A soft reference can be cleared under memory pressure, which
	 * getView then treats like a missing entry.
	 */
	private HashMap<String,SoftReference<Bitmap>> mImageCache = new HashMap<String, SoftReference<Bitmap>>(64);
	
	public DialyLogEnclosureAdapter(Context context, int resource,
			List<LXLogEnclosureBean> objects) {
		super(context, resource, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LXLogEnclosureBean data = getItem(position);
		ViewHolder viewHolder;
		// A row whose tag is missing is inflated again instead of being cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.dialylog_enclosure_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.mImg = (ImageView) convertView
					.findViewById(R.id.img_dialylog_enclosure_list_item);
			viewHolder.mTextFileName = (TextView) convertView
					.findViewById(R.id.name_text_dialylog_enclosure_list_item);
			viewHolder.mTextGet = (TextView) convertView
					.findViewById(R.id.get_text_dialylog_enclosure_list_item); 
			viewHolder.mTextProgress = (TextView) convertView
					.findViewById(R.id.progress_text_dialylog_enclosure_list_item); 
			convertView.setTag(viewHolder);
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The listener reads the bean from the holder in the view's tag, not from the captured
		// position, so it follows whatever item the row is currently bound to. The download key is
		// the download path with the MD5 appended.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				view.setClickable(false);
				ViewHolder tempHolder = (ViewHolder)view.getTag();
				LXLogEnclosureBean bean = tempHolder.mData;
				String strPath = FileUtils.getDownFilePath(bean.getEnclosurename()); 
				tempHolder.mTextProgress.setVisibility(View.VISIBLE);
				tempHolder.mTextProgress.setText("0%");
				try {
					MyApp.myApp.fileLoader.downloadFile(strPath+bean.getEnclosuremd5(),
							strPath,bean.getEnclosuremd5(),
							TransFileEventHandler.getInstance());
				} catch (Exception e) {
					// The row stays unclickable after a failed start until getView binds it again.
					tempHolder.mTextProgress.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
		});
		// setOnClickListener marks the view clickable, so it is reset here and enabled below only
		// when a download is needed.
		convertView.setClickable(false);
		viewHolder.mData = data;
		String strFileName = data.getEnclosurename();
		String strFilePath = data.getEnclosurepath();
		String strMd5 = data.getEnclosuremd5();
		viewHolder.mTextFileName.setText(strFileName);
		viewHolder.mTextGet.setVisibility(View.GONE);
		// The tag lets this button's listener find the bound bean in the same way as the row
		// listener.
		viewHolder.mTextGet.setTag(viewHolder);
		viewHolder.mTextProgress.setVisibility(View.GONE);
		// With local status 1 the file is looked for at the download location instead of the
		// stored enclosure path.
		if(data.getLocalstatus() == 1){
			strFilePath = FileUtils.getDownFilePath(data.getEnclosurename());
		}
		File file = null;
		if(strFilePath!=null&&strFilePath.length()>0){
			file = new File(strFilePath);
		}
		// A local status of 0 skips the file check, so the row stays unclickable.
		if(data.getLocalstatus()!=0){
			try {
				// A missing file, a non-file, or an MD5 mismatch enables the click. The checksum
				// is computed on every bind, and a null strMd5 throws into the catch, leaving the
				// row unclickable.
				if(file==null||(!file.exists())||(!file.isFile())){
					convertView.setClickable(true);
				}else if(!strMd5.equals(MD5Checksum.getMD5Checksum(strFilePath))){
					convertView.setClickable(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This key matches the one used by downloads only when strFilePath was replaced with
			// the download path above, which means local status 1.
			String keyVal = strFilePath + strMd5;
			// An entry of 0 is treated as a running download: the percentage from downfileStatus
			// is shown and clicking is blocked.
			if (MyApp.myApp.downfileOk.get(keyVal) != null
					&& MyApp.myApp.downfileOk.get(keyVal) == 0) {
				viewHolder.mTextProgress.setVisibility(View.VISIBLE);
				viewHolder.mTextProgress.setText(MyApp.myApp.downfileStatus.get(keyVal)
						+ "%");
				convertView.setClickable(false);
			} 
		}
 
		// Type checks run in order: document, image, audio, video, then other.
		if(FileUtils.isDocumentFile(strFileName)){ 
			viewHolder.mImg.setImageResource(R.drawable.file_icon_office);
		}else if(FileUtils.isImageFile(strFileName)){
			// A thumbnail load starts only when the file exists. The placeholder shows until the
			// task finishes and calls notifyDataSetChanged.
			if(file!=null&&file.isFile()){
				addImageCache(strFilePath);
			}
			SoftReference<Bitmap> soft = mImageCache.get(strFilePath);
			if (soft != null) {
				Bitmap bitmap = soft.get();
				if(bitmap!=null){
					viewHolder.mImg.setImageBitmap(bitmap);
				}else{
					viewHolder.mImg.setImageResource(R.drawable.file_icon_image);
				}
			}else{
				viewHolder.mImg.setImageResource(R.drawable.file_icon_image);
			}
		}else if(FileUtils.isAudioFile(strFileName)){
			viewHolder.mImg.setImageResource(R.drawable.file_icon_music);
		}else if(FileUtils.isVideoFile(strFileName)){
			viewHolder.mImg.setImageResource(R.drawable.file_icon_video);
		}else{
			viewHolder.mImg.setImageResource(R.drawable.file_icon_other);
		}
		viewHolder.mTextGet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				view.setVisibility(View.GONE);
				ViewHolder tempHolder = (ViewHolder)view.getTag();
				LXLogEnclosureBean bean = tempHolder.mData;
				String strPath = FileUtils.getDownFilePath(bean.getEnclosurename()); 
				tempHolder.mTextProgress.setVisibility(View.VISIBLE);
				tempHolder.mTextProgress.setText("0%");
				try {
					MyApp.myApp.fileLoader.downloadFile(strPath+bean.getEnclosuremd5(),
							strPath,bean.getEnclosuremd5(),
							TransFileEventHandler.getInstance());
				} catch (Exception e) {
					tempHolder.mTextProgress.setVisibility(View.GONE);
					e.printStackTrace();
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Starts a decode only when there is no live cached bitmap for the path. Once the cache holds
	 * 64 entries it is emptied completely before the next load. Binding the same path twice before
	 * its task finishes starts two decodes.
	 */
	public void addImageCache(String path) {
		SoftReference<Bitmap> soft = mImageCache.get(path);
		if (soft == null || soft.get() == null) {
			if (mImageCache.size() > 63) {
				mImageCache.clear();
			}
			new loadBitemap().execute(path);
		}
	}
	
	/**
	 * Decodes on a background thread and hands the bitmap to the UI thread in onPostExecute, where
	 * the cache map is written.
	 */
	private class loadBitemap extends AsyncTask<String, Void, Boolean>{
		private String path;
		private Bitmap shortPic;

		@Override
		protected Boolean doInBackground(String... params) {
			path = params[0];
			// Decodes a scaled-down copy. A null result leaves the path uncached.
			shortPic = FileUtils.getImage(path, 240, 320);
			return shortPic != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread: caches the thumbnail and redraws only when the decode
			// succeeded, so a file that cannot be decoded is not retried in a loop.
			if (shortPic != null) {
				SoftReference<Bitmap> draw = new SoftReference<Bitmap>(
						shortPic);
				mImageCache.put(path, draw);
				notifyDataSetChanged();
			}
		}

	}
	
	/**
	 * mData is reassigned on every bind, so the click listeners always see the current row's bean.
	 */
	private class ViewHolder { 
		ImageView mImg;
		TextView mTextFileName;
		TextView mTextGet;
		TextView mTextProgress;
		LXLogEnclosureBean mData;
	}

	/**
	 * Every transfer event, including each progress tick, posts a message instead of touching the
	 * list directly, because the caller's thread is not known.
	 */
	@Override
	public void onStart(TransFile obj) {
		dlHandler.sendEmptyMessage(0);
	}

	@Override
	public void onFailed(TransFile file) {
		dlHandler.sendEmptyMessage(2);
	}

	/**
	 * An abort shows the same failure toast as onFailed; errorInfo is not displayed.
	 */
	@Override
	public void onAborted(TransFile obj, String errorInfo) {
		dlHandler.sendEmptyMessage(2);
	}

	@Override
	public void onSuccess(TransFile file) {
		dlHandler.sendEmptyMessage(1);
	}

	@Override
	public void onTransData(long transfered, long total, TransFile obj) {
		dlHandler.sendEmptyMessage(0);
	}

}
