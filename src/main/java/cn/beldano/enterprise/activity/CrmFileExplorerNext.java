/*
 * Browses one storage root chosen on the previous screen, lets the user enter folders, open,
 * delete and filter files, and returns the checked file as an attachment bean. The root comes from
 * the "filetag" extra (0 for the inbox, 1 for the device root, 2 and up for an SD card), and the
 * attachment kind comes from "tag". categoryStack holds the path of each folder entered, with the
 * folder on screen on top, while the field list holds that folder's entries. Tapping a folder
 * pushes onto the stack, and back presses pop it, closing the screen at the root. Every refresh
 * goes through initListViewAdapter, and the confirm button reads the checked row from that
 * adapter's map.
 */
package cn.beldano.enterprise.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.enterprise.db.bean.CrmEnclosureBean;
import cn.beldano.um3.adapter.FileExplorerNextAdapter;
import cn.beldano.um3.data.message.FileBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.MsgTopMenu;
import cn.beldano.um3.ui.view.PopupMenu;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.LXLogEnclosureBean;
import cn.beldano.umlxe.R;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class CrmFileExplorerNext extends BaseActivity{
    private TitlePanel tp;
    private ListView listview;
    private ArrayList<FileBean> list=new ArrayList<FileBean>();
    /**
     * Root kind from "filetag": 0 is the inbox, 1 the device root, 2 or more an SD card. It drives
     * the title, the first listing and back handling.
     */
    private int tag =-1;//标识源
    public static String path;
    private FileExplorerNextAdapter fileadapter;
    private PopupMenu menu;
    private MsgTopMenu menu1;
    /**
     * Attachment kind from the "tag" extra; TYPE_DAILYLOG selects the log bean on confirm, and any
     * other value selects the CRM bean.
     */
    private int tagStr;
    /**
     * Paths of the folders entered, with the folder on screen on top; backpressDeal closes the
     * screen when the top equals this tag's root.
     */
    private Stack<String> categoryStack = new Stack<String>();
    /**
     * Root folder of an SD card, used both to list it and as the stop point when going back.
     */
    private String sdPath="";
    public final static int TYPE_ADDCRMRECORD=1;//新增日志
    public final static int TYPE_EDITCRMRECORD=2;//编辑日志
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileexplorer_next);
        getIntentData();
        // tag must be set before initTitlePanel, which reads it to decide whether the title opens
        // the filter menu.
        tag=getIntent().getIntExtra("filetag",-1);
        sdPath=getIntent().getStringExtra("sdPath");
        initTitlePanel();
        listview=(ListView)findViewById(R.id.listview);
        // initListview fills list and the stack, and the adapter is built afterwards from that
        // list.
        initListview(tag);
        initListViewAdapter(list);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
                                    long arg3) {
                // The adapter's own getItem is used, so the position maps to the rows as shown,
                // which may be a filtered subset.
                FileBean fb=(FileBean)fileadapter.getItem(pos);
                File f=new File(fb.getPath());
                if(fb.isFloder()){
                    // getFiles returns null for an unreadable folder. The path is still pushed so
                    // that back leaves it, and initListViewAdapter shows the empty view.
                    list=getFiles(f);
                    categoryStack.push(fb.getPath());
                    initListViewAdapter(list);
                }else{
                    try {
                        FileUtils.openFile(f,context);
                    } catch (Exception e) {
                        UIToolKit.showToastShort(context, "打开文件出错");
                    }
                }
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
                                           long arg3) {
                // Long-pressing a folder enters it just as a tap does; only files get the
                // open/delete dialog.
                FileBean fb=(FileBean)fileadapter.getItem(arg2);
                final File f=new File(fb.getPath());
                if(fb.isFloder()){
                    list=getFiles(f);
                    categoryStack.push(fb.getPath());
                    initListViewAdapter(list);
                }else{
                    if(f.canRead()){
                        final String[] items ={"打开","删除"};
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.prompt);
                        builder.setItems(items,
                                new DialogInterface.OnClickListener() {
                                    // which is the index into items: 0 opens the file, 1 deletes
                                    // it.
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which){
                                            case 0:
                                                try {
                                                    FileUtils.openFile(f,context);
                                                } catch (Exception e) {
                                                    UIToolKit.showToastShort(context, "打开文件出错");
                                                }
                                                break;
                                            case 1:
                                                if(f.isFile()){
                                                    boolean issuccess=f.delete();
                                                    if(issuccess){
                                                        // After a delete, the folder on top of the stack is
                                                        // listed again from disk, so the deleted file drops
                                                        // out of the list.
                                                        String path=categoryStack.peek();
                                                        File file=new File(path);
                                                        list=getFiles(file);
                                                        // For the inbox the reloaded listing is filtered
                                                        // again, which drops a folder named voice from
                                                        // whichever folder is on top.
                                                        if(tag==0){
                                                            //如果是收件夹需要过滤一下
                                                            filterVoiceFileFold();
                                                        }
                                                        initListViewAdapter(list);
                                                    }else{
                                                        UIToolKit.showToastShort(context, "删除文件失败");
                                                    }
                                                }
                                                break;
                                        }
                                    }
                                });
                        builder.show();
                    }else if(!f.canRead()){
                        UIToolKit.showToastShort(context, "文件没有读取权限");
                    }
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {
                switch (arg1) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE://空闲
                        //只有空闲的时候才进行图片的加载
                        int start = listview.getFirstVisiblePosition();
                        int end = listview.getLastVisiblePosition();
                        if (start > end) {
                            int temp = start;
                            start = end;
                            end = temp;
                        }
                        for (int i = start; i <= end; i++) {
                            onScrollAddImage(i);
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL://手势滚动
                        //设置滚动标识
                        if (null != fileadapter) {
                            // This flag is set on the adapter while a finger drags the list; it is
                            // not cleared here when scrolling stops.
                            fileadapter.isScrolled = true;
                        }
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

            }
        });
        // Keeps the soft keyboard hidden whenever this window is shown.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void getIntentData() {
        tagStr=getIntent().getIntExtra("tag",0);
    }

    /**
     * Returns the MD5 as 32 lowercase hex digits, leading zeros kept, or null for a non-file or a
     * read error.
     */
    private String getFileMD5(File file){
        String value=null;
        if(file.isFile()){
            MessageDigest digest=null;
            FileInputStream in=null;
            byte buffer[]=new byte[1024];
            int len;
            try{
                // The file is read in 1024-byte chunks that are fed to the digest one by one, so
                // the whole file is never held in memory.
                digest =MessageDigest.getInstance("MD5");
                in=new FileInputStream(file);
                while((len=in.read(buffer, 0, 1024)) !=-1) {
                    digest.update(buffer,0,len);
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                return value;
            }
            // Signum 1 makes the digest a positive number, so a first byte such as 0x8f does not
            // produce a minus sign in the hex.
            BigInteger bi = new BigInteger(1 , digest.digest());
            value =String.format("%032x", bi);
        }
        return value;
    }

    private void initTitlePanel() {
        tp=new TitlePanel(this);
        tp.setTtile("文件");
        tp.setRightTitle("确定");
        tp.right.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int location=-1;
                // Scans the adapter's map, in the map's iteration order, for the first entry whose
                // value is true; its key is the row index. If nothing is checked, the button does
                // nothing.
                if(fileadapter!=null&&fileadapter.map.size()>0){
                    Iterator<Map.Entry<Integer, Boolean>> iter=fileadapter.map.entrySet().iterator();
                    while(iter.hasNext()){
                        Map.Entry<Integer, Boolean> entry = iter.next();
                        if(entry.getValue()){
                            location=entry.getKey();
                            break;
                        }
                    }
                    if(location>=0){
                        // Rows come from fileadapter.list, the listing shown now, which may be a
                        // filtered subset of list.
                        String filepath=fileadapter.list.get(location).getPath();
                        File file=new File(filepath);
                        String fileName=fileadapter.list.get(location).getFile_name();
                        if(filepath!=null&&filepath.length()>0){
                            // The intent only carries the result; CrmFileExplorer sets the class
                            // it finally targets for the add and edit sources.
                            Intent intent =new Intent(context, CrmFileExplorer.class);
                            Bundle bundle=new Bundle();
                            if(tagStr==CrmFileExplorer.TYPE_DAILYLOG){
                                LXLogEnclosureBean bean=new LXLogEnclosureBean();
                                bean.setEnclosurepath(filepath);
                                // getFileMD5 returns null if the file cannot be read, and that
                                // null is stored as it is.
                                bean.setEnclosuremd5(getFileMD5(file));
                                bean.setEnclosurename(fileName);
                                bean.setEnclosuresize(fileadapter.list.get(location).getFilesize());
                                // Log attachments also carry the file size, type 1 and local
                                // status 0, while CRM attachments instead store the path a second
                                // time as the node.
                                bean.setEnclosuretype(1);
                                bean.setLocalstatus(0);
                                bundle.putSerializable("enclosureBean",bean);
                            }else{
                                CrmEnclosureBean bean=new CrmEnclosureBean();
                                bean.setEnclosurepath(filepath);
                                bean.setEnclosurenode(filepath);
                                bean.setEnclosuremd5(getFileMD5(file));
                                bean.setEnclosurename(fileName);
                                bundle.putSerializable("enclosureBean",bean);
                            }
                            intent.putExtras(bundle);
                            setResult(RESULT_YES, intent);
                            finish();
                        }
                    }
                }
            }
        });
        tp.left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backpressDeal();
            }
        });
        // Only the inbox gets a clickable title that opens the filter menu. menu1 is created later
        // in initListview, before any tap can reach this listener.
        if(tag==0){//如果是收件夹则要来个菜单
            tp.title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // menu1Index is the last filter chosen, passed back so the menu can show it.
                    menu1.showFileSelect(v,menu1Index);
                }
            });
        }
    }

    private void initListview(int tag) {
        switch (tag) {
            case 0:
                tp.setTtile("收件夹");
                // The download folder on external storage is preferred. When that path is null,
                // the internal path is used only as the stack entry below.
                String downpath = FileUtils.getDownFilePathSdcard();
                if (downpath != null) {
                    File downroot = new File(downpath);
                    if (downroot.exists()) {
                        list = getFiles(downroot);
                        // getFiles returns null for an unreadable folder; using an empty list here
                        // keeps filterVoiceFileFold and addInnerStoreFile from running on null.
                        if(list==null){
                            list=new ArrayList<FileBean>();
                        }
                        filterVoiceFileFold();
                        categoryStack.push(downpath);
                    }
                }else{
                    downpath=FileUtils.getDownFilePath();
                }
                // Files from the app's private storage are appended only to this first inbox
                // listing.
                addInnerStoreFile();
                // When the external folder existed, this pushes the same path a second time; back
                // handling finishes as soon as the top equals downpath.
                if(list.size()>0)
                    categoryStack.push(downpath);
                initPopMenu_ver1();//初始化弹出菜单
                // Appends a small down arrow to the title as a hint that it opens a menu.
                Spanned stitle = Html.fromHtml("<font size=\"3\">&nbsp;▼</font>");
                tp.title.append(stitle);
                break;
            case 1:
                tp.setTtile("手机内存");
                File root=new File("/");
                if(root.exists()){
                    list = getFiles(root);
                    categoryStack.push("/");
                }
                break;
        }
        if(tag>=2){
            // The card number is tag minus 1, so filetag 3 gives SD卡2, matching the previous
            // screen's numbering of its cards.
            tp.setTtile("SD卡"+(tag-1));
            File sdRoot= new File(sdPath);
            if (sdRoot.exists() ) {
                list = getFiles(sdRoot);
                categoryStack.push(sdRoot.getAbsolutePath());
            }
        }
    }


    /**
     * Returns null when file is null, missing, not a directory or cannot be listed. Otherwise it
     * returns one bean per entry whose name does not start with ".", so hidden entries are
     * skipped. Folders and files get the same fields; only the folder flag differs.
     */
    private ArrayList<FileBean>  getFiles(File file){
        ArrayList<FileBean> fileList=null;
        if (file != null && file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if(files != null){
                int len = files.length;
                fileList=new ArrayList<FileBean>(len);
                for (int i=0;i<len;i++) {
                    File f = files[i];
                    if(f == null || f.getName().startsWith("."))
                        continue;
                    FileBean fb=new FileBean();
                    if(f.isFile()){
                        fb.setFloder(false);
                        fb.setFile_name(f.getName());
                        fb.setFilesize(f.length());
                        fb.setPath(f.getAbsolutePath());
                        fb.setLastTime(f.lastModified());
                    }else{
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

    private void initListViewAdapter(ArrayList<FileBean> list){
        if(list!=null&&list.size()>=1){
            // Sorts the passed list in place, so when it is the field list, that order is kept for
            // later filters and reloads.
            Collections.sort(list,FileUtils.g_lastTimeComparator);
            fileadapter=new FileExplorerNextAdapter(list,context);
            listview.setAdapter(fileadapter);
        }else{
            // With nothing to show, the adapter is dropped, which is why the confirm button checks
            // fileadapter for null.
            fileadapter=null;
            listview.setAdapter(null);
            listview.setEmptyView(findViewById(R.id.listview_empty_view));
        }
    }

    private void onScrollAddImage(int location) {
        // The position is taken directly as an index into the adapter's list.
        FileBean fb=fileadapter.list.get(location);
        // Only files that FileUtils classes as images by name are queued for the cache.
        if(fb!=null&&!fb.isFloder()&&FileUtils.isImageFile(fb.getFile_name())){
            fileadapter.addImageCache(fb.getPath());
        }
    }

    /**
     * Index of the last filter picked in the inbox menu, starting at 0 for all.
     */
    int menu1Index=0;
    private void initPopMenu_ver1() {
        AdapterView.OnItemClickListener oicl=new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                menu1.menu.dismiss();
                // Filters read the field list, the current folder's full listing, and leave it
                // unchanged; only the shown adapter gets the subset. The cases follow getData's
                // order: 0 all, 1 documents, 2 images, 3 audio, 4 video.
                menu1Index=arg2;
                ArrayList<FileBean> fblist=new ArrayList<FileBean>();
                switch (arg2) {
                    case 0:
                        initListViewAdapter(list);
                        break;
                    case 1:
                        for(int i=0;i<list.size();i++){
                            FileBean fb=list.get(i);
                            if(FileUtils.isDocumentFile(fb.getFile_name())){
                                fblist.add(fb);
                            }
                        }
                        initListViewAdapter(fblist);
                        break;
                    case 2:
                        for(int i=0;i<list.size();i++){
                            FileBean fb=list.get(i);
                            if(FileUtils.isImageFile(fb.getFile_name())){
                                fblist.add(fb);
                            }
                        }
                        initListViewAdapter(fblist);
                        break;
                    case 3:
                        for(int i=0;i<list.size();i++){
                            FileBean fb=list.get(i);
                            if(FileUtils.isAudioFile(fb.getFile_name())){
                                fblist.add(fb);
                            }
                        }
                        initListViewAdapter(fblist);
                        break;
                    case 4:
                        for(int i=0;i<list.size();i++){
                            FileBean fb=list.get(i);
                            if(FileUtils.isVideoFile(fb.getFile_name())){
                                fblist.add(fb);
                            }
                        }
                        initListViewAdapter(fblist);
                        break;
                }
            }
        };
        menu1 = new MsgTopMenu(context, getData());
        menu1.list.setOnItemClickListener(oicl);
    }

    /**
     * Labels for the filter menu; their order must match the case indexes in initPopMenu_ver1's
     * listener.
     */
    public ArrayList<String> getData() {
        ArrayList<String> d = new ArrayList<String>();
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
     * Goes up one folder or closes the screen. An empty stack closes it. Otherwise, if the top is
     * this tag's root, it is popped and the screen finishes; if not, the top is popped and the new
     * top is listed again. For example, for the device root with a stack of "/", "/data",
     * "/data/app", back shows "/data", then "/", then closes.
     */
    private void backpressDeal(){
        String parentpath=null;
        if(!categoryStack.isEmpty()){
            parentpath=categoryStack.peek();
        }
        Logger.O("parentpath"+parentpath);
        if(parentpath!=null){
            switch (tag) {
                case 0:
                    String downpath = FileUtils.getDownFilePathSdcard();
                    Logger.O("downpath:"+downpath);
                    // With no external download path, a back press in the inbox always closes the
                    // screen.
                    if (downpath != null) {
                        if(downpath.equals(parentpath)){
                            if(!categoryStack.isEmpty())categoryStack.pop();
                            finish();
                        }else{
                            categoryStack.pop();
                            String parentpath0=categoryStack.peek();
                            Logger.O("parentpath0:"+parentpath0);
                            ArrayList<FileBean> filelist=getFiles(new File(parentpath0));
                            list=filelist;
                            // The voice folder is hidden only when the reloaded folder is the
                            // inbox root itself.
                            if(list!=null&&downpath.equals(parentpath0)){
                                filterVoiceFileFold();
                            }
                            initListViewAdapter(list);
                        }
                    }else{
                        finish();
                    }
                    break;
                case 1:
                    if("/".equals(parentpath)){
                        if(!categoryStack.isEmpty())categoryStack.pop();
                        finish();
                    }else{
                        categoryStack.pop();
                        String parentpath1=categoryStack.peek();
                        Logger.O("parentpath1:"+parentpath1);
                        ArrayList<FileBean> filelist=getFiles(new File(parentpath1));
                        list=filelist;
                        initListViewAdapter(list);
                    }
                    break;
            }
            // SD roots are handled apart from the switch, which covers only tags 0 and 1.
            if(tag>=2&&sdPath!=null){
                if(sdPath.equals(parentpath)){
                    if(!categoryStack.isEmpty())categoryStack.pop();
                    finish();
                }else{
                    categoryStack.pop();
                    String parentpath2=categoryStack.peek();
                    Logger.O("parentpath2:"+parentpath2);
                    ArrayList<FileBean> filelist=getFiles(new File(parentpath2));
                    list=filelist;
                    initListViewAdapter(list);
                }
            }
        }else{
            finish();
        }
    }

    //如果是收件夹需要过滤语音文件夹
    private void filterVoiceFileFold(){
        //如果有录音文件需要过滤下录音文件夹
        for (int i=0;i<list.size();i++) {
            // Removes the first folder named "voice" from the field list, so it must run after
            // list is assigned; the break stops after one removal, before the shifted indexes are
            // visited.
            FileBean fb=list.get(i);
            Logger.O("fb.getFile_name():"+fb.getFile_name());
            if(fb.getFile_name().equals("voice")&&fb.isFloder()){
                list.remove(i);
                break;
            }
        }
    }
    //加入程序内部存储的文件
    private  void addInnerStoreFile(){
        // Lists the app's private files directory and adds each regular file except one named
        // INSTALLATION in any letter case, appending them to list as non-folder beans.
        File file=context.getFilesDir();
        File[] files=file.listFiles();
        for (File f:files) {
            if(f.exists()&&f.isFile()&&!f.getName().equalsIgnoreCase("INSTALLATION")){
                FileBean fb=new FileBean();
                fb.setFloder(false);
                Logger.O("f.getName():"+f.getName());
                fb.setFile_name(f.getName());
                fb.setFilesize(f.length());
                fb.setPath(f.getAbsolutePath());
                fb.setLastTime(f.lastModified());
                list.add(fb);
            }
        }
    }
}
