/*
 * Takes the current time from the Date header of an HTTP response and passes it to a listener.
 * Each instance has its own client and formatter. Call setListener before request, because a time
 * that arrives with no listener set is dropped.
 */
package cn.beldano.enterprise.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;

/**
 * 
 * 联网获取当前网络时间
 *
 */
public class NetworkTimeHttpRequest {
	/**
	 * Parses the HTTP date form. Locale.US keeps day and month names in English whatever the
	 * device locale is.
	 */
	private DateFormat mFormat =  new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US);
	private AsyncHttpClient client = new AsyncHttpClient();  
	private OnResponseNetworkTimeListener mListener;
	
	public interface OnResponseNetworkTimeListener{
		void onResponseNetworkTime(Date date);
	}
	
	public NetworkTimeHttpRequest(){
		mFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	public void setListener(OnResponseNetworkTimeListener listener){
		mListener = listener;
	}
	
	public void request(){
		client.setTimeout(1500000);
		// The post has no parameters and the body is ignored. A failure is silent and the listener
		// is never called.
		client.post("http://www.baidu.com/", null, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] arg2) {  
				try{
				
				for (int i = 0; i < headers.length; i++) {  
				      String strTemp = headers[i].getName();  
				      String strValue = headers[i].getValue();  
				      // The name match is case-sensitive, so only a header spelled exactly Date is
				      // read. A parse error is caught and logged.
				      if(strTemp.equals("Date")){
				    	  Date date = mFormat.parse(strValue);
				    	  if(mListener!=null)
				    		  mListener.onResponseNetworkTime(date);
				      }
				  } 
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			
			
			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {
			}
		});
	}
}
