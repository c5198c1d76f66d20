package cn.beldano.version_enterprise.toolkit.imgpicker;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.GridView;

import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import java.util.List;

/**
 * 这个是进入相册显示所有图片的界面
 * 
 */
public class ImageGridActivity extends BaseActivity {

	private GridView gridView;

	ImageGridAdapter adapter; // 主要用来更新选择图片后，更新ui
	private ImageManager helper;
	private List<ImageItem> images;

	private TitleBar titleBar;

	private Handler handler = new ImageGridHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.image_picker_grid);
		helper = ImageManager.getInstance();
		// The application context is passed rather than this activity, because the manager is a
		// shared instance.
		helper.init(getApplicationContext());

		// The caller must put a serializable List<ImageItem> under "imagelist". The cast is
		// unchecked, and if the extra is missing the adapter gets a null list.
		images = (List<ImageItem>) getIntent()
				.getSerializableExtra("imagelist");

		initViews();
	}

	private void initViews() {
		gridView = (GridView) findViewById(R.id.gridview);
		// A transparent selector hides the default pressed highlight on grid cells.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// The adapter gets the handler so it can post messages back to this screen.
		adapter = new ImageGridAdapter(ImageGridActivity.this, images, handler);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new ImageGridItemClickListener(this));

		titleBar = new TitleBar(this);
		titleBar.setTitle("选择图片");
		titleBar.setRightText("完成");
		titleBar.rightButton.setOnClickListener(new ImageGridDoneClickListener(this));
	}
}
