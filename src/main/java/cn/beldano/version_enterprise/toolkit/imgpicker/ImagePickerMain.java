package cn.beldano.version_enterprise.toolkit.imgpicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.GridView;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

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

	private TitleBar titleBar;

	private ImageManager imageManager;

	List<BucketInfo> buckets;
	/**
	 * This queue is static and shared across screens. Paths are kept in selection order. Back
	 * press sets it to null, so every reader must null-check it.
	 */
	public static Queue<String> selectedPaths = new LinkedList<String>();
	public static Bitmap placeholderBitmap;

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
		super.onBackPressed();
		if (selectedPaths != null) {
			selectedPaths.clear();
			selectedPaths = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// If the queue is null, the return still runs the finally block, so the caller always gets
		// RESULT_OK, possibly with no extra.
		if (requestCode == defaultRequestCode && resultCode == Activity.RESULT_OK) {
			Intent i = new Intent();
			try {

				if (selectedPaths == null) {
					return;
				}
				// The size is read once before the loop because each remove() shrinks the queue.
				// For 3 queued paths this gives a 3-element array in selection order, and the
				// queue ends empty.
				int size = selectedPaths.size();
				if (size > 0) {
					String[] images = new String[size];
					for(int i1 = 0; i1 < size; i1 ++){
						images[i1] = selectedPaths.remove();
					}
					// With nothing selected, no "imagelist" extra is set.
					i.putExtra("imagelist", images);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		}
	}

	private void loadBuckets() {
		buckets = imageManager.getImageBuckets(true);
		// This bitmap is static and is decoded again every time the screen is created.
		placeholderBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
	}

	private void initViews() {
		gridView = (GridView) findViewById(R.id.gridview);

		adapter = new BucketAdapter(ImagePickerMain.this, buckets);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new BucketItemClickListener(this));

		titleBar = new TitleBar(this);
		titleBar.setTitle("相册");
		titleBar.setRightText("完成");
		titleBar.rightButton.setOnClickListener(new BucketDoneClickListener(this));
	}

}
