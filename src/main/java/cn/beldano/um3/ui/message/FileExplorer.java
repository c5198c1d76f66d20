/*
 * Builds a list of storage roots: the download folder, the device root and each SD card. Tapping a
 * root opens FileExplorerNext for it and forwards the caller's contact extras. onCreate reads
 * those extras and wires the click handler, and onResume rebuilds the list and adapter every time
 * the screen comes back. When launched from the create-message or circle-chat screens, the next
 * screen is started for a result, and an OK result is passed back to the caller before this screen
 * closes.
 */
package cn.beldano.um3.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import cn.beldano.um3.adapter.FileExplorerAdapter;
import cn.beldano.um3.data.message.FileBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.io.File;
import java.util.ArrayList;

public class FileExplorer extends BaseActivity {
	
	private TitlePanel tp;
	
	public static int LXMESSAGEDETAILTAG=10;
	public static int CREATEMESSAGEDETAILTAG=11;
	public static int LXCIRCLECHATMESSAGE = 12;//圈聊天

	/**
	 * Static, so it is shared with any code reading it and outlives this instance. It is reset
	 * from the intent each time onCreate runs.
	 */
	public static boolean isChooseSevice = false;
	
	private ArrayList<Object> list = new ArrayList<Object>();
	
	private ListView 		listview;
	private FileExplorerAdapter fileadapter;
	
	private String number;
	private int umid;
	private String name;
	
	private int fromTag;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileexplorer);
		
		Intent in = this.getIntent();
		if(in!=null){
			number = in.getStringExtra("number");
			name = in.getStringExtra("name");
			umid = in.getIntExtra("umid", 0);
			// The default of -1 matches no tag, so the next screen is then started without a
			// result.
			fromTag = in.getIntExtra("fromActivity",-1);

			isChooseSevice = in.getBooleanExtra("isChooseSevice", false);
		}
		listview = (ListView)findViewById(R.id.listview);
		

		initTitlePanel();
		
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter was built from the list that initList filled, so position picks the
				// matching root entry.
				FileBean fb = (FileBean)fileadapter.list.get(position);
				Intent intent = new Intent(context,FileExplorerNext.class);
				intent.putExtra("filetag", fb.getFileType());
				intent.putExtra("number", number);
				intent.putExtra("name", name);
				intent.putExtra("umid", umid);
				intent.putExtra("fromActivity", fromTag);
				intent.putExtra("sdPath", fb.getPath());
				// Only request codes 12 and 1012 are passed back in onActivityResult.
				if(fromTag==CREATEMESSAGEDETAILTAG){
					startActivityForResult(intent,12);
				}else if(fromTag==LXCIRCLECHATMESSAGE){
					startActivityForResult(intent,1012);
				}else {
					startActivity(intent);

				}
			}
		});
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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
		// The list is replaced only when it already holds entries, so initList does not add the
		// roots a second time after the screen resumes.
		if(list.size()>0){
			list = new ArrayList<Object>(4);
		}
		initList();
		fileadapter = new FileExplorerAdapter(list,context);
		listview.setAdapter(fileadapter);
		
		super.onResume();
	}
	
	private void initList(){
		String downpath = FileUtils.getDownFilePath();
		
		Logger.O("downpath:"+downpath);
		/**
		 * 先读取下载到本地的目录
		 */
		if(downpath!=null && downpath.length()>0){
			File downRoot = new File(downpath);
			FileBean fb = new FileBean();
			fb.setFileType(0);
			fb.setFile_name("收件夹");
			fb.setPath(downpath);
			
			File[] files = downRoot.listFiles();
			// A null listing, meaning the folder is unreadable or missing, counts as zero
			// children.
			int downRootLen = files==null?0:files.length;
			// the voice folder is not counted
			for (int i = 0; i < downRootLen; i++) {
				File file=files[i];
				if (file.isDirectory()) {
					// One voice directory is left out of the count, and the loop stops at the
					// first one found. For example, five entries including voice give a count of
					// four.
					if(file.getName().equals("voice")){
						downRootLen--;
						break;
					}
				}
			}
			
			fb.setChildcount(downRootLen);
			list.add(fb);
		}
		
		File root = new File("/");
		FileBean fb1 = new FileBean();
		fb1.setFileType(1);
		fb1.setFile_name("手机内存");
		fb1.setPath(root.getAbsolutePath());
		// If the root cannot be listed, no child count is set.
		if(root.listFiles()!=null){
			fb1.setChildcount(root.listFiles().length);
		}
		list.add(fb1);
		
		String[] multiSDCards = MobileToolKit.getMultiSDCards(context);
		if (multiSDCards != null) {
			int sdIndex = 0;
			for (String string : multiSDCards) {
				if(StringToolKit.notBlank(string)){
					FileBean fb2 = new FileBean();
					// File types number the roots: 0 for the download folder, 1 for the device
					// root, and 2 upward for cards. sdIndex counts only non-blank paths and is
					// read before it is incremented, so two cards get types 2 and 3 and the labels
					// SD卡1 and SD卡2.
					fb2.setFileType(sdIndex+2);
					fb2.setFile_name("SD卡"+(++sdIndex));
					fb2.setPath(string);
					File[] cardFiles = new File(string).listFiles();
					fb2.setChildcount(cardFiles==null?0:cardFiles.length);
					list.add(fb2);
				}
			}
		}
		else {
			// Fallback used when no card list is returned: a single card at the standard external
			// storage directory, if it is available.
			if (MobileToolKit.isSDCardEnable()) {
				File sdRoot = Environment.getExternalStorageDirectory();
				FileBean fb2 = new FileBean();
				fb2.setFileType(2);
				fb2.setFile_name("SD卡");
				fb2.setPath(sdRoot.getAbsolutePath());
				File[] sdFiles = sdRoot.listFiles();
				fb2.setChildcount(sdFiles==null?0:sdFiles.length);
				list.add(fb2);
			} 
		}
		
	}
	
	private void initTitlePanel(){
		tp = new TitlePanel(this);
		tp.setTtile("文件");
		tp.left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.e("fileExplorer", "fileExplorer onActivityResult getFileBack>>>>>>>>>resultCode:" + resultCode + " resultCode:" + resultCode);
		// Passes the child's OK result and data straight back to this screen's caller, then
		// closes.
		if((requestCode == 12 || requestCode == 1012) && resultCode == Activity.RESULT_OK){
			this.setResult(resultCode,data);
			this.finish();
		}
	}
}
