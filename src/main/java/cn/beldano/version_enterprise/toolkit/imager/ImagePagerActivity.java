package cn.beldano.version_enterprise.toolkit.imager;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import cn.beldano.um3.data.MessageDetail;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.toolKits.ImageLoadListener;
import cn.beldano.umlxe.R;

import java.io.File;
import java.util.ArrayList;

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

    ImageLoadListener callback = new ImageLoadCallback(this);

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
        if(circleMessageList != null && circleMessageList.size() != 0 ){
            // Size info is expected as "label:value", and the text after the first colon is shown.
            // A value without a colon throws ArrayIndexOutOfBoundsException.
            originalButton.setText("查看原图("+circleMessageList.get(position).getSizeInfo().split(":")[1]+")");
        }else {
            // messageList is used whenever the circle list is null or empty, so it must then be
            // present.
            originalButton.setText("查看原图("+messageList.get(position).getSizeInfo().split(":")[1]+")");
        }

		File thumbFile = new File(thumbPath);
		// The button is hidden when the original exists or the path is not a thumbnail. A path
		// that is not a local file leaves the visibility unchanged.
		if(thumbFile.isFile()){
			if(thumbFile.getName().startsWith("min_")){
                String trathpath = thumbPath.replace("min_", "");
				thumbFile = new File(trathpath);
				if(thumbFile.isFile()){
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
		}
		pager.setCurrentItem(initialPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate to restore the page after recreation.
		outState.putInt("STATE_POSITION", pager.getCurrentItem());
	}

}
