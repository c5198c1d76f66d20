/*
 * Shows the pictures of one album, received as the "imagelist" intent extra, in a grid where
 * tapping a cell toggles its pick. Picked paths go into the static ImagePickerMain.selectedPaths
 * queue, which the album screen reads when this screen returns. After each toggle the item
 * listener posts message 0 with the queue size to ImageGridHandler, which redraws the grid and
 * updates the done label. ImageManager is initialised in onCreate before the adapter asks it for
 * thumbnails.
 */
package cn.beldano.enterprise.toolkit.imgpicker;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 这个是进入相册显示所有图片的界面
 * 
 */
public class ImageGridActivity extends BaseActivity {

	private GridView gridView;

	ImageGridAdapter adapter; // 主要用来更新选择图片后，更新ui
	private ImageManager helper;
	/**
	 * The list from the intent extra; it can be null if the extra is missing, and the adapter then
	 * reports zero cells.
	 */
	List<ImageItem> images;

	TitlePanel titleBar;

	/**
	 * Created during construction on the main thread, so its messages run there and can touch
	 * views.
	 */
	Handler handler = new ImageGridHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_picker_grid);
		helper = ImageManager.getInstance();
		helper.init(getApplicationContext());

		// The extra is an ArrayList<ImageItem> put there by ImagePickerMain's bucket click
		// listener.
		images = (List<ImageItem>) getIntent()
				.getSerializableExtra("imagelist");

		initViews();
	}

	/** Marks or unmarks one picture; the marked paths are kept in ImagePickerMain.selectedPaths. */
	static class ImageGridItemClickListener implements AdapterView.OnItemClickListener {
		private final ImageGridActivity act;

		ImageGridItemClickListener(ImageGridActivity act) {
			this.act = act;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The adapter shows this same list, so the grid position indexes it directly.
			ImageItem item = act.images.get(position);
			// The album screen nulls the queue on back press, so it is recreated here before use.
			if (ImagePickerMain.selectedPaths == null) {
				ImagePickerMain.selectedPaths = new LinkedList<String>();
			}
			item.selected = !item.selected;
			if (item.selected) {
				ImagePickerMain.selectedPaths.add(item.path);
			} else {
				ImagePickerMain.selectedPaths.remove(item.path);
			}
			// arg1 carries the current pick count. For example, after three picks the handler
			// receives 3.
			act.handler.obtainMessage(0, ImagePickerMain.selectedPaths.size(), 0).sendToTarget();
		}
	}

	static class ImageGridDoneClickListener implements View.OnClickListener {
		private final ImageGridActivity act;

		ImageGridDoneClickListener(ImageGridActivity act) {
			this.act = act;
		}

		@Override
		public void onClick(View v) {
			// No data intent is attached; the paths travel through the static queue instead.
			act.setResult(Activity.RESULT_OK);
			act.finish();
		}
	}

	/** Refreshes the grid and shows the count of picked pictures on the done button. */
	static class ImageGridHandler extends Handler {
		private final ImageGridActivity act;

		ImageGridHandler(ImageGridActivity act) {
			this.act = act;
		}

		@Override
		public void handleMessage(Message msg) {
			act.adapter.notifyDataSetChanged();
			// A count of 3 gives "完成(3)"; a count of 0 gives plain "完成".
			act.titleBar.setRightTitle(msg.arg1 > 0 ? "完成(" + msg.arg1 + ")" : "完成");
		}
	}

	/** One picture cell, dimmed when picked. */
	static class ImageGridAdapter extends BaseAdapter {
		private final Activity act;
		private final List<ImageItem> list;

		ImageGridAdapter(Activity act, List<ImageItem> list, Handler handler) {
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
			ImageView img;
			// A recycled ImageView is reused. Otherwise a new one is made with a fixed height of
			// 240 pixels and AbsListView layout params, as GridView children need.
			if (convertView instanceof ImageView) {
				img = (ImageView) convertView;
			} else {
				img = new ImageView(act);
				img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				img.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 240));
			}
			ImageItem item = list.get(position);
			// Falls back to the full picture path when the item has no thumbnail path.
			String thumb = item.thumbnailPath != null ? item.thumbnailPath : item.path;
			Bitmap bm = ImageManager.getInstance().getThumbnail(thumb);
			// placeholderBitmap is the static bitmap decoded in ImagePickerMain.loadBuckets.
			img.setImageBitmap(bm != null ? bm : ImagePickerMain.placeholderBitmap);
			// Picked cells are drawn at half opacity; this is the only visible mark of selection.
			img.setAlpha(item.selected ? 0.5f : 1f);
			return img;
		}
	}

	private void initViews() {
		gridView = (GridView) findViewById(R.id.gridview);
		// A transparent selector keeps the press highlight from competing with the dimming.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		adapter = new ImageGridAdapter(ImageGridActivity.this, images, handler);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new ImageGridItemClickListener(this));

		titleBar = new TitlePanel(this);
		titleBar.setTtile("选择图片");
		titleBar.setRightTitle("完成");
		titleBar.right.setOnClickListener(new ImageGridDoneClickListener(this));
	}
}
