/*
 * Shows the images named by the intent's "image_urls" in a swipeable pager, one fragment per path,
 * and lets the user fetch the full-size original of a "min_" thumbnail. Local originals replace
 * their thumbnails in imageUrls before and after loading; the adapter holds that same list. The
 * button calls loadOriginal, which hands a FileTrans_Download to ThreadPool. ImageLoadCallback
 * reports progress and the outcome as handler messages, and ImagePagerHandler updates the list,
 * the pages and the button.
 */
package cn.beldano.enterprise.toolkit.imager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.protocol.file.FileTrans_Download;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.umlxe.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册网络下载视图
 */
public class ImagePagerActivity extends FragmentActivity {
	HackyViewPager pager;
	ArrayList<String> imageUrls;
    public ArrayList<MessageDetail> messageList;
    public ArrayList<CircleMessage> circleMessageList;
    public int position;
    ImagePagerAdapter adapter;
    TextView indicatorView;
    TextView originalButton;
	private int initialPosition;
	/**
	 * Page whose original is being loaded, kept apart from position because the user may swipe
	 * away before the download ends.
	 */
	private int loadingPosition;

    /**
     * Its events only post handler messages: 0 carries a progress percent, 1 means success, 2
     * means failure or abort.
     */
    TransFile.EventHandler callback = new ImageLoadCallback(this);

	/**
	 * Created while the activity is constructed, so its messages run on that thread's looper,
	 * where the views may be touched.
	 */
	Handler handler = new ImagePagerHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);

		// The index also selects entries in messageList or circleMessageList, so those lists must
		// line up with image_urls.
		initialPosition = getIntent().getIntExtra("image_index", 0);
        position = initialPosition;
        imageUrls = getIntent().getStringArrayListExtra("image_urls");
        messageList = (ArrayList<MessageDetail>) getIntent().getSerializableExtra("image_list");
        circleMessageList = (ArrayList<CircleMessage>) getIntent().getSerializableExtra("image_circlelist");
		pager = (HackyViewPager) findViewById(R.id.pager);
		indicatorView = (TextView) this.findViewById(R.id.indicator);
		originalButton = (TextView) this.findViewById(R.id.yuantu);

		//缩略图对应的原图已存在时，改用原图
		for(int i=0;i<imageUrls.size();i++){
			String url = imageUrls.get(i);
			File file = new File(url);
			if(file.isFile()){
				if(file.getName().startsWith("min_")){
					url = url.replace("min_", "");
					file = new File(url);
					if(file.isFile()){
						imageUrls.set(i, url);
					}
				}
			}
		}

		adapter = new ImagePagerAdapter(ImagePagerActivity.this, getSupportFragmentManager(),imageUrls);
		pager.setAdapter(adapter);

		CharSequence text = getString(R.string.viewpager_indicator, 1, pager
				.getAdapter().getCount());
		indicatorView.setText(text);
		String thumbPath = imageUrls.get(position);
        // The size text is field 1 of the message's extra infos; a plain list of paths has none.
        String sizeInfo = getSizeInfo(position);
        if (sizeInfo != null) {
            originalButton.setText("查看原图("+sizeInfo+")");
        }

		File thumbFile = new File(thumbPath);
		// The button is hidden when the original exists or the path is not a thumbnail. A path
		// that is not a local file leaves the visibility unchanged.
		if(thumbFile.isFile()){
			if(thumbFile.getName().startsWith("min_")){
                String trathpath = thumbPath.replace("min_", "");
				thumbFile = new File(trathpath);
				if(thumbFile.isFile()){
					// The adapter holds this same list, so pages built later get the original's
					// path.
					imageUrls.set(position, trathpath);
					originalButton.setVisibility(View.GONE);
				}else{
					originalButton.setVisibility(View.VISIBLE);
				}
			}else{
				originalButton.setVisibility(View.GONE);
			}
		}

		originalButton.setOnClickListener(new OriginalImageClickListener(this));

		pager.setOnPageChangeListener(new ImagePageChangeListener(this));
		// A restored page position takes precedence over the intent's image_index.
		if (savedInstanceState != null) {
			initialPosition = savedInstanceState.getInt("STATE_POSITION");
			position = initialPosition;
		}
		// Runs after the adapter is set, so the index refers to pages that exist.
		pager.setCurrentItem(initialPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to restore the page after recreation.
		outState.putInt("STATE_POSITION", pager.getCurrentItem());
	}

	/** The original's size text of the image at pos, or null when no message describes it. */
	String getSizeInfo(int pos) {
		String remark = getRemark(pos);
		if (remark == null) {
			return null;
		}
		List<?> extras = FileUtils.getExtraInfos(remark);
		// Field 1 is used only when the list has at least two entries; String.valueOf turns any
		// entry into text.
		return (extras != null && extras.size() > 1) ? String.valueOf(extras.get(1)) : null;
	}

	private String getRemark(int pos) {
		// The circle list wins when both lists cover pos. The size check stops an index past the
		// end of a list shorter than imageUrls.
		if (circleMessageList != null && circleMessageList.size() > pos) {
			return circleMessageList.get(pos).getRemark();
		}
		if (messageList != null && messageList.size() > pos) {
			return messageList.get(pos).getRemark();
		}
		return null;
	}

	/** Shows or hides the original button for the page at pos, as onCreate does for the first page. */
	void updateOriginalButton(int pos) {
		String path = imageUrls.get(pos);
		File f = new File(path);
		// After a successful load the path has lost "min_", so the button hides for that page.
		if (f.isFile() && f.getName().startsWith("min_") && getRemark(pos) != null) {
			String sizeInfo = getSizeInfo(pos);
			originalButton.setText("查看原图(" + (sizeInfo == null ? "" : sizeInfo) + ")");
			originalButton.setVisibility(View.VISIBLE);
		} else {
			originalButton.setVisibility(View.GONE);
		}
	}

	/** Downloads the original of the thumbnail at position from the file server, beside the thumbnail. */
	void loadOriginal() {
		String remark = getRemark(position);
		String thumb = imageUrls.get(position);
		// Returns early, doing nothing, for pages with no message or no thumbnail.
		if (remark == null || !new File(thumb).getName().startsWith("min_")) {
			return;
		}
		List<?> extras = FileUtils.getExtraInfos(remark);
		// The fifth extra is needed; lists with fewer than five entries start no download.
		if (extras == null || extras.size() < 5) {
			return;
		}
		String md5 = String.valueOf(extras.get(4));
		String target = thumb.replace("min_", "");
		// The button stays disabled until the handler receives success, failure or abort, which
		// all re-enable it.
		originalButton.setClickable(false);
		loadingPosition = position;
		// The original is written to the thumbnail's path without "min_", which is where
		// handleMessage looks for it.
		FileTrans_Download down = new FileTrans_Download(new FileTransBean(target, md5, md5), callback);
		ThreadPool.runMethod(down);
	}

	static class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private final ArrayList<String> urls;

		ImagePagerAdapter(Context context, FragmentManager fm, ArrayList<String> urls) {
			super(fm);
			this.urls = urls;
		}

		@Override
		public int getCount() {
			return urls == null ? 0 : urls.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are made again after an original has been loaded.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			String url = urls.get(position);
			// The file name is taken from the path, e.g. "/x/min_a.jpg" gives "min_a.jpg".
			return NewImgDetailFragment.newInstance(url, new File(url).getName(), "", 0L, true);
		}
	}

	static class ImageLoadCallback implements TransFile.EventHandler {
		private final WeakReference<ImagePagerActivity> act;

		ImageLoadCallback(ImagePagerActivity a) {
			act = new WeakReference<ImagePagerActivity>(a);
		}

		private void send(int what, Object obj) {
			ImagePagerActivity a = act.get();
			// Once the activity has been collected, events are dropped.
			if (a != null) {
				a.handler.obtainMessage(what, obj).sendToTarget();
			}
		}

		@Override
		public void onStart(TransFile obj) {
		}

		@Override
		public void onFailed(TransFile obj, Exception e) {
			send(2, null);
		}

		@Override
		public void onAborted(TransFile obj, String errorInfo) {
			send(2, null);
		}

		@Override
		public void onSuccess(TransFile obj) {
			send(1, null);
		}

		@Override
		public void onTransData(long transfered, long total, TransFile obj) {
			// The multiply runs on longs before the cast, e.g. 512 of 2048 gives 25. An unknown
			// total of 0 reports 0 and avoids dividing by zero.
			send(0, total > 0 ? (int) (transfered * 100 / total) : 0);
		}
	}

	static class ImagePagerHandler extends Handler {
		private final WeakReference<ImagePagerActivity> act;

		ImagePagerHandler(ImagePagerActivity a) {
			act = new WeakReference<ImagePagerActivity>(a);
		}

		@Override
		public void handleMessage(Message msg) {
			ImagePagerActivity a = act.get();
			if (a == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				a.originalButton.setText("查看原图(" + msg.obj + "%)");
				break;
			case 1:
				// Uses loadingPosition, the page the download was started for, not the page shown
				// now.
				String original = a.imageUrls.get(a.loadingPosition).replace("min_", "");
				// The list changes, and the pages are rebuilt, only if the original file is really
				// there.
				if (new File(original).isFile()) {
					a.imageUrls.set(a.loadingPosition, original);
					// With getItemPosition returning POSITION_NONE, this rebuilds every page, so
					// the loaded page now shows the original.
					a.adapter.notifyDataSetChanged();
				}
				a.originalButton.setClickable(true);
				// Updates the button for the page on screen, which may differ from the loaded one.
				a.updateOriginalButton(a.position);
				break;
			// Reached by code 2 from onFailed and onAborted: the button becomes usable again and
			// the list is unchanged.
			default:
				a.originalButton.setClickable(true);
				a.updateOriginalButton(a.position);
				break;
			}
		}
	}

	static class OriginalImageClickListener implements View.OnClickListener {
		private final ImagePagerActivity act;

		OriginalImageClickListener(ImagePagerActivity a) {
			act = a;
		}

		@Override
		public void onClick(View v) {
			act.loadOriginal();
		}
	}

	static class ImagePageChangeListener implements ViewPager.OnPageChangeListener {
		private final ImagePagerActivity act;

		ImagePageChangeListener(ImagePagerActivity a) {
			act = a;
		}

		@Override
		public void onPageSelected(int pos) {
			// Kept current because loadOriginal and the handler read position.
			act.position = pos;
			act.indicatorView.setText(act.getString(R.string.viewpager_indicator, pos + 1,
					act.pager.getAdapter().getCount()));
			act.updateOriginalButton(pos);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	}

}
