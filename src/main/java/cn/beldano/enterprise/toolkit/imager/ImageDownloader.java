/*
 * Shows web images in ImageViews by fetching each over HTTP, keeping decoded bitmaps in a
 * two-level memory cache and saving them to a local file. display checks the cache first. On a
 * miss, startDownload hands the URL to a DownloadTask, whose background step downloads and saves
 * the file and whose UI step caches and shows the result. In the default mode, a transparent
 * DownloadingDrawable on the view points back to its task, so a later request for that view can
 * cancel a download for another URL or skip a repeat. Each display call pushes back a timer that
 * empties both caches after ten idle seconds.
 */
package cn.beldano.enterprise.toolkit.imager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.toolKits.FileUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader {
    /**
     * Second cache level, shared by all instances: bitmaps pushed out of lruCache land here as
     * soft references, which the garbage collector may clear under memory pressure.
     */
    static final ConcurrentHashMap<String,SoftReference<Bitmap>> cache=new ConcurrentHashMap<String,SoftReference<Bitmap>>(5);

    /**
     * Selects how startDownload fetches. CORRECT is the only mode that places a
     * DownloadingDrawable, so it is the only one in which a repeat request for a view can be
     * matched to its running task.
     */
    Mode mode = Mode.CORRECT;

    /**
     * Access-ordered map (third argument true), so iteration starts at the least recently read
     * entry. It holds strong references to at most ten bitmaps.
     */
    private final HashMap<String,Bitmap> lruCache = new LinkedHashMap<String,Bitmap>(5, 0.75f, true) {
        private static final long serialVersionUID = 2804789990344016337L;
        protected boolean removeEldestEntry(java.util.Map.Entry<String, Bitmap> eldest) {
            // When an eleventh bitmap is inserted, the least recently used one moves to the soft
            // cache instead of being dropped. For example, with keys A to J inserted and A read
            // last, putting K demotes B.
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

    /**
     * Created without a Looper argument, so it posts to the thread that constructs this object,
     * and that thread must have a Looper.
     */
    private final Handler handler = new Handler();

    /**
     * Holds this downloader only weakly, so a pending cleanup post does not keep it alive.
     */
    private final Runnable cleanupTask = new CleanupRunnable(ImageDownloader.this);

    /**
     * 下载文件（默认不对文件进行缩放操作）
     *
     * @param url 文件在网络上的链接
     * @param imageView 显示该文件的控件
     * @param filePath 该文件存到本地的路径
     */
    public void display(String url,ImageView imageView,String filePath){
        scheduleCleanup();
        Bitmap bitmap = getCachedBitmap(url);
        if(bitmap==null){
            startDownload(url, imageView,filePath);
        }else{
            // A task for another URL still bound to this view would otherwise finish later and
            // replace the cached image shown here.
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
                // A factor of exactly 1 shows the cached bitmap itself. Any other factor shows a
                // new scaled copy and leaves the cached one unchanged.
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
            // Scales both axes by the same factor with filtering. For example, an 800x600 bitmap
            // at 0.5 gives 400x300.
            dstbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return dstbmp;
    }

    private void startDownload(String url, ImageView imageView,String filePath) {
        // A null URL clears the view instead of downloading.
        if (url == null) {
            imageView.setImageDrawable(null);
            return;
        }
        // False means this view's task is already fetching the same URL, so no second download
        // starts.
        if (cancelPreviousDownload(url, imageView)) {
            switch (mode) {
                case NO_ASYNC_TASK:
                // Downloads on the calling thread and blocks it until the request ends.
                Bitmap bitmap = downloadBitmap(url);
                cacheBitmap(url,bitmap);
                imageView.setImageBitmap(bitmap);
                FileUtils.saveBitmap(bitmap,filePath,0);
                break;

                case NO_DOWNLOADED_DRAWABLE:
                    imageView.setMinimumHeight(156);
                    DownloadTask task = new DownloadTask(this,imageView,filePath);
                    task.execute(url);
                    break;

                case CORRECT:
                    task = new DownloadTask(this,imageView,filePath);
                    // The placeholder's weak link to the task is how getDownloadTask and
                    // onPostExecute tell which request the view currently belongs to.
                    DownloadingDrawable downloadedDrawable = new DownloadingDrawable(task);
                    imageView.setImageDrawable(downloadedDrawable);
                    imageView.setMinimumHeight(156);
                    task.execute(url);
                    break;
            }
        }
    }
    /**
     * Same flow as the three-argument overload, but it passes scaleInt to the task and sets no
     * minimum height. In NO_ASYNC_TASK mode the bitmap is shown unscaled.
     */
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

    /**
     * Returns true when a new download should start: either the view has no running task, or its
     * task was for another URL and has just been cancelled.
     */
    private static boolean cancelPreviousDownload(String url, ImageView imageView) {
        DownloadTask downloadTask = getDownloadTask(imageView);

        if (downloadTask != null) {
            // url is assigned only once the task's background step runs, so a task that hasn't
            // started yet counts as a different URL and is cancelled.
            String bitmapUrl = downloadTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                downloadTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * Only views showing a DownloadingDrawable yield a task. The drawable holds its task weakly,
     * so the result can be null once the task has been collected.
     */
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
        // One client per download; the finally block shuts its connections down.
        final HttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        // Returns null on any non-200 status, on a missing entity, or on any exception; the
        // request is aborted on an exception.
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                return null;
            }
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();
                    // FlushedInputStream makes skips inside the decoder consume the requested
                    // bytes even when the network stream returns short skips.
                    Bitmap bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
                    return bitmap;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // Releases the rest of the entity before the connection manager is shut down.
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            getRequest.abort();
        } catch (IllegalStateException e) {
            getRequest.abort();
        } catch (Exception e) {
            getRequest.abort();
        } finally {
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    private void cacheBitmap(String url,Bitmap bitmap){
        //将Bitmap对象添加到内存缓存当中
        if(bitmap!=null){
            // lruCache is a plain LinkedHashMap written from the UI thread and from pool threads,
            // so every access locks on it.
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
        // A null reference means the URL was never demoted here or was removed by clearCache.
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

    /**
     * Empties both levels. The soft cache is static, so this also clears entries cached by other
     * ImageDownloader instances.
     */
    public void clearCache(){
        synchronized(lruCache){
            lruCache.clear();
        }
        cache.clear();
    }

    private void scheduleCleanup() {
        // If a clean up is already scheduled, remove it
        handler.removeCallbacks(cleanupTask);
        // Removing first keeps at most one cleanup pending, always ten seconds after the latest
        // display call.
        handler.postDelayed(cleanupTask, 10000);
    }

    /**
     * 下载图片并显示在控件上，同时以name保存到本地（FileUtils.getBitmap(name)可再读出）
     */
    public void download(ImageView imageView, String url, String name) {
        // Shows the image and saves it to the path FileUtils.getDownFilePath derives from name.
        display(url, imageView, FileUtils.getDownFilePath(name));
    }

    /**
     * 同download(ImageView,String,String)，图片按控件宽度缩放后显示
     */
    public void downloadScale(ImageView imageView, String url, String name) {
        // Fits the view's width when both widths are known. For example, a 540 px view and a 1080
        // px cached bitmap give 0.5. The factor stays 1 when the bitmap is cached but the view has
        // not been measured.
        float scale = 1;
        Bitmap cached = getCachedBitmap(url);
        if (cached != null && imageView != null && imageView.getWidth() > 0 && cached.getWidth() > 0) {
            scale = (float) imageView.getWidth() / cached.getWidth();
        } else if (cached == null) {
            // Not cached yet: 0 makes the download task fit the image to the view's width once it has it.
            scale = 0;
        }
        display(url, imageView, FileUtils.getDownFilePath(name), scale);
    }

    /**
     * 后台下载图片，只保存到本地，文件名为md5
     */
    public void download(final String url, final String md5) {
        // A null or empty URL or name makes the call a no-op.
        if (url == null || url.length() == 0 || md5 == null || md5.length() == 0) {
            return;
        }
        // Runs on the pool so the blocking HTTP call stays off the calling thread. Nothing is
        // shown, and a failed download leaves nothing cached or saved.
        ThreadPool.runMethod(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = downloadBitmap(url);
                if (bitmap != null) {
                    cacheBitmap(url, bitmap);
                    FileUtils.saveBitmap(bitmap, FileUtils.getDownFilePath(md5), 0);
                }
            }
        });
    }

    static class CleanupRunnable implements Runnable {
        private final WeakReference<ImageDownloader> owner;

        CleanupRunnable(ImageDownloader downloader) {
            owner = new WeakReference<ImageDownloader>(downloader);
        }

        @Override
        public void run() {
            ImageDownloader d = owner.get();
            if (d != null) {
                d.clearCache();
            }
        }
    }

    /**
     * Fetches one URL off the UI thread: the background step downloads and saves, and the
     * UI-thread step caches and displays. The view is held weakly so it can be collected while the
     * download runs.
     */
    static class DownloadTask extends AsyncTask<String, Void, Bitmap> {
        String url;
        private final ImageDownloader downloader;
        private final WeakReference<ImageView> imageViewReference;
        private final String filePath;
        /**
         * 1 shows the bitmap as downloaded, 0 means fit to the view's width at display time, and
         * any other value is a fixed factor.
         */
        private final float scale;

        DownloadTask(ImageDownloader downloader, ImageView imageView, String filePath) {
            this(downloader, imageView, filePath, 1);
        }

        DownloadTask(ImageDownloader downloader, ImageView imageView, String filePath, float scale) {
            this.downloader = downloader;
            this.imageViewReference = new WeakReference<ImageView>(imageView);
            this.filePath = filePath;
            this.scale = scale;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            Bitmap bitmap = downloader.downloadBitmap(url);
            // The file is written from the full-size bitmap; scaling applies only to what is
            // shown.
            if (bitmap != null && filePath != null) {
                FileUtils.saveBitmap(bitmap, filePath, 0);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's result is treated as no result, so it is neither cached nor
            // displayed.
            if (isCancelled()) {
                bitmap = null;
            }
            downloader.cacheBitmap(url, bitmap);
            ImageView imageView = imageViewReference.get();
            // Only the task the view still points to (or any task when the view has no
            // DownloadingDrawable) may set the picture.
            if (imageView != null && bitmap != null) {
                DownloadTask current = getDownloadTask(imageView);
                if (current == null || current == this) {
                    // For example, scale 0 with a 720 px view and a 360 px bitmap gives fit 2.0,
                    // so a doubled copy is shown. An unmeasured view (width 0) falls back to 1,
                    // the original bitmap.
                    float fit = scale != 0 ? scale : imageView.getWidth() > 0 ? (float) imageView.getWidth() / bitmap.getWidth() : 1;
                    imageView.setImageBitmap(fit != 1 ? downloader.scaleBitmap(bitmap, fit) : bitmap);
                }
            }
        }
    }

    /**
     * Transparent placeholder shown while a download runs; its only role is to link the view to
     * its task.
     */
    static class DownloadingDrawable extends ColorDrawable {
        private final WeakReference<DownloadTask> taskReference;

        DownloadingDrawable(DownloadTask task) {
            super(Color.TRANSPARENT);
            taskReference = new WeakReference<DownloadTask>(task);
        }

        DownloadTask getDownloadTask() {
            return taskReference.get();
        }
    }

    /** Skips really skip: decodeStream can stop early on a slow stream otherwise. */
    static class FlushedInputStream extends FilterInputStream {
        FlushedInputStream(InputStream in) {
            super(in);
        }

        @Override
        public long skip(long n) throws IOException {
            long total = 0L;
            // Loops until n bytes are skipped or the stream ends; when skip returns 0, one byte is
            // read to make progress. For example, in skip(100), if the first skip yields 60 and
            // the next yields 0, one byte is read, the total becomes 61, and the remaining 39 are
            // requested next.
            while (total < n) {
                long skipped = in.skip(n - total);
                if (skipped == 0L) {
                    if (read() < 0) {
                        break;
                    }
                    skipped = 1;
                }
                total += skipped;
            }
            return total;
        }
    }

}
