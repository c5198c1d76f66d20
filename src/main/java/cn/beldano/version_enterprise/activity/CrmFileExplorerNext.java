/*
 * Lets the user browse folders and pick a file, starting from a source chosen by the "filetag"
 * extra. A value of 0 lists the download folder without its "voice" subfolder plus the plain files
 * of the internal files directory; 1 lists the filesystem root; 2 or more lists the folder passed
 * as "sdPath". pathStack holds the folders entered: opening a folder pushes it and reloads, and
 * the system back key pops it and reloads the new top, finishing once the starting folder is
 * reached. Tapping a non-image file marks it selected in the adapter, a long press does the same
 * for image files, and the title bar's right button ends with RESULT_OK.
 */
package cn.beldano.version_enterprise.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import cn.beldano.um3.adapter.FileListAdapter;
import cn.beldano.um3.data.bean.FileItem;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.FilterPopup;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

public class CrmFileExplorerNext extends BaseActivity{
	ListView listView;
	ArrayList<FileItem> fileList = new ArrayList<FileItem>();
	FileListAdapter adapter;
	private TitleBar dialog;
	FilterPopup filterPopup;
	int tag;
	int fileTag = -1;//0:收件箱，1:手机内存，>=2:SD卡
	/**
	 * Folders the user has entered, with the one on screen on top; goBack compares this top with
	 * the source's starting folder to choose between going up and finishing.
	 */
	Stack<String> pathStack = new Stack<String>();
	private String sdPath = "";
	int position = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileexplorer_next);
		readTag();
		// Read before setupDialog runs, because setupDialog wires the title-click filter popup
		// only when this is 0.
		fileTag = getIntent().getIntExtra("filetag", -1);
		sdPath = getIntent().getStringExtra("sdPath");
		setupDialog();
		listView = (ListView)findViewById(R.id.listview);
		loadSource(fileTag);
		refreshList(fileList);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// adapter.items is the same list refreshList sorted in place, so the clicked
				// position maps directly to the row shown.
				FileItem fb = adapter.items.get(position);
				if(fb.isDirectory()){
					File file = new File(fb.getFilePath());
					if(!file.canRead()){
						CrmFileExplorerNext.this.showToast(R.string.fileexplor_nopermission, Toast.LENGTH_SHORT);
						return;
					}
					if (!file.exists()) {
						CrmFileExplorerNext.this.showToast(R.string.fileexplor_no_exists, Toast.LENGTH_SHORT);
						refreshList(fileList);
						return;
					}
					// Pushed before loading so that goBack's peek returns this folder, and one pop
					// on back leads to its parent.
					pathStack.push(fb.getFilePath());
					fileList = loadFiles(file);
					refreshList(fileList);
				}else if(!FileUtils.isImageFile(fb.getFileName())){
					// Selecting a file enables the title bar's back button and stores both
					// position and path in the adapter; notifyDataSetChanged redraws the rows so
					// the mark shows.
					dialog.backButton.setEnabled(true);
					adapter.selectedPosition = position;
					adapter.setSelectedPath(fb.getFilePath());
					adapter.notifyDataSetChanged();
				}
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Returns false, so the long press is reported as not consumed.
                openFileAt(position);
                return false;
            }
        });
		listView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_IDLE:
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	/**
	 * 读取从Activity传过来的tag参数。
	 */
	private void readTag(){
		tag = getIntent().getIntExtra("tag", 0);
	}
	
	
	/**
	 * 计算文件的md5值，不是文件或读取失败时返回null
	 * @param file
	 * @return
	 */
	private String fileMd5(File file) {
		// Hashes only regular files; a folder or missing path yields null without opening
		// anything.
		if(file.isFile()){
			 MessageDigest digest = null;
			    FileInputStream in=null;
			    byte buffer[]=new byte[1024];
			    int len;
			    try {
			        digest = MessageDigest.getInstance("MD5");
			        in = new FileInputStream(file);
			        // Streams the file in 1024-byte chunks, so memory use stays fixed whatever the
			        // file size.
			        while((len = in.read(buffer, 0, 1024))!=-1){
			            digest.update(buffer,0,len);
			        }
			        in.close();
			    } catch (Exception e) {
			        e.printStackTrace();
			        if (in != null) try { in.close(); } catch (Exception ignored) {}
			        return null;
			    }
			    // Signum 1 reads the 16-byte digest as a positive number, and %032x left-pads with
			    // zeros: a digest starting with byte 0x0a prints as "0a…" rather than losing the
			    // zero and giving 31 digits.
			    BigInteger bigInt = new BigInteger(1, digest.digest());
			    return String.format("%032x", bigInt);
		}
		return null;
	}
	/**
	 * 初始化标题栏控件。
	 */
	private void setupDialog() {
 
		dialog = new TitleBar(this);
		dialog.setTitle("文件");
		dialog.setRightText("确定");
		
		dialog.rightButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Sets RESULT_OK with no Intent, so the caller receives only the result code; the
				// selected path stays in the adapter.
				CrmFileExplorerNext.this.setResult(RESULT_OK);
				finish();
			}
		});
		dialog.backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes at once, unlike the system back key, which goBack routes up one folder
				// at a time.
				finish();
			}
		});
		// filterPopup is built later, in loadSource case 0, but the title can only be tapped after
		// onCreate ends, by which time it exists.
		if(fileTag == 0){
			dialog.titleView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					filterPopup.show(v);
				}
			});
		}
	}

	/**
	 * 该方法主要是用来实现对三种选择文件从那里获取的加载。
	 */
	private void loadSource(int fileTag) {
		File file = null;
		switch (fileTag) {
		case 0:
			dialog.setTitle("收件夹");
			String path = FileUtils.getDownloadPath();
			if (path != null) {
				file = new File(path);
				if (file.exists()) {
					// When the download folder loads, its "voice" subfolder is stripped and its
					// path becomes the stack's first entry.
					fileList = loadFiles(file);
					removeVoiceFolder();
					pathStack.push(path);
				}
			}else{
				// With no download folder, the default path is only the entry pushed below;
				// nothing is listed from it.
				path = FileUtils.getDefaultPath();
			}
			//加载应用内部存储中的文件
			loadPhoneFiles();
			// When the download folder loaded, this pushes it a second time; goBack finishes as
			// soon as the top equals the download path, so the extra copy needs no separate pop.
			if(fileList.size() > 0){
				pathStack.push(path);
			}
			setupFilterPopup();
			// Appends a small ▼ to the title to mark that tapping it opens the filter popup.
			Spanned menu = Html.fromHtml("<font size=\"3\">&nbsp;▼</font>");
			dialog.titleView.append(menu);
			break;
		case 1:
			dialog.setTitle("手机内存");
			file = new File("/");
			if (file.exists()) {
				fileList = loadFiles(file);
				pathStack.push("/");
			}
			break;
		default:
			break;
		}
		// Checked after the switch because every value from 2 up selects a card; the title numbers
		// cards from 1, e.g. fileTag 3 gives "SD卡2".
		if (fileTag >= 2) {
			dialog.setTitle("SD卡" + (fileTag-1));
			file = new File(sdPath);
			if(file.exists()){
				fileList = loadFiles(file);
				pathStack.push(file.getAbsolutePath());
			}
		}
	}
	/**
	 * 加载文件，将文件的一些信息保存在fileitem中。
	 * @param file
	 * @return
	 */
	private ArrayList<FileItem> loadFiles(File file) {
		ArrayList<FileItem> list = null;
		// Returns null, not an empty list, when the path is not an existing folder or listFiles
		// fails; refreshList treats null like an empty list.
		if (file != null && file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				int len = files.length;
				list = new ArrayList<FileItem>(len);
				for (int i = 0; i < len; i++) {
					File f = files[i];
					// Names starting with "." are skipped, so a folder holding only hidden files
					// yields an empty list.
					if (f != null && !f.getName().startsWith(".")) {//跳过以.开头的隐藏文件
						FileItem fb = new FileItem();
						if (f.isFile()) {
							fb.setDirectory(false);
							fb.setFileName(f.getName());
							fb.setFileSize(f.length());
							fb.setFilePath(f.getAbsolutePath());
							fb.setLastModified(f.lastModified());
							
						} else {
							fb.setDirectory(true);
							fb.setFileName(f.getName());
							fb.setFileSize(f.length());
							fb.setFilePath(f.getAbsolutePath());
							fb.setLastModified(f.lastModified());
						}
						list.add(fb);
					}
				}
			}
		}
		return list;
	}
	/**
	 * 刷新列表
	 * @param fileList
	 */
	private void refreshList(ArrayList<FileItem> fileList) {
		if(fileList != null && fileList.size() >= 1){
			// Sorting in place reorders the caller's list too, which keeps fileList and
			// adapter.items in the same order.
			Collections.sort(fileList, FileUtils.fileComparator);
			adapter = new FileListAdapter(fileList,p);
			listView.setAdapter(adapter);
		}else{
			// On null or empty input the previous adapter object stays in the field while the list
			// shows the empty view.
			listView.setAdapter(null);
			listView.setEmptyView(findViewById(R.id.listview_empty_view));
		}
	}
	/**
	 * 选中指定位置的图片文件
	 * @param position
	 */
	private void openFileAt(int position) {
		FileItem fb = adapter.items.get(position);
		// Only non-folder image files qualify; unlike the tap path, no notifyDataSetChanged
		// follows here.
		if(fb != null && !fb.directory && FileUtils.isImageFile(fb.getFileName())){
			adapter.setSelectedPath(fb.getFilePath());
		}
	}
	private void setupFilterPopup() {
		OnItemClickListener listener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking any entry just closes the popup.
				filterPopup.dismiss();
				
			}
		};
		this.filterPopup = new FilterPopup(p,getFilterNames());
		filterPopup.listView.setOnItemClickListener(listener);
	}
	public ArrayList<String> getFilterNames(){
		// Entries in display order, at positions 0 to 4.
		ArrayList<String> names = new ArrayList<String>();
		names.add("全部");
		names.add("文档");
		names.add("图片");
		names.add("音乐");
		names.add("视频");
		return names;
	}
	@Override									 
	public void onBackPressed() {
		goBack();
	}
	final void goBack(){
		// An empty stack gives null, which leads straight to finish.
		String parentpath = pathStack.isEmpty()?null:pathStack.peek();
		Logger.debug("parentpath"+parentpath);
		if(parentpath != null){
			if(fileTag == 0){
				String downpath = FileUtils.getDownloadPath();
				Logger.debug("downpath:"+downpath);
				// The trailing else below belongs to this null check, so with no download path the
				// screen finishes; inside, being at the download folder pops and finishes,
				// anything deeper goes up one level.
				if(downpath != null)
				if (downpath.equals(parentpath)) {
					if(!pathStack.isEmpty())
					pathStack.pop();
					finish();
				} else {
					// Pops the current folder and reloads the new top; e.g. stack [download,
					// download, download/a] leaves download on top after one back press.
					pathStack.pop();
					String parent = pathStack.peek();
					Logger.debug("parentpath0:"+parent);
					fileList = loadFiles(new File(parent));
					// Returning to the download folder repeats loadSource's view, stripping
					// "voice" and re-adding internal files, so the screen looks as it did at
					// start.
					if (parent.equals(downpath) && fileList != null) {
						removeVoiceFolder();
						loadPhoneFiles();
					}
					refreshList(fileList);
				}
				else finish();
			}else if(fileTag == 1){
				// Root "/" is where source 1 starts, so back from there ends the screen.
				if("/".equals(parentpath)){
					if(!pathStack.isEmpty())
						pathStack.pop();
					finish();
				}else{
					pathStack.pop();
					String parent = pathStack.peek();
					Logger.debug("parentpath1:"+parent);
					fileList = loadFiles(new File(parent));
					refreshList(fileList);
				}
			}
			// For cards the starting folder is sdPath itself; deeper folders go up one level per
			// back press.
			if(fileTag >= 2 && sdPath != null){
				if (sdPath.equals(parentpath)) {//sd卡根目录，直接退出
					if(!pathStack.isEmpty())
					pathStack.pop();
					finish();
				} else {
					pathStack.pop();
					String parent = pathStack.peek();
					Logger.debug("parentpath2:"+parent);
					fileList = loadFiles(new File(parent));
					refreshList(fileList);
				}
			}
		}else{
			finish();
		}
	}
	/**
	 * 这主要是用户将收件夹下的voice目录去掉
	 */
	final void removeVoiceFolder(){
		// Size is read once and the loop stops after the first removal, so shifted indices never
		// matter; only the first folder named exactly "voice" is removed.
		int size = fileList.size();
		for(int i=0;i<size;i++){
			FileItem fb = fileList.get(i);
			Logger.debug("fb.getFile_name():"+fb.getFileName());
			if(fb.getFileName().equals("voice") && fb.isDirectory()){
				fileList.remove(i);
				break;
			}
		}
	}
	/**
	 * 应用内部存储文件加载
	 */
	private void loadPhoneFiles(){
		File[] fs = p.getFilesDir().listFiles();
		File f;
		for(int i =0;i<fs.length;i++){
			f = fs[i];
			// Keeps only plain files from p.getFilesDir(), skipping subfolders and any file named
			// INSTALLATION in any letter case; each is appended to fileList, so this must run
			// after fileList holds the folder listing.
			if(f.exists() && f.isFile() && !f.getName().equalsIgnoreCase("INSTALLATION")){//去除install文件	
				FileItem fileItem = new FileItem();
	 			fileItem.setDirectory(false);
	 			Logger.debug("f.getName():" + f.getName());
	 			fileItem.setFileName(f.getName());
	 			fileItem.setFileSize(f.length());
	 			fileItem.setFilePath(f.getAbsolutePath());
	 			fileItem.setLastModified(f.lastModified());
	 			fileList.add(fileItem);
	 			
			}
		}
	}
}
