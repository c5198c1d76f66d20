/*
 * Pages through a list of image attachments passed as a serializable intent extra, one
 * NewImgDetailFragment per page, starting at the index extra or at a saved STATE_POSITION when
 * restoring. The indicator text shows a 1-based position and the page count. ImagePagerAdapter
 * turns each attachment bean into fragment arguments, choosing the path and the isLocal flag from
 * getLocalstatus().
 */
package cn.beldano.enterprise.toolkit.imager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.widget.TextView;

import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlxe.R;

import java.util.ArrayList;

public class NewImgPagerActivity extends FragmentActivity {

	private static final String STATE_POSITION = "STATE_POSITION";
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_ENCLOSURELIST = "image_enclosurelist";

	/** VIEWPAGER */
	private HackyViewPager mViewPager;
	/** 当前 */
	private int mICurPosition;
	/** INDICATOR */
	private TextView mTextIndicator;

	public ArrayList<LXLogEnclosureBean> mListDataEnclosurePic;

	public ImagePagerAdapter mPagerAdapterImg;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_img_pager);
		
		//获取当前位置
		mICurPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		if (savedInstanceState != null) {
			mICurPosition = savedInstanceState.getInt(STATE_POSITION, 0);
        }
		//获取附件集合
		mListDataEnclosurePic = (ArrayList<LXLogEnclosureBean>)getIntent().getSerializableExtra(EXTRA_IMAGE_ENCLOSURELIST);
		// A missing extra becomes an empty list, so the adapter reports 0 pages instead of reading
		// a null list.
		if (mListDataEnclosurePic == null) {
			mListDataEnclosurePic = new ArrayList<LXLogEnclosureBean>();
		}

		mViewPager = (HackyViewPager) findViewById(R.id.viewpager_activity_new_img_pager);
		mTextIndicator = (TextView) findViewById(R.id.indicator_activity_new_img_pager);

		mPagerAdapterImg = new ImagePagerAdapter(getSupportFragmentManager(), mListDataEnclosurePic);
		
        mViewPager.setAdapter(mPagerAdapterImg);
        mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				 // The indicator text is set here and once after the initial item is chosen, as
				 // "position + 1 of count", so it is 1-based.
				 CharSequence text = getString(R.string.viewpager_indicator, position + 1, mViewPager.getAdapter().getCount());
				 mTextIndicator.setText(text);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}

		});
        // The listener is attached before this call, but the indicator is still set explicitly
        // below for the first page.
        mViewPager.setCurrentItem(mICurPosition);
        // Skipped for an empty list, so no "1 of 0" text appears.
        if (mViewPager.getAdapter().getCount() > 0) {
        	mTextIndicator.setText(getString(R.string.viewpager_indicator, mViewPager.getCurrentItem() + 1, mViewPager.getAdapter().getCount()));
        }
	}

	/**
	 * Fragments are created on demand through getItem, and each one gets its data only through
	 * newInstance arguments.
	 */
	class ImagePagerAdapter extends FragmentStatePagerAdapter {
		
		/** FILELIST */
		public ArrayList<LXLogEnclosureBean> mFileList;

		
		public ImagePagerAdapter(FragmentManager fm, ArrayList<LXLogEnclosureBean> fileList) {
			super(fm);
			this.mFileList = fileList;
		}

		@Override
		public int getCount() {
			return mFileList == null ? 0 : mFileList.size();
		}
		
		@Override  
		public int getItemPosition(Object object) {  
		    // Keeps the superclass result, so existing pages are not rebuilt when the adapter is
		    // notified of changes.
		    return super.getItemPosition(object);  
		}  

		@Override
		public Fragment getItem(int position) {
			// When getLocalstatus() is 1, the path is rebuilt from the download directory and the
			// enclosure name, and the fragment gets isLocal false, so it checks the MD5 and falls
			// back to the "min_" thumbnail. Any other status uses getEnclosurepath() as given,
			// with isLocal true.
			String url = null;
			NewImgDetailFragment fragment = null;
			if (mFileList != null) {
				url = mFileList.get(position).getEnclosurepath();
				if(mFileList.get(position).getLocalstatus()==1)
					url=FileUtils.getDownFilePath(mFileList.get(position).getEnclosurename());
				// Each getter is wrapped separately, so a failure leaves "" for md5 or name, or 0
				// for size, and the page is still built.
				String md5 = "";
				try{
					md5 = mFileList.get(position).getEnclosuremd5();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				String name = "";
				try{
					name = mFileList.get(position).getEnclosurename();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				Long size = 0l;
				try{
					size = mFileList.get(position).getEnclosuresize();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				fragment = NewImgDetailFragment.newInstance(url,name,md5,size, 
						mFileList.get(position).getLocalstatus()==1?false:true);
			}
			// Null only when the list is null, which getCount already reports as 0 pages.
			return fragment;
		}
	}

}
