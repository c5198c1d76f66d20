/*
 * Builds the rows of a call-meeting chat list from CircleMessage objects. The four-argument
 * constructor takes the loaded messages, fills in sender names from the member database and
 * appends each one to `list`. It also records in the parallel `timeable` list whether that row
 * shows a time header. getView picks a layout first by message type (text, voice, picture, file,
 * location, card, tip) and then by message state or tag, and most branches inflate a new row on
 * every call. Transfer progress and results are read from shared maps keyed by file name or hash.
 * When a row finds a finished or failed transfer, it persists the new state through
 * saveCurrentMessageState and posts a redraw to mHandler, so the next pass draws the row in its
 * new form. Voice playback runs through RecordToFile, whose callbacks update playlist_map and
 * redraw the list. Many actions dereference the static CallMeeting.chatAct, so that activity has
 * to exist while those rows are shown or tapped.
 */
package cn.beldano.enterprise.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.beldano.enterprise.activity.CallMeeting;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.data.PersonalInfor;
import cn.beldano.um3.data.circle.CircleMemberDB;
import cn.beldano.um3.data.circle.CircleMessage;
import cn.beldano.um3.data.message.CircleMessagesDB;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.FileStoreToolkit;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.MobileToolKit;
import cn.beldano.um3.toolKits.PersonalCardToolKit;
import cn.beldano.um3.toolKits.PictureToolKit;
import cn.beldano.um3.toolKits.RecordToFile;
import cn.beldano.um3.toolKits.StringToolKit;
import cn.beldano.um3.toolKits.TransFile;
import cn.beldano.um3.toolKits.UIToolKit;
import cn.beldano.um3.ui.Personal_Card;
import cn.beldano.um3.ui.message.IconViewActivity;
import cn.beldano.um3.ui.message.LocationFromGaodeMap;
import cn.beldano.um3.ui.view.BasePanel;
import cn.beldano.um3.ui.view.CircleChatItem;
import cn.beldano.um3.ui.view.IconPanel;
import cn.beldano.umlx.ui.LXMultiCard;
import cn.beldano.umlx.utils.MultiCardUtils;
import cn.beldano.umlxe.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Building it with the four-argument constructor also publishes the instance through the static
 * circleChatAdapter field, so code elsewhere can reach the most recently built adapter.
 */
public class CallMeetingAdapter extends BaseAdapter {
    public static final int TYPE_NORMAL_MSG = 0;
    public static final int TYPE_QUIT_MSG = 1;
    public static final int TYPE_APPLY_MSG = 2;
    public static final int TYPE_CANCEL_MSG = 3;
    public static final int TYPE_ENORMAL_MSG = 4;
    public static final int TYPE_EDIT_MEMBER = 5;

    private  Context context;
    private  LayoutInflater inflater;
    /**
     * Animation of the voice bubble most recently drawn as playing. setVoiceTag and
     * setFromVoiceTag overwrite it, so only one row's animation is tracked at a time, and mHandler
     * starts or stops whichever one is stored here.
     */
    private AnimationDrawable frameanim;
    /**
     * Holds the latest instance built with the four-argument constructor; the one-argument
     * constructor leaves it untouched.
     */
    public static CallMeetingAdapter circleChatAdapter;
    public static boolean PersonalCardSaveFlag = false;
    /**
     * Percent strings and result codes (1 success, -1 failure) for picture transfers, keyed by
     * picture content or hash. The picture branches of getView and reSendImage read these
     * adapter-level maps, while voice and file rows read the same-named maps on MyApp.myApp.
     */
    public HashMap<String, String> upfileStatus = new HashMap<String, String>();
    public HashMap<String, String> downfileStatus = new HashMap<String, String>();
    public HashMap<String, Integer> upfileOk = new HashMap<String, Integer>();
    public HashMap<String, Integer> downfileOk = new HashMap<String, Integer>();
    /**
     * fileEvent is handed to picture downloads and file_fileEvent to file downloads; voice
     * re-receives use the activity's file_downFileEvent instead.
     */
    private TransFile.EventHandler fileEvent,file_fileEvent;
    /**
     * Maps a voice file path to whether it is playing. onPlay clears the map before adding its
     * path, so at most one path is true, and getView treats a missing entry the same as false.
     */
    public HashMap<String,Boolean> playlist_map = new HashMap<String,Boolean>();
    private long lastmsgtime;
    /**
     * Position of the row whose playback was last started by a tap.
     */
    private int selectpos;

    /**
     * list and timeable run in parallel: timeable.get(i) says whether row i shows its date header.
     * setTimeable keeps both the same length, and getView indexes timeable by position, so
     * anything that adds to list directly must add to timeable as well.
     */
    public List<Object> list = new ArrayList<Object>();
    public List<Boolean> timeable = new ArrayList<Boolean>();
    private  CircleMemberDB circleDB;
    /**
     * Own user id, read once in the four-argument constructor and used for the own avatar and own
     * card on outgoing rows; it stays 0 with the one-argument constructor.
     */
    private int umid = 0;
    /**
     * Hour and minute part of each row header; getView joins it after the day part from
     * StringToolKit.getDayStyle.
     */
    private SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
    /**
     * Created with no Looper argument, so it runs on the thread that built the adapter. Playback
     * callbacks and getView post here rather than redrawing inline. what 0 redraws; 1 starts the
     * tracked voice animation; 2 redraws, hides the speaker-mode bar and stops the animation.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                CallMeetingAdapter.this.notifyDataSetChanged();
                break;
            case 1:
                // Sent 100 ms after a playing bubble is drawn. The isRunning check keeps repeated
                // redraws from restarting an animation that is already going.
                if(frameanim!=null&&!frameanim.isRunning()){
                    frameanim.start();
                }
                break;
            case 2:
                // Sent by onStop. The redraw turns the stopped bubble back to idle, and the
                // activity's speaker-mode bar, shown by setSpeakerViewShow, is hidden again.
                CallMeetingAdapter.this.notifyDataSetChanged();
                if(CallMeeting.chatAct!=null){
                    if(CallMeeting.chatAct.speakLineLayout.getVisibility()==View.VISIBLE)
                        CallMeeting.chatAct.speakLineLayout.setVisibility(View.GONE);
                }
                if(frameanim!=null&&frameanim.isRunning()){
                     frameanim.stop();
                }
                break;
            }
        };
    };

    // 语音播放状态回调
    RecordToFile.EventHandler eh_play = new RecordToFile.EventHandler() {
        @Override
        public void onStop(String filepath) {
            Logger.i("messageadapter", "onStop(String filepath :" + filepath);
            // Marks the path false rather than removing it; getView reads false and a missing
            // entry alike as not playing.
            playlist_map.put(filepath, false);
            mHandler.obtainMessage(2).sendToTarget();
        }

        @Override
        public void onPlay(String filepath) {
            Logger.i("messageadapter", "onPlay filepath :" + filepath);
            // Clearing first leaves the new path as the only one marked true, so a bubble that was
            // playing returns to idle on the redraw.
            playlist_map.clear();
            playlist_map.put(filepath, true);
            mHandler.obtainMessage(0).sendToTarget();
        }
    };

    /**
     * Sets only the context. inflater, circleDB, both event handlers and umid keep their defaults,
     * and every getView branch except text rows inflates through the inflater field.
     */
    public CallMeetingAdapter(Context context){
        this.context=context;
    }

    /**
     * Expects every item of chatList to be a CircleMessage, in display order; each item is cast
     * and appended to list by reference, so later changes to those objects show in the adapter.
     * Both event handlers are kept for the download buttons that getView wires up.
     */
    public CallMeetingAdapter(Context context, List<Object> chatList, TransFile.EventHandler fileEvent, TransFile.EventHandler downFileEvent){
    	CallMeetingAdapter.circleChatAdapter = this;
        this.context=context;
        this.fileEvent=fileEvent;
        this.file_fileEvent=downFileEvent;
        umid = DataManager.getInstance().mySelf().UMId();
        circleDB=new CircleMemberDB(context);
        if(inflater==null)inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // An exception at any point, such as a failed database open or an item that is not a
        // CircleMessage, is swallowed; list then holds only the messages processed before the
        // failure.
        try{
            circleDB.open();
            // 处理时间
            long currenttime = System.currentTimeMillis();
            CircleMessage circleMessage;
            for (int i = 0; i < chatList.size(); i++) {
            	circleMessage = (CircleMessage)chatList.get(i);
                // Example: a message sent at 10:00:00 that is still in state 0 when loaded at
                // 10:01:30 is 90 000 ms old, so it is moved to state 2. The change is made on the
                // in-memory object only; no database write happens here.
                if (currenttime - circleMessage.getMsgdate() > 60000
                        && circleMessage.getMsgstate() == 0) {
                    // 超过1分钟仍为状态0的消息，改为状态2
                	circleMessage.setMsgstate(2);
                }
                // Looked up per message by sender id and circle. A blank result makes text rows
                // fall back to the default photo and the numeric sender id.
                String name = circleDB.queryMemberNameByUmid(circleMessage.getUmid(),circleMessage.getCircleid());
                circleMessage.setName(name);
                setTimeable(circleMessage);
            }
            circleDB.close();
        }catch(Exception err){
        }
    }

    /**
     * Appends the message and decides its header. The first message always shows the time; each
     * later one shows it only when its timestamp differs from the previous entry in list by more
     * than 60 000 ms. Example: previous message at 12:00:00 and this one at 12:00:45 gives 45 000
     * ms, so no header; at 12:01:30 it gives 90 000 ms and the header is shown.
     */
    private void setTimeable(CircleMessage message) {
        int size =list.size();
        if(size == 0){
            list.add(message);
            timeable.add(true);
        }else if(size>0){
            CircleMessage lastMessage = (CircleMessage)list.get(size-1);
            long nowTime = message.getMsgdate();
            long lastTime = lastMessage.getMsgdate();
            Logger.d("nowTime:"+nowTime+"-lastTime:"+lastTime+"="+(nowTime-lastTime));
            // Math.abs makes an out-of-order timestamp count as a gap just like a forward one.
            if(Math.abs(nowTime-lastTime)>60*1000){
                timeable.add(true);
            }else{
                timeable.add(false);
            }
            list.add(message);
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are inserted above.
        return position;
    }

    /**
     * Switches on msgtype (per the inline comments: 0 text, 1 voice, 2 picture, 3 file, 5
     * location, 6 card, 7 tip), then on msgstate or msgtag. Most branches inflate a fresh row, and
     * convertView comes back unchanged when no branch matches. Several branches also move the
     * state forward: when the progress maps report a result, they persist it and post what 0, and
     * the redraw rebuilds the row through the branch for the new state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CircleMessage msg = (CircleMessage)list.get(position);
        // Both header parts are computed for every row, even when isShowTime keeps the header
        // hidden.
        String time1 = sdf1.format(new Date(msg.getMsgdate()));
        String time0 = StringToolKit.getDayStyle(msg.getMsgdate());
        boolean isShowTime =timeable.get(position);

        switch(msg.getMsgtype()){
        case 0: //文字

            // Tag 0 is a message sent by this user (self layout); tag 1 is a received one (other
            // layout). Any other tag leaves convertView as passed in before the header lookup
            // below.
            switch(msg.getMsgtag()){
            case 0:
                //发送的的消息
                convertView = getView(context,R.layout.circle_chat_self);
                CircleChatItem chatItemSend = new CircleChatItem(convertView,1);
                // Starts with the name-based placeholder, then clears it and uses the cached
                // bitmap when the icon loader already holds one for the own id.
                chatItemSend.selfItem.setIcon(MyApp.myApp.myName);
                int myUmid = DataManager.getInstance().mySelf().UMId();
                Bitmap bm = MyApp.myApp.iconLoader.getIcon(myUmid);
                if(bm!=null){
                    chatItemSend.selfItem.setIcon("");
                    chatItemSend.selfItem.iconPanel.icon.setBackgroundDrawable(new BitmapDrawable(bm));
                }
                // umid is the field read in the constructor, the same id as myUmid above, so
                // tapping the own avatar opens the own card.
                setIconListener(umid,chatItemSend.selfItem.iconPanel.icon, msg);
                chatItemSend.selfItem.m_text.append(MyApp.myApp.appendExpression(msg.getContent()));
                chatItemSend.setStatus(msg.getMsgstate());
                UIToolKit.AutoLink(chatItemSend.selfItem.m_text);
                break;
            case 1:
                convertView = getView(context,R.layout.circle_chat_other);
                CircleChatItem chatItemReceive = new CircleChatItem(convertView,2);
                String senderName = msg.getName();
                // With no stored sender name, the row shows the default photo and the numeric
                // sender id as the name, and the icon loader is not consulted at all.
                if(StringToolKit.isBlank(senderName)){
                	chatItemReceive.otherItem.iconPanel.setIcon(R.drawable.contact_photo);
                	chatItemReceive.setName(msg.getUmid()+"");
                }else{
                    chatItemReceive.setName(senderName);
                    Bitmap bitMap = MyApp.myApp.iconLoader.getIcon(msg.getUmid());
                    if(bitMap!=null){
                    	chatItemReceive.setIcon(bitMap);
                    }else{
                    	chatItemReceive.setIcon(senderName);
                    }
                }
                //发送方头像点击监听
                setSenderIconListener(msg,chatItemReceive.otherItem.iconPanel.icon);
                //设置text信息
                chatItemReceive.otherItem.o_text.append(MyApp.myApp.appendExpression(msg.getContent()));
                UIToolKit.AutoLink(chatItemReceive.otherItem.o_text);
                break;
            }
            // Text rows toggle the header here directly. Every other branch does it through its
            // panel's setTime or setDate(boolean).
            FrameLayout line_framLayout = (FrameLayout) convertView.findViewById(R.id.line);
            // 显示时间
            if (isShowTime) {
                TextView date = (TextView) convertView.findViewById(R.id.chat_time);
                date.setText(time0 + " " + time1);
                line_framLayout.setVisibility(View.VISIBLE);
            } else {
                line_framLayout.setVisibility(View.GONE);
            }
            break;
        case 1://语音
            // remark is a colon-separated record; fields it does not supply keep these defaults,
            // and fields past the sixth are dropped. Example: remark "p:3KB" gives
            // {"p","3KB","","","",""}. Received voice rows read field 4 for the shown duration and
            // field 5 for the download result key.
            String[] remarkArr=new String[]{"","0B","","","",""};

            if (msg.getRemark()!=null) {
                String[] tempArr = msg.getRemark().split(":");
                for (int i = 0; i < tempArr.length; i++) {
                    if(remarkArr.length>i) remarkArr[i] = tempArr[i];
                }
            }
            Logger.O("circleMessage.getMsgstate():"+msg.getMsgstate());
            // Voice states here: -1 upload failed, 1 uploading, 2 uploaded, 3 and 4 downloading, 5
            // download failed, 6 downloaded. States -1 to 2 use the outgoing layout and 3 to 6 the
            // incoming one. The outgoing states index remark fields 2 and 3 directly, so they need
            // a remark with at least four fields.
            switch (msg.getMsgstate()) {
            case -1:
                convertView = inflater.inflate(R.layout.item_file_voice_to, null);
                SendVoiceMessage voicemessage0 = new SendVoiceMessage(convertView);
                voicemessage0.setDuringTime(msg.getRemark().split(":")[2]);
                voicemessage0.setTime(time0 + " " + time1);
                voicemessage0.setTime(isShowTime);
                voicemessage0.icon.setIcon(MyApp.myApp.myName);
                voicemessage0.setLevel("发送失败");
                voicemessage0.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
                // Retry: marks the message uploading (1) and drops any stale result for its key
                // from MyApp.myApp.upfileOk; without that removal, the redrawn state-1 row would
                // read -1 again and fall straight back to failed. It then restores the duration on
                // the activity and restarts the upload of the local file under the same key.
                voicemessage0.level.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        saveCurrentMessageState(msg,1);
                        String vmd5 = msg.getRemark().split(":")[3];
                        MyApp.myApp.upfileOk.remove(vmd5);
                        mHandler.obtainMessage(0).sendToTarget();
                        try {
                            String during = msg.getRemark().split(":")[2];
                            Logger.O("during:" + during);
                            // A parse failure only skips updating voice_during; the upload below
                            // still starts.
                            CallMeeting.chatAct.voice_during = Integer.parseInt(during);
                        }catch(Exception err){
                            err.printStackTrace();
                        }
                        CallMeeting.chatAct.VoiceMessage_upload(msg.getLocalpath(),vmd5);
                   }
                });
                setIconListener(umid, voicemessage0.icon.icon, msg);
                setIcon(voicemessage0.icon, umid);
                boolean isplay0=false;
                // playlist_map stores Boolean, so the null check keeps a missing entry from being
                // unboxed.
                if(playlist_map.get(msg.getLocalpath())!=null) isplay0=playlist_map.get(msg.getLocalpath());
                // Snapshot taken at draw time. playAudioOrStop stops playback only if this row was
                // marked playing when last drawn, so tapping another row while audio runs does
                // nothing.
                final boolean isplay00=isplay0;
                voicemessage0.setVoiceTag(isplay0);
                voicemessage0.content_linelayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String localpath = msg.getLocalpath();
                        File file = new File(msg.getLocalpath());
                        if (!file.exists()) {
                            UIToolKit.showToastShort(context, "文件不存在");
                        } else {
                            playAudioOrStop(localpath, position, isplay00);
                        }
                    }
                });
                voicemessage0.content_linelayout.setOnLongClickListener(null);
                break;
            case 1:
                convertView = inflater.inflate(R.layout.item_file_voice_to, null);
                SendVoiceMessage voicemessage = new SendVoiceMessage(convertView);
                voicemessage.setDuringTime(msg.getRemark().split(":")[2]);
                voicemessage.setTime(time0 + " " + time1);
                voicemessage.setTime(isShowTime);
                voicemessage.icon.setIcon(MyApp.myApp.myName, position);
                voicemessage.setLevel(false);
                setIconListener(umid, voicemessage.icon.icon, msg);
                setIcon(voicemessage.icon, umid);
                boolean isplay=false;
                if(playlist_map.get(msg.getLocalpath())!=null) isplay=playlist_map.get(msg.getLocalpath());
                final boolean isplay01=isplay;
                voicemessage.setVoiceTag(isplay);
                voicemessage.content_linelayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String localpath = msg.getLocalpath();
                        File file = new File(msg.getLocalpath());
                        if(!file.exists()){
                             UIToolKit.showToastShort(context,"文件不存在");
                         }else{
                            playAudioOrStop(localpath, position, isplay01);
                         }
                    }
                });
                // Upload progress for key vmd5 is shown as a percent, with "0.0%" when no progress
                // has been recorded yet.
                int issendOk=0;
                String vmd5 = msg.getRemark().split(":")[3];
                try {
                    String level = MyApp.myApp.upfileStatus.get(vmd5);
                    voicemessage.setLevel(true);
                    if(level!=null){
                        voicemessage.setLevel(level+"%");
                     }else{
                        voicemessage.setLevel("0.0%");
                     }
                }catch(Exception err){
                    err.printStackTrace();
                }
                Logger.O("circleMessage.getContent():"+vmd5);
                try{
                      // A recorded result moves the message out of state 1: 1 saves state 2 and -1
                      // saves state -1, and both post a redraw. With no entry the row stays in
                      // state 1 and is checked again on the next redraw.
                      if(MyApp.myApp.upfileOk.get(vmd5)!=null) issendOk = MyApp.myApp.upfileOk.get(vmd5);
                      if(issendOk==1){
                         saveCurrentMessageState(msg, 2);
                         mHandler.obtainMessage(0).sendToTarget();
                     }else if(issendOk==-1){
                         saveCurrentMessageState(msg, -1);
                         mHandler.obtainMessage(0).sendToTarget();
                     }
                 }catch(Exception err){
                     err.printStackTrace();
                 }
                voicemessage.content_linelayout.setOnLongClickListener(null);
                break;
            // Uploaded voice: the same outgoing bubble without the progress panel; a tap plays or
            // stops it.
            case 2:
                convertView = inflater.inflate(R.layout.item_file_voice_to, null);
                SendVoiceMessage voicemessage2 = new SendVoiceMessage(convertView);
                voicemessage2.setDuringTime(msg.getRemark().split(":")[2]);
                voicemessage2.setTime(time0 + " " + time1);
                voicemessage2.setTime(isShowTime);
                voicemessage2.icon.setIcon(MyApp.myApp.myName, position);
                voicemessage2.setLevel(false);
                setIconListener(umid, voicemessage2.icon.icon, msg);
                setIcon(voicemessage2.icon, umid);
                boolean isplay2=false;
                if(playlist_map.get(msg.getLocalpath())!=null) isplay2=playlist_map.get(msg.getLocalpath());
                final boolean isplay02=isplay2;
                voicemessage2.setVoiceTag(isplay2);
                voicemessage2.content_linelayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String localpath = msg.getLocalpath();
                        File file = new File(msg.getLocalpath());
                        if(!file.exists()){
                             UIToolKit.showToastShort(context,"文件不存在");
                         }else{
                             playAudioOrStop(localpath,position,isplay02);
                         }

                    }
                });
                voicemessage2.content_linelayout.setOnLongClickListener(null);
                break;
            // States 3 and 4 share one row. It shows download progress and, once downfileOk has a
            // result under field 5, saves state 6 on success or 5 on failure.
            case 3:
            case 4:
                convertView = inflater.inflate(R.layout.item_file_voice_from, null);
                SendVoiceMessage voicemessage_from = new SendVoiceMessage(convertView);
                voicemessage_from.setDuringTime(remarkArr[4]);
                voicemessage_from.setTime(time0 + " " + time1);
                voicemessage_from.setTime(isShowTime);
                voicemessage_from.setLevel(false);
                try{
                    String level = MyApp.myApp.downfileStatus.get(remarkArr[4]);
                    voicemessage_from.setLevel(true);
                    if(level!=null){
                        voicemessage_from.setLevel(level+"%");
                     }else{
                        voicemessage_from.setLevel("0.0%");
                     }
                 }catch (Exception err){err.printStackTrace();}
                setSenderIconListener(msg, voicemessage_from.icon.icon);
                setSenderIcon(voicemessage_from.icon,msg.getName(), msg.getUmid(), position);
                //设置接收状态信息
                try{
                    // Unboxing a missing entry throws NullPointerException, and the catch treats
                    // that as no result yet.
                    int fileStatus=MyApp.myApp.downfileOk.get(remarkArr[5]);
                    if(fileStatus==1){//接收ok了
                        voicemessage_from.setLevel(true);
                        voicemessage_from.setLevel("接收完成");
                        saveCurrentMessageState(msg, 6);
                        mHandler.obtainMessage(0).sendToTarget();
                    }else if(fileStatus==-1){//接收失败
                         saveCurrentMessageState(msg,5);
                        mHandler.obtainMessage(0).sendToTarget();
                    }
                }catch(Exception err){
                    Logger.i("接收状态未更新");
                 }
                boolean isplay3=false;
                if(playlist_map.get(msg.getLocalpath())!=null) isplay3=playlist_map.get(msg.getLocalpath());
                voicemessage_from.setFromVoiceTag(isplay3);
                // A tap on a downloading voice row first needs external storage and an existing
                // local file. It then starts a new download through reReceiveVoiceFile only when
                // no progress is recorded under field 5.
                voicemessage_from.content_linelayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!MobileToolKit.isSDCardEnable()){
                            UIToolKit.showToastShort(context,"SD卡不存在或者不可用，文件不存在");
                        } else{
                            File file = new File(msg.getLocalpath());
                            if(!file.exists()){
                                UIToolKit.showToastShort(context,"文件不存在");
                             }else{
                                //重新接收
                                UIToolKit.showToastShort(context,"正在接收中,请稍候...");
                                 String level = MyApp.myApp.downfileStatus.get(remarkArr[5]);
                                 if(level==null)reReceiveVoiceFile(msg);
                             }
                        }
                    }
                });
                voicemessage_from.content_linelayout.setOnLongClickListener(null);
                break;
            // The whole row is clickable. A retry runs only when checkNetAndSdCard() returns
            // false, that is when the network state is 2, and reReceiveVoiceFile then moves the
            // message back to state 4.
            case 5:
                convertView = inflater.inflate(R.layout.item_file_voice_from, null);
                SendVoiceMessage voicemessage_from5 = new SendVoiceMessage(convertView);
                voicemessage_from5.setDuringTime(remarkArr[4]);
                voicemessage_from5.setTime(time0 + " " + time1);
                voicemessage_from5.setTime(isShowTime);
                voicemessage_from5.setLevel(true);
                voicemessage_from5.setLevel("接收失败");
                voicemessage_from5.level.append(Html.fromHtml("<br/><u>点击重收</u>"));
                setSenderIconListener(msg, voicemessage_from5.icon.icon);
                setSenderIcon(voicemessage_from5.icon,msg.getName(), msg.getUmid(), position);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!checkNetAndSdCard()){
                            // 提示可重新接收
                            voicemessage_from5.setLevel("重新接收...");
                            reReceiveVoiceFile(msg);
                        }
                    }
                });
                convertView.setOnLongClickListener(null);
                break;
            case 6:
                convertView = inflater.inflate(R.layout.item_file_voice_from, null);
                SendVoiceMessage voicemessage_from6 = new SendVoiceMessage(convertView);
                voicemessage_from6.setDuringTime(remarkArr[4]);
                voicemessage_from6.setTime(time0 + " " + time1);
                voicemessage_from6.setTime(isShowTime);
                voicemessage_from6.setLevel(true);
                voicemessage_from6.setLevel("接收成功");
                setSenderIconListener(msg, voicemessage_from6.icon.icon);
                setSenderIcon(voicemessage_from6.icon,msg.getName(), msg.getUmid(), position);
                boolean isplay6=false;
                if(playlist_map.get(msg.getLocalpath())!=null) isplay6=playlist_map.get(msg.getLocalpath());
                final boolean isplay06=isplay6;
                voicemessage_from6.setFromVoiceTag(isplay6);
                voicemessage_from6.content_linelayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String localpath = msg.getLocalpath();
                        File file = new File(msg.getLocalpath());
                        if(!file.exists()){
                             UIToolKit.showToastShort(context,"文件不存在");
                         }else{
                            playAudioOrStop(localpath, position, isplay06);
                         }
                    }
                });
                // 实时播放时自动播放最新收到的语音
                if(CallMeeting.chatAct!=null&&CallMeeting.chatAct.isRealtimePlay&&getCount()>CallMeeting.chatAct.realTimePlayCount
                        &&position==getCount()-1) {
                    autoPlay(msg.getLocalpath());
                    CallMeeting.chatAct.realTimePlayCount=getCount();
                }
                voicemessage_from6.content_linelayout.setOnLongClickListener(null);
                break;
            }
            break;
        // States 1 (own location, address from content) and 3 (received, address from key0) get a
        // clickable row. Both read latitude and longitude from remark fields 0 and 1.
        case 5: // 位置
        	switch (msg.getMsgstate()) {
			   case 1:
				   convertView = inflater.inflate(R.layout.item_location_to, null);
		           SendLocation tolocation = new SendLocation(convertView);
		           tolocation.setTime(time0 + " " + time1);
		           tolocation.setTime(isShowTime);
		           tolocation.icon.setIcon(MyApp.myApp.myName, position);
		           tolocation.setAddressinfor(msg.getContent());
		           setIconListener(umid, tolocation.icon.icon, msg);
		           setIcon(tolocation.icon, umid);
		           
		           // The coordinates are parsed only when the row is tapped, so a malformed remark
		           // surfaces as an exception at click time, not while drawing.
		           convertView.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    Intent lbs=new Intent(context, LocationFromGaodeMap.class);
		                    double latitude=Double.parseDouble(msg.getRemark().split(":")[0]);
		                    double longitude=Double.parseDouble(msg.getRemark().split(":")[1]);
		                    Logger.O("longitude:"+longitude+" latitude:"+latitude);
		                    // These extra keys have to match, character for character, the ones
		                    // LocationFromGaodeMap reads.
		                    lbs.putExtra("Latitude", latitude);
		                    lbs.putExtra("Lontitude", longitude);
		                    lbs.putExtra("addressinfor", msg.getContent());
		                    lbs.putExtra("isfrom_adapter_item", true);
		                    context.startActivity(lbs);		
		                }
		            });
		           convertView.setOnLongClickListener(null);
			      break;
			   case 3:
				   convertView = inflater.inflate(R.layout.item_location_from, null);
		           SendLocation fromlocation = new SendLocation(convertView);
		           fromlocation.setTime(time0 + " " + time1);
		           fromlocation.setTime(isShowTime);
		           fromlocation.setAddressinfor(msg.getKey0());
		           setSenderIconListener(msg, fromlocation.icon.icon);
		           setSenderIcon(fromlocation.icon,msg.getName(), msg.getUmid(), position);
		           convertView.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    Intent lbs=new Intent(context, LocationFromGaodeMap.class);
		                    double latitude=Double.parseDouble(msg.getRemark().split(":")[0]);
		                    double longitude=Double.parseDouble(msg.getRemark().split(":")[1]);
		                    Logger.O("longitude:"+longitude+" latitude:"+latitude);
		                    lbs.putExtra("Latitude", latitude);
		                    lbs.putExtra("Lontitude", longitude);
		                    lbs.putExtra("addressinfor", msg.getKey0());
		                    lbs.putExtra("isfrom_adapter_item", true);
		                    context.startActivity(lbs);    
		                }
		            });
		           convertView.setOnLongClickListener(null);
			          break;
			   case 6:
                   convertView = inflater.inflate(R.layout.item_file_voice_from, null);
			      break;
            }
            break;
        // Picture states: -1, 1 and 2 are outgoing (failed, uploading, sent); 3, 4, 6 and 8 are
        // incoming (offered, downloading, received, cancelled). Outgoing rows find the thumbnail
        // by content; received rows find it by the hash in remark field 4.
        case 2:// 图片
        	switch (msg.getMsgstate()) {
			   case -1:
				   convertView = inflater.inflate(R.layout.item_file_image_to, null);
		           sendPic sp0 = new sendPic(convertView);
		           // The thumbnail is looked up by content; the result is null when none is
		           // stored, and the row then shows the generic file background.
		           Bitmap filePic = FileUtils.getUMPicShort(msg.getContent());
		           sp0.icon.setIcon(MyApp.myApp.myName, position);
		           setIconListener(umid, sp0.icon.icon, msg);
		           setIcon(sp0.icon, umid);
		           sp0.setSize(0);
		           String remark0 = msg.getRemark();
		           // With a remark present, the size text is field 1 from FileUtils.getExtraInfos;
		           // otherwise the size is computed from the thumbnail's encoded bytes.
		           if (StringToolKit.notBlank(remark0)) {
		               sp0.sizeTv.setText(FileUtils.getExtraInfos(remark0).get(1));
		           } else {
		               int len = PictureToolKit.bitmap2Bytes(filePic).length;
		               sp0.setSize(len);
		           }
		           sp0.setLevel(true);
		           sp0.setLevel("发送失败");
		           sp0.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
		           sp0.level.setOnClickListener(new View.OnClickListener() {

		               @Override
		               public void onClick(View v) {
		                   // The retry goes through reSendImage, which checks the network state
		                   // before changing anything.
		                   reSendImage(msg, umid);
		               }

		           });
		           if (filePic != null) {
		               sp0.setPicture(filePic);
		           } else {
		               sp0.picTv.setBackgroundResource(R.drawable.file_normal);
		               sp0.setSize(0);
		           }
		           sp0.picTv.setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
		                   // The full image is opened from the umcall/um_temp folder on external
		                   // storage, joined with content as the file name.
		                   String pathStr = Environment.getExternalStorageDirectory() + "/umcall/um_temp/";
		                   Intent next = new Intent(context, IconViewActivity.class);
		                   next.putExtra("path", pathStr + msg.getContent());
		                   context.startActivity(next);
		               }
		           });
		           sp0.setTime(time0 + " " + time1);
		           sp0.setTime(isShowTime);
			      break;
			   // Uploading picture. Progress and result come from the adapter's own upfileStatus
			   // and upfileOk maps keyed by content, not from the MyApp.myApp maps.
			   case 1:
				   convertView = inflater.inflate(R.layout.item_file_image_to, null);
		           sendPic sp1 = new sendPic(convertView);
		           sp1.picTv.setBackgroundResource(R.drawable.file_normal);
		           sp1.setTime(time0 + " " + time1);
		           sp1.setTime(isShowTime);

		           try{
		                   String level=upfileStatus.get(msg.getContent());
		                   Logger.O("adapter level:"+level);
		                   sp1.setLevel(true);
		                   if(level!=null){
		                       sp1.setLevel(level+"%");
		                   }else{
		                       sp1.setLevel("0.0%");
		                   }
		           }catch(Exception err){
		             Logger.i("上传状态未更新");
		           }
		           //设置上传状态信息
		           try{
		                   // Unboxing a missing result throws and is logged as not yet updated. A
		                   // result of 1 or -1 saves state 2 or -1, hides the progress panel and
		                   // posts a redraw.
		                   int fileState=upfileOk.get(msg.getContent());
		                   if(fileState==1){//上传文件成功了
		                       saveCurrentMessageState(msg, 2);
		                       sp1.setLevel(false);
		                       mHandler.obtainMessage(0).sendToTarget();
		                   }else if(fileState==-1){//失败
		                       saveCurrentMessageState(msg, -1);
		                       sp1.setLevel(false);
		                       mHandler.obtainMessage(0).sendToTarget();
		                   }
		           }catch(Exception err){
		                   Logger.i("上传结果未更新");
		           }


		           sp1.icon.setIcon(MyApp.myApp.myName, position);
		           setIconListener(umid, sp1.icon.icon, msg);
		           setIcon(sp1.icon, umid);

		           Bitmap filePic1 = FileUtils.getUMPicShort(msg.getContent());
		           Logger.i("检查缩略图");
		           if (filePic1 != null) {
		               Logger.i("缩略图找到");
		               sp1.setPicture(filePic1);
		           }
		           sp1.setSize(0);
		           String remarks = msg.getRemark();
		           if (StringToolKit.notBlank(remarks)) {
		               sp1.sizeTv.setText(FileUtils.getExtraInfos(remarks).get(1));
		               Logger.i("得到文件信息：" + msg.getRemark());
		           } else {
		               int len = PictureToolKit.bitmap2Bytes(filePic1).length;
		               sp1.setSize(len);
		           }
			        break;
			   case 2:
				   convertView = inflater.inflate(R.layout.item_file_image_to, null);
		           sendPic sp2 = new sendPic(convertView);
		           sp2.setLevel(false);
		           sp2.picTv.setBackgroundResource(R.drawable.file_normal);

		           Bitmap filePic2 = FileUtils.getUMPicShort(msg.getContent());
		           Logger.i("检查缩略图");
		           if (filePic2 != null) {
		               Logger.i("缩略图找到");
		               sp2.setPicture(filePic2);
		           }
		           sp2.setSize(0);
		           String remarks2 = msg.getRemark();
		           if (StringToolKit.notBlank(remarks2)) {
		               sp2.sizeTv.setText(FileUtils.getExtraInfos(remarks2).get(1));
		               Logger.i("得到文件信息：" + msg.getRemark());
		           } else {
		               int len = PictureToolKit.bitmap2Bytes(filePic2).length;
		               sp2.setSize(len);
		           }
		           sp2.picTv.setOnClickListener(new View.OnClickListener() {

		               @Override
		               public void onClick(View v) {
		                   // Records on the activity which row opened the viewer.
		                   CallMeeting.position = position;
		                   String pathStr = Environment.getExternalStorageDirectory() + "/umcall/um_temp/";
		                   Intent next = new Intent(context, IconViewActivity.class);
		                   next.putExtra("path", pathStr + msg.getContent());
		                   context.startActivity(next);
		               }
		           });

		           sp2.icon.setIcon(MyApp.myApp.myName, position);
		           setIconListener(umid, sp2.icon.icon, msg);
		           setIcon(sp2.icon, umid);

		           sp2.setTime(time0 + " " + time1);
		           sp2.setTime(isShowTime);
			      break;
			   // Picture offered for download: accept and cancel buttons are shown and the
			   // progress panel is hidden.
			   case 3:
				   convertView = inflater.inflate(R.layout.item_file_image_from, null);
		           getPic gp1 = new getPic(convertView);
		           gp1.setDate(time0 + " " + time1);
		           gp1.setDate(isShowTime);
		           gp1.setTime("");
		           gp1.pic.setBackgroundResource(R.drawable.file_normal);
		           gp1.setButton(true);
		           gp1.setLevel(false);
		           gp1.setSize("0B");
		           final String remark1 = msg.getRemark();
		           if (StringToolKit.notBlank(remark1)) {
		               gp1.setSize(FileUtils.getExtraInfos(remark1).get(1));
		               Logger.i("得到文件信息：" + msg.getRemark());
		           } else {
		               gp1.setSize("0B");
		           }
		           gp1.btn_ok.setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
		                   // Accept goes ahead only when the network state is 2. The transfer id
		                   // is the guid, or the message id as text when the guid is blank; the
		                   // hash is remark field 4 from getExtraInfos, and raw field 0 is passed
		                   // as well.
		                   if (!checkNetAndSdCard(context)) {
		                       // 开始接收，下载文件
		                       String gStr = msg.getGuid();
		                       try {
		                           MyApp.myApp.fileLoader.downloadPic((!StringToolKit.notBlank(gStr)) ? (msg.getMsgid() + "") : gStr,FileUtils.getExtraInfos(remark1).get(4),msg.getRemark().split(":")[0],fileEvent);
		                       } catch (Exception err) {
		                           err.printStackTrace();
		                       }
		                       // State 4 makes the redraw show this row through the downloading
		                       // branch.
		                       saveCurrentMessageState(msg, 4);
		                       mHandler.obtainMessage(0).sendToTarget();
		                  }
		               }
		           });
		           gp1.btn_cancel.setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
		                    // Cancel persists state 8, which draws the row with a cancelled label
		                    // and no buttons.
		                    saveCurrentMessageState(msg, 8);
		                   gp1.setButton(false);
		                   notifyDataSetChanged();
		               }
		           });
		           //发送方头像点击监听
		           setSenderIconListener(msg, gp1.icon.icon);
		           //发送方头像
		           setSenderIcon(gp1.icon,msg.getName(),msg.getUmid(),position);
			      break;
			   // Downloading picture. Progress and result come from the adapter's downfileStatus
			   // and downfileOk, keyed by the hash from remark field 4.
			   case 4:
				   convertView = inflater.inflate(R.layout.item_file_image_from, null);
		           getPic gp4 = new getPic(convertView);
		           gp4.setDate(time0 + " " + time1);
		           gp4.setDate(isShowTime);
		           gp4.setSize("0B");
		           gp4.setTime("");
		           gp4.pic.setBackgroundResource(R.drawable.file_normal);
		           gp4.setButton(false);
		           setIconListener(umid, gp4.icon.icon, msg);
		           //发送方头像点击监听
		           setSenderIconListener(msg, gp4.icon.icon);
		           setSenderIcon(gp4.icon, msg.getName(), msg.getUmid(), position);

		           String remark4 = msg.getRemark();
		           String pmd5=FileUtils.getExtraInfos(remark4).get(4);
		           if (StringToolKit.notBlank(remark4)) {
		               gp4.setSize(FileUtils.getExtraInfos(remark4).get(1));
		               Logger.i("得到文件信息：" + msg.getRemark());
		           } else {
		               gp4.setSize("0B");
		           }
		           //根据文件md5，设置下载状态信息
		           try {
		                   String getLevel = downfileStatus.get(pmd5);
		                   // With no progress entry the row shows a connecting label; once a
		                   // percent is recorded, it shows a receiving label plus the percent.
		                   if (getLevel == null) {
		                       gp4.setTime("正在连接...");
		                       gp4.setLevel(false);
		                   } else {
		                       gp4.setTime("正在接收...");
		                       gp4.setLevel(getLevel + "%");
		                       gp4.setLevel(true);
		                   }
		           } catch (Exception err) {
		                   err.printStackTrace();
		           }
		           try {
		                   // A result of 1 saves state 6 and posts a redraw, so the row is rebuilt
		                   // as a received picture; a missing entry throws and is logged.
		                   int fileStatus = downfileOk.get(pmd5);
		                   if (fileStatus == 1) {//接收ok了
		                       gp4.setSize("0B");
		                       gp4.setTime("接收完成");
		                       gp4.setButton(false);
		                       gp4.setLevel(false);
		                       saveCurrentMessageState(msg, 6);
		                       mHandler.obtainMessage(0).sendToTarget();
		                   }
		           } catch (Exception err) {
		                   Logger.i("接收状态未更新");
		           }
			      break;
			   // Received picture. Both the thumbnail and the full image are found by the hash in
			   // remark field 4, not by content.
			   case 6:
				   String remark6 = msg.getRemark();
				   String pmd5_6=FileUtils.getExtraInfos(remark6).get(4);
				   convertView = inflater.inflate(R.layout.item_file_image_from, null);
		           getPic gp6 = new getPic(convertView);
		           gp6.setButton(false);
		           gp6.setLevel(false);
		           gp6.setDate(time0 + " " + time1);
		           gp6.setDate(isShowTime);
		           gp6.time.setVisibility(View.GONE);
		           gp6.pic.setBackgroundResource(R.drawable.file_normal);
		           gp6.setSize("0B");
		          
		           Bitmap filePic6 = FileUtils.getUMPicShort(pmd5_6);
		           Logger.i("检查缩略图");
		           if (filePic6 != null) {
		               Logger.i("缩略图找到");
		               gp6.setPicture(filePic6);
		           }else{
		             Logger.i(msg.getContent()+"没有缩略图");
		           }
		           gp6.pic.setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
		                   CallMeeting.position = position;
		                   Intent next = new Intent(context, IconViewActivity.class);
		                   // The full-image path is the external temp folder when storage is
		                   // available; otherwise it is the app's inner store file for the hash
		                   // with a .jpg suffix.
		                   if (MobileToolKit.isSDCardEnable()) {
		                       String pathStr = Environment.getExternalStorageDirectory() + "/umcall/um_temp/";
		                       next.putExtra("path", pathStr + pmd5_6);
		                   } else {
		                       next.putExtra("path", FileStoreToolkit.getInnerStoreFile(MyApp.myApp, pmd5_6, ".jpg").getAbsolutePath());
		                   }
		                   context.startActivity(next);
		               }
		           });
		           if (StringToolKit.notBlank(remark6)) {
		               gp6.setSize(FileUtils.getExtraInfos(remark6).get(1));
		               Logger.i("得到文件信息：" + msg.getRemark());
		           } else {
		               //获取文件byte[]
		               int len = PictureToolKit.bitmap2Bytes(filePic6).length;
		               gp6.setSize(StringToolKit.parseBytesUnit(len));
		           }
		           //发送方头像点击监听
		           setSenderIconListener(msg, gp6.icon.icon);
		           //发送方头像
		           setSenderIcon(gp6.icon,msg.getName(),msg.getUmid(),position);
			      break;

			        // Cancelled picture: no buttons and no progress, only the cancelled label and
			        // the sender's avatar.
			        case 8:
			       	 convertView = inflater.inflate(R.layout.item_file_image_from, null);
			            getPic gp8 = new getPic(convertView);
			            gp8.setDate(time0 + " " + time1);
			            gp8.setDate(isShowTime);
			            gp8.setSize("0B");
			            gp8.setTime("已取消接收");
			            gp8.pic.setBackgroundResource(R.drawable.file_normal);
			            gp8.setButton(false);
			            gp8.setLevel(false);

			            final String remark8 = msg.getRemark();
			            if (StringToolKit.notBlank(remark8)) {
			                gp8.setSize(FileUtils.getExtraInfos(remark8).get(1));
			                Logger.i("得到文件信息：" + msg.getRemark());
			            } else {
			                gp8.setSize("0B");
			            }
			            setSenderIconListener(msg, gp8.icon.icon);
			            setSenderIcon(gp8.icon,msg.getName(),msg.getUmid(),position);
			            break;

			    }
        	break;
        // File remark fields: 0 name, 1 size text, 2 date text, 4 transfer key; missing fields
        // keep these defaults. Example: "r.pdf:2MB:d:x:k" gives name r.pdf, size 2MB, date d and
        // key k.
        case 3://文件
        	Logger.i("file status:"+msg.getMsgstate());
        	String[] remarkArrs=new String[]{"","0B","","",""};
            if (msg.getRemark()!=null) {
                String[] tempArr = msg.getRemark().split(":");
                for (int i = 0; i < tempArr.length; i++) {
                    if(remarkArrs.length>i) remarkArrs[i] = tempArr[i];
                }
            }
            switch (msg.getMsgstate()) {
			   case -1:
				   convertView = inflater.inflate(R.layout.item_file_upfile_to, null);
		           sendFile sf = new sendFile(convertView);
		           sf.setTime(time0 + " " + time1);
		           sf.setTime(isShowTime);
		           sf.setFileName(remarkArrs[0]);
		           sf.setFileSize(remarkArrs[1]);
		           sf.setFileStyleIcon(remarkArrs[0]);
		           sf.setLevel("发送失败");
		           sf.level.append(Html.fromHtml("<br/><u>点击重发</u>"));
		           sf.level.setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
		                   // Retry needs the activity and a non-empty local path. It resets to
		                   // state 1, clears the stale result under content so the redraw does not
		                   // read -1 again, and re-uploads with content as the key.
		                   if (CallMeeting.chatAct!=null&&msg.getLocalpath().length() > 0) {
		                       Logger.O("circleMessage.getLocalpath():" + msg.getLocalpath());
		                       saveCurrentMessageState(msg, 1);
		                       MyApp.myApp.upfileOk.remove(msg.getContent());
		                       mHandler.obtainMessage(0).sendToTarget();
		                       CallMeeting.chatAct.file_upload(msg.getLocalpath(), msg.getContent());
		                   } else {
		                       UIToolKit.showToastShort(context, "重发失败");
		                   }
		               }
		           });

		           sf.icon.setIcon(MyApp.myApp.myName, position);
		           setIconListener(umid, sf.icon.icon, msg);
		           setIcon(sf.icon, umid);
			       break;
			   case 1:
				   convertView = inflater.inflate(R.layout.item_file_upfile_to, null);
		           sendFile sf1 = new sendFile(convertView);
		           sf1.setTime(time0 + " " + time1);
		           sf1.setTime(isShowTime);
		           sf1.setFileName(remarkArrs[0]);
		           sf1.setFileSize(remarkArrs[1]);
		           sf1.setFileStyleIcon(remarkArrs[0]);

		           sf1.icon.setIcon(MyApp.myApp.myName, position);
		           setIconListener(umid, sf1.icon.icon, msg);
		           setIcon(sf1.icon, umid);
		           // Progress and result come from the MyApp.myApp maps keyed by content; a result
		           // of 1 or -1 saves state 2 or -1 and posts a redraw.
		           try{
		               String level=MyApp.myApp.upfileStatus.get(msg.getContent());
		               sf1.setLevel(true);
		               if(level!=null){
		                   sf1.setLevel(level+"%");
		               }else{
		                   sf1.setLevel("0.0%");
		               }
		           }catch(Exception err){
		           }
		           try{
		               int issendOk=MyApp.myApp.upfileOk.get(msg.getContent());
		               if(issendOk==1){
		                   saveCurrentMessageState(msg, 2);
		                   sf1.setLevel(false);
		                   mHandler.obtainMessage(0).sendToTarget();
		               }else if(issendOk==-1){
		            	   saveCurrentMessageState(msg, -1);
		                   sf1.setLevel(false);
		                   mHandler.obtainMessage(0).sendToTarget();
		               }
		           }catch(Exception err){}
			        break;
			   case 2:
				   convertView = inflater.inflate(R.layout.item_file_upfile_to, null);
		           sendFile sf2 = new sendFile(convertView);
		           sf2.setTime(time0 + " " + time1);
		           sf2.setTime(isShowTime);
		           sf2.setFileName(remarkArrs[0]);
		           sf2.setFileSize(remarkArrs[1]);
		           sf2.setFileStyleIcon(remarkArrs[0]);
		           sf2.setLevel(true);
		           sf2.setLevel("发送成功");

		           sf2.icon.setIcon(MyApp.myApp.myName, position);
		           setIconListener(umid, sf2.icon.icon, msg);
		           setIcon(sf2.icon, umid);
			        break;
			   // File offered for download. The save location is worked out once per draw from the
			   // offered name, and accept may still redirect it to a copy name.
			   case 3:
				   convertView = inflater.inflate(R.layout.item_file_downfile_from, null);
		           downFile df3 = new downFile(convertView);
		           df3.setTime(time0 + " " + time1);
		           df3.setTime(isShowTime);
		           df3.setButton(true);
		           df3.setLevel(false);
		           // Only the last path segment of the offered name is used; for example
		           // "dir/sub/a.txt" becomes "a.txt" inside the download folder.
		           final String filename3=getLocalFileName(remarkArrs[0]);
		           final String localsavepath=FileUtils.getDownFilePath(filename3);
		           Logger.O(" 等待接收 localsavepath:"+localsavepath);
		           df3.btn_ok.setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
		                   if (!checkNetAndSdCard()) {
		                       String savepath;
		                       File file = new File(localsavepath);
		                       // When a file with that name already exists, the download is stored
		                       // under a numbered copy name from getSaveFilePath; otherwise the
		                       // plain path is used.
		                       if(file.exists()){
		                           Logger.O("file.exists() true===>>>>>>>>>");
		                           String type = FileUtils.getExtensionName(filename3);
		                           String filename = filename3;
		                           // The extension is cut at the last dot so the copy suffix goes
		                           // before it; "a.b.txt" gives base "a.b".
		                           if (filename3.contains(".")) {
		                               filename = filename3.substring(0, filename3.lastIndexOf("."));
		                           }
		                           savepath = getSaveFilePath(filename, type);
		                       }else{
		                           Logger.O("file.exists false===>>>>>>>>>");
		                           savepath=localsavepath;
		                       }
		                       Logger.O("savepath:" + savepath);
		                       String gStr = msg.getGuid();
		                       // The download id is the guid, or msgid as text when the guid is
		                       // blank. Remark field 4 is the key the progress maps use for this
		                       // file.
		                       MyApp.myApp.fileLoader.downloadFile((!StringToolKit.notBlank(gStr)) ? (msg.getMsgid() + "") : gStr, savepath, remarkArrs[4], file_fileEvent);
		                       // The database gets state 4 and the chosen path in one write, and
		                       // the in-memory message is given the same path so both agree.
		                       saveFileStateAndLocalPath(msg, 4, savepath);
		                       msg.setLocalpath(savepath);
		                       mHandler.obtainMessage(0).sendToTarget();
		                   }
		               }
		           });
		           df3.btn_cancel.setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
		                   saveCurrentMessageState(msg, 8);
		                   df3.setButton(false);
		                   notifyDataSetChanged();
		               }
		           });
		           df3.setLevel(false);
		           df3.setFileDate(remarkArrs[2]);
		           df3.setFileSize(remarkArrs[1]);
		           df3.setFileName(remarkArrs[0]);
		           df3.setFileStyleIcon(remarkArrs[0]);
		           Logger.i("得到文件信息：" + msg.getRemark());

		           setSenderIconListener(msg, df3.icon.icon);
		           setSenderIcon(df3.icon,msg.getName(),msg.getUmid(),position);
			      break;
			   // Downloading file. The date line shows a connecting or receiving label, and the
			   // MyApp.myApp maps keyed by field 4 supply progress and result: 1 saves state 6, -1
			   // saves state 5.
			   case 4:
				   convertView = inflater.inflate(R.layout.item_file_downfile_from, null);
		           downFile df4 = new downFile(convertView);
		           df4.setTime(time0 + " " + time1);
		           df4.setTime(isShowTime);
		           df4.setButton(false);
		           df4.setLevel(true);
		           setSenderIconListener(msg, df4.icon.icon);
		           setSenderIcon(df4.icon,msg.getName(),msg.getUmid(),position);

		           df4.setFileSize(remarkArrs[1]);
		           df4.setFileName(remarkArrs[0]);
		           df4.setFileStyleIcon(remarkArrs[0]);
		           Logger.i("得到文件信息：" + msg.getRemark());
		           try {
		               String getLevel = MyApp.myApp.downfileStatus.get(remarkArrs[4]);
		               Logger.i("getLevel:"+getLevel);
		               if (getLevel == null) {
		                   df4.setFileDate("正在连接...");
		                   df4.setLevel(false);
		               } else {
		                   df4.setFileDate("正在接收...");
		                   df4.setLevel(getLevel + "%");
		                   df4.setLevel(true);
		               }
		           } catch (Exception err) {
		               err.printStackTrace();
		           }
		           //设置接收状态信息
		           try {
		               int fileStatus = MyApp.myApp.downfileOk.get(remarkArrs[4]);
		               if (fileStatus == 1) {//接收ok了
		                   df4.setLevel(true);
		                   df4.setLevel("接收完成");
		                   saveCurrentMessageState(msg, 6);
		                   mHandler.obtainMessage(0).sendToTarget();
		               } else if (fileStatus == -1) {//接收失败
		                   saveCurrentMessageState(msg, 5);
		                   mHandler.obtainMessage(0).sendToTarget();
		               }
		           } catch (Exception err) {
		               Logger.i("接收状态未更新");
		           }
			      break;
			   // Download-failed file. Tapping the label downloads again to the download-folder
			   // path built from the offered name and removes the old result under field 4, so the
			   // row stays in state 4 until a new result arrives.
			   case 5:
				   convertView = inflater.inflate(R.layout.item_file_downfile_from, null);
		           downFile df5 = new downFile(convertView);
		           df5.setTime(time0 + " " + time1);
		           df5.setTime(isShowTime);
		           df5.setButton(false);
		           df5.setLevel(true);
		           df5.setLevel("接收失败");
		           df5.level.append(Html.fromHtml("<br/><u>点击重收</u>"));
		           final String localpath5=FileUtils.getDownFilePath(getLocalFileName(remarkArrs[0]));
		           Logger.O(" 接收失败 localpath:"+localpath5);
		           df5.level.setOnClickListener(new View.OnClickListener() {
		               @Override
		               public void onClick(View v) {
		                   String gStr = msg.getGuid();
		                   MyApp.myApp.fileLoader.downloadFile((!StringToolKit.notBlank(gStr)) ? (msg.getMsgid() + "") : gStr, localpath5, remarkArrs[4], file_fileEvent);
		                   saveCurrentMessageState(msg, 4);
		                   MyApp.myApp.downfileOk.remove(remarkArrs[4]);
		                   mHandler.obtainMessage(0).sendToTarget();
		               }
		           });
		           setSenderIconListener(msg, df5.icon.icon);
		           setSenderIcon(df5.icon,msg.getName(),msg.getUmid(),position);

		           df5.setFileSize(remarkArrs[1]);
		           df5.setFileName(remarkArrs[0]);
		           df5.setFileStyleIcon(remarkArrs[0]);
		           Logger.i("得到文件信息：" + msg.getRemark());
			        break;
			   // Received file: label only, with the name, size, type icon and date from the
			   // remark.
			   case 6:

				   convertView = inflater.inflate(R.layout.item_file_downfile_from, null);
				   
		           downFile df6 = new downFile(convertView);
		           df6.setTime(time0 + " " + time1);
		           df6.setTime(isShowTime);
		           df6.setButton(false);
		           df6.setLevel(true);
		           df6.setLevel("接收成功");

		           setSenderIconListener(msg, df6.icon.icon);
		           setSenderIcon(df6.icon,msg.getName(),msg.getUmid(),position);

		           df6.setFileSize(remarkArrs[1]);
		           df6.setFileName(remarkArrs[0]);
		           df6.setFileStyleIcon(remarkArrs[0]);
		           df6.setFileDate(remarkArrs[2]);
		           Logger.i("得到文件信息：" + msg.getRemark()+"LocalPath():"+msg.getLocalpath());
			      break;
			   // Cancelled file: no buttons or progress, and the date line shows the cancelled
			   // label.
			   case 8:
				   convertView = inflater.inflate(R.layout.item_file_downfile_from, null);
		           downFile df8 = new downFile(convertView);
		           df8.setTime(time0 + " " + time1);
		           df8.setTime(isShowTime);
		           df8.setButton(false);
		           df8.setLevel(false);

		           setSenderIconListener(msg, df8.icon.icon);
		           setSenderIcon(df8.icon,msg.getName(),msg.getUmid(),position);

		           df8.setFileSize(remarkArrs[1]);
		           df8.setFileName(remarkArrs[0]);
		           df8.setFileStyleIcon(remarkArrs[0]);
		           Logger.i("得到文件信息：" + msg.getRemark());
		           df8.setFileDate("已取消接收");
			      break;
            }
        	
            break;
        
        // Card rows switch on tag: 0 is a card this user sent (content holds the card text), 1 a
        // received card (key0 holds it).
        case 6://名片
        	switch (msg.getMsgtag()) {
			   case 0:
 	               convertView = inflater.inflate(R.layout.messagedetailitem_personalinfor_to, null);
 	               SendPersonalCard sendPersonalCard = new SendPersonalCard(convertView);
 	               sendPersonalCard.setTime(isShowTime);
 	               sendPersonalCard.setTime(time0 + " " + time1);

 	               sendPersonalCard.icon.setIcon(MyApp.myApp.myName, position);
 	               setIcon(sendPersonalCard.icon, umid);
 	               setIconListener(umid, sendPersonalCard.icon.icon, msg);

 	               // The card text is colon-separated. Field 0 becomes both the shown name and the
 	               // seed of the large icon, and the parsed record supplies the mobile number and
 	               // sex.
 	               PersonalInfor personInfo =  PersonalCardToolKit.spilitToPersonalInfor(msg.getContent());
 	              if (msg.getContent() != null && msg.getContent().length() > 0) {
 	                 sendPersonalCard.setName(msg.getContent().split(":")[0]);
 	                 sendPersonalCard.getFrameIcon().setIcon(msg.getContent().split(":")[0], position);
 	              }
 	               sendPersonalCard.setUmid(personInfo.getMobile());
 	              // A missing sex throws on equals and falls back to the boy background, the same
 	              // as any value other than "1".
 	              try{
 	                 if (personInfo.getSex().equals("1")) {
 	                    sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_girl);
 	                 } else {
 	                    sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
 	                 }
 	              }catch(Exception err){
 	                  sendPersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
 	              }

 	               sendPersonalCard.content_messageDetail_to.setOnClickListener(new View.OnClickListener() {

 	                   @Override
 	                   public void onClick(View v) {
 	                       Intent intent = new Intent(context, Personal_Card.class);
 	                       intent.putExtra("content", msg.getContent());
 	                       intent.putExtra(Personal_Card.TARGET, "cardlook");
 	                       jumpToMultiCard(intent, msg.getContent());
 	                   }
 	               });
			        break;
			   case 1:
				   convertView = inflater.inflate(R.layout.messagedetailitem_personalinfor_from, null);
				   SendPersonalCard receivePersonalCard = new SendPersonalCard(convertView);
		           receivePersonalCard.setTime(isShowTime);
		           receivePersonalCard.setTime(time0 + " " + time1);
		           setSenderIconListener(msg, receivePersonalCard.icon.icon);
		           setSenderIcon(receivePersonalCard.icon,msg.getName(), msg.getUmid(), position);

		           // Received cards keep their text in key0, which the click handler also passes
		           // on as "content".
		           final String content = msg.getKey0();
		           PersonalInfor personInfos =  PersonalCardToolKit.spilitToPersonalInfor(content);

		        if(content!=null&&content.length()>0) {
		                 receivePersonalCard.setName(content.split(":")[0]);
		                 receivePersonalCard.getFrameIcon().setIcon(content.split(":")[0], position);
		        }
		           receivePersonalCard.setUmid(personInfos.getMobile());
		           if (personInfos.getSex()!=null&&personInfos.getSex().equals("1")) {
		        	   receivePersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_girl);
		           } else {
		        	   receivePersonalCard.setSexBacground(R.drawable.bg_personnalinfor_top_photo_boy);
		           }
		          
		           // State 1 marks a card already saved; any other state is shown as not saved.
		           if(msg.getMsgstate()==1){
		             //已保存
		            	receivePersonalCard.setSaveSate("已保存");
		           }else{
		        	   receivePersonalCard.setSaveSate("未保存");
		           }
		           convertView.setOnClickListener(new View.OnClickListener() {
	                   @Override
	                   public void onClick(View v) {
	                       Intent intent = new Intent(context, Personal_Card.class);
	                       intent.putExtra(Personal_Card.TARGET, "cardlook");
	                       intent.putExtra("content", content);
	                       intent.putExtra("msgdate", msg.getMsgdate());

	                       // An unsaved card (state not 1) also passes the message itself under
	                       // LXMultiCardCircleMessage; a saved one opens with the card text only.
	                       if (msg.getMsgstate() != 1)
	                           jumpToMultiCard(intent, content, msg);
	                       else
	                           jumpToMultiCard(intent, content);
	                   
	                   }

	                   });
			        break;
			   }
        	break;
        // Tip rows show content as plain text, with the same header rule as the other rows.
        case 7://提示
        	convertView = inflater.inflate(R.layout.item_callmeeting_content_tips, null);
            callMeetingTips tipscla = new callMeetingTips(convertView);
            tipscla.setTips(msg.getContent());
            tipscla.setTime(time0 + " " + time1);
            tipscla.setTime(isShowTime);
            break;
        }
        return convertView;
    }
    /**
     * Inflates with a null parent, so the root's layout_* attributes from XML are not applied
     * against the list.
     */
    public View getView(Context context, int layout){
        LayoutInflater inflater =LayoutInflater.from(context);
        View v=inflater.inflate(layout, null);
        return v;
    }

    /**
     * The umid argument, not the message's sender, chooses whose card opens: the own name and key
     * go with it, and the message's circle id is added as an extra.
     */
    private void setIconListener(int umid, View v,final CircleMessage circleMessage) {
        // 头像监听
        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent pCard = new Intent(context,Personal_Card.class);
                pCard.putExtra(Personal_Card.TARGET,"othersactivity");
                pCard.putExtra("LXMultiCardPathName","圈子");

                pCard.putExtra("LXMultiCardCircleId",circleMessage.getCircleid());

                MultiCardUtils.goCard(
                        context,pCard,MyApp.myApp.myName,
                        DataManager.getInstance().mySelf().key(), umid);
            }
        });
    }

    /**
     * Opens the sender's card, passing the whole message as "data" and the sender id both as text
     * and as a number.
     */
    private void setSenderIconListener(final CircleMessage cm,View mView) {
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pCard = new Intent(context,Personal_Card.class);
                pCard.putExtra(Personal_Card.TARGET,"circlechat");
                pCard.putExtra("data", cm);
                pCard.putExtra("LXMultiCardPathName","圈子");

                MultiCardUtils.goCard(
                        context,pCard,cm.getName(),
                        cm.getUmid()+"", cm.getUmid());
            }
        });
    }

    /**
     * Goes ahead only when the network state is 2. It resets the message to uploading (1) and
     * clears both adapter progress entries keyed by content, so the redraw starts from "0.0%"; it
     * then asks the activity to upload the local path again. A null message, a missing activity or
     * an empty path only shows a toast.
     */
    private void reSendImage(CircleMessage circleMessage, int umid) {
        if (MyApp.myApp.connNotificationState != 2) {
            UIToolKit.showToastShort(context, context.getString(R.string.no_net_contect));
            return;
        }
        if (circleMessage != null) {
            if (CallMeeting.chatAct!=null&&circleMessage.getLocalpath().length() > 0) {
                Logger.O("circleMessage.getLocalpath():" + circleMessage.getLocalpath());
                saveCurrentMessageState(circleMessage, 1);
                upfileStatus.remove(circleMessage.getContent());
                upfileOk.remove(circleMessage.getContent());
                mHandler.obtainMessage(0).sendToTarget();
                CallMeeting.chatAct.upload(circleMessage.getLocalpath());
            } else {
                UIToolKit.showToastShort(context, "重发失败");
            }
        } else {
            UIToolKit.showToastShort(context, "数据错误,不能重发");
        }
    }

    /**
     * Returns true when the caller should stop, which happens only when the network state is not
     * 2. Unavailable external storage only shows a notice, and the method still returns false.
     */
    private boolean checkNetAndSdCard(Context myContext) {
        if (MyApp.myApp.connNotificationState != 2) {// 没网络
            UIToolKit.showToastShort(myContext, myContext.getString(R.string.no_net_contect));
            return true;
        }
        if (!MobileToolKit.isSDCardEnable()) {// SD卡不可用，自动转换为机身存储
            UIToolKit.showToastShort(myContext, myContext.getString(R.string.sdcard_unenable_convert_innerstore));
        }
        return false;
    }

    // 实现自动加载图像
    private void setIcon(IconPanel v, int umid) {
        Bitmap bm = MyApp.myApp.iconLoader.getIcon(umid);
        if (bm != null)
            v.setIcon(bm);
    }
    /**
     * Fallback order: cached bitmap, then the default photo when the name is blank, otherwise the
     * name-based placeholder.
     */
    private void setSenderIcon(IconPanel icon,String senderName, int umid,int position) {

        //设置头像
        Bitmap bitMap = MyApp.myApp.iconLoader.getIcon(umid);
           if(bitMap!=null){
              icon.setIcon(bitMap);
            }else{
                if (StringToolKit.isBlank(senderName)) {
                    icon.setIcon(R.drawable.contact_photo);
                } else {
                    icon.setIcon(senderName);
                }
            }
    }

    // 未在播放则开始播放，正在播放且为当前项则停止
    private void playAudioOrStop(String localpath, int position, boolean isplay) {
        Logger.i("messageadapter", "playAudioOrStop");
        try {
            if (!RecordToFile.getInstance().isRunning()) {
                RecordToFile.setEventhandle(eh_play);
                setSpeakerViewShow();
                RecordToFile.getInstance().PlayRecordFile(localpath);
                selectpos = position;
                CallMeeting.chatAct.logListView.setStackFromBottom(false);
            } else if (isplay) {
                RecordToFile.getInstance().StopPlay();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    // 重新接收语音文件
    private void reReceiveVoiceFile(CircleMessage msg) {
        String vmd5 = msg.getRemark().split(":")[5];
        String gStr = msg.getGuid();
        MyApp.myApp.fileLoader.downloadFile((!StringToolKit.notBlank(gStr)) ? (msg.getMsgid() + "") : gStr, msg.getLocalpath(), vmd5, CallMeeting.chatAct.file_downFileEvent);
        saveCurrentMessageState(msg, 4);
        MyApp.myApp.downfileOk.remove(vmd5);
        mHandler.obtainMessage(0).sendToTarget();
    }

    /**
     * Same check as checkNetAndSdCard(Context), using the adapter's own context.
     */
    private boolean checkNetAndSdCard() {
        if (MyApp.myApp.connNotificationState != 2) {// 没网络
            UIToolKit.showToastShort(context, context.getString(R.string.no_net_contect));
            return true;
        }
        if (!MobileToolKit.isSDCardEnable()) {// SD卡不可用，自动转换为机身存储
            UIToolKit.showToastShort(context, context.getString(R.string.sdcard_unenable_convert_innerstore));
        }
        return false;
    }

    /**
     * Unlike a tap, it stops any current playback first, so the newest message takes over whatever
     * was playing.
     */
    private void autoPlay(String localpath) {
        Logger.O("autoPlay detail.getLocalPath():" + localpath);
        File file = new File(localpath);
        if (!file.exists()) {
            UIToolKit.showToastShort(context, "文件不存在");
        } else {
            try {
                if (RecordToFile.getInstance().isRunning()) {
                    RecordToFile.getInstance().StopPlay();
                }
                // Checked again after StopPlay, so the new file starts only once the player
                // reports it has stopped.
                if (!RecordToFile.getInstance().isRunning()) {
                    RecordToFile.setEventhandle(eh_play);
                    setSpeakerViewShow();
                    RecordToFile.getInstance().PlayRecordFile(localpath);
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }
    }

    // 切换扬声器并显示播放模式提示
    private void setSpeakerViewShow() {
        boolean speakstatu = AudioDevice.isSpeaker();
        if (!speakstatu || !CallMeeting.chatAct.isOutSpeak) {
            AudioDevice.useSpeaker(context, CallMeeting.chatAct.isOutSpeak);
            speakstatu = AudioDevice.isSpeaker();
        }
        if (speakstatu) {
            CallMeeting.chatAct.tv_innerSpeak.setText("扬声器模式");
        } else {
            CallMeeting.chatAct.tv_innerSpeak.setText("听筒模式");
        }
        if (CallMeeting.chatAct.isRealtimePlay) {
            CallMeeting.chatAct.tv_outSpeak.setText("实时播放");
        } else {
            CallMeeting.chatAct.tv_outSpeak.setText("点击播放");
        }
        CallMeeting.chatAct.speakLineLayout.setVisibility(View.VISIBLE);
    }

    // 取文件名的最后一段，保存到下载目录内
    private String getLocalFileName(String name) {
        String fileName = new File(name).getName();
        if (".".equals(fileName) || "..".equals(fileName)) {
            fileName = fileName.replace('.', '_');
        }
        return fileName;
    }

    // 文件已存在时，生成一个未被占用的副本路径
    private String getSaveFilePath(String filename, String type) {
        String path = null;
        String downpath = FileUtils.getDownFilePath();
        Logger.O("downpath:" + downpath + " filename:" + filename + " type:" + type);
        File file = new File(downpath);
        File[] fileArr = file.listFiles();
        for (int i = 0; i < fileArr.length; i++) {
            String nFiepath = downpath + "/" + filename + "_副本" + i + "." + type;
            Logger.O("nFiepath:" + nFiepath);
            File f = new File(nFiepath);
            if (!f.exists()) {
                path = nFiepath;
                break;
            }
        }
        Logger.O("path:" + path);
        return path;
    }

    /**
     * Updates the database row matched by tag, date and sender id, then mirrors the state on the
     * in-memory message. It does not redraw, so callers post what 0 or call notifyDataSetChanged
     * themselves.
     */
    public void saveCurrentMessageState(CircleMessage message, int state) {
        CircleMessagesDB mdd = new CircleMessagesDB(context);
        mdd.open();
        mdd.updateOneDataByUmid(message.getMsgtag(), message.getMsgdate(), state, message.getUmid());
        mdd.close();
        message.setMsgstate(state);
    }

    /**
     * Same as saveCurrentMessageState but also stores the local path in the database; the caller
     * sets the in-memory path itself.
     */
    private void saveFileStateAndLocalPath(CircleMessage message, int state, String localpath) {
        CircleMessagesDB mdd = new CircleMessagesDB(context);
        mdd.open();
        mdd.updateOneFileLocalpathAndState(message.getMsgtag(), message.getMsgdate(), state, message.getUmid(), localpath);
        mdd.close();
        message.setMsgstate(state);
    }

    /**
     * Parses the card text into name and mobile, leaving both empty when parsing returns null, and
     * opens it through MultiCardUtils as a Card with the "cardlook" target.
     */
    private void jumpToMultiCard(Intent intent, String str) {
        PersonalInfor personalInfor = PersonalCardToolKit.spilitToPersonalInfor(str);
        String name = "";
        String number = "";
        if (personalInfor != null) {
            name = personalInfor.getName();
            number = personalInfor.getMobile();
        }
        String pathname = LXMultiCard.pathName;
        intent.putExtra("LXMultiCardPathName", pathname);
        MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Card, name, number, 0, "cardlook", false);
    }

    /**
     * Same as the two-argument form, plus the message under LXMultiCardCircleMessage; getView uses
     * it for received cards not yet saved.
     */
    private void jumpToMultiCard(Intent intent, String str, CircleMessage message) {
        PersonalInfor personalInfor = PersonalCardToolKit.spilitToPersonalInfor(str);
        String name = "";
        String number = "";
        if (personalInfor != null) {
            name = personalInfor.getName();
            number = personalInfor.getMobile();
        }
        String pathname = LXMultiCard.pathName;
        intent.putExtra("LXMultiCardPathName", pathname);
        intent.putExtra("LXMultiCardCircleMessage", message);
        MultiCardUtils.go(context, intent, LXMultiCard.MultiCardType.Card, name, number, 0, "cardlook", false);
    }

   // 语音消息
    class SendVoiceMessage extends BasePanel {
        View v;
        public ImageView status; // 已读 未读 发送状态 uploading
        public TextView voiceBgTag;
        public TextView timeTv, duringofvoice;
        public FrameLayout line_panel;
        public LinearLayout content_linelayout;
        public IconPanel icon;
        public RelativeLayout level_panel;
        public TextView level;

        public SendVoiceMessage(View v) {
            super(v);
            this.v = v;
            init();
        }
        void init() {
            icon = new IconPanel(v);
            timeTv = (TextView) load(R.id.chat_time);
            voiceBgTag = (TextView) load(R.id.content_messageDetail_to);
            duringofvoice = (TextView) load(R.id.content_messageDetail_voicetime_to);
            line_panel = (FrameLayout) load(R.id.line);
            status = (ImageView) load(R.id.status_messageDetail_to);
            content_linelayout = (LinearLayout) load(R.id.contentLL_messageDetail_to);
            level_panel = (RelativeLayout) load(R.id.level_panel);
            line_panel = (FrameLayout) load(R.id.line);
            level = (TextView) load(R.id.level);
        }
        public void setLevel(boolean flag) {
            level_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setLevel(String text) {
            level.setText(text);
        }
        public void setTime(boolean flag) {
            line_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
            timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setTime(String time) {
            timeTv.setText(time);
        }
        public void setDuringTime(String during) {
            duringofvoice.setText(during + " 秒");
        }
        /**
         * Playing: swaps in the animated drawable, stores it in frameanim and asks mHandler to
         * start it 100 ms later. Idle: shows the static outgoing bubble.
         */
        public void setVoiceTag(boolean isplay){
        	 if(isplay) {
                 voiceBgTag.setBackgroundDrawable(new BitmapDrawable());
                voiceBgTag.setBackgroundResource(R.drawable.voicemail_play);
                frameanim=(AnimationDrawable)voiceBgTag.getBackground();
                mHandler.sendEmptyMessageDelayed(1, 100);
             }else voiceBgTag.setBackgroundResource(R.drawable.leaving_voice_message_middle_to);

        }

        /**
         * Incoming-bubble version of setVoiceTag, using the from-side drawables.
         */
        public void setFromVoiceTag(boolean isplay){
       	 if(isplay) {
                voiceBgTag.setBackgroundDrawable(new BitmapDrawable());
               voiceBgTag.setBackgroundResource(R.drawable.voicemail_from_play);
               frameanim=(AnimationDrawable)voiceBgTag.getBackground();
               mHandler.sendEmptyMessageDelayed(1, 100);
            }else voiceBgTag.setBackgroundResource(R.drawable.leaving_voice_message_middle_from);

       }
    }

    // 位置消息
    class SendLocation extends BasePanel {
        View v;
        public ImageView status;
        public TextView map_bg, addressinfor;
        public TextView timeTv;
        public FrameLayout line_panel;
        public IconPanel icon;
        public RelativeLayout level_panel;
        public TextView level;

        public SendLocation(View v) {
            super(v);
            this.v = v;
            init();
        }
        void init() {
            icon = new IconPanel(v);
            timeTv = (TextView) load(R.id.chat_time);
            map_bg = (TextView) load(R.id.content_messageDetail_to);
            addressinfor = (TextView) load(R.id.content_messageDetail_addressinfor_to);
            line_panel = (FrameLayout) load(R.id.line);
            status = (ImageView) load(R.id.status_messageDetail_to);
            level_panel = (RelativeLayout) load(R.id.level_panel);
            line_panel = (FrameLayout) load(R.id.line);
            level = (TextView) load(R.id.level);
        }
        public void setTime(boolean flag) {
            line_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
            timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setTime(String time) {
            timeTv.setText(time);
        }
        public void setAddressinfor(String address) {
            addressinfor.setText(address);
        }
    }

    /**
     * View holder for the outgoing picture layout. The date field starts hidden and picTv carries
     * the thumbnail as its background.
     */
    class sendPic extends BasePanel {
        View v;
        public TextView sizeTv, dateTv, picTv;
        public ImageView status; // 已读 未读 发送状态 uploading
        public TextView timeTv;
        public IconPanel icon;
        public RelativeLayout level_panel;
        public TextView level;
        public FrameLayout timePanle;

        public sendPic(View v) {
            super(v);
            this.v = v;
            init();
        }

        private void init() {
            icon = new IconPanel(v);
            timeTv=(TextView)load(R.id.chat_time);
            status = (ImageView) load(R.id.status_messageDetail_to);
            picTv = (TextView) load(R.id.content_messageDetail_to);
            sizeTv = (TextView) load(R.id.prompt_messageDetail_size);
            dateTv = (TextView) load(R.id.prompt_messageDetail_date);
            level_panel = (RelativeLayout) load(R.id.level_panel);
            level = (TextView) load(R.id.level);
            dateTv.setVisibility(View.GONE);
            timePanle=(FrameLayout)load(R.id.line);
        }
        public void setLevel(boolean flag) {
            level_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setLevel(String text) {
            level.setText(text);
        }
        public void setTime(boolean flag) {
            timeTv.setVisibility(flag? View.VISIBLE:View.GONE);
            timePanle.setVisibility(flag?View.VISIBLE:View.GONE);
        }
        /**
         * Setting the text also forces the header visible, so callers set the text first and then
         * the boolean, as getView does.
         */
        public void setTime(String time) {
            setTime(true);
            timeTv.setText(time);
        }
        public void setPicture(Bitmap bm) {
            picTv.setBackgroundDrawable(new BitmapDrawable(bm));
        }

        public void setSize(long size) {
            sizeTv.setText(StringToolKit.parseBytesUnit(size));
        }

        public void setDate(int size) {
            dateTv.setVisibility(View.VISIBLE);
            dateTv.setText("到期");
        }
    }

    /**
     * View holder for incoming picture rows: date is the header, time the size or status line, and
     * btn_panel holds accept and cancel.
     */
    class getPic extends BasePanel {
        View v;
        public IconPanel icon;
        public TextView pic, time, date;
        public Button btn_ok, btn_cancel;
        public LinearLayout btn_panel;
        public RelativeLayout level_panel;
        public TextView level;
        public FrameLayout timePanle;

        public getPic(View v) {
            super(v);
            this.v = v;
            init();
        }

        private void init() {
            icon = new IconPanel(v);
            pic = (TextView) load(R.id.content_messageDetail_from);
            time = (TextView) load(R.id.prompt_messageDetail_size);
            date = (TextView) load(R.id.chat_time);
            btn_ok = (Button) load(R.id.btn_ok);
            btn_cancel = (Button) load(R.id.btn_cancel);
            btn_panel = (LinearLayout) load(R.id.btn_panel);
            level_panel = (RelativeLayout) load(R.id.level_panel);
            level = (TextView) load(R.id.level);
            timePanle=(FrameLayout)load(R.id.line);
        }
        
        public void setLevel(boolean flag) {
            level_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setLevel(String text) {
            level.setText(text);
        }
        public void setPicture(Bitmap bm) {
            pic.setBackgroundDrawable(new BitmapDrawable(bm));
        }

        // 接收的图片不显示大小，留空
        public void setSize(String text) {
        }

        /**
         * Also forces the status line visible whenever text is set.
         */
        public void setTime(String text) {
            setTime(true);
            time.setText(text);
        }

        public void setTime(boolean flag) {
            time.setVisibility(flag ? View.VISIBLE : View.GONE);
        }

        /**
         * Also forces the header visible, so the boolean call that follows in getView decides the
         * final visibility.
         */
        public void setDate(String text) {
            setDate(true);
            date.setText(text);
        }

        public void setDate(boolean flag) {
            date.setVisibility(flag ? View.VISIBLE : View.GONE);
            timePanle.setVisibility(flag? View.VISIBLE:View.GONE);
        }

        public void setButton(boolean flag) {
            btn_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
        }

    }


    /**
     * View holder for tip rows: tip text plus the shared header.
     */
    class callMeetingTips extends BasePanel {
        View v;
        public TextView tips,timeTv;
        public FrameLayout timePanle;

        public callMeetingTips(View v) {
            super(v);
            this.v = v;
            init();
        }
        private void init() {
            tips = (TextView) load(R.id.callmeeeting_content_tips);
            timeTv=(TextView)load(R.id.chat_time);
            timePanle =(FrameLayout)load(R.id.line);
        }
        public void setTips(String tip) {
            tips.setText(tip);
        }

        public void setTime(boolean flag){
        	 timePanle.setVisibility(flag ? View.VISIBLE : View.GONE);
        	 timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setTime(String time){
         	timeTv.setText(time);
        }
    }
    /**
     * View holder for incoming file rows; setFileDate also makes the date line visible, which the
     * status labels rely on.
     */
    class downFile extends BasePanel {
        View v;
        public ImageView status; // 已读 未读 发送状态 uploading
        public TextView file_style_iconTv;//文件格式icon
        public TextView  timeTv,filenameTv,filesizeTv,filedateTv;
        public FrameLayout line_panel;
        public RelativeLayout level_panel;
        public Button  btn_ok, btn_cancel;
        public LinearLayout btn_panel;
        public TextView level;
        public IconPanel icon;

        public downFile(View v) {
            super(v);
            this.v = v;
            init();
        }
        private void init() {
            icon = new IconPanel(v);
            timeTv=(TextView)load(R.id.chat_time);
            status = (ImageView) load(R.id.status_messageDetail_to);
            file_style_iconTv = (TextView) load(R.id.file_type_icon);
            filenameTv = (TextView) load(R.id.file_name);
            filesizeTv = (TextView) load(R.id.file_size);
            filedateTv= (TextView) load(R.id.file_date);
            level_panel = (RelativeLayout) load(R.id.level_panel);
            line_panel = (FrameLayout)load(R.id.line);
            level = (TextView) load(R.id.level);
            btn_ok = (Button) load(R.id.btn_ok);
            btn_cancel = (Button) load(R.id.btn_cancel);
            btn_panel = (LinearLayout) load(R.id.btn_panel);
        }
        public void setLevel(boolean flag) {
            level_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setLevel(String text) {
            level.setText(text);
        }
        public void setTime(boolean flag) {
            line_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
            timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setTime(String time) {
            timeTv.setText(time);
        }
        public void setFileSize(long size) {
            filesizeTv.setText(StringToolKit.parseBytesUnit(size));
        }
        public void setFileSize(String size) {
            filesizeTv.setText(size);
        }

        public void setFileName(String name) {
            filenameTv.setText(name);
        }

        public void setButton(boolean flag) {
            btn_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setFileDate(String date) {
            filedateTv.setVisibility(View.VISIBLE);
            filedateTv.setText(date);
        }
        /**
         * Checks image, video, audio and document in that order; the first match wins, and
         * anything else gets the generic icon.
         */
        public void setFileStyleIcon(String filename){
            if (FileUtils.isImageFile(filename)) {
                file_style_iconTv.setBackgroundResource(R.drawable.file_icon_image);
            } else if (FileUtils.isVideoFile(filename)) {
                file_style_iconTv.setBackgroundResource(R.drawable.file_icon_video);
            } else if (FileUtils.isAudioFile(filename)) {
                file_style_iconTv.setBackgroundResource(R.drawable.file_icon_music);
            } else if (FileUtils.isDocumentFile(filename)) {
                file_style_iconTv.setBackgroundResource(R.drawable.file_icon_office);
            } else {
                file_style_iconTv.setBackgroundResource(R.drawable.file_icon_other);
            }
        }
    }


    /**
     * View holder for outgoing file rows; the progress label doubles as the retry link on failed
     * uploads.
     */
    class sendFile extends BasePanel {
        View v;
        public ImageView status; // 已读 未读 发送状态 uploading
        public TextView file_style_iconTv;//文件格式icon
        public TextView  timeTv,filenameTv,filesizeTv,filedateTv;
        public FrameLayout line_panel;
        public RelativeLayout level_panel;
        public TextView level;
        public IconPanel icon;

        public sendFile(View v) {
            super(v);
            this.v = v;
            init();
        }

        private void init() {
            icon = new IconPanel(v);
            timeTv=(TextView)load(R.id.chat_time);
            status = (ImageView) load(R.id.status_messageDetail_to);
            file_style_iconTv = (TextView) load(R.id.file_type_icon);
            filenameTv = (TextView) load(R.id.file_name);
            filesizeTv = (TextView) load(R.id.file_size);
            filedateTv= (TextView) load(R.id.file_date);
            level_panel = (RelativeLayout) load(R.id.level_panel);
            line_panel = (FrameLayout)load(R.id.line);
            level = (TextView) load(R.id.level);

        }
        public void setLevel(boolean flag) {
            level_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setLevel(String text) {
            level.setText(text);
        }
        public void setTime(boolean flag) {
            line_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
            timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setTime(String time) {
            timeTv.setText(time);
        }
        public void setFileSize(long size) {
            filesizeTv.setText(StringToolKit.parseBytesUnit(size));
        }
        public void setFileSize(String size) {
            filesizeTv.setText(size);
        }
        public void setFileName(String name) {
            filenameTv.setText(name);
        }

        public void setFileDate(int size) {
            filedateTv.setVisibility(View.VISIBLE);
            filedateTv.setText("到期");
        }
        public void setFileDate(String date) {
            filedateTv.setVisibility(View.VISIBLE);
            filedateTv.setText(date);
        }
        /**
         * Same order of checks as downFile.setFileStyleIcon.
         */
        public void setFileStyleIcon(String filename){
            if (FileUtils.isImageFile(filename)) {
                file_style_iconTv.setBackgroundResource(R.drawable.file_icon_image);
            } else if (FileUtils.isVideoFile(filename)) {
                file_style_iconTv.setBackgroundResource(R.drawable.file_icon_video);
            } else if (FileUtils.isAudioFile(filename)) {
                file_style_iconTv.setBackgroundResource(R.drawable.file_icon_music);
            } else if (FileUtils.isDocumentFile(filename)) {
                file_style_iconTv.setBackgroundResource(R.drawable.file_icon_office);
            } else {
                file_style_iconTv.setBackgroundResource(R.drawable.file_icon_other);
            }
        }
    }

    // 个人名片
    class SendPersonalCard extends BasePanel {
        View mView;
        public IconPanel icon;
        public FrameLayout framlayout;
        public TextView name, sex, umid,saveState,timeTv;
        public LinearLayout content_messageDetail_to;
        public FrameLayout line_panel;

        public SendPersonalCard(View view) {
            super(view);
            mView = view;
            init();
        }

        private void init() {
            icon = new IconPanel(mView);
            name = (TextView) load(R.id.name);
            sex = (TextView) load(R.id.sex);
            umid = (TextView) load(R.id.umid);
            saveState=(TextView) load(R.id.status);
            framlayout = (FrameLayout) load(R.id.icon_layout1);
            content_messageDetail_to = (LinearLayout) load(R.id.contentLL_messageDetail_to);
            line_panel = (FrameLayout) load(R.id.line);
            timeTv=(TextView)load(R.id.chat_time);
        }

        public void setTime(boolean flag) {
            line_panel.setVisibility(flag ? View.VISIBLE : View.GONE);
            timeTv.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
        public void setTime(String time) {
            timeTv.setText(time);
        }

        public void setName(String nameStr) {
            name.setText(nameStr);
        }

        public void setUmid(String umidStr) {
            umid.setText(umidStr);
        }

        public void setSexBacground(int sourceID) {
            sex.setBackgroundResource(sourceID);
        }

        public void setSaveSate(String stateStr) {
            saveState.setText(stateStr);
        }

        public IconPanel getFrameIcon() {
            return new IconPanel(framlayout);
        }

    }
}
