/*
 * Lists the storage roots a user can pick an attachment from: an inbox download folder, the device
 * root and each SD card, each shown with its entry count. onCreate reads the caller's source tag
 * and builds the root list once, and onResume wraps that list in a fresh adapter. Tapping a root
 * opens CrmFileExplorerNext on it. When that screen returns a picked file with RESULT_YES, the
 * result intent is retargeted to the add or edit record screen, passed unchanged for other tags,
 * and handed back to this screen's caller before it closes.
 */
package cn.beldano.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.beldano.um3.adapter.FileExplorerAdapter;
import cn.beldano.um3.data.message.FileBean;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlxe.R;

import java.io.File;
import java.util.ArrayList;

public class CrmFileExplorer extends BaseActivity {
    private TitlePanel tp;
    private ListView listview;
    /**
     * Source type from the "tag" extra, 0 when absent; it is compared with the TYPE_ constants and
     * forwarded unchanged to the next screen.
     */
    private int tag;// 标识源
    public final static int TYPE_ADDCRMRECORD=1;//新增日志
    public final static int TYPE_EDITCRMRECORD=2;//编辑日志
    public final static int TYPE_DAILYLOG=3;//日志
    private FileExplorerAdapter fileadapter;
    private ArrayList<Object> list=new ArrayList<Object>();
    /**
     * initList runs here, once per activity instance; onResume, which follows, wraps the filled
     * list in an adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fileexplorer);
        getIntentData();
        initview();
        setAction();
        initList();
    }

    private void getIntentData() {
        tag=getIntent().getIntExtra("tag",0);
    }

    private void setAction() {
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The position is used directly as an index into the adapter's list, which holds
                // only FileBean entries built by initList.
                FileBean fb=(FileBean)fileadapter.list.get(arg2);
                Intent intent=new Intent(context,CrmFileExplorerNext.class);
                intent.putExtra("tag",tag);
                // The file type tells the next screen which root it is: 0 for the inbox, 1 for the
                // device root, 2 and up for an SD card. The path is the folder it should list.
                intent.putExtra("filetag",fb.getFileType());
                intent.putExtra("sdPath", fb.getPath());
                startActivityForResult(intent,RESULT_YES);
            }
        });
    }


    private void initview(){
        listview=(ListView)findViewById(R.id.listview);
        tp=new TitlePanel(this);
        tp.setTtile("文件");
    }
    @Override
    protected void onResume() {
        // A new adapter is built on every resume over the same list, which initList filled once in
        // onCreate.
        fileadapter=new FileExplorerAdapter(list,context);
        listview.setAdapter(fileadapter);
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any child result equal to RESULT_YES is treated as a
        // picked file and forwarded.
        if(resultCode==RESULT_YES){
            // Only the add and edit sources get a new target class; for any other tag the intent
            // keeps the class the child set.
            if(tag==TYPE_ADDCRMRECORD){
                data.setClass(context, AddCrmRecordActivity.class);
            }else if(tag==TYPE_EDITCRMRECORD){
                data.setClass(context, EditCrmRecordActivity.class);
            }
            setResult(RESULT_YES,data);
            finish();
        }
    }

    private void initList(){
        /**************************收件夹**************************/
        String downpath=FileUtils.getDownFilePath();

        if(downpath!=null&&downpath.length()>0){
            File downRoot=new File(downpath);
            FileBean fb=new FileBean();
            fb.setFileType(0);
            fb.setFile_name("收件夹");
            fb.setPath(downpath);
            File[] files = downRoot.listFiles();
            // listFiles returns null for a missing or unreadable folder, so the count falls back
            // to 0.
            int downRootLen=files == null ? 0 : files.length;
            for (int i = 0; i < downRootLen; i++) {
                File file = files[i];
                // A "voice" subfolder is left out of the count because the next screen hides it;
                // for example, 5 entries including voice shows 4.
                if(file.isDirectory() && file.getName().equals("voice")){
                    downRootLen = downRootLen-1;
                    break;
                }
            }
            fb.setChildcount(downRootLen);
            list.add(fb);
        }
        /**************************手机内存**************************/
        File root = new File("/");
        FileBean fb=new FileBean();
        fb.setFileType(1);
        fb.setFile_name("手机内存");
        fb.setPath(root.getAbsolutePath());
        // If the root cannot be listed, no child count is set on this bean.
        if(root.listFiles()!=null){
            fb.setChildcount(root.listFiles().length);
        }
        list.add(fb);
        /**************************sd卡**************************/
        String[] cards=MobileToolKit.getMultiSDCards(context);
        // sdIndex advances only for non-blank paths, so cards {"/x", "", "/y"} become types 2 and
        // 3, named SD卡1 and SD卡2. A non-null but empty array adds no SD entry and also skips the
        // fallback below.
        if(cards!=null){
            int sdIndex=0;
            for (String str:cards) {
                if(StringToolKit.notBlank(str)){
                    FileBean sd=new FileBean();
                    sd.setFileType(2+sdIndex);
                    sd.setFile_name("SD卡"+(++sdIndex));
                    sd.setPath(str);
                    File[] sdFiles=new File(str).listFiles();
                    sd.setChildcount(sdFiles==null?0:sdFiles.length);
                    list.add(sd);
                }
            }
        }else if(MobileToolKit.isSDCardEnable()){
            File sdRoot = Environment.getExternalStorageDirectory();
            FileBean fb1=new FileBean();
            fb1.setFileType(2);
            fb1.setFile_name("SD卡");
            fb1.setPath(sdRoot.getAbsolutePath());
            File[] sdRootFiles=sdRoot.listFiles();
            fb1.setChildcount(sdRootFiles==null?0:sdRootFiles.length);
            list.add(fb1);
        }
    }

}
