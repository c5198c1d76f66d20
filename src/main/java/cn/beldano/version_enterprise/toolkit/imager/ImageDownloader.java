package cn.beldano.version_enterprise.toolkit.imager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.widget.ImageView;

import cn.beldano.um3.toolKits.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Two-level cache. Each instance keeps up to 10 bitmaps with strong references, and bitmaps pushed
 * out of that list move to this static soft-reference map shared by all instances.
 */
public class ImageDownloader {
    static final ConcurrentHashMap<String,SoftReference<Bitmap>> cache=new ConcurrentHashMap<String,SoftReference<Bitmap>>(5);

    Mode mode = Mode.NO_DOWNLOADED_DRAWABLE;

    /**
     * Access order (true) makes the eldest entry the least recently used one. On the 11th entry,
     * that eldest bitmap is moved into cache and dropped from here.
     */
    private final HashMap<String,Bitmap> lruCache = new LinkedHashMap<String,Bitmap>(5, 0.75f, true) {
        private static final long serialVersionUID = 2804789990344016337L;
        protected boolean removeEldestEntry(java.util.Map.Entry<String, Bitmap> eldest) {
            if (size() > 10) {
                cache.put(eldest.getKey(),new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            } else
                return false;
        }
    };

    public ImageDownloader() {

    }

    public enum Mode { NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT }

    private final Handler handler = new Handler();

    private final Runnable cleanupTask = new CleanupRunnable(ImageDownloader.this);

    /**
     * 下载文件（默认不对文件进行缩放操作）
     *
     * @param url 文件在网络上的链接
     * @param imageView 显示该文件的控件
     * @param filePath 该文件存到本地的路径
     */
    public void display(String url,ImageView imageView,String filePath){
        // Each display call pushes the cleanup task back by 10 seconds.
        scheduleCleanup();
        Bitmap bitmap = getCachedBitmap(url);
        if(bitmap==null){
            startDownload(url, imageView,filePath);
        }else{
            // On a cache hit, any pending download for a different URL on this view is cancelled
            // so it cannot overwrite the bitmap shown now.
            cancelPreviousDownload(url, imageView);
            imageView.setImageBitmap(bitmap);
        }
    }
    /**
     * 下载文件
     *
     * @param url 文件在网络上的链接
     * @param imageView 显示该文件的控件
     * @param filePath 该文件存到本地的路径
     * @param scaleInt 对应缩放的比例（文件被缩放后显示给用户，文件本身大小不会改变）
     */
    public void display(String url,ImageView imageView,String filePath,float scaleInt){
        scheduleCleanup();
        Bitmap bitmap = getCachedBitmap(url);
        if(bitmap==null){
            startDownload(url, imageView,filePath,scaleInt);
        }else{
            cancelPreviousDownload(url,imageView);
            if(bitmap!=null&&imageView!=null){
                // A scale of 1 shows the cached bitmap itself. Any other scale makes a new bitmap
                // each time and leaves the cached one unchanged, e.g. 200x100 at 0.5 gives 100x50.
                if(scaleInt!=1){
                    Bitmap dstbmp = scaleBitmap(bitmap,scaleInt);
                    if(dstbmp!=null){
                        imageView.setImageBitmap(dstbmp);
                    }
                }else{
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * 缩放图片
     *
     * @param bitmap 需要缩放的图片对象
     * @param scaleInt 对应缩放的比例
     * @return 缩放后的图片，bitmap为null时返回null
     */
    private Bitmap scaleBitmap(Bitmap bitmap,float scaleInt){
        Bitmap dstbmp = null;
        if(bitmap!=null){
            Matrix matrix = new Matrix();
            matrix.postScale(scaleInt,scaleInt);
            dstbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return dstbmp;
    }

    private void startDownload(String url, ImageView imageView,String filePath) {
        // A null URL clears the view, so imageView must not be null here.
        if (url == null) {
            imageView.setImageDrawable(null);
            return;
        }
        // False means this view is already downloading the same URL, so no second download starts.
        if (cancelPreviousDownload(url, imageView)) {
            switch (mode) {
                case NO_ASYNC_TASK:
                // Runs on the calling thread. On failure the bitmap is null: nothing is cached and
                // the view is cleared.
                Bitmap bitmap = downloadBitmap(url);
                cacheBitmap(url,bitmap);
                imageView.setImageBitmap(bitmap);
                FileUtils.saveBitmap(bitmap,filePath,0);
                break;

                case NO_DOWNLOADED_DRAWABLE:
                    // Reserves a 156-pixel minimum height while the image loads.
                    imageView.setMinimumHeight(156);
                    DownloadTask task = new DownloadTask(this,imageView,filePath);
                    task.execute(url);
                    break;

                case CORRECT:
                    task = new DownloadTask(this,imageView,filePath);
                    // The DownloadingDrawable links the view to its task. Only in this mode can
                    // getDownloadTask find the task later and cancel it or skip it as a duplicate.
                    DownloadingDrawable downloadedDrawable = new DownloadingDrawable(task);
                    imageView.setImageDrawable(downloadedDrawable);
                    imageView.setMinimumHeight(156);
                    task.execute(url);
                    break;
            }
        }
    }
    private void startDownload(String url, ImageView imageView,String filePath,float scaleInt) {
        if (url == null) {
            imageView.setImageDrawable(null);
            return;
        }
        if (cancelPreviousDownload(url, imageView)) {
            switch (mode) {
                case NO_ASYNC_TASK:
                    Bitmap bitmap = downloadBitmap(url);
                    cacheBitmap(url,bitmap);
                    imageView.setImageBitmap(bitmap);
                    FileUtils.saveBitmap(bitmap,filePath,0);
                    break;

                case NO_DOWNLOADED_DRAWABLE:
                    DownloadTask task = new DownloadTask(this,imageView,filePath,scaleInt);
                    task.execute(url);
                    break;

                case CORRECT:
                    task = new DownloadTask(this,imageView,filePath,scaleInt);
                    DownloadingDrawable downloadedDrawable = new DownloadingDrawable(task);
                    imageView.setImageDrawable(downloadedDrawable);
                    task.execute(url);
                    break;
            }
        }
    }

    private static boolean cancelPreviousDownload(String url, ImageView imageView) {
        DownloadTask downloadTask = getDownloadTask(imageView);

        if (downloadTask != null) {
            String bitmapUrl = downloadTask.url;
            // A task for another URL, or for no URL, is cancelled with interruption.
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                downloadTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    private static DownloadTask getDownloadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadingDrawable) {
                DownloadingDrawable downloadedDrawable = (DownloadingDrawable)drawable;
                return downloadedDrawable.getDownloadTask();
            }
        }
        return null;
    }

    Bitmap downloadBitmap(String url) {
        // The synchronous mode uses DefaultHttpClient. The other modes use AndroidHttpClient,
        // which the finally block closes.
        final HttpClient client = (mode == Mode.NO_ASYNC_TASK) ? new DefaultHttpClient() :
                AndroidHttpClient.newInstance("Android");
        final HttpGet getRequest = new HttpGet(url);
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 gives null without reading the body.
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    // decodeStream returns null for data it cannot decode, and this method passes
                    // that null on.
                    Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
                    return bitmap;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // The stream is closed and the entity consumed even when decoding throws.
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            getRequest.abort();
        } catch (IllegalStateException e) {
            getRequest.abort();
        } catch (Exception e) {
            // Every failure aborts the request and ends in a null return.
            getRequest.abort();
        } finally {
            if ((client instanceof AndroidHttpClient)) {
                ((AndroidHttpClient) client).close();
            }
        }
        return null;
    }

    private void cacheBitmap(String url,Bitmap bitmap){
        //将Bitmap对象添加到内存缓存当中
        if(bitmap!=null){
            // Both this method and getCachedBitmap lock on lruCache. An eviction triggered by this
            // put also writes to cache.
            synchronized(lruCache){
                lruCache.put(url,bitmap);
            }
        }
    }

    private Bitmap getCachedBitmap(String url){
        Bitmap bitmap = null;
        synchronized(lruCache){
            bitmap = lruCache.get(url);
            if(bitmap != null){
                //如果找到该bitmap,将该bitmap重新放入，标记为最近使用
                lruCache.remove(url);
                lruCache.put(url,bitmap);
                return bitmap;
            }
        }

        SoftReference<Bitmap> softReference = null;
        try{
            softReference = cache.get(url);
        }catch(Exception e){
            e.printStackTrace();
        }
        // A soft-cache hit is returned without being promoted back into lruCache. A cleared
        // reference has its key removed.
        if(softReference != null){
            bitmap = softReference.get();

            if(bitmap != null){
                //如果软引用缓存中有相应的Bitmap
                return bitmap;
            } else{
                //SoftReference所引用的对象已被系统垃圾回收器销毁，所以要删除hashMap中已经失效的key-value
                cache.remove(url);
            }
        }
        return null;
    }

    public void clearCache(){
        lruCache.clear();
        cache.clear();
    }

    private void scheduleCleanup() {
        // If a clean up is already scheduled, remove it
        handler.removeCallbacks(cleanupTask);
        // Delay in milliseconds: 10 seconds.
        handler.postDelayed(cleanupTask, 10000);
    }

}
