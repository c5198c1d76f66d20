/*
 * Shows the notes stored in MyApp.db as a sorted list, lets the user create, open or delete one,
 * and keeps the list in step with the server. loadData fills data from the database, and buildData
 * sorts it and hands it to the adapter. While the activity is in front, it is registered under
 * getMyName() as listener for the edit, delete and update callbacks. Those callbacks write the
 * database and post messages to hd, whose handler applies the change to data through update or
 * delete and rebuilds the list. Results from the edit screen come back through onActivityResult
 * and take the same update and delete paths.
 */
package cn.beldano.umlx.ui.notepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.beldano.business.lytax.TaxLoader;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.NotePadComparator;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.ui.BaseActivity;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.TitlePanel;
import cn.beldano.umlx.bean.notepad.NotePadBean;
import cn.beldano.umlx.protocol.notepad.LXProtocol_NotePadEdit;
import cn.beldano.umlx.protocol.notepad.LXProtocol_NotePadUpdate;
import cn.beldano.umlx.ui.adapter.LXAdapterNotePad;
import cn.beldano.umlxe.R;

import java.util.Collections;
import java.util.List;

public class LXActivityNotePad extends BaseActivity implements LXProtocol_NotePadEdit.NotePadDelListener,LXProtocol_NotePadEdit.NotePadEditListener,
        LXProtocol_NotePadUpdate.NoteUpdateListener {

    /**
     * Set to this instance in each onResume; onPause and onDestroy leave it pointing here.
     */
    public static LXActivityNotePad act;
    private Panel panel;
    private TitlePanel titlePanel;
    private LXAdapterNotePad adapter;
    /**
     * The click handlers index this list by list position, so they rely on it keeping the order
     * buildData sorted it into.
     */
    public List<NotePadBean> data;
    private TextView leftTips;
    private ProgressDialog dialog=null;
    private boolean isTips=true;
    /**
     * Shared by the new-note and open-note launches; onActivityResult ignores results carrying any
     * other code.
     */
    private final int REQUEST_CODE=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout(R.layout.lx_activity_notepad);
        init();
        loadData();
        buildData();
        // Registered before the update is asked for, so a reply that lands before onResume is heard.
        this.addProtocol();
        // With no stored notes the update request passes 0L explicitly; otherwise the no-argument
        // form is used.
        if (data != null && data.size() > 0) {
            app.notePadBus.update.getUpdate();
        } else {
            app.notePadBus.update.getUpdate(0L);
        }
    }
    @Override
    protected void onResume() {
        // Entries are keyed by getMyName(), so registering again after onCreate replaces the same
        // entries rather than adding a second set.
        this.addProtocol();
        super.onResume();
        act = this;
        this.buildData();
        app.notePadBus.edit.synchLocalNotePad(context);
    }
    @Override
    protected void onPause() {
        // Once removed, server replies that arrive while another screen, such as the editor, is in
        // front are not delivered to this activity.
        this.removeProtocol();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        this.removeProtocol();
        super.onDestroy();
    }
    public void addProtocol(){
        app.notePadBus.edit.editEvent.put(getMyName(), this);
        app.notePadBus.edit.deleteEvent.put(getMyName(), this);
        app.notePadBus.update.event.put(getMyName(), this);
    }
    public void removeProtocol(){
        app.notePadBus.edit.editEvent.remove(getMyName());
        app.notePadBus.edit.deleteEvent.remove(getMyName());
        app.notePadBus.update.event.remove(getMyName());
    }
    private void init() {
        this.titlePanel = new TitlePanel(this);
        this.panel = new Panel(this);
        leftTips=(TextView)this.findViewById(R.id.note_left_tip);
        this.titlePanel.setTtile("云记事本");
        this.titlePanel.setRightTitle("新建");

        this.titlePanel.right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,LXActivityEdit.class);
                // Type 1 opens the editor empty; an item click uses type 2 and attaches the note.
                intent.putExtra("LXActivityEdit_TYPE", 1);
                startActivityForResult(intent,REQUEST_CODE);
            }
        });

    }
    public void loadData() {
        data=MyApp.db.findAll(NotePadBean.class);
    }
    public void buildData() {
        if (this.adapter == null) {
            this.adapter = new LXAdapterNotePad(context);
            this.panel.list.setAdapter(this.adapter);
        }
        // When data is empty the tip shows and setData is not called, so the adapter keeps the
        // list it was last given.
        if (this.data.size() == 0) {
            leftTips.setVisibility(View.VISIBLE);
            if(isTips){
                isTips=false;
            }
        } else {
            leftTips.setVisibility(View.GONE);
            // Sorting data in place before setData keeps the shown order and data's indices the
            // same, which the click handlers rely on.
            NotePadComparator nc =new NotePadComparator();
            Collections.sort(data,nc);
            this.adapter.setData(this.data);
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * The dialog is dismissed by hd on the next message of any kind.
     */
    public void showProcess(final String text) {
        dialog= new ProgressDialog(context);
        dialog.setMessage(text);
        dialog.show();
    }
    public class Panel extends BasePanel {

        /**
         * Field initializers run after the BasePanel constructor returns, so list is loaded before
         * the constructor body calls setAcion.
         */
        ListView list = loadList(R.id.list);

        public Panel(Activity act) {
            super(act);
            this.setAcion();
        }

        public void setAcion(){
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // The position arg2 is used directly as an index into data.
                    final NotePadBean bean = data.get(arg2);
                    Intent intent = new Intent(context,LXActivityEdit.class);
                    intent.putExtra("LXActivityEdit_TYPE", 2);
                    intent.putExtra("data", bean);
                    startActivityForResult(intent,REQUEST_CODE);
                }
            });
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
                    final NotePadBean bean = data.get(arg2);
                    AlertDialog.Builder builder =new AlertDialog.Builder(context);
                    builder.setTitle("提示");
                    builder.setMessage("确认要删除“" + bean.getTitle()+ "”?");
                    builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exeDelete(bean);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                    // Returning true consumes the long press, so the item click does not also
                    // fire.
                    return true;
                }
            });
        }
    }
    /**
     * Message codes: 11 is the delete timeout, 1 removes msg.obj from the list, 0 merges or adds
     * msg.obj, -1 reports a failed delete. Any message first closes the progress dialog.
     */
    public Handler hd = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            switch (msg.what) {
                // Posted 15 seconds after a network delete request; removing the rest drops any
                // other pending timeouts.
                case 11:
                    hd.removeMessages(11);
                    UIToolKit.showToastShort(context, "删除云记事本网络超时");
                    break;
                // Cases 1 and -1 cancel the pending timeout so its toast does not follow a reply;
                // case 0 does not.
                case 1:
                    hd.removeMessages(11);
                    delete((NotePadBean) msg.obj);
                    break;
                case 0:
                    update((NotePadBean) msg.obj);
                    break;
                case -1:
                    hd.removeMessages(11);
                    UIToolKit.showToastShort(context, "删除失败！");
                    break;

            }
        }

    };
    /**网络端删除*/
    @Override
    public void onNotePadDel(int result, int msgType, int msgId, long date) {
        Logger.w("onNotePadDel get result:" + result + ",msgId:" + msgId
                + ",date:" + date);
        // A result of 0 means the server deleted the note; the local row is found by msgId.
        if (result == 0) {
            List<NotePadBean> blist = MyApp.db.findAllByWhere(NotePadBean.class,"msgId==" + msgId);
            if (blist.size() > 0) {
                final NotePadBean bean = blist.get(0);
                if(bean != null){
                    Logger.i("onNotePadDel del bean:" + bean.getId());
                    // The row is posted before it is deleted from the database; the handler
                    // matches on its msgId and id, not on the database.
                    hd.obtainMessage(1, bean).sendToTarget();
                    MyApp.db.deleteById(NotePadBean.class, bean.getId() + "");
                }else{
                    Logger.d("onNotePadDel bean is null.");
                }
            }else{
                Logger.d("onNotePadDel bean list size is zero.");
                // With no matching row the timeout is cancelled but no list change is posted.
                hd.removeMessages(11);
            }
        } else {
            Logger.i("onNotePadDel fail.");
            hd.sendEmptyMessage(-1);
        }
    }
    /**
     * Removes from data the first entry matching bean and rebuilds the list. A draft (localStatus
     * false and msgId <= 0) matches only by id, and only when that id is >= 0; any other note
     * matches by msgId or id. Example: a synced note with msgId 42 and id 7 removes the first
     * entry having msgId 42 or id 7.
     */
    public void delete(NotePadBean bean) {
        if(bean != null){
            boolean isExist = false;
            int index = 0;
            int len = data.size();
            for(int i=0; i<len; i++){
                NotePadBean s = data.get(i);
                if(bean.getLocalStatus() == false && bean.getMsgId() <= 0){
                    if (bean.getId() >= 0) {
                        if (bean.getId() == s.getId()) {
                            Logger.w("darf,id is equ.");
                            isExist = true;
                            index = i;
                            break;
                        }
                    }
                }else{
                    if(s.getMsgId() == bean.getMsgId() || bean.getId() == s.getId()){
                        isExist = true;
                        index = i;
                        break;
                    }
                }
            }
            // With no match data is unchanged, but the list is still rebuilt.
            if (isExist == true) {
                data.remove(index);
            }

        }else{
            Logger.e("delete bean is null.");
        }
        isTips=false;
        buildData();
    }
    /**
     * Merges bean into data using the same matching rule as delete: title, content, dates, status,
     * remark, type and msgId are copied onto the existing entry in place, and its id is kept.
     */
    public void update(NotePadBean bean) {
        if(bean != null){
            Logger.w("update:" + TaxLoader.superToString(bean));
            boolean isExist = false;

            for(NotePadBean b : data){
                if(bean.getLocalStatus() == false && bean.getMsgId() <= 0){
                    if (bean.getId() >= 0) {
                        if (bean.getId() == b.getId()) {
                            Logger.w("darf,id is equ.");
                            b.setTitle(bean.getTitle());
                            b.setLastDate(bean.getLastDate());
                            b.setContent(bean.getContent());
                            b.setLocalStatus(bean.getLocalStatus());
                            b.setRemark(bean.getRemark());
                            b.setType(bean.getType());
                            b.setMsgId(bean.getMsgId());
                            isExist = true;
                            break;
                        }
                    }
                }else{
                    if(bean.getMsgId() == b.getMsgId() || bean.getId() == b.getId()){
                        Logger.w("msgId is equ.");
                        b.setTitle(bean.getTitle());
                        b.setLocalStatus(bean.getLocalStatus());
                        b.setLastDate(bean.getLastDate());
                        b.setContent(bean.getContent());
                        b.setRemark(bean.getRemark());
                        b.setType(bean.getType());
                        b.setMsgId(bean.getMsgId());
                        isExist = true;
                        break;
                    }
                }
            }
            if(isExist == false){
                Logger.w("can't find the bean in mem,add new.");
                // An unmatched note goes to the end; buildData then sorts it into place.
                data.add(bean);
            }
        }else{
            Logger.e("update bean is null.");
        }
        isTips=false;
        buildData();

    }
    /**
     * 编辑结果回调，成功时按 packId 从本地库取出记事并刷新列表
     * @param result
     *            服务器返回的结果，0 表示成功
     * @param packId
     *            本地记事的 id
     * @param eType
     *            编辑请求的类型
     * @param msgType
     *            消息类型
     * @param msgId
     *            此事件在服务器的标识
     * @param date
     *            服务器给出的时间戳
     *            */
    @Override
    public void onNotePadEdit(int result, int packId, int eType, int msgType,
                              int msgId, long date) {
        Logger.e("onNotePadEdit get result:" + result + ",msgId:" + msgId
                + ",date:" + date + ",eType:" + eType + ",msgType:" + msgType);
        if(result == 0){
            // Reads the note back by its local id, so update gets the row as stored after the edit
            // rather than the copy the editor returned.
            List<NotePadBean> notePadList = MyApp.db.findAllByWhere(NotePadBean.class,"id = " + packId);
            if(notePadList.size() > 0 ){
                hd.obtainMessage(0, notePadList.get(0)).sendToTarget();
            }
        }

    }

    /**
     * A note from the server's update list (getUpdate) replaces the stored note with its msgId, or
     * is added; etype 2 removes it. The list follows through the handler.
     */
    @Override
    public void onNoteUpdate(int etype, long date, NotePadBean noteBean) {
        String where = "msgId==" + noteBean.getMsgId();
        List<NotePadBean> stored = MyApp.db.findAllByWhere(NotePadBean.class, where);
        // A delete posts the previously stored row only if one existed; an unknown msgId is just
        // removed from the database.
        if (etype == LXProtocol_NotePadEdit.TYPE_DEL) {
            MyApp.db.deleteByWhere(NotePadBean.class, where);
            if (stored.size() > 0) {
                hd.obtainMessage(1, stored.get(0)).sendToTarget();
            }
            return;
        }
        if (stored.size() > 0) {
            MyApp.db.update(noteBean, where);
        } else {
            MyApp.db.save(noteBean);
        }
        // Re-reads by msgId so the handler receives the row as stored, which is what delete and
        // update match against.
        hd.obtainMessage(0, MyApp.db.findAllByWhere(NotePadBean.class, where).get(0)).sendToTarget();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE){
            try{
                NotePadBean bean = (NotePadBean)data.getSerializableExtra("data");
                if(bean != null){
                    // resultCode 0, the value of Activity.RESULT_CANCELED, applies the returned
                    // note as an update; any other code deletes it. A result with no intent throws
                    // inside the try and is only printed.
                    if(resultCode == 0){
                        update(bean);
                    }else{
                        exeDelete(bean);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    public void exeDelete(final NotePadBean bean){
        // A draft that never reached the server is removed from the database and the list at once,
        // with no request sent.
        if(bean.getLocalStatus() == false && bean.getMsgId() <= 0){
            MyApp.db.delete(bean);
            hd.obtainMessage(1, bean).sendToTarget();
        }else{
            // When checkNet reports no network, nothing is deleted; otherwise the request is sent
            // and a timeout is scheduled 15000 ms ahead, which the delete reply cancels.
            if(UIToolKit.checkNet(context, false)){
                app.notePadBus.edit.DeleteNotePad(bean);
                hd.sendEmptyMessageDelayed(11, 1000L * 15);
            }
        }
    }
}
