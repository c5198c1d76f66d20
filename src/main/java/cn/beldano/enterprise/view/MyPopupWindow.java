package cn.beldano.enterprise.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.beldano.umlxe.R;

/**
 * A full screen page tip: shows the tip layout with its picture and closes on the first touch,
 * then tells the caller through PopTipCallBack.
 */
public class MyPopupWindow extends PopupWindow {

	private View mView;

	public MyPopupWindow(Context context, int layoutID, final PopTipCallBack callBack) {
		super(context);
		mView = LayoutInflater.from(context).inflate(layoutID, null);
		setContentView(mView);
		mView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					dismiss();
					if (callBack != null) {
						callBack.dismiss();
					}
				}
				return true;
			}
		});
	}

	public void setViewBackgroundDrawable(int resId) {
		ImageView image = (ImageView) mView.findViewById(R.id.pagetips_imagview);
		if (image != null) {
			image.setImageResource(resId);
			image.setImageAlpha(30);
		}
	}
}
