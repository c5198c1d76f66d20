/*
 * Lists a directory's FileBeans with single-choice selection and thumbnails loaded in the
 * background. map holds one checked flag per list position; clicking a readable file's check area
 * clears every flag and flips only that one. Image files show a placeholder or a cached bitmap,
 * while loadBitemap decodes a thumbnail off the UI thread into imageCache. Message 0 on the
 * handler then redraws the list. Callers set isScrolled to hold off loads and isShowCheck to hide
 * the checkboxes.
 */
package cn.beldano.um3.adapter;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.data.message.FileBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.umlxe.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 文件浏览器适配类
 * 
 */
public class FileExplorerNextAdapter extends BaseAdapter {

	public List<FileBean> list = null; // 记录

	public boolean isShowCheck;// 为true时隐藏选择框

	/**
	 * Keyed by position in list; all entries start false, and after any click at most one is true.
	 */
	public HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>(64); // 选中的记录

	/**
	 * Soft references let the collector reclaim thumbnails; the size cap is enforced in
	 * addImageCache by clearing the whole map.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>(
			64);// 图片缓存，最多64个

	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so redraws run on
	 * whichever thread built the adapter.
	 */
	private Handler hd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				notifyDataSetChanged();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * While true, getView still shows cached or placeholder icons but starts no new thumbnail
	 * loads.
	 */
	public boolean isScrolled;

	/**
	 * Two-digit year, 24-hour time.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");

	public FileExplorerNextAdapter(List<FileBean> list, Context _context) {
		this.list = list;
		context = _context;
		mInflater = LayoutInflater.from(context);
		for (int i = 0; i < list.size(); i++) {
			map.put(i, false);
		}
	}

	private LayoutInflater mInflater = null;
	private Context context;

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int pos, View view, ViewGroup parent) {
		final FileBean fb = (FileBean) getItem(pos);
		ViewHolder holder = null;
		if (view == null) {
			view = mInflater.inflate(R.layout.fileexplorer_next_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.checkLayout = (LinearLayout) view
					.findViewById(R.id.checkLayout);
			holder.check = (ImageView) view
					.findViewById(R.id.checkBox_selection);
			holder.fDate = (TextView) view.findViewById(R.id.filedate);
			holder.fsize = (TextView) view.findViewById(R.id.filesize);
			holder.fName = (TextView) view.findViewById(R.id.filename);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		String fName = fb.getFile_name();
		// Folders get a fixed icon and never show a checkbox or size, whatever isShowCheck is.
		if (fb.isFloder) {
			holder.icon.setImageResource(R.drawable.file_icon_commonfile_bg);
			holder.checkLayout.setVisibility(View.GONE);
			holder.fsize.setVisibility(View.GONE);
		} else {
			
			if(isShowCheck){
				holder.checkLayout.setVisibility(View.GONE);
			}else{
				holder.checkLayout.setVisibility(View.VISIBLE);
				
			}
			holder.fsize.setVisibility(View.VISIBLE);
			if (map.get(pos)) {
				holder.check.setImageResource(R.drawable.btn_check_s);
			} else {
				holder.check.setImageResource(R.drawable.btn_check_n);
			}
			if (FileUtils.isDocumentFile(fName)) {
				holder.icon.setImageResource(R.drawable.file_icon_office);
			} else if (FileUtils.isImageFile(fName)) {
				// A soft reference the collector has cleared returns null, and the row falls back
				// to the placeholder.
				SoftReference<Bitmap> soft = imageCache.get(fb.getPath());

				if (soft != null) {
					Bitmap d = soft.get();

					if (d != null) {
						holder.icon.setImageBitmap(d);
					} else {
						holder.icon.setImageResource(R.drawable.file_icon_image);
					}
				} else {
					holder.icon.setImageResource(R.drawable.file_icon_image);
				}
				// addImageCache skips paths whose bitmap is still live, so the redraw after a load
				// does not start another task.
				if (!isScrolled) {
					addImageCache(fb.getPath());
				}
			} else if (FileUtils.isAudioFile(fName)) {
				holder.icon.setImageResource(R.drawable.file_icon_music);
			} else if (FileUtils.isVideoFile(fName)) {
				holder.icon.setImageResource(R.drawable.file_icon_video);
			} else {
				holder.icon.setImageResource(R.drawable.file_icon_other);
			}
		}
		// getLastTime is read as epoch milliseconds.
		holder.fDate.setText(sdf.format(new Date(fb.getLastTime())));
		holder.fName.setText(fName);
		holder.fsize.setText(StringToolKit.parseBytesUnit(fb.getFilesize()));

		// The listener is replaced on every bind, so it captures the current pos and fb, even on a
		// recycled row.
		holder.checkLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File f = new File(fb.getPath());
				// An unreadable file shows a toast and leaves the selection unchanged.
				if (f.canRead()) {
					// Read before clearing. If pos 2 was true, everything is cleared and pos 2
					// stays false, which deselects it; if it was false, pos 2 ends up the only
					// true entry.
					boolean isselect = map.get(pos);
					Iterator<Map.Entry<Integer, Boolean>> iter = map.entrySet()
							.iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, Boolean> entry = iter.next();
						entry.setValue(false);
					}
					map.put(pos, !isselect);
					notifyDataSetChanged();
				} else {
					UIToolKit.showToastShort(context, "系统文件没有读取权限，不能发送");
				}
			}
		});

		return view;
	}

	private static class ViewHolder {
		private ImageView icon;
		private LinearLayout checkLayout;
		private ImageView check;// 选择框
		private TextView fDate;
		private TextView fsize;
		private TextView fName;
	}

	/**
	 * 放入内存
	 * 
	 * @param path
	 */
	public void addImageCache(String path) {
		SoftReference<Bitmap> soft = imageCache.get(path);

		if (soft == null || soft.get() == null) {
			// Once 64 entries are held, the whole cache is dropped before the next load instead of
			// evicting one entry.
			if (imageCache.size() > 63) {
				imageCache.clear();
			}
			// A new task starts on every qualifying call, so two binds of the same path before the
			// first load finishes start two tasks.
			new loadBitemap().execute(path);
		}
	}

	/**
	 * path and the bitmap are kept in fields so that onPostExecute, running on the UI thread, can
	 * store what doInBackground produced.
	 */
	private class loadBitemap extends AsyncTask<String, Void, Boolean> {
		private String path;
		private Bitmap shortPic;

		@Override
		protected Boolean doInBackground(String... params) {// load
			path = params[0];

			// Asks FileUtils.getImage for a 240 by 320 thumbnail; a null result reports false.
			shortPic = FileUtils.getImage(path, 240, 320);
			return shortPic != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The thumbnail is cached on the UI thread, and message 0 redraws the list to take it
			// from the cache; a failed decode posts nothing, so it is not retried in a loop.
			if (shortPic != null) {
				SoftReference<Bitmap> draw = new SoftReference<Bitmap>(shortPic);
				imageCache.put(path, draw);
				hd.obtainMessage(0).sendToTarget();
			}
			super.onPostExecute(result);
		}

	}

}
