/*
 * Static logging front end: every helper maps to a LogType code and funnels into DIYLog, which
 * checks isLog and forwards to the matching Logger level or to System.out. The F level also
 * appends a timestamped line to a text file in an umcall folder on external storage, and
 * readLogFile returns the tail of that file. Overloads take no tag (the default TAG), a string
 * tag, or a Context whose class name becomes the tag.
 */
package com.beldano.um.utils;

import android.content.Context;
import android.os.Environment;

import cn.beldano.um3.toolKits.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UmLog {
	/**
	 * Global switch checked by DIYLog; when false, every level, file output included, is dropped.
	 */
	public static boolean isLog = true;
	private static String TAG = "umsdk";
	
	public static class LogType{
		public static final int I= 1; //info;
		public static final int D = 2;//debug
		public static final int E = 3;//error
		public static final int W = 4;//warn
		public static final int V = 5;//verbose
		public static final int O = 6;//System.out.println(msg);
		public static final int F = 7;//Log to file;
	}
	
	public static void i(String log) {
		DIYLog(LogType.I, TAG, log);
	}
	
	public static void d(String log) {
		DIYLog(LogType.D, TAG, log);
	}
	
	public static void e(String log) {
		DIYLog(LogType.E, TAG, log);
	}
	
	public static void w(String log) {
		DIYLog(LogType.W, TAG, log);
	}
	
	public static void v(String log) {
		DIYLog(LogType.V, TAG, log);
	}
	
	public static void O(String log) {
		DIYLog(LogType.O, TAG, log);
	}
	
	public static void f(String log) {
		DIYLog(LogType.F, TAG, log);
	}
	
	/**
	 * Writes one warn line per stack frame under the default tag; the exception's message and
	 * cause are not written.
	 */
	public static void exception(Exception e){
		for (StackTraceElement ee : e.getStackTrace()) {
			w(ee.getFileName() + " Line:" + ee.getLineNumber() + " "+ ee.getClassName() + "." + ee.getMethodName());
		}
	}
	
	/**
	 * Type codes outside 1 to 7 match no case and are ignored.
	 */
	public static void DIYLog(int type, String tag, String log) {
		if (isLog) {
			switch (type) {
				case LogType.I:
					Logger.i(tag, log);
					break;
				case LogType.D:
					Logger.d(tag, log);
					break;
				case LogType.E:
					Logger.e(tag, log);
					break;
				case LogType.W:
					Logger.w(tag, log);
					break;
				case LogType.V:
					Logger.v(tag, log);
					break;
				case LogType.O:
					System.out.println(log);
					break;
				case LogType.F:
					// File logging first echoes the line to the info log, so it still shows when
					// no card is mounted.
					Logger.i(tag, log);
					
					if(isSDCardEnable()){
						String pathStr = Environment.getExternalStorageDirectory() + "/umcall";
						File root = new File(pathStr);
						if(UmLog.checkDir(root, true)) {
							String path = root.getPath()+"/ConnectTesto.txt";
							try {
								Date time = new Date();
								// The stamp holds month, day and time but no year, and sits in
								// brackets directly before the message, which ends in CRLF.
								SimpleDateFormat tf = new SimpleDateFormat("MM-dd HH:mm:ss");
								
								String s= "[" + tf.format(time) + "]"+log + "\r\n";
								
								// Append mode, so the file keeps growing, and it is opened and
								// closed again for every line.
								FileWriter fw=new FileWriter(path,true);
								try {
									fw.write(s);
								} finally {
									fw.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					break;
			}
		}
	}
	
	public static boolean checkDir(File file, boolean isCreate) {
		// A path that exists as a plain file also lands here; mkdir then fails on it and false is
		// returned.
		if (!file.exists() || !file.isDirectory()) {
			if (isCreate) {
				boolean creadok = file.mkdir();// 创建文件夹
				if (creadok) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Determine whether the SD card is mounted, can be mounted to represent the
	 * presence of storage
	 * */
	public static boolean isSDCardEnable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static String readLogFile(){
		 StringBuilder sb = new StringBuilder();
		 
		if(isSDCardEnable()){
			String pathStr = Environment.getExternalStorageDirectory() + "/umcall";
			File root = new File(pathStr);
			// Passing true means reading can create the umcall folder.
			if(UmLog.checkDir(root, true)) {
				String path = root.getPath()+"/ConnectTesto.txt";
				try {
					// A missing file throws here; the catch prints it and the method returns an
					// empty string.
					RandomAccessFile file = new RandomAccessFile(path, "r");
					try {
					// Starts at most 32 KiB before the end: a 100000-byte file is read from offset
					// 67232, a 5000-byte file from 0.
					long filePos = file.length()-1024*32;
					if(filePos<0)
						filePos = 0;
					file.seek(filePos);
					byte[] buffer =new byte[1024*32];
					int read = file.read(buffer);
					// An empty file makes read return -1, which Math.max turns into an empty
					// string.
					String str=new String(buffer, 0, Math.max(read, 0), "UTF-8");
					sb.append(str);
					sb.append("\r\n");
					} finally {
						file.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return sb.toString();
		
	}
	
	public static void i(String tag, String log) {
		DIYLog(LogType.I, tag, log);
	}
	
	public static void d(String tag, String log) {
		DIYLog(LogType.D, tag, log);
	}
	
	public static void e(String tag, String log) {
		DIYLog(LogType.E, tag, log);
	}
	
	public static void w(String tag, String log) {
		DIYLog(LogType.W, tag, log);
	}
	
	public static void v(String tag, String log) {
		DIYLog(LogType.V, tag, log);
	}
	
	public static void f(String tag, String log) {
		DIYLog(LogType.F, tag, log);
	}
	
	public static String getClassName(Context context){
		Class<?> cl = context.getClass();
        String nameString = cl.getName();
        int last = nameString.lastIndexOf(".");
        // The cut starts at the dot itself, so com.example.MainActivity gives the tag
        // ".MainActivity".
        return nameString.substring(last);
	}

	public static void i(Context tag, String log) {
		DIYLog(LogType.I, getClassName(tag), log);
	}
	
	public static void d(Context tag, String log) {
		DIYLog(LogType.D, getClassName(tag), log);
	}
	
	public static void e(Context tag, String log) {
		DIYLog(LogType.E, getClassName(tag), log);
	}
	
	public static void w(Context tag, String log) {
		DIYLog(LogType.W, getClassName(tag), log);
	}
	
	public static void v(Context tag, String log) {
		DIYLog(LogType.V, getClassName(tag), log);
	}
	
	public static void f(Context tag, String log) {
		DIYLog(LogType.F, getClassName(tag), log);
	}
}
