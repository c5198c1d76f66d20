/*
 * Handles the call-meeting audio protocol, whose packets start with byte -117. parse dispatches
 * incoming packets on a command byte, and the send methods build outgoing control packets in the
 * same little-endian layout. Incoming commands can start or stop local audio and pass a result to
 * every entry in listeners. While audio is started, the AudioDevice, built with this instance as
 * its PcmDataListener, supplies captured samples through onPcmData; these are encoded in
 * 160-sample frames and sent on the audio channel, while received audio goes through
 * handleAudioData to be decoded and played. startAudio and stopAudio share audioLock and the
 * audioStatus flag, and both cancel any speakingTask.
 */
package cn.beldano.version_enterprise.protocol.callmeeting;

import android.util.Log;

import cn.beldano.um3.data.AppContext;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.net.NetManager;
import cn.beldano.um3.protocol.Defines$AudioStatu;
import cn.beldano.um3.protocol.IProtocol;
import cn.beldano.um3.toolKits.AudioDevice;
import cn.beldano.um3.toolKits.Logger;
import cn.beldano.um3.toolKits.PcmDataListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class EProtocol_CallMeetingAudio implements IProtocol, PcmDataListener {

    public HashMap<String, CallMeetingListener> listeners = new HashMap<String, CallMeetingListener>();
    Defines$AudioStatu audioStatus = Defines$AudioStatu.Audio_Stop;
    int speakerId = 0;
    int roomId = 0;
    public boolean statusFlag = false;

    public void setListener(MeetingAudioListener listener) {
        this.listener = listener;
    }

    @Override
    public byte getProtocolId() {
        return -117;
    }

    @Override
    public boolean parse(byte[] buf, int len) {
        // A packet whose first byte is not -117 is rejected with false; any other packet returns
        // true, even when its command type is unknown.
        if (buf[0] != getProtocolId()) {
            return false;
        }

        // Only the first len bytes are read. The common header is an id byte, a 4-byte room id, a
        // 4-byte sender umid and a command byte, so command fields start at offset 10. A packet
        // shorter than its fixed fields makes ByteBuffer throw BufferUnderflowException out of
        // parse.
        ByteBuffer buffer = ByteBuffer.wrap(buf, 0, len);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.get();
        int roomid = buffer.getInt();
        int fromUmid = buffer.getInt();
        int cmdType = buffer.get();//这里指的是数据的类型
        Logger.e("protocol", "EProtocol_CallMeetingAudio parse data start type:" + cmdType);
        switch (cmdType) {
            // Command 13 is the same code sendSpeakingReason writes (0x0D). It carries a message
            // id, a 2-byte JSON length, the JSON and a result byte; a result of 0 triggers
            // sendSpeakingNotice before the listeners are told.
            case 13:
                // 申请发言
                int messageId1 = buffer.getInt();
                short jsonDataLEngth1 = buffer.getShort();
                String jsonData1 = "";
                // The JSON is copied only when its declared length is positive and fits in the
                // remaining bytes. It is decoded with the platform default charset, matching the
                // getBytes() calls used when sending; otherwise jsonData1 stays "".
                if (jsonDataLEngth1 > 0 && jsonDataLEngth1 <= buffer.remaining()) {
                    byte[] jsonADataBuf1 = new byte[jsonDataLEngth1];
                    buffer.get(jsonADataBuf1);
                    jsonData1 = new String(jsonADataBuf1);
                    Logger.e("protocol", " json data :" + jsonData1);
                }
                byte cmdresult = buffer.get();
                if (cmdresult == 0) {
                    try {
                        sendSpeakingNotice();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //回复代理 处理是否成功
                for (String string : listeners.keySet()) {
                    listeners.get(string).onCommandResult(messageId1, roomid, cmdresult, fromUmid, cmdType,
                            jsonData1);
                }
                break;
            // Command 14 is an audio payload: a 4-byte flag, and only a positive flag hands the
            // rest of the packet to handleAudioData.
            case 14:
                int flag = buffer.getInt();
                if (flag > 0)
                    handleAudioData(buffer);
                break;
            // Commands 16 and 17 both stop local audio first, then report the message id and any
            // JSON to the listeners with result 0.
            case 16:
            case 17:
                stopAudio();
                int MessageIds = buffer.getInt();
                short jsonDLength = buffer.getShort();
                String jsonDdatas = "";
                if (jsonDLength > 0 && jsonDLength <= buffer.remaining()) {
                    byte[] jsonADBufs = new byte[jsonDLength];
                    buffer.get(jsonADBufs);
                    jsonDdatas = new String(jsonADBufs);
                    Logger.e("protocol", " json data :" + jsonDdatas);
                }
                for (String string : listeners.keySet()) {
                    listeners.get(string).onCommandResult(MessageIds, roomid, 0, fromUmid, cmdType, jsonDdatas);
                }
                break;
            // Command 18 reads only a message id and sends the speaking notice again; a failed
            // send is printed, and the listeners are still told.
            case 18:
                int MessageId8 = buffer.getInt();
                try {
                    sendSpeakingNotice();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (String string : listeners.keySet()) {
                    listeners.get(string).onCommandResult(MessageId8, roomid, 0, fromUmid, cmdType, "");
                }
                break;
            // Command 19 marks speaking as allowed in the shared callMeetingState and starts audio
            // before reading the rest, so a startAudio failure is printed while the listeners
            // still get the message id and JSON.
            case 19:
                MyApp.instance.callMeetingState.setSpeakAllowed(true);
                try {
                    startAudio();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                int messageId4 = buffer.getInt();
                short jsonDataLength = buffer.getShort();
                String jsonData = "";
                if (jsonDataLength > 0 && jsonDataLength <= buffer.remaining()) {
                    byte[] jsonDataBuf = new byte[jsonDataLength];
                    buffer.get(jsonDataBuf);
                    jsonData = new String(jsonDataBuf);
                    Logger.e("protocol", " json data :" + jsonData);
                }
                for (String string : listeners.keySet()) {
                    listeners.get(string).onCommandResult(messageId4, roomid, 0, fromUmid, cmdType, jsonData);
                }
                break;
            // Command 20 clears the speak-allowed flag but still calls startAudio like 19; it
            // differs only in that flag and in carrying no JSON.
            case 20:
                MyApp.instance.callMeetingState.setSpeakAllowed(false);
                try {
                    startAudio();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int messageId5 = buffer.getInt();
                for (String string : listeners.keySet()) {
                    listeners.get(string).onCommandResult(messageId5, roomid, 0, fromUmid, cmdType, "");
                }
                break;
            default: {
                break;
            }
        }

        return true;
    }


    /**
     * 申请发言附带理由
     *
     * @param roomid
     * @param messageId
     * @param reason
     */
    public void sendSpeakingReason(int roomid, int messageId, String reason) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        int selfumid = AppContext.getInstance().getCurrentUser().getUmid();
        JSONObject jsonObject7 = new JSONObject();
        jsonObject7.put("reason", reason);
        Logger.log("protocol", "ApplySpeaking jsonStr:" + jsonObject7.toString() + "  reason:" + reason + " msgid:" + messageId);
        byte[] jsondata = jsonObject7.toString().getBytes();
        int len = jsondata.length;
        // The size is the 10-byte header plus a 4-byte message id, a 2-byte length and the JSON;
        // e.g. {"reason":"x"} is 14 bytes, giving a 30-byte packet.
        ByteBuffer buf = ByteBuffer.allocate(len + 16);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(getProtocolId());
        buf.putInt(roomid);
        buf.putInt(selfumid);
        buf.put((byte) 0x0D);
        buf.putInt(messageId);
        buf.putShort((short) len);
        buf.put(jsondata);
        buf.flip();
        NetManager.getInstance().getControlChannel().send(buf.array(), 0, buf.limit(), 2);
    }

    /**
     * 取消发言申请
     *
     * @param roomid
     * @param messageId
     */
    public void sendStopApply(int roomid, int messageId) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        int selfumid = AppContext.getInstance().getCurrentUser().getUmid();
        Logger.log("protocol", "stopCallmeetingApply  msgid:" + messageId);
        // 14 bytes: the 10-byte header with command 0x0F, plus the 4-byte message id.
        ByteBuffer buf = ByteBuffer.allocate(14);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(getProtocolId());
        buf.putInt(roomid);
        buf.putInt(selfumid);
        buf.put((byte) 0x0F);
        buf.putInt(messageId);
        buf.flip();
        NetManager.getInstance().getControlChannel().send(buf.array(), 0, buf.limit(), 2);
    }

    /**
     * sendSeq counts outgoing audio packets and wraps at 256 because it is a byte; packetSeq holds
     * the sequence byte of the last received packet and is echoed in every sent one.
     */
    private byte sendSeq;
    private byte packetSeq;

    /**
     * The payload after the flag is a sequence byte, an ignored byte, then length-prefixed encoded
     * frames; each frame decodes to frameSize samples, and up to three are gathered in wavBuffer
     * and played in one call.
     */
    private void handleAudioData(ByteBuffer buffer) {
        // The time is refreshed on every received audio packet, so onPcmData's ten-second timeout
        // counts from the latest packet or startAudio call.
        lastActiveTime = System.currentTimeMillis();
        if (buffer.remaining() < 3) {
            return;
        }
        int seq = buffer.get();
        buffer.get();
        int len = buffer.get();

        // The signed byte is masked to 0..255 for indexing, and sequence 0 starts a fresh
        // frameTimes array, so arrival times are kept per 256-packet cycle.
        int seqx = seq & 0xff;
        if (seqx == 0) {
            frameTimes = new long[256];
        }
        frameTimes[seqx] = System.currentTimeMillis();
        lastSeq = seqx;
        packetSeq = (byte) seq;

        int pos = 0;
        short[] wavBuffer = new short[480];
        if (codec != null) {
            // The loop stops at a zero or negative length (lengths are signed bytes, so 128 and
            // above read as negative), a length larger than what is left, or once three frames
            // (480 samples) are filled; e.g. lengths 20, 20, 0 leave pos at 320, and 320 samples
            // are played.
            while (len > 0 && len <= buffer.remaining() && pos < frameSize * 3) {
                try {
                    short[] shortBuffer = new short[frameSize];
                    byte[] audioBuffer = new byte[len];
                    buffer.get(audioBuffer);
                    codec.sd(audioBuffer, shortBuffer, len);
                    System.arraycopy(shortBuffer, 0, wavBuffer, pos, frameSize);

                    pos += frameSize;

                    // The byte after each frame is the next frame's length, so the trailing 0 that
                    // onPcmData writes, or the end of the buffer, stops the loop.
                    len = buffer.hasRemaining() ? buffer.get() : 0;
                } catch (Exception e) {
                    e.printStackTrace();

                    break;
                }
            }
        }
        if (audioDevice != null && wavBuffer != null) {
            audioDevice.play(wavBuffer, 0, pos);
        } else {
            Log.v("protocal audio", "=======audio or buffer is null: " + audioDevice + "\n"
                    + wavBuffer);
        }
    }

    // 语音编解码器
    private cn.beldano.um3.toolKits.c codec = null;
    private final Object audioLock = new Object();

    /**
     * Under audioLock it refreshes lastActiveTime and cancels any speakingTask even when already
     * started, then returns if started. The codec is created once and kept across stop and start.
     * Sequence counters are reset and the device started only if openAudioDevice succeeds;
     * otherwise audioStatus stays Stop.
     */
    public void startAudio() throws Exception {
        synchronized (audioLock) {
            lastActiveTime = System.currentTimeMillis();
            if (speakingTask != null) {
                speakingTask.running = false;
                speakingTask = null;
            }
            if (audioStatus == Defines$AudioStatu.Audio_Start)
                return;
            if (codec == null) {
                codec = new cn.beldano.um3.toolKits.c();
                codec.ie(1);
                codec.id();
            }

            if (openAudioDevice()) {
                sendSeq = 0;
                packetSeq = 0;
                packetCount = 0;
                audioDevice.start();
                audioStatus = Defines$AudioStatu.Audio_Start;
            }
        }
    }

    /**
     * Returns at once when already stopped, so repeated stop commands do nothing. Otherwise it
     * resets role and speakerId, closes and drops the device, and cancels speakingTask, while the
     * codec is kept for the next start.
     */
    public void stopAudio() {
        synchronized (audioLock) {
            Log.v("protocal audio", "stopAudio");
            try {

                if (audioStatus == Defines$AudioStatu.Audio_Stop)
                    return;

                audioStatus = Defines$AudioStatu.Audio_Stop;
                role = RoleType.UnkownRole;
                speakerId = 0;
                if (audioDevice != null)
                    audioDevice.close();
                audioDevice = null;

                if (speakingTask != null) {
                    speakingTask.running = false;
                    speakingTask = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private AudioDevice audioDevice = null;
    private final int frameSize = 160;
    private int mode = 0;
    private RoleType role = RoleType.UnkownRole;
    private long lastActiveTime;
    private MeetingAudioListener listener;
    SpeakingTask speakingTask;

    @Override
    public void onPcmData(short[] data, int len) {
        // Captured samples are ignored unless audio is started and the shared meeting state is not
        // muted; listener.onAudioData receives the raw samples before any encoding.
        if (audioStatus == Defines$AudioStatu.Audio_Start) {
            if (MyApp.instance.callMeetingState.isMuted())
                return;

            listener.onAudioData(data, len);
            // Once more than 10 000 ms pass since lastActiveTime, every listener gets
            // onAudioTimeout on each captured buffer until a packet arrives or audio restarts.
            if (System.currentTimeMillis() - lastActiveTime > 10 * 1000) {

                if (listeners.size() > 0) {
                    for (String string : listeners.keySet()) {
                        listeners.get(string).onAudioTimeout();
                    }
                }
            }
            // Only full 480-sample buffers are sent, and each splits into exactly three 160-sample
            // frames.
            if (audioDevice != null && audioDevice.isRecording() && len == 480) {
                // The packet holds the id byte, own umid, speakerId, type 9, sendSeq and the last
                // received packetSeq, then a length byte and the encoded bytes for each kept
                // frame, and ends with a 0 byte. The 12-byte header, three frames of up to 201
                // bytes and the final byte total 616, which fits in 1024.
                ByteBuffer bufSend = ByteBuffer.allocate(1024);
                bufSend.order(ByteOrder.LITTLE_ENDIAN);

                bufSend.put(getProtocolId());
                bufSend.putInt(AppContext.getInstance().getCurrentUser().getUmid());
                bufSend.putInt(speakerId);
                bufSend.put((byte) 9);
                bufSend.put(sendSeq);
                sendSeq++;
                bufSend.put(packetSeq);

                short[] buf = new short[frameSize];
                byte[] buffer = new byte[200];
                for (int pos = 0; pos < frameSize * 3; pos += frameSize) {
                    System.arraycopy(data, pos, buf, 0, frameSize);
                    int tmp = 0;
                    tmp = codec.se(buf, buffer);
                    frameCounter++;

                    if (frameCounter > 100000)
                        frameCounter = 0;

                    // A frame that encodes to under 10 bytes counts as silence and is dropped when
                    // the running frameCounter is a multiple of 5; e.g. with silent frames at
                    // counts 4, 5 and 6, only the one at 5 is skipped. frameCounter goes back to 0
                    // after passing 100000.
                    if (tmp < 10) {
                        // 表示静默
                        if ((frameCounter % 5) == 0)
                            continue;
                    } else {
                        silenceCount = 0;
                    }

                    bufSend.put((byte) tmp);
                    bufSend.put(buffer, 0, tmp);
                }
                bufSend.put((byte) 0);

                bufSend.flip();

                // Listeners get the packet size before the send, so they see it even when the send
                // throws.
                if (listeners.size() > 0) {
                    for (String string : listeners.keySet()) {
                        listeners.get(string).onAudioSent(bufSend.limit());
                    }
                }

                try {
                    NetManager.getInstance().getAudioChannel().send(bufSend.array(), 0, bufSend.limit());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private long[] frameTimes = new long[256];
    private int lastSeq;
    private int packetCount = 0;

    /**
     * A new AudioDevice is opened only when none exists or the current one is not open. If opening
     * fails, listeners get status 33 with result -1, a stop is sent, the device is dropped and
     * false is returned.
     */
    private boolean openAudioDevice() throws Exception {
        if (audioDevice == null || !audioDevice.isOpened()) {
            audioDevice = new AudioDevice(this, MyApp.instance);

            boolean opened = audioDevice.open();
            if (!opened) {
                broadcastStatus(speakerId, 33, lastStatus, roomId);
                sendStop();
                audioDevice = null;
                return opened;
            }
        }
        return true;
    }

    /**
     * Reuses onCommandResult for status reports: myAudioStatus goes in the message-id slot, -1 as
     * the result, speakerId as the sender and the status code as the command type.
     */
    private void broadcastStatus(int speakerId, int audionoaudioinputdevice, int myAudioStatus, int roomid) {
        if (listeners.size() > 0) {
            for (String string : listeners.keySet()) {
                listeners.get(string).onCommandResult(myAudioStatus, roomid, -1, speakerId, audionoaudioinputdevice, "");
            }
        }
    }

    StopSender stopSender;

    /**
     * Each call creates a new StopSender bound to this protocol and stores it in stopSender,
     * replacing any earlier one.
     */
    public void sendStop() {
        Log.v("protocal audio", "debug protocol audio sendstop()" + speakerId);
        stopSender = new StopSender(this);
        stopSender.send(speakerId);
    }

    private int lastStatus = 0;
    int silenceCount = 0;
    int frameCounter = 0;

    /**
     * 发送发言广播
     */
    private void sendSpeakingNotice() throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        int selfumid = AppContext.getInstance().getCurrentUser().getUmid();
        Logger.log("protocol", "sendMyselfSpeakingNotice  roomid:" + roomId + " name:" + MyApp.instance.userName);
        JSONObject jsonObject9 = new JSONObject();
        // A JSONException is printed, and the notice is still sent with whatever fields were
        // added.
        try {
            jsonObject9.put("username", MyApp.instance.userName);
            jsonObject9.put("umid", selfumid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] jsondata = jsonObject9.toString().getBytes();
        int len = jsondata.length;
        // The size is the 10-byte header with command 0x13, plus the 2-byte length and the JSON;
        // unlike sendSpeakingReason there is no message id, and the room id comes from the roomId
        // field rather than a parameter.
        ByteBuffer buf9 = ByteBuffer.allocate(len + 12);
        buf9.order(ByteOrder.LITTLE_ENDIAN);
        buf9.put(getProtocolId());
        buf9.putInt(roomId);
        buf9.putInt(selfumid);
        buf9.put((byte) 0x13);
        buf9.putShort((short) len);
        buf9.put(jsondata);
        buf9.flip();
        NetManager.getInstance().getControlChannel().send(buf9.array(), 0, buf9.limit(), 2);
    }

    public enum RoleType {
        CallerRole, ResponseRole, UnkownRole
    }
}
