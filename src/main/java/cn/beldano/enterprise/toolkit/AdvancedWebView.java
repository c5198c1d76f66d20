/*
 * Wraps a WebView so that one listener hears about page start, finish, error, progress, downloads
 * and links that are not web links. Page file inputs open the system picker through a host
 * Activity. setListener supplies both the Activity and the listener; until it is called, events
 * are dropped and file requests are declined. The callback from onShowFileChooser waits in
 * mFileCallback until the host forwards its onActivityResult here, which then delivers the picked
 * Uri or null.
 */
package cn.beldano.enterprise.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that reports page, progress and download events to one Listener and follows the
 * life cycle of the Activity that holds it.
 */
public class AdvancedWebView extends WebView {

	public interface Listener {
		void onPageStarted(String url, Bitmap favicon);

		void onPageFinished(WebView view, String url);

		void onPageError(int errorCode, String description, String failingUrl);

		void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

		void onExternalPageRequest(String url);

		void onProgressChanged(int progress);
	}

	/**
	 * Needed both to start the file picker and to open external links when no listener is set.
	 */
	private Activity mActivity;
	private Listener mListener;
	/**
	 * The file request that is still waiting for an answer. At most one is kept at a time.
	 */
	private ValueCallback<Uri[]> mFileCallback;
	/**
	 * Request code for the picker Activity. Only results that carry this code are treated as file
	 * choices.
	 */
	private static final int REQUEST_CODE_FILE_PICKER = 51426;

	public AdvancedWebView(Context context) {
		super(context);
		init();
	}

	public AdvancedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AdvancedWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setListener(Activity activity, Listener listener) {
		mActivity = activity;
		mListener = listener;
	}

	private void init() {
		// JavaScript is turned on for every instance, whichever constructor is used.
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (mListener != null) {
					mListener.onPageStarted(url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (mListener != null) {
					mListener.onPageFinished(view, url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (mListener != null) {
					mListener.onPageError(errorCode, description, failingUrl);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A URL that starts with neither "http" nor "file", such as tel:123, does not load
				// in the view. The listener gets it if one is set; otherwise the Activity tries
				// ACTION_VIEW. The test is a case-sensitive prefix match, so "https:" counts as
				// web but "HTTP:" counts as external.
				if (url != null && !url.startsWith("http") && !url.startsWith("file")) {
					if (mListener != null) {
						mListener.onExternalPageRequest(url);
					} else if (mActivity != null) {
						try {
							mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Returning true stops the WebView from loading the URL itself, even when
					// neither a listener nor an Activity is set.
					return true;
				}
				return false;
			}
		});
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (mListener != null) {
					mListener.onProgressChanged(newProgress);
				}
			}

			@Override
			public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
				// Without an Activity no picker can be started. Returning false lets the WebView
				// cancel the page's file request.
				if (mActivity == null) {
					return false;
				}
				// A request that is still waiting is answered with null first, so the earlier
				// input gets a reply before the new callback replaces it.
				if (mFileCallback != null) {
					mFileCallback.onReceiveValue(null);
				}
				mFileCallback = callback;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				// The result comes back to the host Activity under REQUEST_CODE_FILE_PICKER. The
				// host must pass it on to onActivityResult below.
				mActivity.startActivityForResult(Intent.createChooser(i, null), REQUEST_CODE_FILE_PICKER);
				return true;
			}
		});
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				if (mListener != null) {
					mListener.onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength);
				}
			}
		});
	}

	/**
	 * Calls stopLoading before destroy. An exception from either call is printed and swallowed,
	 * not thrown to the host.
	 */
	public void onDestroy() {
		try {
			stopLoading();
			destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results with any other request code, or with no request waiting, are ignored. This lets
		// the host forward every result here.
		if (requestCode != REQUEST_CODE_FILE_PICKER || mFileCallback == null) {
			return;
		}
		Uri[] result = null;
		// Only a successful pick that carries data gives one Uri. A cancel or a result without
		// data sends null, which tells the page that nothing was chosen.
		if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
			result = new Uri[] { intent.getData() };
		}
		mFileCallback.onReceiveValue(result);
		// Cleared so a later result cannot answer the same request a second time.
		mFileCallback = null;
	}
}
