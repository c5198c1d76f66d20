/*
 * Runs a voice session on its own thread through AudioDevice2: it plays remote audio while
 * recording the microphone. playdata queues remote samples in a static playback buffer. Each loop
 * pass in run reads a 20 ms frame from the recorder, then plays one queued frame, or silence
 * before enough data has arrived. When isAutoEchoCancel is set, the played frame goes into echo
 * reduction; recorded samples build up and reach the EventHandler in 60 ms chunks. Sizes come from
 * static settings, so setSampleHz must be called before start, and halt ends the loop.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Build;

import java.io.Serializable;

public class AudioDevice extends Thread implements Serializable {

	private  static final long serialVersionUID = -6372372998913157470L;
	public static final int TAIL_LENGTH = 1440;
	
	public static int BUFFER_SIZE = 960;
	public static int REC_FRAME_SIZE = 480; // 60MS帧录音数据
	public static int FRAME_SIZE = 160; 	// 20MS，编码帧长
	public static int SAMPLES_1_MS = 8; 	// 8	每毫秒采样点数据个数 ，8000hz/1s,为8倍转换
	public static int SAMPLES_HZ = 8000; 	// 8000
	public static int REC_SOURCE = 0;
	public static int PLAY_SOURCE = 0;
	public static int REC_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	public static int PLAY_CHANNEL = AudioFormat.CHANNEL_OUT_MONO;
	public static int REC_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	public static int PLAY_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
	
	static AudioDevice2 device = null;
	static int isSetSpeaker = -1;
	/**
	 * At 16000 Hz this gives 16 samples per ms, REC_FRAME_SIZE 960, FRAME_SIZE 320 and BUFFER_SIZE
	 * 1920. The recording buffer becomes 1920 and the playback buffer 5760, both emptied. Integer
	 * division truncates: 44100 gives 44 samples per ms.
	 */
	public static void setSampleHz(int m){
		SAMPLES_HZ = m;
		SAMPLES_1_MS = m / 1000;
		REC_FRAME_SIZE = m / 1000 * 60;
		FRAME_SIZE = REC_FRAME_SIZE / 3;
		BUFFER_SIZE = REC_FRAME_SIZE * 2;
		rec_buffer = new short[REC_FRAME_SIZE *2];
		rec_buffer_size = 0;
		play_buffer = new short[REC_FRAME_SIZE *6];
		play_buffer_size = 0;
	}

	int playdelay_ms; 						            //	本次放音的时长，单位毫秒
	int recdelay_ms; 						            //	本次录音的时长，单位毫秒
	volatile boolean running = false; 				            // 	线程运行标志
	boolean isinit = false; 				            //	设备是否成功初始化
	public static boolean isAutoEchoCancel = true;
	EventHandler eh = null;

	public static boolean isSpeaker() {
		return isSetSpeaker == 1;
	}


	public interface EventHandler {
		public void onRecordData(short[] data, int size);
	}

	static short[] play_buffer = new short[REC_FRAME_SIZE * 6];		    // 准备放音的缓冲
	static int play_buffer_size = 0; 								    // play_buffer填充的数据数量
	static int READY_LENGTH = REC_FRAME_SIZE * 2; 					    // 放音缓冲达到该长度的数据才开始放音
	static boolean play_buffer_is_ready = false;

	static short[] rec_buffer = new short[REC_FRAME_SIZE * 2]; 		    // 录音完成，收集满60毫秒的数据
	static int rec_buffer_size = 0; 									// 录音数据缓冲计数器
	static float gain_level = 0; 										// 回声消除结果换算的增益大小

	/**
	 * Reconfigures only when the setting changes. isSetSpeaker starts at -1, so the first call
	 * always applies. A null context does nothing. If no AudioDevice has been built yet, the
	 * device is created here.
	 */
	public static void useSpeaker(Context context, boolean useSpeaker){
		if(context == null){
			return;
		}
		int temp = useSpeaker ? 1 : 0;
		if(isSetSpeaker != temp){
			isSetSpeaker = temp;
			if(device ==  null){
				device = new AudioDevice2(context);
			}
			device.SetPlayoutSpeaker(useSpeaker);
		}
	}

	/**
	 * 
	 * @param e
	 *            事件处理程序，响应录音事件
	 */
	public AudioDevice(EventHandler e, Context context) 
	{
		Logger.i("create audio device: " + toString()); 					//	dbg
		eh = e; 													// 	事件处理响应
		// Replaces the static device that useSpeaker also uses.
		device = new AudioDevice2(context);
	}

	public boolean isRunning() {return running;}					//	线程是否运行
	public boolean isInit() {return isinit;}						// 	设备是否初始化
	
	/**
	 * Does nothing once initialized. isinit is set first and cleared again if playback or
	 * recording setup fails.
	 */
	public synchronized boolean init() throws Exception 
	{
		boolean ret = true;
		if (!isinit) 
		{
			isinit = true;
			Logger.i( "init device:");
			//	放音初始化
			if (device.InitPlayback(PLAY_SOURCE, SAMPLES_HZ, PLAY_CHANNEL, PLAY_FORMAT) < 0) 
			{
				Logger.e( "device.InitPlayback error.");
				isinit = false;
				ret = false;
			} 
			else 
			{   //	录音初始化
				Logger.i("android.os.Build.VERSION.SDK_INT:" + Build.VERSION.SDK_INT + "android.os.Build.BRAND:"
						+ Build.BRAND.toLowerCase());
				int retval;
				if ((Build.VERSION.SDK_INT >= 11)) 
				{
					// 只针对11以上的机器
					try 
					{
						//	VOICE_COMMUNICATION == 7
						retval = device.InitRecording(7, SAMPLES_HZ);
						// With this recording source active, onRecordData skips the software echo
						// reduction.
						isAutoEchoCancel = false;
					} 
					catch (Exception e) 
					{
						isAutoEchoCancel = true;
						throw e;
					}
				} 
				else 
				{
					retval = device.InitRecording(0, SAMPLES_HZ);
				}
				if (retval < 0) 
				{
					Logger.e("device.InitRecording error.");
					isinit = false;
					ret = false;
				} 
				else 
				{
					// Divides by samples per ms to get milliseconds: 480 at 8000 Hz is 60 ms.
					recdelay_ms = retval / SAMPLES_1_MS;
				}
			}
		}
		return ret;
	}

	/**
	 * 
	 * @param buffer
	 *            待播放的数据
	 * @param from
	 *            在buffer中开始的位置
	 * @param len
	 *            播放数据的长度
	 * @return 写入放音缓冲的数据长度
	 */
	public int playdata(short buffer[], int from, int len) 
	{
		//	拷贝远程语音数据
		short[] data = new short[len];
		// Copies first, so the caller can reuse its array as soon as this returns.
		System.arraycopy(buffer, from, data, 0, len);

		synchronized (play_buffer) 
		{
			// On overflow the newest length-len samples are kept and the rest dropped. Default:
			// length 2880, size 2800, len 160 shifts 2720 samples from index 80 to 0, and the
			// append fills the buffer to 2880.
			if (play_buffer_size + len  > (play_buffer.length)) 
			{
				System.arraycopy(play_buffer,play_buffer_size-(play_buffer.length-len),play_buffer,0,play_buffer.length-len);
				play_buffer_size = play_buffer.length - len;
			}
			System.arraycopy(data, 0, play_buffer, play_buffer_size, len);
			play_buffer_size += len;

			// Playback waits until READY_LENGTH samples (960 at the defaults) have been queued.
			// The flag is cleared again only when the buffer empties.
			if (play_buffer_size >= READY_LENGTH)
				play_buffer_is_ready = true;

			return len;
		}
	}

	/**
	 * @param data
	 *            录音数据
	 * @param length
	 *            数据有效长度
	 */

	void onRecordData(short[] data, int length) 
	{
		short[] playData = new short[FRAME_SIZE];
		//		放音缓冲有足够数据时取一帧播放
		if (play_buffer_size >= FRAME_SIZE && play_buffer_is_ready) 
		{
			synchronized (play_buffer) 
			{
				//	采一帧数据, 采样点数据个数 / 8000 * 1000 = 20ms
				device._playBuffer.put(play_buffer, 0, FRAME_SIZE);
				//	采样率为8000，16BIT则每毫秒采样16个字节
				int retval = device.PlayAudio(FRAME_SIZE);
				if (retval > 0) 
				{
					playdelay_ms = retval / SAMPLES_1_MS;
				}

				// The played frame is kept in playData as the echo reference.
				System.arraycopy(play_buffer, 0, playData, 0, FRAME_SIZE);
				// The rest of the queue shifts down by one frame.
				System.arraycopy(play_buffer, FRAME_SIZE, play_buffer, 0,
						play_buffer_size - FRAME_SIZE);
				play_buffer_size -= FRAME_SIZE;

				if (play_buffer_size <= 0)
					play_buffer_is_ready = false;
			}
		}
		else
		{
			// A new array is all zeros, so this plays silence and uses silence as the echo
			// reference.
			short[] deviceData = new short[FRAME_SIZE];
			device._playBuffer.put(deviceData, 0, FRAME_SIZE);
			int retval = device.PlayAudio(FRAME_SIZE);
			if (retval > 0) 
			{
				playdelay_ms = retval / SAMPLES_1_MS;
			}
			//	无数据时播放静音
			System.arraycopy(deviceData, 0, playData, 0, FRAME_SIZE);
		}

		if (eh != null) 					//	有录音事件处理程序
		{
			if (isAutoEchoCancel) 
			{
				//playdelay_ms保留上一次PlayAudio发出去数据的时长
				int delayms = playdelay_ms + recdelay_ms;

				int ret = EchoReduce.codec.ec(data, playData, data, delayms);
				gain_level = ret / 255.0f;
			}

			// At defaults three 160-sample reads fill 480. That emits one 60 ms chunk, and any
			// remainder shifts to the front.
			System.arraycopy(data, 0, rec_buffer, rec_buffer_size, length);
			rec_buffer_size += length;
			if (rec_buffer_size >= (REC_FRAME_SIZE)) 
			{
				short[] buff = new short[REC_FRAME_SIZE];
				System.arraycopy(rec_buffer, 0, buff, 0, REC_FRAME_SIZE);
				System.arraycopy(rec_buffer, REC_FRAME_SIZE, rec_buffer, 0, rec_buffer_size - REC_FRAME_SIZE);
				rec_buffer_size -= REC_FRAME_SIZE;
				eh.onRecordData(buff, REC_FRAME_SIZE);
			}
		}
	}

	@Override
	public synchronized void start() 
	{
		// A second start, or a start before a successful init, is ignored, so init must succeed
		// first.
		if (running || !isinit)
			return ;
		running = true;
		// The echo codec is set up and the shared buffers are emptied before the thread begins.
		EchoReduce.codec.it(FRAME_SIZE, TAIL_LENGTH);
		rec_buffer_size = 0; 			//	录音数据缓冲计数器
		play_buffer_is_ready = false;
		play_buffer_size = 0; 			//	play_buffer填充的数据数量
		super.start(); 					//	线程体在这儿开始执行，线程处于等待状态，等待调度资源
	}

	@Override
	public void run() 
	{
		try {
			 // This call does nothing if the object is already initialized. Its errors are only
			 // logged.
			 init();
		} catch (Exception e1) 
		{
			e1.printStackTrace();
			Logger.e(e1.toString());
		};   

		short[] buff = new short[FRAME_SIZE]; 	// 	接收录音的数据缓冲, 20ms
		try
		{
			if (device.StartPlayback() < 0) 
			{
				Logger.e( "device.StartPlayback error");
				running = false;
				return;
			}
			if (device.StartRecording() < 0) 
			{
				Logger.e( "device.StartRecording error");
				running = false;
				return;
			}

			while (running) 
			{
				int retval = device.RecordAudio(FRAME_SIZE);
				recdelay_ms = retval / SAMPLES_1_MS;
				// Reads at most one frame, and no more than the recorder buffer holds.
				int readlen = Math.min(device._recBuffer.remaining(), FRAME_SIZE);
				device._recBuffer.get(buff, 0, readlen);
				//	注意：应该处理比较均匀的数据后再编码，比如20ms
				onRecordData(buff, readlen);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
			Logger.e( e.toString());
		} finally 
		{
			// Always stops both streams and releases the echo codec, and isInit then reports
			// false.
			device.StopPlayback();
			device.StopRecording();
			isinit = false;
			EchoReduce.codec.rls();
			Logger.i("Audiodevice thread is Done.");
		}
	}

	public synchronized void halt() throws InterruptedException 
	{
		Logger.i("mylog", "stop play.....");
		// The loop exits after the current RecordAudio call returns, and the finally block then
		// cleans up.
		running = false;
	}

	public void setIsUseAEC(boolean isUseAEC) 
	{
		// Buffered echo data is cleared before the mode switches.
		EchoReduce.bufferedArrayList.clear();
		isAutoEchoCancel = isUseAEC;
	}


}
