/*
 * Lets a user write an organization notice with a title, a body, chosen recipients and
 * attachments, then send it. onCreate builds the screen. Panel binds the views and the attachment
 * list, and Editable rows draw the recipient chips in a flow layout. The public setUserList
 * refills the selection lists and chips. Attachments come back through onActivityResult from the
 * camera, an image picker or a file explorer, and are added to mListDataEnclosure, which backs the
 * swipe list. The right title button runs sendNotice, which joins recipient phones, builds a JSON
 * payload, starts uploads and hands the text to the app.
 */
package cn.beldano.um3.ui.enterprise;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.CrmFileExplorer;
import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.enterprise.protocol.file.IFileUploadCallBack;
import cn.beldano.enterprise.toolkit.Common;
import cn.beldano.enterprise.toolkit.imager.ImagePagerActivity;
import cn.beldano.enterprise.toolkit.imgpicker.ImagePickerMain;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenu;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuCreator;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuItem;
import cn.beldano.enterprise.view.swipemenulistview.SwipeMenuListView;
import cn.beldano.um3.data.Message;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.enterprise.GroupInfoBean;
import cn.beldano.um3.data.enterprise.StaffInfoBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MD5Checksum;
import cn.beldano.um3.toolKits.MsgListUtils;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.FlowLayout;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlx.ui.adapter.DialyLogEnclosureAdapter;
import cn.beldano.umlx.ui.project.plan.ProjectPlanDataUtils;
import cn.beldano.umlxe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnterpriseNotice_Send extends BaseActivity {

	public static final String SPLIT = "\n";
	private TitlePanel tp = null;
	public Panel p = null;
	/**
	 * Character limit for the content box. setTips counts down from it and cuts longer text to it.
	 * It is static and not final, so a change applies to every instance.
	 */
	public static int TEXT_MAX_LEN = 1000;
	/**
	 * Holds the most recently created instance until that instance is destroyed.
	 */
	public static EnterpriseNotice_Send act = null;

	/**
	 * Chosen recipients. buildJsonObj writes them as deptlist and userlist, getUserList collects
	 * their phones, Panel.delete removes an entry when its chip is tapped, and setUserList
	 * replaces both lists.
	 */
	public List<GroupInfoBean> mSelectedGroupsList = new ArrayList<GroupInfoBean>();
	public List<StaffInfoBean> mSelectedStaffList = new ArrayList<StaffInfoBean>();
	public DialyLogEnclosureAdapter mEnclosureAdapter;

	/**
	 * Request codes that onActivityResult switches on to tell the file explorer, album and camera
	 * results apart.
	 */
	public static final int REQUEST_GETFILE = 1;
	public static final int REQUEST_PICTURE = 2;
	public static final int REQUEST_CAMERA = 3;
	/**
	 * Target file of the latest camera request. The REQUEST_CAMERA branch reads it back, so it
	 * must be set before the camera intent starts.
	 */
	private File mFileTempPic;

	/**
	 * Attachments shown in mListEnclosure. The adapter is built on this same list, so each change
	 * is followed by notifyDataSetChanged and setListViewHeightBasedOnChildren.
	 */
	private List<LXLogEnclosureBean> mListDataEnclosure;
	private PopupMenu mPopMenuEnclosure;
	private View mViewRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        mViewRoot = LayoutInflater.from(context).inflate(R.layout.enterprise_notice_send, null);

		setContentView(mViewRoot);
		// Publishes this instance through the static act field; onDestroy clears it.
		act = this;
        // The list and adapter must exist before new Panel, because the Panel constructor hands
        // mEnclosureAdapter to the list view.
        mListDataEnclosure = new ArrayList<>();
        mEnclosureAdapter = new DialyLogEnclosureAdapter(this, 0, mListDataEnclosure);

        tp = new TitlePanel(this);
        // Panel finds its views in the activity, so it must be built after setContentView.
        // initEnclosureInfo and init both use p, so they come after it.
        p = new Panel(this);

        tp.setTtile("发布组织通知");
        tp.doRight(true);
        tp.setRightTitle("发布");
        initEnclosureInfo();
		 init();

		// Sending is refused with a toast unless app.connNotificationState equals 2. The soft
		// keyboard is hidden after each attempt, and the screen closes only when sendNotice
		// returns true, so a failed check keeps the typed text.
		tp.right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//发送通知
				if(app.connNotificationState!=2){
					UIToolKit.showToastShort(context, getString(R.string.no_connected_prompt));
					return;
				}
				boolean issend = sendNotice();
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				if(issend) {
					finish();
				}
			}
		});

		tp.left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving asks for confirmation first; only the positive button finishes the
				// activity.
				AlertDialog.Builder builder = new AlertDialog.Builder(EnterpriseNotice_Send.this, R.style.Theme_AppCompat_Light_Dialog);
				builder.setTitle(R.string.prompt);
				builder.setMessage("确定退出当前界面？");
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
		});


	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the upload listener on every resume; onDestroy removes it once under the same
		// key.
		addProtocol();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		removeProtocol();
		// Clears act only if it still points here, so a reference held by a newer instance is
		// kept.
		if(act == this){
			act = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void init(){

		// Adds the fixed header chip as the first child of the flow layout. setHeader hides its
		// delete mark, and a tap on it does nothing.
		Editable ea_to = new Editable(context);
		ea_to.mTextTitle.setText("接收人:");
		ea_to.setHeader();
		p.flowLayout.addView(ea_to.v);
	}

	/**
	 * Checks the input, sends the notice and records it locally. Returns true only when every step
	 * ran without an exception; each failed check shows a toast and returns false.
	 */
	private boolean sendNotice(){
		boolean isSend = false;
		String title = p.et_title.getText().toString().trim();
		String content = p.et_content.getText().toString().trim();
		int titleLen = title.length();
		int contentLen = content.length();
		// With no title, the title is taken from the content. For example, 16 characters of
		// content give a title of the first 12 characters, and 5 characters give the whole
		// content.
		if(titleLen==0 && contentLen>0){
			if(contentLen>=12){
				title = content.substring(0,12);
			}else{
				title = content;
			}
		}
		String str = null;
		// After the step above, the title is non-empty whenever the content is, so str is already
		// set before the content part is appended.
		if(title.length() > 0){
			str = "标题:"+title+"\n";
		}
		if(content.length() > 0){
			str = str+"内容:"+content+"\n";
		}

        // The sender name falls back to app.myName when ProjectPlanDataUtils returns a blank name.
        String myName = ProjectPlanDataUtils.getMyName();
        if(StringToolKit.isBlank(myName)){
            myName = app.myName;
        }

        str = (str+"发布:"+myName).trim();
		// Comma-joined phones of the chosen staff and of the staff of every chosen group,
		// including child groups.
		String ulst = p.getUserList();
		if(StringToolKit.notBlank(content)){
			if(StringToolKit.notBlank(ulst)){
				try {

                    // The JSON is built before uploads start. It carries each attachment's md5,
                    // name, size, type, path and local status, but not the id that uploadEnclosure
                    // assigns.
                    JSONObject json = buildJsonObj();
                    uploadEnclosure();
					//发送多人通知
					app.sendTextNotice(ulst, str, json);

					//自己的盒子
					Message msg = new Message();
					// Records the sent text in the local message list under the company notice
					// name, with setCount(false) applied before update.
					msg.setMsgType(5);
					msg.setLastContent(str);
					msg.setDate(System.currentTimeMillis());
					msg.setName(app.company.getNoticeName());
					MsgListUtils msgUtil = new MsgListUtils();
					msgUtil.setCount(false);
					msgUtil.update(msg);
					isSend = true;
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception in the send steps leaves isSend false, so the screen stays
					// open with a toast.
					UIToolKit.showToastShort(context, "数据解析异常");
				}
			}else{
				UIToolKit.showToastShort(context, "没有选择通知人员");
			}
		}else{
			UIToolKit.showToastShort(context, "输入通知内容才能发送");
		}
		return isSend;
	}

    /**
     * Each key is written only when its list is non-empty. For example, one group whose getNo()
     * returns 7 and no staff or files give {"deptlist":[{"deptno":7}]}. With nothing chosen the
     * result is an empty object.
     */
    private JSONObject buildJsonObj() throws Exception{

        JSONObject json = new JSONObject();
        if(mSelectedGroupsList.size() > 0){
            JSONArray jsonArray = new JSONArray();
            for(int i=0;i<mSelectedGroupsList.size();i++){
                JSONObject subJson = new JSONObject();
                subJson.put("deptno", mSelectedGroupsList.get(i).getNo());
                jsonArray.put(subJson);
            }
            json.put("deptlist",jsonArray);
        }

        if(mSelectedStaffList.size() > 0){
            JSONArray jsonArray =  new JSONArray();
            for(int i=0;i<mSelectedStaffList.size();i++){
                JSONObject subJson = new JSONObject();
                subJson.put("umid", mSelectedStaffList.get(i).getUmid());
                jsonArray.put(subJson);
            }
            json.put("userlist",jsonArray);
        }

        if(mListDataEnclosure.size() > 0){
            JSONArray jsonArray =  new JSONArray();
            for(int i=0;i<mListDataEnclosure.size();i++){
                JSONObject subJson = new JSONObject();
                subJson.put("filemd5", mListDataEnclosure.get(i).getEnclosuremd5());
                subJson.put("filename", mListDataEnclosure.get(i).getEnclosurename());
                subJson.put("filesize", mListDataEnclosure.get(i).getEnclosuresize());
                subJson.put("filetype", mListDataEnclosure.get(i).getEnclosuretype());
                subJson.put("filepath", mListDataEnclosure.get(i).getEnclosurepath());
                subJson.put("localstatus", mListDataEnclosure.get(i).getLocalstatus());
                jsonArray.put(subJson);
            }
            json.put("filelist",jsonArray);
        }
        return json;
    }
    private void showPop(View v){
		// The popup is created on first use; a null anchor leaves it hidden.
		if(mPopMenuEnclosure == null){
			initPopMenuEnclosure();
		}
		if(v != null){
			mPopMenuEnclosure.showAtLocation(v, Gravity.CENTER,0,0);
		}
	}

	private void initPopMenuEnclosure(){
        mPopMenuEnclosure = new PopupMenu(context,getMenuData(),true);
        mPopMenuEnclosure.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismissPop();
				// Positions follow the order in getMenuData: 0 is the camera, 1 the album, 2 the
				// file explorer.
				switch (position){
					case 0: //拍照
						// The target is kept in mFileTempPic so the REQUEST_CAMERA branch can find
						// the photo afterwards.
						mFileTempPic = new File(FileUtils.getTempFilePath(StringToolKit.getTempPictureName("pic_"), context));
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						if (mFileTempPic != null) {
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileTempPic));
						}
                        startActivityForResult(intent, REQUEST_CAMERA);
						break;

                    case 1: //图片
                        intent = new Intent(context, ImagePickerMain.class);
                        startActivityForResult(intent, REQUEST_PICTURE);
                        break;
					case 2: //文件
						intent = new Intent(context, CrmFileExplorer.class);
						intent.putExtra("tag", 3);
						startActivityForResult(intent, REQUEST_GETFILE);
						break;

				}
			}
		});

		mPopMenuEnclosure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPop();
			}
		});
	}

	/**
	 * The capacity of 1 is only a starting size; the list grows to three entries. Their order
	 * fixes the positions used in the click switch.
	 */
	private List<PopupMenu.MenuBean> getMenuData(){
		List<PopupMenu.MenuBean> data = new ArrayList<PopupMenu.MenuBean>(1);

		PopupMenu.MenuBean m1 = new PopupMenu.MenuBean("拍照");
		m1.setIconshow(false);
		PopupMenu.MenuBean m2 = new PopupMenu.MenuBean("相册");
		m2.setIconshow(false);
		PopupMenu.MenuBean m3 = new PopupMenu.MenuBean("文件");
		m3.setIconshow(false);
		data.add(m1);
		data.add(m2);
		data.add(m3);
		return data;
	}

	private void dismissPop(){
		if(mPopMenuEnclosure != null){
			mPopMenuEnclosure.dismiss();
		}
	}

	/**
	 * Wires the attachment list and the camera, album and file buttons. Every result lands in
	 * onActivityResult, and every removal goes through the swipe menu.
	 */
	public void initEnclosureInfo() {

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				SwipeMenuItem deleteItem = new SwipeMenuItem(EnterpriseNotice_Send.this);
				// The only swipe item, so the click listener sees it as index 0.
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(Common.dp2px(90, context));
				deleteItem.setTitle("删除");
				deleteItem.setTitleSize(14);
				deleteItem.setTitleColor(Color.WHITE);
				deleteItem.setIcon(R.drawable.del_icon_normal);
				menu.addMenuItem(deleteItem);
			}
		};

		p.mListEnclosure.setMenuCreator(creator);
		p.mListEnclosure.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				LXLogEnclosureBean bean = mListDataEnclosure.get(position);
				switch (index) {
					case 0:
						// Removes the row from the shared list, then refreshes the adapter and the
						// list height in that order.
						mListDataEnclosure.remove(position);
						mEnclosureAdapter.notifyDataSetChanged();
						p.setListViewHeightBasedOnChildren(p.mListEnclosure);
						break;
				}
				return false;
			}
		});
		p.mListEnclosure.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {
			}
		});
		// Sets the height once for the empty list at start-up.
		p.setListViewHeightBasedOnChildren(p.mListEnclosure);

		p.rl_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//拍照
				mFileTempPic = new File(FileUtils.getTempFilePath(StringToolKit.getTempPictureName("pic_"),context));

                // The FileProvider authority is the package name plus ".fileprovider" and has to
                // match a provider declared for the app. The branches grant the camera app write
                // access to the URI. On Lollipop and later the flag alone is used. On 4.1 to 4.4
                // the URI is also placed in ClipData so the flag reaches it. Below that, each
                // activity that can handle the intent is granted access one by one.
                Uri contentUri = FileProvider.getUriForFile(context,app.getPackageName()+ ".fileprovider", mFileTempPic);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    //兼容android4.1
                    ClipData clip = ClipData.newUri(getContentResolver(),"A photo",contentUri);
                    intent.setClipData(clip);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } else {
                    //获取能处理拍照 Intent 的应用列表
                    List<ResolveInfo> resInfoList = getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        //赋予每个应用 Uri 的访问权限
                        grantUriPermission(packageName, contentUri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
				intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                startActivityForResult(intent, REQUEST_CAMERA);


			}
		});

		p.rl_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent album = new Intent(context, ImagePickerMain.class);
				startActivityForResult(album, REQUEST_PICTURE);
			}
		});

		p.rl_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent file = new Intent(context, CrmFileExplorer.class);
				file.putExtra("tag", 3);
				startActivityForResult(file,REQUEST_GETFILE);
			}
		});

		// Opens a tapped attachment. For localstatus 1 the file is looked up by name in the
		// download folder instead of the stored path. Images go to ImagePagerActivity as a
		// one-item list at index 0, and other files go to FileUtils.openFile.
		p.mListEnclosure.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				LXLogEnclosureBean bean = mListDataEnclosure.get(position);
				String path = bean.getEnclosurepath();
				if(bean.getLocalstatus() == 1){
					path = FileUtils.getDownFilePath(bean.getEnclosurename());
				}
				File file = new File(path);
				String name = file.getName();
				try{
					if(FileUtils.isImageFile(name)){
						Intent intent = new Intent(context, ImagePagerActivity.class);
						ArrayList<String> pathList = new ArrayList<String>();
						pathList.add(file.getPath());
						intent.putExtra("image_urls",pathList);
						intent.putExtra("image_index", 0);
						startActivity(intent);
					}else{
						FileUtils.openFile(file, context);
					}
				}catch(ActivityNotFoundException e){
					UIToolKit.showToastShort(context, "找不到应用程序打开此文件,请安装相关应用！");
				}catch(Exception e){
					UIToolKit.showToastShort(context, "文件不存在, 或没有权限");
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_GETFILE: // 选择文件
				// This branch checks RESULT_YES, while the album branch checks RESULT_OK. It reads
				// a serialized LXLogEnclosureBean from data's enclosureBean extra.
				if (resultCode == RESULT_YES) {
					LXLogEnclosureBean enclosureBean =  (LXLogEnclosureBean) data.getSerializableExtra("enclosureBean");
					mListDataEnclosure.add(enclosureBean);
					mEnclosureAdapter.notifyDataSetChanged();
					p.setListViewHeightBasedOnChildren(p.mListEnclosure);
				}
				break;
			case REQUEST_PICTURE: //从相册选择图片
				if (resultCode == RESULT_OK) {
					if(data!=null){
						// Each path is kept only if it names an existing regular file. An
						// exception, for example while computing the MD5, skips that one file, and
						// the adapter is refreshed once after the loop.
						String[] urls = data.getStringArrayExtra("imagelist");
						if(urls!=null){
							for(String url: urls){
								try{
									File file = new File(url);
									if(file.exists() && file.isFile()){
										LXLogEnclosureBean bean = new LXLogEnclosureBean();
										bean.setEnclosurepath(url);
										bean.setEnclosuremd5(MD5Checksum.getMD5Checksum(url));
										bean.setEnclosurename(file.getName());
										bean.setEnclosuresize(file.length());
										// Type 0 marks an image and 1 any other file. localstatus
										// 0 makes uploadEnclosure upload the file.
										if(FileUtils.isImageFile(file.getName())){
											bean.setEnclosuretype(0);
										}else{
											bean.setEnclosuretype(1);
										}
										bean.setLocalstatus(0);
										mListDataEnclosure.add(bean);
									}
								}catch(Exception e){
									e.printStackTrace();
								}
							}
							mEnclosureAdapter.notifyDataSetChanged();
							p.setListViewHeightBasedOnChildren(p.mListEnclosure);
						}else{
							UIToolKit.showToastShort(context, "没获取到图片");
						}
					}else{
						UIToolKit.showToastShort(context, "没获取到图片");
					}
				}

				break;
			case REQUEST_CAMERA: //拍照
				// This branch does not check resultCode; a photo counts as taken when mFileTempPic
				// exists on disk.
				if(mFileTempPic!=null && mFileTempPic.exists()){
					try{
						LXLogEnclosureBean bean = new LXLogEnclosureBean();
						bean.setEnclosurepath(mFileTempPic.getAbsolutePath());
						bean.setEnclosuremd5(MD5Checksum.getMD5Checksum(mFileTempPic.getAbsolutePath()));
						bean.setEnclosurename(mFileTempPic.getName());
						bean.setEnclosuresize(mFileTempPic.length());
						if(FileUtils.isImageFile(mFileTempPic.getName())){
							bean.setEnclosuretype(0);
						}else{
							bean.setEnclosuretype(1);
						}
						bean.setLocalstatus(0);
						mListDataEnclosure.add(bean);
						mEnclosureAdapter.notifyDataSetChanged();
						p.setListViewHeightBasedOnChildren(p.mListEnclosure);
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					UIToolKit.showToastShort(context, "拍照失败");
				}
				break;
			default:

				break;
		}
	}

    /**
     * Gives every attachment a fresh id in the form "{" + upper-case UUID + "}" on each call,
     * including ones that are skipped. It uploads only those with localstatus 0 that are not yet
     * uploaded. A failure is printed and the loop moves on to the next file.
     */
    private void uploadEnclosure(){
		for(int i=0;i<mListDataEnclosure.size();i++){
			LXLogEnclosureBean enclosureBean = mListDataEnclosure.get(i);
			enclosureBean.setDailylogid("{"+ UUID.randomUUID().toString().toUpperCase()+"}");
			if(enclosureBean.getLocalstatus() == 0 &&
					!enclosureBean.isUploadStatus()){
				try {
					app.gFileUploader.uploadFile(enclosureBean.getEnclosurepath(),
                            enclosureBean.getEnclosuremd5(),enclosureBean.getDailylogid(),enclosureBean.getEnclosurename(),
                            true,2);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Callback stored with the file uploader by addProtocol under this activity's name.
	 */
	private IFileUploadCallBack mUploadFileListener = new IFileUploadCallBack() {
		@Override
		public void onTrans(FileTransBean f, int percent) {
		}

        @Override
        public void onStart(FileTransBean f) {

        }

        @Override
        public void onSuccess(FileTransBean f) {
        }

		@Override
		public void onFail(FileTransBean f) {
		}

		@Override
		public void onConnect(FileTransBean f) {
		}

		@Override
		public void onConnectError(FileTransBean f) {

		}
	};

	public void addProtocol(){
		// Stored in the uploader's event under getMyName(), and removed by removeProtocol with the
		// same key.
		app.gFileUploader.event.put(getMyName(), mUploadFileListener);
	}
	public void removeProtocol(){
		app.gFileUploader.event.remove(getMyName());
	}

	/**
	 * One chip in the recipient flow layout. mObj holds its group or staff bean, and a tap deletes
	 * the chip unless it is the header or canDelete is false.
	 */
	public class Editable {
		public  View v;
		Context context;
		public RelativeLayout background;
		public FrameLayout mFLayoutTitle;
		public TextView mTextTitle;
		public TextView delete;
		public boolean canDelete = true;
		public boolean isHeader = false;
		public IconPanel mIconLogo;

		public Object mObj;

		public String phone = "";

		public Editable(Context context) {
			this.context = context;
			init();
		}

		public void setHeader(){
			mTextTitle.setVisibility(View.VISIBLE);
			mFLayoutTitle.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			isHeader = true;
		}

		/**
		 * Group chips show their name as white text on a background; staff chips show an icon
		 * instead.
		 */
		public void showText(){
			mTextTitle.setVisibility(View.VISIBLE);
			mTextTitle.setTextColor(getResources().getColor(R.color.white));
			mTextTitle.setBackgroundResource(R.drawable.um_select_contact_bg);
			mFLayoutTitle.setVisibility(View.GONE);
		}

		public void setDeleteDisable(){
			delete.setVisibility(View.GONE);
			canDelete = false;
		}

		private void init() {
			v = LayoutInflater.from(context).inflate(R.layout.lx_log_reviewer_list_item,null);
			background = (RelativeLayout)v.findViewById(R.id.background_rlayout_log_reviewer_list_item);
			mTextTitle = (TextView)v.findViewById(R.id.title_text_log_reviewer_list_item);
			mFLayoutTitle = (FrameLayout)v.findViewById(R.id.title_flayout_log_reviewer_list_item);
			mIconLogo = new IconPanel(mFLayoutTitle);
			delete = (TextView)v.findViewById(R.id.delete_text_log_reviewer_list_item);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// A tap passes the chip's root view to Panel.delete, which matches it against
					// Panel.data.
					if(!isHeader && canDelete){
						EnterpriseNotice_Send.this.p.delete(v);
					}
				}
			});
		}
	}

	/**
	 * Binds the notice form. Field initializers run after super(act), so the loaders can use the
	 * activity that BasePanel received.
	 */
	public class Panel extends BasePanel{
		EditText et_title = loadEdit(R.id.et_title);
		EditText et_content = loadEdit(R.id.et_notice_content);
		public FlowLayout flowLayout = (FlowLayout) load(R.id.fl_to);
		ImageView iv_to = loadImage(R.id.iv_to);
		TextView tips = loadText(R.id.tv_tips);
        RelativeLayout rl_phone = loadRelative(R.id.rl_phone);
        RelativeLayout rl_album = loadRelative(R.id.rl_album);
        RelativeLayout rl_file = loadRelative(R.id.rl_file);

        SwipeMenuListView mListEnclosure;
		List<Editable> data;

		static final String WORD_S = "还可以输入 ";
		static final String WORD_E = " 个字符";

		public Panel(Activity act) {
			super(act);
			// The attachment list is looked up directly on the activity and gets the adapter built
			// in onCreate.
			mListEnclosure = (SwipeMenuListView)act.findViewById(R.id.enclosure_list_activity_notice_send);
			mListEnclosure.setAdapter(mEnclosureAdapter);
			data = new ArrayList<Editable>();
			setListenter();
			// Focus starts in the title box.
			et_content.clearFocus();
			et_title.requestFocus();
		}

		private void setListenter(){
			EditcontentListener();
			ImageToOnclickListener();
		}

		private void ImageToOnclickListener(){
			iv_to.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the multi-select screen; the selection is not read back here, since
					// setUserList is public for that.
					Intent addIntent = new Intent(EnterpriseNotice_Send.this.context, EnterpriseMultiSelectEx.class);
					startActivity(addIntent);
				}
			});
		}

		private void EditcontentListener(){
			et_content.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence sq, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence sq, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(android.text.Editable s) {
					setTips(s.toString());
				}
			});
		}

		/**
		 * Shows how many characters remain. For example, 960 characters leave 40, shown in red
		 * (under 50); 920 leave 80, shown in the blue color; blank text shows the full 1000.
		 */
		public void setTips(String str){
			Spanned sp;
			int blue = EnterpriseNotice_Send.this.getResources().getColor(R.color.title_blue);
			if(StringToolKit.notBlank(str)){
				int len = str.length();
				if(len<=TEXT_MAX_LEN){
					int remain = TEXT_MAX_LEN-len;
					if(remain<50){
						sp = Html.fromHtml(WORD_S+"<font color=\"red\">"+remain+"</font>"+WORD_E);
					}else if(remain>=50 && remain<=100){
						sp = Html.fromHtml(WORD_S+"<font color=\""+blue+"\">"+remain+"</font>"+WORD_E);
					}else{
						sp = Html.fromHtml(WORD_S+"<font color=\""+blue+"\">"+remain+"</font>"+WORD_E);
					}
				}else{
					// Over the limit the count shows 0 and the text is cut. setText() fires
					// afterTextChanged again, and that call runs on the shorter text. For example,
					// 1001 pasted characters are cut to 1000, and the tip then shows 0.
					sp = Html.fromHtml(WORD_S+"<font color=\"red\">"+0+"</font>"+WORD_E);

					String s = str.substring(0, TEXT_MAX_LEN);
					et_content.setText(s);
				}
			}else{
				sp = Html.fromHtml(WORD_S+"<font color=\""+blue+"\">"+TEXT_MAX_LEN+"</font>"+WORD_E);
			}
			tips.setText(sp);
		}

		/**
		 * Any bean that is not a GroupInfoBean is cast to StaffInfoBean, so only those two types
		 * may be passed.
		 */
		public void add(Object bean,boolean iscandelete){
			Editable ea_gou = new Editable(EnterpriseNotice_Send.this.context);
			if(bean instanceof GroupInfoBean){
				GroupInfoBean group = (GroupInfoBean)bean;
				ea_gou.mTextTitle.setText(""+group.getName());
				ea_gou.showText();
			}else{
				StaffInfoBean staff = (StaffInfoBean)bean;
				setIcon(ea_gou.mIconLogo,staff.getUmid(), staff.getName(),14);
			}
			ea_gou.mObj = bean;
			ea_gou.canDelete = iscandelete;
			data.add(ea_gou);
			flowLayout.addView(ea_gou.v);
		}

		/**
		 * Takes the last entry in data whose view equals v, and removes its bean from the matching
		 * selection list. The view is removed from the layout even when no entry matches.
		 */
		public void delete(View v){
			Editable removeItem = null;
			for(Editable b:data){
				if(v.equals(b.v)){
					removeItem = b;
				}
			}
			if(removeItem!=null){
				data.remove(removeItem);
				if(removeItem.mObj instanceof GroupInfoBean){
					mSelectedGroupsList.remove(removeItem.mObj);
				}else{
					mSelectedStaffList.remove(removeItem.mObj);
				}
			}
			flowLayout.removeView(v);
		}

		private void setIcon(IconPanel view,int umid,String name,int fontSize){
			// Uses the cached bitmap for umid when there is one, else an icon drawn from the name
			// at the given font size.
			Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
			if(bm!=null){
				view.setIcon(bm);
			}else{
				view.setIcon(name, fontSize);
			}
		}

		/**
		 * Both selection lists are cleared before copying, so the arguments must be other lists
		 * than these. removeAllViews drops every child of flowLayout, the header chip included,
		 * before the chips are rebuilt with groups first.
		 */
		public void setUserList(List<GroupInfoBean> groups,List<StaffInfoBean> staffs){
			mSelectedGroupsList.clear();
			mSelectedStaffList.clear();
			mSelectedGroupsList.addAll(groups);
			mSelectedStaffList.addAll(staffs);
			if(p!=null && p.flowLayout!=null){
				data.clear();
				p.flowLayout.removeAllViews();
			}

			for(GroupInfoBean group:mSelectedGroupsList){
				add(group,true);
			}

			for(StaffInfoBean staff:mSelectedStaffList){
				add(staff,true);
			}
		}

		/**
		 * Accumulator shared with getGroupUserList, reset on each call. For example, staff phones
		 * A and B plus a group holding C build "A,B,C,", and the last comma is cut to give
		 * "A,B,C".
		 */
		private String userList = "";
		public String getUserList(){
			userList = "";
			for (StaffInfoBean staff : mSelectedStaffList) {
				userList+=staff.getPhone()+",";
			}
			getGroupUserList(mSelectedGroupsList);
			int len = userList.length();
			if(len>1){
				userList = userList.substring(0, len-1);
			}
			return userList;
		}
		/**
		 * Walks child groups depth-first and appends every staff phone followed by a comma. A
		 * phone that appears in several groups is added each time.
		 */
		public void getGroupUserList(List<GroupInfoBean> groups){
			for (GroupInfoBean group : groups) {
				for (StaffInfoBean staff : group.getStaffList()) {
					userList+=staff.getPhone()+",";
				}
				getGroupUserList(group.getChildGroupsList());
			}
		}
	}

}
