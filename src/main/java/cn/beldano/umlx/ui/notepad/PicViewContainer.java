/*
 * Inflates one picture list item and keeps its child views, along with the attachment bean and
 * position it shows, so a caller can fill them in. Taps on the item and on its delete text both go
 * to one MyOnClickListener with mBeanPic and mPosition. The last argument is false for an item tap
 * and canDelete for a delete tap. Header mode and delete-disabled mode change which child views
 * are visible and what gets reported.
 */
package cn.beldano.umlx.ui.notepad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlxe.R;

public class PicViewContainer{	

	public  View v;
	public  RelativeLayout background;
	public  TextView mTextTitle;
	public  FrameLayout mFLayoutTitle;
	public  ImageView  mImgPic;
	public  LXLogEnclosureBean mBeanPic;
	/**
	 * Read at click time, so mBeanPic and mPosition must be set before the view can be tapped.
	 */
	public  int mPosition ;
	public  TextView delete;
	public boolean canDelete = true;
	
	public boolean isHeader = false;
	
	public String phone = "";
	
	/**
	 * In header mode only the title text shows, and both click handlers ignore taps from then on.
	 */
	public void setHeader(){
		mTextTitle.setVisibility(View.VISIBLE);
		mFLayoutTitle.setVisibility(View.GONE);
		delete.setVisibility(View.GONE);
		isHeader = true;
	}
	
	/**
	 * Besides hiding the delete text, any later delete tap reports remove as false, the same as an
	 * item tap.
	 */
	public void setDeleteDisable(){
		delete.setVisibility(View.GONE);
		canDelete = false;
	}

	Context context;
	
	public PicViewContainer(Context ct)
	{
		this.context = ct;
		init();
	}

	private void init(){
		// Inflating with a null parent means the item root's XML layout params apply only once a
		// caller adds v to a parent.
		v = LayoutInflater.from(context).inflate(
				R.layout.lx_log_detail_pic_list_item, null);
		background = (RelativeLayout) v
		.findViewById(R.id.background_rlayout_log_detail_pic_list_item);

		mTextTitle = (TextView) v
				.findViewById(R.id.title_text_log_detail_pic_list_item);
		mFLayoutTitle = (FrameLayout) v
				.findViewById(R.id.title_flayout_log_detail_pic_list_item);
		mImgPic = (ImageView) v
				.findViewById(R.id.thumbnail_img_log_detail_pic_list_item);
		delete = (TextView) v
				.findViewById(R.id.delete_text_log_detail_pic_list_item);

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isHeader) {
					// Taps before a listener is set are dropped.
					if (mMyOnClickListener != null) {
						mMyOnClickListener.myOnClick(v, mBeanPic, mPosition,
								false);
					}
				}

			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if ( ! isHeader) {
					if (mMyOnClickListener != null) {
						// Here v is the container's item view, not the clicked delete text,
						// because the click parameter is named view.
						mMyOnClickListener.myOnClick(v, mBeanPic, mPosition,
								canDelete);
					}
				}

			}
		});

	}
	
	
	
	
	
	
	
	
	
	public static interface MyOnClickListener {
		public void myOnClick(View v, LXLogEnclosureBean bean, int position,
				boolean remove);
	}
	
	private MyOnClickListener mMyOnClickListener = null;

	public MyOnClickListener getmMyOnClickListener() {
		return mMyOnClickListener;
	}

	public void setmMyOnClickListener(MyOnClickListener mMyOnClickListener) {
		this.mMyOnClickListener = mMyOnClickListener;
	}
}
