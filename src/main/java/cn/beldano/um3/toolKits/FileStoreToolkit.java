/*
 * Gives out files inside the app's internal files directory. Before handing out a file or the
 * directory path, it deletes every plain file there once their total size passes 20,000,000 bytes.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;

import java.io.File;

/**
 *	file:store
 */
public class FileStoreToolkit {
	
	public static File getInnerStoreFile(Context context,String filename,String filestyle){
		if(getInnerStoreFileLength(context)>20000000){//满换一个
			deleteAllInnerFile(context);
		}
		File file = context.getFilesDir();//存放在文件默认路径
		
		// Example: filename "a" with filestyle ".txt" gives the files directory plus "/a.txt", so
		// the style must carry its own dot.
		File file1 = new File(new StringBuilder(file.getAbsolutePath())
		.append(File.separator).append(filename).append(filestyle).toString());
		
		
		return file1;
	}
	
	//拼成完整路径
	public static String getInnerStoreFilePath(Context context,String filename,String filestyle){
		return  getInnerStoreFile(context,filename, filestyle).getAbsolutePath();
	}

	//获取默认路径
	public static String getBaseInnerStoreDirectory(Context context){
		if(getInnerStoreFileLength(context)>20000000){//满换一个
			deleteAllInnerFile(context);
		}
		File  file = context.getFilesDir();
		if(file.exists())
			return file.getAbsolutePath();
		return "";
	}


	//计算文件夹文件总大小
	public static long getInnerStoreFileLength(Context context)
	{
		File file = context.getFilesDir();//存放在文件默认路径
		long length =0;
		if(file!=null&&file.exists()&&file.isDirectory()){
			// Only top-level entries count; for a subdirectory this adds whatever File.length
			// reports for the directory itself.
			for(File f:file.listFiles()){
				length = length+f.length();
			}
		}
		return length;
	}
	
	//删除文件夹文件
	public static void deleteAllInnerFile(Context context){
		File file = context.getFilesDir();
		for(File f:file.listFiles()){
			// Subdirectories and their contents are kept.
			if(f.exists()&&f.isFile()){
				f.delete();
			}
		}
	}
	
}
