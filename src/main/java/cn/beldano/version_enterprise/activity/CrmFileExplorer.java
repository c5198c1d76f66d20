/*
 * Lists storage roots as FileItems (the inbox folder, the device root and each SD card) for
 * choosing a file to hand back to a follow-up record screen. The list is filled once in onCreate
 * and wrapped in a new FileAdapter on every onResume, and taps go to CrmFileItemClickListener.
 * When a child screen returns selectResult, the intent's tag decides whether the data is addressed
 * to the add or the edit record screen; the data is then passed back and this screen finishes.
 */
package cn.beldano.version_enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import cn.beldano.um3.adapter.FileAdapter;
import cn.beldano.um3.data.file.FileItem;
import cn.beldano.um3.toolKits.DateRangeUtils;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.NetworkUtil;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitleBar;
import cn.beldano.umlxe.R;

import java.io.File;
import java.util.ArrayList;

public class CrmFileExplorer extends BaseActivity {
	private ListView listView;
	
	int fileTag;
	
	FileAdapter adapter;
	private TitleBar titleBar;
	
	private ArrayList<Object> items=new ArrayList<Object>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileexplorer);
		readTag();
		initViews();
		bindListeners();
		
		loadFiles();
		
	}

	private void readTag() {
		fileTag = this.getIntent().getIntExtra("tag", 0);	 //通过intent传递的fileTag，判断是添加跟进还是修改跟进
	}

	private void bindListeners() {
		listView.setOnItemClickListener(new CrmFileItemClickListener(this));
		
	}

	private void initViews() {
		listView = (ListView)findViewById(R.id.listview);
		titleBar = new TitleBar(this);
		titleBar.setTitle("文件");
		
		
	}

	@Override
		protected void onResume() {
			// A new adapter is made on every resume over the same items list that loadFiles filled
			// in onCreate.
			adapter = new FileAdapter(items, context);
			listView.setAdapter(adapter);
			super.onResume();
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Tags other than 1 and 2 leave the intent's class unchanged, but the data is still passed
		// back.
		if (resultCode == selectResult){
			if (fileTag == 1) {
				data.setClass(context, AddCrmRecordActivity.class);
			}else if(fileTag == 2){
				data.setClass(context, EditCrmRecordActivity.class);
			}
			setResult(selectResult, data);
			finish();	 //把从文件界面获取的信息发送回跟进记录  
		}
	}
	
	/**
	 * Index 0 is the inbox, 1 is the device root, and 2 onward are the SD cards.
	 */
	private void loadFiles() {

		String voiceStr = "";
		voiceStr = FileUtils.getInboxPath();
		FileItem item ;
		File file;
		int count ;
		if(voiceStr != null && voiceStr.length() > 0){
			file = new File(voiceStr);
			item = new FileItem();
			item.setIndex(0);
			item.setName("收件夹");
			item.setPath(voiceStr);
			File[] files = file.listFiles();
			count = files == null ? 0 : files.length;
			for (int i = 0; i < count; i++) {
				File t = files[i];
				// A "voice" subfolder is not counted: an inbox with five entries, one of them that
				// folder, shows 4.
				if (t.isDirectory() && t.getName().equals("voice")) {
					count--;
					break;
				}
			}
			item.setFileCount(count);
			items.add(item);
		}
		//本地存储文件
		file = new File("/");
		item = new FileItem();
		item.setIndex(1);
		item.setName("手机内存");
		item.setPath(file.getAbsolutePath());
		item.setFileCount(file.listFiles().length);
		items.add(item);
		
		//sd卡文件
		String[] sds = NetworkUtil.getSdCardPaths(context);
		if(sds != null){
			count = 0;
			for (String sd : sds) {
				if(DateRangeUtils.isValidPath(sd)){
					item = new FileItem();
					// Valid SD paths get consecutive indexes and numbered names: two valid paths
					// become index 2 "SD卡1" and index 3 "SD卡2", and invalid paths use up no
					// number.
					item.setIndex(2 + count);
					count++;
					item.setName("SD卡" + count);
					item.setPath(sd);
					File[] listed = new File(sd).listFiles();
					item.setFileCount(listed == null ? 0 : listed.length);
					items.add(item);
				}
			}
		}else if(NetworkUtil.hasSdCard()){
			// Used only when no SD path list comes back; then the single external storage
			// directory is listed.
			file = Environment.getExternalStorageDirectory();
			item = new FileItem();
			item.setIndex(2);
			item.setName("SD卡");
			item.setPath(file.getAbsolutePath());
			File[] listed = file.listFiles();
			item.setFileCount(listed == null ? 0 : listed.length);
			items.add(item);
		}
	}
}
