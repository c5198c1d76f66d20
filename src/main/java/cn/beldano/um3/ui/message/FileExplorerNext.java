/*
 * Shows a browsable file list whose starting root is picked by the "filetag" extra: a download
 * folder merged with the app's internal files, the filesystem root, or an SD card path. getFiles
 * reads one directory into FileBeans, and initListViewAdapter sorts them and shows them through a
 * new FileExplorerNextAdapter. The field list holds the entries loaded for the current directory,
 * and categoryStack holds the opened paths: folder clicks push onto it, and backpressDeal pops it
 * or finishes. When isonlycheck is false, the title bar's send button passes on the first checked
 * entry, either as an activity result or onward via MultiCardUtils.go; long-pressed files can be
 * opened or deleted.
 */
package cn.beldano.um3.ui.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;

import cn.beldano.um3.adapter.FileExplorerNextAdapter;
import cn.beldano.um3.data.message.FileBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.CreateMessageActivity_New2;
import cn.beldano.um3.ui.view.MsgTopMenu;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Stack;

public class FileExplorerNext extends BaseActivity {
	
	private int tag = -1;//0,收件夹 1,手机内存 >=2,SD卡
	 /**
	  * Static, so the value assigned just before MultiCardUtils.go is called stays readable from
	  * other classes after this activity finishes.
	  */
	 public  static String path; 
	private TitlePanel tp;
	private ListView listview;
	/**
	 * Entries of the directory on top of categoryStack; the type filters build separate lists from
	 * it and leave it unchanged, so choosing "all" shows it again.
	 */
	private ArrayList<FileBean> list = new ArrayList<FileBean>() ;
	private FileExplorerNextAdapter fileadapter;
	private String number,name;//目的方
	private int umid;//目的方
	private int fromTag;
	private boolean isonlycheck;
	/**
	 * Paths of opened directories; the top is the one shown, and backpressDeal compares it with
	 * the starting root to choose between going up and finishing.
	 */
	private Stack<String> categoryStack = new Stack<String>();
	private PopupMenu menu;
	private MsgTopMenu menu1;
	/**
	 * Root directory used when tag is 2 or more.
	 */
	private String sdPath = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.fileexplorer_next);
		tag = getIntent().getIntExtra("filetag", -1);
		number = getIntent().getStringExtra("number");
		name = getIntent().getStringExtra("name");
		umid = getIntent().getIntExtra("umid", 0);
		isonlycheck = getIntent().getBooleanExtra("isonlycheck", false);
		
		// Tells the send button whether to return its intent as a result or to forward it.
		fromTag = getIntent().getIntExtra("fromActivity", -1);
		
		sdPath = getIntent().getStringExtra("sdPath");
		// Must run after the extras are read, because it checks isonlycheck and tag, and before
		// initListview, which calls tp.setTtile.
		initTitlePanel();
		listview = (ListView)findViewById(R.id.listview);
		initListview(tag);
		// Runs after initListview has filled list; a null or empty list shows the empty view.
		initListViewAdapter(list);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					final int pos, long arg3) {
				FileBean fb = (FileBean)fileadapter.getItem(pos);
				final File f = new File(fb.getPath());
				// Folders open only when isonlycheck is false; otherwise every entry, folder or
				// not, is passed to FileUtils.openFile.
				if(!isonlycheck)
				{
					if(fb.isFloder())
						{
							// getFiles can return null for an unreadable folder, which leaves the
							// empty view showing; the path is still pushed so back returns to the
							// parent.
							list=getFiles(f);
							categoryStack.push(fb.getPath());
							initListViewAdapter(list);
						}
					else
					{
						try
						{
							FileUtils.openFile(f, context);
						}
						catch (Exception e) {
							UIToolKit.showToastShort(context, "打开文件出错");
						}
					}
				}
				else{
					try
					{
						FileUtils.openFile(f, context);
					}catch (Exception e) {
						UIToolKit.showToastShort(context, "打开文件出错");
					}
				}
				
			}
		});
		// A long press opens folders whatever isonlycheck is; readable files get an open/delete
		// dialog, and unreadable ones get a toast.
		listview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int arg2, long arg3) {
				FileBean fb = (FileBean)fileadapter.getItem(arg2);
				final File f = new File(fb.getPath());
				if(fb.isFloder())
					{
						list=getFiles(f);
						categoryStack.push(fb.getPath());
						initListViewAdapter(list);
					}
				else
				{
					if(f.canRead())
					{
						String[] items ={"打开","删除"};
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle(R.string.prompt);
						builder.setItems(items,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										try
										{
											FileUtils.openFile(f, context);
										}
										catch (Exception e) 
										{
											UIToolKit.showToastShort(context, "打开文件出错");
										}
										break;
									case 1: //删除文件
										if(f.isFile())
										{
											boolean issuccess = false;
											issuccess=f.delete();
											if(issuccess)
											{
												// After a deletion the directory on top of the stack
												// is read again; for tag 0 a folder named voice is
												// also dropped when isonlycheck is false, in
												// subfolders as well as at the root.
												String path  = categoryStack.peek();
												Logger.log("path:"+path);
												reloadDir(path);
												if(!isonlycheck && tag==0)
													filterVoiceFileFold();
												initListViewAdapter(list);
											}
											else
											{
												UIToolKit.showToastShort(context, "删除文件失败");
											}
										}
										break;
									default:
										break;
								}
							}
						});
						builder.show();
					}
					else
					{
						UIToolKit.showToastShort(context, "文件没有读取权限");
					}
				}
				return true;
			}
		});
		listview.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 0 is AbsListView.SCROLL_STATE_IDLE: when scrolling stops, every visible row is
				// asked to load its image; 1 is SCROLL_STATE_TOUCH_SCROLL, which only flags the
				// adapter.
				switch (scrollState) {
				case 0:
					int start = listview.getFirstVisiblePosition(); 
					int end = listview.getLastVisiblePosition();         
					// Puts the two positions in ascending order so the loop below runs from first
					// to last.
					if(start>end)
					{
						int temp = end;
						end = start;
						start = temp;
					}
					for(int i =start;i<=end;i++)
					{
						onScrollAddImage(i);
					}
					break;
			     case 1:
			    
			    	 if(fileadapter!=null)
			    	 	fileadapter.isScrolled = true;
			         break;
			     
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		// Keeps the soft keyboard hidden whenever the window shows.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
	
		super.onPause();
	}

	@Override
	protected void onResume() {
	
		super.onResume();
	}

	private void initTitlePanel()
	{
		tp = new TitlePanel(this);
		tp.setTtile("文件");
		Drawable arrow = getResources().getDrawable(R.drawable.crm_sort);
		// setCompoundDrawables draws nothing unless bounds are set, so the drawable's minimum size
		// is used as its bounds.
		arrow.setBounds(0, 0, arrow.getMinimumWidth(), arrow.getMinimumHeight());
		tp.title.setCompoundDrawables(null, null, arrow, null);
		if(!isonlycheck)
		{
			tp.setRightTitle("发送");
			tp.right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				  // Sending needs connNotificationState to be 2; any other value only shows the
				  // not-connected prompt.
				  if(app.connNotificationState !=2 )
					  UIToolKit.showToastShort(context, getString(R.string.no_connected_prompt));
				  else
				  { 
					      if(fileadapter==null)
					      {
					    	  UIToolKit.showToastShort(context, "当前列表没有文件,不能发送");
					    	  return;
					      }
					      Logger.log("fileadapter.hashMap.size():"+fileadapter.map.size());
					      int location = -1;
					      // Only one file is sent: the first map entry whose value is true, in the
					      // map's iteration order; location stays -1 when none is true.
					      if(fileadapter.map.size()>0)
					      {
					    	  Iterator<Entry<Integer, Boolean>> iter = fileadapter.map.entrySet().iterator();
					    	  while(iter.hasNext())
					    	  {
					    		  Entry<Integer, Boolean> entry = iter.next();
					    		  if(entry.getValue())
					    		  {
					    			  location = entry.getKey();
					    			  break;
					    		  }
					    	  }
					    	  if(location>=0)
					    	  {
					    		  // The map key is used as an index into the adapter's list, so
					    		  // keys are list positions.
					    		  String filepath = fileadapter.list.get(location).getPath();
					    		  Logger.log("tp.right filepath:"+filepath+" fromtag:"+fromTag);
						    	  if(filepath!=null && filepath.length()>0)
						    	  {
						    			  Intent intent = new Intent(context,CreateMessageActivity_New2.class);
						    			  intent.putExtra("number",number);
						    			  intent.putExtra("name",name);
						    			  intent.putExtra("umid", umid);
						    			  intent.putExtra("fileexplorertag", 1);
						    			  intent.putExtra("path", filepath);
									   	  intent.putExtra("LXMultiCardPathName", "消息");
									   	  // For the two caller tags the intent goes back as the
									   	  // result; any other caller gets the static path set and
									   	  // the message screen opened. In both cases this activity
									   	  // finishes.
									   	  if(fromTag == FileExplorer.CREATEMESSAGEDETAILTAG){
									   	      setResult(RESULT_OK, intent);
									   	  }else if(fromTag == FileExplorer.LXCIRCLECHATMESSAGE){
									   		  setResult(RESULT_OK, intent);
									   	  }
									   	  else{
									   		  path = filepath;
									   		MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Msg,name,number, umid, null, false);
									   	  }
						    			  finish();
						    	  }
					    	  }
					    	  else
					    		  UIToolKit.showToastShort(context, "你还没有选择文件");
					      }
					      else if(fileadapter.map.size()==0)
					       {
					    	 UIToolKit.showToastShort(context, "当前列表没有文件,不能发送");
					       }
				  }
				}
			});
		}
         
		tp.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backpressDeal();
			}
		});		
         // Only tag 0 builds menu1 (in initPopMenu_ver1), so only then does clicking the title
         // open the type filter.
         if(tag==0)
         {
        	 tp.title.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					menu1.showFileSelect(v, menu1Index);
				}
			});
         }
    
	}
	/**
	 * Sets the title and loads the root listing for the tag, then pushes the root path; a tag
	 * below 0 loads nothing and leaves the empty view.
	 */
	private void initListview(int tag)
	{
		String downpath=null;
		 switch (tag) {
		case 0:{
			tp.setTtile("收件夹");
			// When the SD download path is null, the fallback path is only pushed as the stack
			// root and is never listed; the listing then holds just the internal files.
			downpath=FileUtils.getDownFilePathSdcard();
			if(downpath!=null)
			{
				File downroot = new File(downpath);
				if(downroot.exists())
				{
					list=getFiles(downroot);
					// getFiles returns null for an unreadable folder; an empty list keeps the
					// filter and addInnerStoreFile from failing.
					if(list==null)
						list = new ArrayList<FileBean>();
					filterVoiceFileFold();
					categoryStack.push(downpath);
				}
			}
			else
				downpath=FileUtils.getDownFilePath();
			
			addInnerStoreFile();
			if(list.size()>0)
				categoryStack.push(downpath);
			initPopMenu_ver1();
			break;
		}
		case 1:
		{
			tp.setTtile("手机内存");
			File root = new File("/");
			
			if(root.exists())
			{
				list=getFiles(root);
				categoryStack.push("/");
			}
		break;
		}
		default:
			break;
		}
		  // Handled after the switch; the title number is tag-1, so tag 2 shows "SD卡1".
		  if(tag>=2)
		  {
			  tp.setTtile("SD卡"+(tag-1));
				File sdRoot = new File(sdPath);
				
				if(sdRoot.exists())
				{
					list=getFiles(sdRoot);
					categoryStack.push(sdRoot.getAbsolutePath());
				}
		  }
			
	}
	/**
	 * Returns null when file is null, missing, not a directory, or listFiles gives null; otherwise
	 * a list, possibly empty, of entries whose names do not start with a dot.
	 */
	private ArrayList<FileBean> getFiles(File file)
	{
		ArrayList<FileBean> fileList = null;
		if(file==null)
			return fileList;
		if(file.exists())
		{
			if(file.isDirectory())
			{
				File[] files = file.listFiles();
				if(files==null)
					return fileList;
				int len = files.length;
				fileList = new ArrayList<FileBean>(len);
				for(int i = 0;i<len;i++)
				{
					File f = files[i];
					if(f==null)
						continue;
					if(f.getName().startsWith("."))
						continue;
					FileBean fb = new FileBean();
					// Both branches fill the same fields; only the folder flag differs.
					if(f.isFile())
					{
						fb.setFloder(false);
						fb.setFile_name(f.getName());
						fb.setFilesize(f.length());
						fb.setPath(f.getAbsolutePath());
						fb.setLastTime(f.lastModified());
					}
					else
					{
						fb.setFloder(true);
						fb.setFile_name(f.getName());
						fb.setFilesize(f.length());
						fb.setPath(f.getAbsolutePath());
						fb.setLastTime(f.lastModified());
					}
					fileList.add(fb);
				}
			}
		}
		return fileList;
	}
	private void initListViewAdapter(ArrayList<FileBean> list)
	{
		if(list==null || list.size()<1)
		{
			// An empty or null list clears the adapter and drops the previous fileadapter.
			fileadapter = null;
			listview.setAdapter(null);//防止重用view引起listview显示上一个adapter中的数据
			listview.setEmptyView(findViewById(R.id.listview_empty_view));
			return;
		}
		// Sorts the passed list in place, so passing the field list reorders the field itself; a
		// new adapter is built on every call.
		Collections.sort(list, FileUtils.g_lastTimeComparator); 
		fileadapter = new FileExplorerNextAdapter(list, context);
		// With isonlycheck true the adapter is told to show check marks.
		if(isonlycheck)
		{
			fileadapter.isShowCheck=true;
		}
		listview.setAdapter(fileadapter);
	}
	/**
	 * 开始加载图片
	 * @param location 列表项位置
	 */
	private void onScrollAddImage(int location)
	{
		// location is a list position taken from the visible range; folders and non-image files
		// are skipped, and image paths go to the adapter's cache.
		FileBean fb = fileadapter.list.get(location);
		if(fb==null)
			return;
		if(fb.isFloder())
			return;
		if(FileUtils.isImageFile(fb.getFile_name()))//文件是图片
		{
			fileadapter.addImageCache(fb.getPath());
		}
	}
	/**
	 * Builds a PopupMenu with five filters whose positions map to the switch below: 0 all, 1
	 * documents, 2 images, 3 audio, 4 video.
	 */
	private void initPopMenu()
	{
		List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>();
		PopupMenu.MenuBean m1= new PopupMenu.MenuBean("全部");  
		m1.setIconshow(false);
		PopupMenu.MenuBean m2= new PopupMenu.MenuBean("文档");
		m2.setIconshow(false);
		PopupMenu.MenuBean m3= new PopupMenu.MenuBean("图片");
		m3.setIconshow(false);
		PopupMenu.MenuBean m4= new PopupMenu.MenuBean("音乐");
		m4.setIconshow(false);
		PopupMenu.MenuBean m5= new PopupMenu.MenuBean("视频");
		m5.setIconshow(false);
		data.add(m1);
		data.add(m2);
		data.add(m3);
		data.add(m4);
		data.add(m5);
		OnItemClickListener oicl = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				menu.dismiss();
				FileBean fb;
				ArrayList<FileBean>fblist = new ArrayList<FileBean>();
				// Each filter copies matching entries into fblist and shows that, leaving list
				// unchanged, so case 0 shows the full listing again.
				switch (arg2) {
				case 0:
					initListViewAdapter(list);
					break;
				case 1:
					for(int i = 0;i<list.size();i++)
					{
						fb = list.get(i);
						if(FileUtils.isDocumentFile(fb.getFile_name()))
								fblist.add(fb);
					}
					initListViewAdapter(fblist);
					break;
				case 2:
					for(int i = 0;i<list.size();i++)
					{
						fb = list.get(i);
						if(FileUtils.isImageFile(fb.getFile_name()))
								fblist.add(fb);
					}
					initListViewAdapter(fblist);
					break;
				case 3:
					for(int i = 0;i<list.size();i++)
					{
						fb = list.get(i);
						if(FileUtils.isAudioFile(fb.getFile_name()))
								fblist.add(fb);
					}
					initListViewAdapter(fblist);
					break;
				case 4:
					for(int i = 0;i<list.size();i++)
					{
						fb = list.get(i);
						if(FileUtils.isVideoFile(fb.getFile_name()))
								fblist.add(fb);
					}
					initListViewAdapter(fblist);
					break;
				default:
					break;
				}
				
			}
		};
		menu = new PopupMenu(context, data);
		menu.setOnItemClickListener(oicl);
	}
	/**
	 * Position of the last filter picked in menu1, passed back when the title is clicked.
	 */
	int menu1Index = 0;
	/**
	 * Same filtering as initPopMenu, but through MsgTopMenu, with labels taken from getData.
	 */
	private void initPopMenu_ver1()
	{

		OnItemClickListener oicl = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				menu1.menu.dismiss();
				menu1Index = arg2;
				// list can be null after getFiles fails, and the loops below call list.size().
				if(list==null)
					list = new ArrayList<FileBean>();
				FileBean fb;
				ArrayList<FileBean>fblist = new ArrayList<FileBean>();
				switch (arg2) {
				case 0:
					initListViewAdapter(list);
					break;
				case 1:
					for(int i = 0;i<list.size();i++)
					{
						fb = list.get(i);
						if(FileUtils.isDocumentFile(fb.getFile_name()))
								fblist.add(fb);
					}
					initListViewAdapter(fblist);
					break;
				case 2:
					for(int i = 0;i<list.size();i++)
					{
						fb = list.get(i);
						if(FileUtils.isImageFile(fb.getFile_name()))
								fblist.add(fb);
					}
					initListViewAdapter(fblist);
					break;
				case 3:
					for(int i = 0;i<list.size();i++)
					{
						fb = list.get(i);
						if(FileUtils.isAudioFile(fb.getFile_name()))
								fblist.add(fb);
					}
					initListViewAdapter(fblist);
					break;
				case 4:
					for(int i = 0;i<list.size();i++)
					{
						fb = list.get(i);
						if(FileUtils.isVideoFile(fb.getFile_name()))
								fblist.add(fb);
					}
					initListViewAdapter(fblist);
					break;
				default:
					break;
				}
				
			}
		};
		menu1 = new MsgTopMenu(context, getData());
		menu1.list.setOnItemClickListener(oicl);
	}
	
	 /**
	  * The label order must match the switch positions in initPopMenu_ver1's listener.
	  */
	 public  ArrayList<String> getData(){
			ArrayList<String>  d = new ArrayList<String>();
	  		d.add("全部");
	  		d.add("文档");
	  		d.add("图片");
	  		d.add("音乐");
	  		d.add("视频");
	  		return d;
			
	 }
	
	@Override
	public void onBackPressed() {
		backpressDeal();
	}
	/**
	 * Goes up one level or finishes. Example for tag 1: with stack ["/", "/sdcard"], the top
	 * "/sdcard" differs from "/", so it is popped and "/" is listed; on the next press the top
	 * equals "/", so it is popped and the activity finishes. An empty stack finishes at once.
	 */
	private void backpressDeal()
	{
		String parentpath =null;
		if(!categoryStack.isEmpty())
			parentpath = categoryStack.peek();
		ArrayList<FileBean> filelist;
		Logger.log("parentpath"+parentpath);
		if(parentpath!=null)
		{
			 switch (tag) {
			 	case 0:{
			 		String downpath=FileUtils.getDownFilePathSdcard();
			 		String downpathTemp =downpath;
			 		Logger.log("downpath:"+downpath);
			 		if(downpath!=null)
			 		{
			 			if(downpathTemp.equals(parentpath))
			 			{
			 				if(!categoryStack.isEmpty())
			 					categoryStack.pop();
				 			finish();
			 			} 
			 			else{
			 				  
			 				categoryStack.pop();
				 				String parentpath0 = categoryStack.peek();
				 				Logger.log("parentpath0:"+parentpath0);
				 				// reloadDir is used for tag 0 so that returning to the bottom path
				 				// rebuilds the merged root listing instead of the bare folder.
				 				reloadDir(parentpath0);
				 				initListViewAdapter(list);
			 			}
			 		}
			 		else
			 		{
			 			 finish();
			 		}
			 		
				break;}
			 	case 1:{
			 		if("/".equals(parentpath))
			 		{
			 			if(!categoryStack.isEmpty())
		 					categoryStack.pop();
			 			finish();
			 		}
			 		else{
			 			categoryStack.pop();
			 			String parentpath1 = categoryStack.peek();
			 			Logger.log("parentpath1:"+parentpath1);
			 			 filelist=getFiles(new File(parentpath1));
			 			list = filelist;
				 		initListViewAdapter(list);
			 		}
			 		break;
			 	}

				default:
					break;
			} 
			 if(tag>=2)
			 {
				 String sdPathTemp = sdPath;
				 // With no sdPath this branch does nothing.
				 if(sdPathTemp==null)
					 return;
				 if(sdPathTemp.equals(parentpath))
				 {
					 if(!categoryStack.isEmpty())
		 					categoryStack.pop();
			 			finish();
				 }
				 else
				 {
					 categoryStack.pop();
			 			String parentpath2 = categoryStack.peek();
			 			Logger.log("parentpath2:"+parentpath2);
			 			 filelist=getFiles(new File(parentpath2));
			 			list = filelist;
				 		initListViewAdapter(list);
				 }
				 
			 }
			}
			else
			{
				finish();
			}
		
	}
	/**
	 * 过滤掉存放语音文件的目录
	 */
	private void filterVoiceFileFold()
	{
		// Removes only the first folder named voice; the loop stops right after the removal, so
		// the shifted indexes are never read.
		for(int i = 0;i<list.size();i++)
		{
			FileBean fb = list.get(i);
			Logger.log("fb.getFile_name():"+fb.getFile_name());
			if(fb.getFile_name().equals("voice") && fb.isFloder())
			{
				list.remove(i);
				break;
			}
		}
	}
	/**
	 * Lists dir again into list; the receive-folder root is rebuilt with its filtering and inner files.
	 */
	private void reloadDir(String dir)
	{
		// At the bottom path of the tag 0 stack, the listing is rebuilt by initListview(0); any
		// other path is simply listed again.
		if(tag==0 && dir.equals(categoryStack.firstElement()))
		{
			// initListview pushes the root again, so without clearing, each reload would add
			// duplicate entries to the stack.
			categoryStack.clear();
			// addInnerStoreFile appends to list, and initListview does not replace list when the
			// SD download path is null, so without a fresh list the old entries and internal files
			// would appear twice.
			list = new ArrayList<FileBean>();
			initListview(0);
		}
		else
			list = getFiles(new File(dir));
	}
	/**
	 * 添加应用内部存储中的文件
	 */
    private void addInnerStoreFile() {
    	FileBean fb;
		// Reads only the top level of the app's files directory and adds plain files, skipping
		// INSTALLATION in any letter case; the order comes from the later sort in
		// initListViewAdapter.
		File file = context.getFilesDir();
		File[] files = file.listFiles();
		for (File f : files) {
			if (f.exists() && f.isFile()) {
				if(!f.getName().equalsIgnoreCase("INSTALLATION")){
					fb = new FileBean();
					fb.setFloder(false);
					Logger.log("f.getName():"+f.getName());
					fb.setFile_name(f.getName());
					fb.setFilesize(f.length());
					fb.setPath(f.getAbsolutePath());
					fb.setLastTime(f.lastModified());
					list.add(fb);
					
				}
			}
		}

	}
}
