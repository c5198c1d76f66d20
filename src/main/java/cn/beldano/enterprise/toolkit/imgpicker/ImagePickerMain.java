/*
 * Lists picture albums from ImageManager as tiles and opens ImageGridActivity for the tapped album
 * with request code 100. Picks are gathered in the static selectedPaths queue, which both screens
 * share. When the grid returns RESULT_OK, or this screen's done button is pressed,
 * onActivityResult drains the queue into a String array extra "imagelist" and finishes with
 * RESULT_OK. A back press clears and nulls the queue, which is why the click listener recreates it
 * when null. loadBuckets must run before initViews, because the adapter is built from the buckets
 * list.
 */
package cn.beldano.enterprise.toolkit.imgpicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 这个是进入相册显示所有图片分组的界面
 * 
 */
public class ImagePickerMain extends BaseActivity {

	private BucketAdapter adapter;

	private GridView gridView;

	private TitlePanel titleBar;

	private ImageManager imageManager;

	List<BucketInfo> buckets;
	/**
	 * Shared with ImageGridActivity. It holds paths in pick order and is null after a back press
	 * until an album is opened again.
	 */
	public static Queue<String> selectedPaths = new LinkedList<String>();
	/**
	 * Set in loadBuckets and used by both adapters whenever a thumbnail comes back null.
	 */
	public static Bitmap placeholderBitmap;
	/** Request code of the grid screen this screen starts for one bucket. */
	static final int defaultRequestCode = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_picker_bucket);

		imageManager = ImageManager.getInstance();
		imageManager.init(getApplicationContext());

		loadBuckets();
		initViews();

	}

	@Override
	public void onBackPressed() {
		// After super.onBackPressed, the picks are dropped so a later session starts empty.
		super.onBackPressed();
		if (selectedPaths != null) {
			selectedPaths.clear();
			selectedPaths = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A grid closed by back returns RESULT_CANCELED. This screen then stays open and keeps the
		// picks made so far.
		if (requestCode == defaultRequestCode && resultCode == Activity.RESULT_OK) {
			Intent i = new Intent();
			try {

				if (selectedPaths == null) {
					// The return runs inside try, so the finally block still sets RESULT_OK and
					// finishes, with an intent that has no extra.
					return;
				}
				// The size is read once because each remove shrinks the queue. For example, size 3
				// copies the three paths in pick order into indices 0 to 2 and leaves the queue
				// empty.
				int size = selectedPaths.size();
				if (size > 0) {
					String[] images = new String[size];
					for(int i1 = 0; i1 < size; i1 ++){
						images[i1] = selectedPaths.remove();
					}
					// With no picks, the result intent carries no "imagelist" extra at all.
					i.putExtra("imagelist", images);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// In finally, so the result is set and the screen closes even when an exception
				// was printed above.
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	}

	/** Opens the grid of one album; its result comes back to onActivityResult. */
	static class BucketItemClickListener implements AdapterView.OnItemClickListener {
		private final ImagePickerMain act;

		BucketItemClickListener(ImagePickerMain act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (selectedPaths == null) {
				selectedPaths = new LinkedList<String>();
			}
			Intent intent = new Intent(act, ImageGridActivity.class);
			// Copied into an ArrayList so the extra is a Serializable list the grid can cast back.
			intent.putExtra("imagelist", new ArrayList<ImageItem>(act.buckets.get(position).imageList));
			act.startActivityForResult(intent, defaultRequestCode);
		}
	}

	/** Returns what has been picked so far, as the grid's done button does. */
	static class BucketDoneClickListener implements View.OnClickListener {
		private final ImagePickerMain act;

		BucketDoneClickListener(ImagePickerMain act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// Calls the result handler directly with null data, reusing its drain-and-finish path
			// without opening any album.
			act.onActivityResult(defaultRequestCode, Activity.RESULT_OK, null);
		}
	}

	/** One album tile: its first picture and its name with the picture count. */
	static class BucketAdapter extends BaseAdapter {
		private final Activity act;
		private final List<BucketInfo> list;

		BucketAdapter(Activity act, List<BucketInfo> list) {
			this.act = act;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout cell;
			if (convertView instanceof LinearLayout) {
				cell = (LinearLayout) convertView;
			} else {
				// A new cell holds the ImageView at child 0 and the TextView at child 1. Reused
				// cells are read by those indices below.
				cell = new LinearLayout(act);
				cell.setOrientation(LinearLayout.VERTICAL);
				ImageView img = new ImageView(act);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(img, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 240));
				cell.addView(new TextView(act));
			}
			BucketInfo b = list.get(position);
			ImageView img = (ImageView) cell.getChildAt(0);
			// An empty album passes null to getThumbnail; a null bitmap from it shows the
			// placeholder.
			String first = b.imageList.isEmpty() ? null : b.imageList.get(0).path;
			Bitmap bm = ImageManager.getInstance().getThumbnail(first);
			img.setImageBitmap(bm != null ? bm : placeholderBitmap);
			((TextView) cell.getChildAt(1)).setText(b.bucketName + "(" + b.count + ")");
			return cell;
		}
	}

	private void loadBuckets() {
		buckets = imageManager.getImageBuckets(true);
		// Kept in a static field so ImageGridActivity's adapter can use the same bitmap.
		placeholderBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
	}

	private void initViews() {
		gridView = (GridView) findViewById(R.id.gridview);

		adapter = new BucketAdapter(ImagePickerMain.this, buckets);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new BucketItemClickListener(this));

		titleBar = new TitlePanel(this);
		titleBar.setTtile("相册");
		titleBar.setRightTitle("完成");
		titleBar.right.setOnClickListener(new BucketDoneClickListener(this));
	}

}
