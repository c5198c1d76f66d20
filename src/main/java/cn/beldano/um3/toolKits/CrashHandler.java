/*
 * Catches any crash left unhandled on any thread and turns it into a text report. init must be
 * called once with a context: it installs the singleton as the default handler, and getVersion
 * uses that context. On a crash the handler sets the MainActivity.LOAD flag, builds the report
 * from the time, the version name, every android.os.Build field and the stack trace, and writes it
 * to a folder on external storage. It then uploads the file as a multipart POST on a helper
 * thread, waits for that thread, and hands the crash on to the previously installed handler or
 * ends the process. uploadHttpToLiu sends the same parts as a form-encoded POST and is what the
 * run Runnable calls.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.ui.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
	private Context m_Context;
	private static CrashHandler m_CrashHandler;
	public static final boolean isUseCrashServer = true;//上传日志 使用文件上传到服务器 true  post方式上报到服务器
	private final boolean isUseLiuServer = false;
	/**
	 * Holds the handler that was in place before init, so the crash can still reach it.
	 */
	private Thread.UncaughtExceptionHandler m_DefaultHandler;
	
	private CrashHandler(){}
	
	/**
	 * synchronized so that two first calls on different threads still create only one instance.
	 */
	public static synchronized CrashHandler getInstance(){
		if(m_CrashHandler==null)
		{
			m_CrashHandler = new CrashHandler();
		}
		return m_CrashHandler;
	}
	
	/**
	 * Two-digit year, month, day, then a 24-hour time.
	 */
	private SimpleDateFormat m_timeFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
	
	public void init(Context context){
		m_Context = context;
		// This replaces any handler installed earlier. The earlier handler is kept and called
		// after the report is written.
		m_DefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	
	/**
	 * These hold the parts of the latest report; each crash overwrites them, and run reads
	 * whatever they hold when it runs.
	 */
	private String strTime = ""; 
	private String versioninfo = "";
	private String mobileInfo = "";
	private String errorinfo = "";
	private String fileName = "";

	//post方式上报崩溃信息
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			// Sends the fields as they stand, so it has content only after uncaughtException has
			// filled them.
			uploadHttpToLiu(strTime, versioninfo, errorinfo, mobileInfo);
		}
	};
	
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Logger.error("uncaughtException:====>>>>>>>>>>>>>>>>>>>>>>>");
		// The app object may be null if the crash happens before it is set up; the flag and
		// message save are then skipped.
		if(MyApp.myApp!=null){
			SharedPreferences.Editor editor = MyApp.myApp.sp.edit();
			editor.putBoolean(MainActivity.LOAD, true);
			editor.commit();
			MobileToolKit.saveAllMessageId();//保存未读消息
		}
		strTime = m_timeFormat.format(System.currentTimeMillis())+"\n";
		versioninfo ="\nVersion Info: \n" + getVersionInfo();
		mobileInfo ="\nPhone Info: \n" + getMobileInfo();
		errorinfo = "\nCrash Info: \n" + getErrorInfo(throwable);
		
		// Example: with brand "X" and model "Y1" the name is crash_X_Y1_ followed by the current
		// milliseconds and .txt.
		fileName = "crash_"+getLocalHostName()+"_"+System.currentTimeMillis()+".txt";
		
		  
		try {
			
			// With no SD card the path is null, and no file is written and nothing is uploaded.
			if(getDefaultDownloadPath()!=null&&isUseCrashServer){//本地存储+上传
				File f_old = new File(getDefaultDownloadPath());
				if(f_old!=null && f_old.exists()){
					int length = 0;
					// Sizes are summed over the folder's top-level files only.
					for(File f_old_sub:f_old.listFiles()){
						length=(int)(length+f_old_sub.length());
					}
					Logger.info("exception file size:"+length);
					// Past 2 MB (2,097,152 bytes) every earlier report is deleted; this runs
					// before the new file is written, so the current report is kept.
					if(length>2*1024*1024){//文件夹超过2M 删除
						for(File f_old_sub:f_old.listFiles()){
							f_old_sub.delete();
						}
						Logger.info("exception filef_old.delete();");
						
					}
				}
				File file = new File(getDefaultDownloadPath(),fileName);
				FileOutputStream outFileStream = new FileOutputStream(file);
				try {
					outFileStream.write((strTime+""+versioninfo+""+mobileInfo+""+errorinfo).getBytes());
					outFileStream.flush();
				} finally {
					outFileStream.close();
				}
				final String uploadPath = getDefaultDownloadPath()+"/"+fileName;
				Thread uploadThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// The upload is sent with empty username and password fields.
							uploadHttpURLConnection("", "", uploadPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				uploadThread.start();
				// join holds the crashing thread until the upload ends or fails, so the process is
				// not ended halfway through.
				uploadThread.join();
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The saved handler gets the same thread and throwable; without one, the process kills
		// itself and exits with status 1.
		if(m_DefaultHandler!=null){
			m_DefaultHandler.uncaughtException(thread, throwable);
		}else{
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
		
	}
	
	private String getErrorInfo(Throwable arg1){
		Writer writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		// The trace goes into the string for the report and also to standard error.
		arg1.printStackTrace(pw);
		arg1.printStackTrace();
		pw.close();
		String error = writer.toString();
		return error;
	}
	
	private String getMobileInfo(){
		StringBuffer sb = new StringBuffer();
		try {
			// Reads every static field declared on Build by reflection; if one value is null,
			// toString throws and the rest of the fields are left out.
			Field[] fields = Build.class.getDeclaredFields();
			for(Field field : fields){
				field.setAccessible(true);
				String name = field.getName();
				String value = field.get(null).toString();
				sb.append(name + "=" + value);
				sb.append("\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	private String getVersionInfo(){
		return getVersion()+"\n";
	}
	
	public String getLocalHostName()
	{
		String Brand = Build.BRAND;
		String Product = Build.MODEL;
		// The brand is put in front only when the model does not already contain it, ignoring
		// case: brand "Abc" with model "ABC-1" stays "ABC-1", while model "Z9" becomes "Abc_Z9".
		if(-1==Product.toUpperCase().indexOf(Brand.toUpperCase())){
			Product = Brand+"_"+Product;
		}
		return Product;
	}
	
	private static final String BOUNDARY = "---------------------------7db1c523809b2";// 数据分隔线  

	/**
	 * The body is a multipart header for username, password and file, then the raw file bytes,
	 * then the closing boundary.
	 */
	public boolean uploadHttpURLConnection(String username, String password, String path) throws Exception {
		File file = new File(path);
		StringBuilder params = new StringBuilder();
		params.append("--" + BOUNDARY + "\r\n");
		// 上传的用户名
		params.append("Content-Disposition: form-data; name=\"username\"\r\n\r\n");
		params.append(username + "\r\n");

		params.append("--" + BOUNDARY + "\r\n");
		// 上传的密码
		params.append("Content-Disposition: form-data; name=\"password\"\r\n\r\n");
		params.append(password + "\r\n");

		params.append("--" + BOUNDARY + "\r\n");
		params.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + path + "\"\r\n");
		// 设置ContentType
		params.append("Content-Type: image/pjpeg\r\n\r\n");
		byte[] before = params.toString().getBytes("UTF-8");
		byte[] after = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"); // 定义最后数据分隔线  

		URL url = new URL("http://192.168.0.195/ExceptionStoreTest/");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+ BOUNDARY);
		// The declared length is the header plus the file size plus the trailer, so the file must
		// not change while it is being sent.
		conn.setRequestProperty("Content-Length", String.valueOf(before.length + file.length() + after.length));
		conn.setRequestProperty("HOST", "192.168.0.105");
		conn.setDoOutput(true);// 允许输出  

		InputStream in = null;
		try {
			OutputStream out = conn.getOutputStream();
			in = new FileInputStream(file);
			out.write(before); // 先将数据头写出  

			int len;
			byte[] buf = new byte[1024];
			
			while ((len = in.read(buf)) != -1) {// 分多次将一个文件读入，再写入到输, 并没有全读出来然后写进去哟
				out.write(buf, 0, len);
			}
			out.write(after);// 再将数据尾写出  
			out.close();

			// Only HTTP 200 gives true; other codes give false, and I/O errors are thrown to the
			// caller.
			int code = conn.getResponseCode();
			if (code == 200) {// 上传成功  
				return true;
			}
			return false;
		} finally {
			if (in != null) {
				in.close();
			}
			// The input file is closed and the connection dropped whether the upload worked or
			// failed.
			conn.disconnect();
		}
	}
	
	
	public static void uploadHttpToLiu(String time,String version,String message,String mobileinfor){
		// All values are form-encoded as UTF-8; the response status is only logged, and any
		// exception is printed and swallowed.
		String httpUrl ="http://crashlog.example:8080/struts/submit.do";
		HttpPost request = new HttpPost(httpUrl); 
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("par", "request-post"));	
		params.add(new BasicNameValuePair("time", time));
		params.add(new BasicNameValuePair("version", version));
		params.add(new BasicNameValuePair("mobileInfo", mobileinfor));
		params.add(new BasicNameValuePair("message", message));
		params.add(new BasicNameValuePair("platform", "android"));
		params.add(new BasicNameValuePair("view", ""));
		
		try {
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			request.setEntity(entity);
			HttpClient client = new DefaultHttpClient();
			HttpResponse response =	client.execute(request);
			if(response.getStatusLine().getStatusCode()==200) { //200
				// The response body is read but not used.
				EntityUtils.toString(response.getEntity());
				Logger.info("上传崩溃日志ok>>>>>>>>>>>>>>>>>>>>>>>>");
			}
			else {
				Logger.info("上传崩溃日志 false>>>>>>>>>>>>>>>>>>>>>>>>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public String getVersion(){
		String version = "";
		try {
			// Needs init to have set m_Context; any failure, including a null context, gives an
			// empty string.
			PackageManager manager = m_Context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(
					m_Context.getPackageName(),0);
			version = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
			version = "";
		}
		return version;
	}
	
	public String getDefaultDownloadPath(){
		File mSimpleFile =null;
		String path = null;
		if(MobileToolKit.isSDCardEnable())
		{
			path = Environment.getExternalStorageDirectory()+"/umcall/Exception";
			mSimpleFile = new File(path);
		}
		// mkdir creates only the last level of the path, and its result is not checked; null is
		// returned when no SD card is present.
		if(mSimpleFile!=null && (!mSimpleFile.exists()|| !mSimpleFile.isDirectory()))
		{
			mSimpleFile.mkdir();
		}
		if(mSimpleFile != null)
		{
			path =mSimpleFile.getAbsolutePath();
		}
		return path;
	}

}
