/*
 * Loads images from URLs on a ThreadPool worker and caches them by URL as soft references, so
 * memory pressure can reclaim them. loadDrawable returns a cached image right away. Otherwise it
 * returns null and later passes the downloaded image, which may be null, to the ImageCallback on
 * the thread that called it. One shared instance is reached through getInstance.
 */
package cn.beldano.um3.toolKits;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import cn.beldano.enterprise.toolkit.ThreadPool;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * 多线程异步图片下载
 */
public class AsyncImageLoader {

	/**使用软引用*/
	private  HashMap<String, SoftReference<Drawable>> imageCache = 
		new HashMap<String, SoftReference<Drawable>>();

	private AsyncImageLoader(){
		super();
	}
	
	public static AsyncImageLoader imageLoader = null;
	/**
	 * Creates the shared instance on first use and returns the same one after that.
	 */
	public static AsyncImageLoader getInstance(){
		if(imageLoader == null){
			imageLoader = new AsyncImageLoader();
		}
		return imageLoader;
	}
	
	/**
	 * 获取Url对应的Drawable,如果内存中存在则直接调用,否则开启线程从网络加载
	 * 
	 * @param imageUrl
	 *            图像url地址
	 * @param imageCallback
	 *            回调接口
	 * @return 返回内存中缓存的图像,没有缓存时返回null
	 */
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		//如果缓存过就从缓存中取出数据  
		synchronized (imageCache) {
		// An entry whose image was reclaimed falls through to a fresh download, and the put below
		// overwrites it.
		if (imageCache.containsKey(imageUrl)) {  
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);  
			Drawable drawable = softReference.get();  
			if (drawable != null) {
				return drawable;
			}  
		}
		}
		// A Handler built with no Looper argument binds to the calling thread's Looper. The
		// callback therefore runs on the caller's thread, which must have a Looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};

		// 开启一个线程,后台加载图片
		ThreadPool.runMethod(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				synchronized (imageCache) {
					// The result is cached even when the download gave null. On the next lookup
					// get() returns null and the image is fetched again.
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				
				Message message = handler.obtainMessage(0, drawable);
				// 执行消息,修改UI
				handler.sendMessage(message);
			}
		});
		// Null tells the caller to wait for imageLoaded.
		return null;
	}

	/**
	 * 根据url下载图片
	 */
	public synchronized Drawable loadImageFromUrl(String url) {
		InputStream is = null;
		try {
			URL m = new URL(url);
			URLConnection connection = m.openConnection();
			is = connection.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Drawable d;
		try {
			d = Drawable.createFromStream(is, "src");
		} finally {
			// The stream is closed even if decoding throws.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return d;
	}

	/**
	 * 回调接口
	 *
	 */
	public interface ImageCallback{
		/**
		 * 加载后返回图片和对应的url
		 * @param imageDrawable
		 * @param imageUrl
		 */
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
