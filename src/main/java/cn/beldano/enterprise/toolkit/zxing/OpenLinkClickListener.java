/*
 * Dialog button listener that opens one of two stored strings as a link: urlstr when
 * isOpenCacheUrl is set, otherwise strResult. On success the Activity finishes.
 */
package cn.beldano.enterprise.toolkit.zxing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.beldano.um3.toolKits.UIToolKit;

/**
 * "是" of the open-link question: opens the scanned link (the shortened urlstr for a urlto:
 * result) and closes the scanner.
 */
public class OpenLinkClickListener implements DialogInterface.OnClickListener {
	private Activity activity;
	private boolean isOpenCacheUrl;
	private String urlstr;
	private String strResult;

	public OpenLinkClickListener(Activity activity, boolean isOpenCacheUrl, String urlstr, String strResult) {
		this.activity = activity;
		this.isOpenCacheUrl = isOpenCacheUrl;
		this.urlstr = urlstr;
		this.strResult = strResult;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			// If no app can handle the URI, the toast below is shown and the screen stays open,
			// because finish is skipped.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(isOpenCacheUrl ? urlstr : strResult)));
			activity.finish();
		} catch (ActivityNotFoundException e) {
			UIToolKit.showToastShort(activity, "无法打开此链接");
		}
	}
}
