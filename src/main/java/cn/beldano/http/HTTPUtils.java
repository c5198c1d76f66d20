/*
 * Runs HTTP GET and POST requests on ThreadPool and hands each resulting WebPage to a listener
 * registered under an int key. A Context's hashCode is the usual key. setListener puts listeners
 * into the shared event map, and the exec and exec1 Runnables read that map under a lock on it.
 * exec first passes the url through Start.addToken, then chooses by RequestType between the static
 * Apache HttpClient helpers httpClientGet and httpClientPost. exec1 uses the
 * HttpURLConnection-based httpClientGet1 and always reports flag 0. A listener has to be
 * registered before the request completes; otherwise the result is only logged and the key is
 * removed.
 */
package cn.beldano.http;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.business.lytax.bean.UMTaxBean;
import cn.beldano.business.lytax.tpl.Start;
import cn.beldano.enterprise.toolkit.ThreadPool;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Process-wide singleton; obtain it through getInstance, since the constructor is private.
 */
public class HTTPUtils {
    /**
     * Selects which request path exec or exec1 takes; the HttpClient values go to the Apache
     * DefaultHttpClient helpers.
     */
    public enum RequestType {
        HttpClientGet,HttpClientPost,HttpConnectionGet,HttpConnectionPost
    }
    private static final String TAG = "HTTPUtils";
    /**
     * volatile so that a thread that skips the lock in getInstance still sees a fully constructed
     * object.
     */
    public static volatile HTTPUtils instance = null;
    /**
     * Maps a key (a Context hashCode, or an int passed by the caller) to its listener; every read
     * and write synchronizes on this map.
     */
    SparseArray<HTTPListener> event = new SparseArray<>();
    /**
     * flag is the value passed to exec (0 from exec1); page is null when the request threw, and
     * has a status but no html when the status was not 200.
     */
    public interface HTTPListener{
        void onHttpListener(int flag, WebPage page);
    }

    /**
     * http工具单例工厂
     *
     * @return
     */
    public static HTTPUtils getInstance() {
        // Double-checked locking: the outer check avoids locking once the instance exists; the
        // inner check stops two threads that both saw null from each constructing one.
        if (instance == null) {
            synchronized (HTTPUtils.class) {
                if(instance == null)
                    instance = new HTTPUtils();
            }
        }
        return instance;
    }

    private HTTPUtils() {
    }

    /**
     * sendType 0 selects GET and any other value selects POST; the parameter string is expanded
     * into a map by TaxLoader.getKeyAndValue only when it is not blank, otherwise the request
     * carries no parameters.
     */
    public void request(Context context,UMTaxBean device, int flag){
        int hashCode = context.hashCode();
        RequestType type;
        if(device.getSendType()==0){
            type=RequestType.HttpClientGet;
        }else{
            type=RequestType.HttpClientPost;
        }
        String url = device.getSUrl();
        String params = device.getParameter();
        if(StringToolKit.notBlank(params)){
            HashMap<String,String> param = TaxLoader.getKeyAndValue(device,params);
            exec(hashCode,type,url,param,flag);
        }else{
            exec(hashCode,type,url,null,flag);
        }

    }


    /** 新的http请求 */
    public void request(int hashCode,RequestType type, String url,int flag) {
        this.exec(hashCode, type, url, null, flag);
    };
    /** 新的http请求 */
    public void request(int hashCode,RequestType type, String url,HashMap<String, String> params,int flag) {
        this.exec(hashCode, type, url, params, flag);
    }
    /** 新的http请求 */
    public void request(Context context,RequestType type, String url,int flag) {
        this.exec(context.hashCode(), type, url, null, flag);
    }
    /** 新的http请求 */
    public void request(Context context,RequestType type, String url,HashMap<String, String> params,int flag) {
        this.exec(context.hashCode(), type, url, params, flag);
    }

    /**
     * Goes through exec1, so the url gets no token from Start.addToken and the listener always
     * receives flag 0.
     */
    public void request1(Context context,RequestType type,String url,HashMap<String, String> params){
        this.exec1(context.hashCode(),type, url, params);
    }
    /**
     * Like exec but fetches through httpClientGet1; the request types other than HttpClientGet
     * leave the page null.
     */
    private void exec1(final int hashCode,final RequestType type,final String url,final HashMap<String, String> param) {

        final Runnable runnable = new Runnable() {

            public void run() {
                Log.i(TAG, "hashCode=" + hashCode + ",type=" + (type)
                        + ",url=" + url + ",param=" + param);
                WebPage goaspPage = null;
                try {
                    switch (type) {
                        case HttpClientGet:
                            goaspPage = httpClientGet1(url, param);
                            break;
                        case HttpClientPost:

                            break;
                        case HttpConnectionGet:

                            break;
                        case HttpConnectionPost:

                            break;
                        default:
                            break;
                    }

                    if (null != goaspPage) {
                        Logger.i(TaxLoader.superToString(goaspPage));
                    }
                    // The listener is looked up under the lock but called outside it, so a slow
                    // listener does not block setListener or removeListener on other threads.
                    HTTPListener callBack;
                    synchronized (event) {
                        callBack = event.get(hashCode);
                    }
                    if (null != callBack) {
                        Log.i(TAG, hashCode + " callBack.");
                        callBack.onHttpListener(0, goaspPage);
                    } else {
                        Log.i(TAG, "can't find the " + hashCode
                                + " callBack event.");
                        synchronized (event) {
                            event.remove(hashCode);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        ThreadPool.runMethod(runnable);

    }


    /**
     * charset only affects how the POST form body is encoded; GET ignores it.
     */
    public void request(Context context,RequestType type, String url,HashMap<String, String> params,int flag,String charset) {
        this.exec(context.hashCode(), type, url, params, flag,charset);
    }

    /**
     * Replaces any earlier listener under the same hashCode; two Contexts with equal hashCodes
     * share one slot.
     */
    public void setListener(Context context,HTTPListener listener){
        synchronized (event) {
            this.event.put(context.hashCode(), listener);
        }
    }

    public void removeListener(Context context){
        synchronized (event) {
            this.event.remove(context.hashCode());
        }
    }

    /**
     * Defaults the POST form charset to UTF-8.
     */
    public void exec(final int hashCode, final RequestType type, final String url,
                        final HashMap<String, String> param,final int flag) {
        this.exec(hashCode, type, url, param, flag, "utf-8");
    }
    public void exec(final int hashCode, final RequestType type, final String url,
                        final HashMap<String, String> param,final int flag,final String charset) {

        final Runnable runnable = new Runnable() {

            public void run() {
                Logger.i("NetHolder request exec:hashCode=" + hashCode
                        + ",type=" + type + ",url=" + url + ",param=" + param + ",flag=" + flag);
                try{
                    WebPage goaspPage = null;
                    // The token is added before the GET helper appends the query parameters, so
                    // the parameters follow whatever addToken returns.
                    String realUrl =  Start.addToken(url);
                    Logger.w("realUrl:"+realUrl);
                    switch (type) {
                        case HttpClientGet:
                            goaspPage = httpClientGet(realUrl, param);
                            break;
                        case HttpClientPost:
                            goaspPage = httpClientPost(realUrl, param,charset);
                            break;
                        case HttpConnectionGet:

                            break;
                        case HttpConnectionPost:

                            break;
                        default:
                            break;
                    }

                    if (null != goaspPage) {
                        Logger.i(TaxLoader.superToString(goaspPage));
                    }
                    HTTPListener callBack;
                    synchronized (event) {
                        callBack = event.get(hashCode);
                    }
                    if (null != callBack) {
                        Logger.i(hashCode + " callBack.");
                        // Echoing flag back lets one listener tell apart several requests that
                        // were sent with the same key.
                        callBack.onHttpListener(flag, goaspPage);
                    } else {
                        Logger.i("can't find the " + hashCode
                                + " callBack event.");
                        synchronized (event) {
                            event.remove(hashCode);
                        }
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        ThreadPool.runMethod(runnable);

    }

    public static WebPage httpClientGet(String url) {
        return httpClientGet(url, null);
    }

    /**
     * Get 请求
     *
     * @param url
     *            http请求链接
     * @param params
     *            参数
     * @return 请求后的网页源码
     */

    public static WebPage httpClientGet(String url, HashMap<String, String> params) {
        Logger.i("httpClientSendGet:"+url);
        if (params != null && params.size() > 0) {
            String param = "";
            for (String key : params.keySet()) {
                if (url.contains("?") || !param.isEmpty()) {
                    param += "&" + key + "=" + params.get(key);
                } else {
                    param += "?" + key + "=" + params.get(key);
                }
            }
            url += param;
        }
        // The page records the final url and any status code; html is filled only for 200.
        WebPage page =new WebPage();
        page.setUrl(url);
        Logger.w("httpClientGet to "+url);
        HttpGet httpGet = new HttpGet(url);
        try {
            // Each call builds its own DefaultHttpClient.
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpGet);
            int status = httpResponse.getStatusLine().getStatusCode();
            page.setStatus(status);
            if (status == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(httpResponse
                        .getEntity());
                page.setHtml(strResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            page = null;
        }
        return page;
    }

    public static WebPage httpClientPost(String url,HashMap<String, String> param) {
        return httpClientPost(url, param, "utf-8");
    }
    /**
     * Post请求
     *
     * @param url
     *            http请求链接
     * @param param
     *            参数
     * @param charset
     *            字符集
     * @return 请求后的网页源码
     */
    public static WebPage httpClientPost(String url,HashMap<String, String> param,String charset) {
        // Unlike the GET helper, this never sets the page url.
        WebPage page =null;
        try {
            page = new WebPage();
            HttpClient client = new DefaultHttpClient();
            // 创建POST请求对象
            HttpPost request = new HttpPost(url);
            // 设置请求参数
            List<NameValuePair> postParams = new ArrayList<NameValuePair>();
            // A null map produces an empty form body rather than an error.
            if(param!=null){
                for(String key:param.keySet()){
                    postParams.add(new BasicNameValuePair(key, param
                            .get(key)));
                }
            }
            // An unsupported charset name throws here, which the catch below turns into a null
            // result.
            HttpEntity httpentity = new UrlEncodedFormEntity(postParams,
                    charset);
            request.setEntity(httpentity);
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            page.setStatus(status);

            if (status == HttpStatus.SC_OK) {
                String strResult = EntityUtils
                        .toString(response.getEntity());
                page.setHtml(strResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            page = null;
        }
        return page;

    }

    /**
     * HttpURLConnection Get 请求
     *
     * @param urls
     *            http请求链接
     * @param params
     *            参数
     * @return 请求后的网页源码
     */
    public  WebPage httpClientGet1(String urls, HashMap<String, String> params) {
        String url= urls;
        try{
            // Builds the query string the same way as httpClientGet: "?" before the first pair
            // when the url has none, "&" before each other pair.
            if (params != null && params.size() > 0) {
                String param = "";
                for (String key : params.keySet()) {
                    if (url.contains("?") || !param.isEmpty()) {
                        param += "&" + key + "=" + params.get(key);
                    } else {
                        param += "?" + key + "=" + params.get(key);
                    }
                }
                url += param;
            }
            Log.i(TAG,"url-->: "+url);
            WebPage page = new WebPage();
            page.setUrl(url);
            URL url1 = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url1.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(2000);
            int code = urlConnection.getResponseCode();
            page.setStatus(code);
            if (200 == code) { // 连接成功
                InputStream is = urlConnection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Copies the body in 1024-byte chunks; it is decoded as UTF-8 whatever charset the
                // server sends.
                while (-1 != (len = is.read(buffer))) {
                    baos.write(buffer, 0, len);
                    baos.flush();
                }
                is.close();
                urlConnection.disconnect();
                page.setHtml(baos.toString("utf-8"));
                return page;
            }
            urlConnection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
