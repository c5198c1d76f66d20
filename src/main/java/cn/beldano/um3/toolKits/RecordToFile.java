/*
 * Records audio to a file and plays such files back, with one shared instance reached through
 * getInstance. Each file starts with a four-byte codec type, followed by blocks of 10 encoded
 * bytes, one block for every 80 samples. StartRecordToFile or PlayRecordFile opens a stream, sets
 * the mode and starts an AudioDevice. The device calls onRecordData, which writes or reads blocks
 * according to the mode. The stop methods halt the device, close the stream and return the mode to
 * idle, and an optional EventHandler is told when playback starts and stops.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.os.Environment;

import cn.beldano.um3.data.MyApp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class RecordToFile implements AudioDevice.EventHandler,Serializable {
	/**
	 * Shared instance created by getInstance; setEventhandle needs it to exist already.
	 */
	public static RecordToFile recordtofile = null;
	
	public final int  MODE_IDLE=0;
	public final int MODE_RECORD=1;
	public final int MODE_PLAY=2;


	private final int CODEC_TYPE1   = 1;

	private Context _context;

	private DataOutputStream _fos;
	private DataInputStream _fis;

	private  AudioDevice _audio;

	private int _codec_type;
	private int _mode;

	public interface EventHandler {
		public void onPlay(String path);
		public void onStop(String path);
	}
	
	/**
	 * Appended to the external storage root by getAudioPath.
	 */
	private final String FILE_PATH = "/cache/data/";
	
	private EventHandler _eh;

	public RecordToFile(Context context) {
		_context = context;
		_fos = null;
		_fis = null;
		_audio = null;

		_codec_type = CODEC_TYPE1;

		_mode = MODE_IDLE;

		EchoReduce.codec.ie(0);
		EchoReduce.codec.id();
	}
	
	public static RecordToFile getInstance() {
		if (recordtofile==null) 
		{
			recordtofile = new RecordToFile(MyApp.myApp);
		}
		return recordtofile;
		
	}

	/**
	 * While a device is running nothing is opened and the path is still returned. Otherwise the
	 * file is replaced, the codec header is written, and recording starts.
	 */
	public String StartRecordToFile(String filePath) throws Exception {
		String filenameString=filePath;

		if (_audio != null && _audio.running) {
			Logger.w("audio is null or running:" + _audio);
		}else {
			Logger.i("StartRecordToFile", filenameString);
			File file = new File(filenameString);
			// mkdirs creates the parent folders and also the last element as a directory, so the
			// delete that follows removes it, or an older file of that name, before createNewFile.
			file.mkdirs();
            if(file.exists()){
            	file.delete();
            }
			file.createNewFile();
			FileOutputStream os;
			BufferedOutputStream bos;

			os = new FileOutputStream(file);
			bos = new BufferedOutputStream(os);

			_fos = new DataOutputStream(bos);

			// 文件头：编码类型
			_codec_type = CODEC_TYPE1;
			_fos.writeInt(_codec_type);

			if (_audio == null) {
				_audio = new AudioDevice(this, _context);
			}

			_mode = MODE_RECORD;

			_audio.init();
			_audio.start();
		}
		
		return filenameString;
	}

	/**
	 * Halts the device, waits up to one second for it, detaches its handler and closes the output
	 * stream; the mode returns to idle even if nothing was recording.
	 */
	public void StopRecordToFile() throws IOException, InterruptedException {
		Logger.i("StopRecordToFile","_fos:" + _fos);

		if (_audio != null) {
			_audio.halt();
			_audio.join(1000);
			_audio.eh = null;
			_audio = null;
		}

		if (_fos != null) {
			_fos.close();
		}
		_mode = MODE_IDLE;
	}

	public String play_filepath;
	/**
	 * As with recording, a running device makes this call do nothing but log. onPlay fires before
	 * the file is opened, so playback is reported even when opening the file then throws.
	 */
	public String PlayRecordFile(String filePath) throws Exception {
		String filenameString=filePath;
		
		if (_audio != null && _audio.running) {
			Logger.i("mylog","audio is null or running while play a file:" + filenameString + " _audio:" + _audio);
		}else {
			if(_eh!=null)
				_eh.onPlay(filePath);
			play_filepath = filePath;
			Logger.i("PlayRecordFile",filenameString);
			File file = new File(filenameString);

			InputStream is;
			BufferedInputStream bis;

			is = new FileInputStream(file);
			bis = new BufferedInputStream(is);

			_fis = new DataInputStream(bis);

			// A file shorter than four bytes keeps the previous codec type.
			if(_fis.available() >= 4)
				_codec_type = _fis.readInt();


			// A new device is created for every playback.
			_audio = new AudioDevice(this, _context);           
			
			_mode = MODE_PLAY;

			_audio.init();
			_audio.start();
		}
		
		return filenameString;
	}
	public int  getMode()
	{
		return _mode;
	}	
	
	public boolean isRunning()
	{
		return _audio!=null && _audio.running;			
	}

	public String getAudioPath(String fileName){
		// For a name "x" this gives the external storage root followed by /cache/data/x.
		String filenameString=Environment.getExternalStorageDirectory()+FILE_PATH+fileName;
		return filenameString;
	}

	public void StopPlay() throws IOException, InterruptedException {
		
		Logger.i("mylog","RecordToFile.StopPlay() called");

		// onStop receives the path most recently passed to PlayRecordFile.
		if(_eh!=null)
			_eh.onStop(play_filepath);

		if (_audio != null) {
			_audio.halt();
			_audio.join(1000);
			_audio.eh = null;
			_audio = null;
		}
		if (_fis != null) {		
			_fis.close();
		}
		_mode=MODE_IDLE;
		Logger.i("mylog","RecordToFile.StopPlay() end");

	}

	@Override
	public void onRecordData(short[] data, int data_size) {
		try {
			switch (_mode) {
				case MODE_RECORD:
					if (_fos != null) {
						if (_codec_type == CODEC_TYPE1) {

							// 每 80 个采样编码为 10 字节
							short[] buff = new short[80];
							byte[] bits = new byte[10];

							// Each pass encodes 80 samples into 10 bytes and needs 80 samples left
							// to copy, so data_size should be a multiple of 80; 160 samples write
							// 20 bytes.
							int i = 0;
							while (i < data_size) {
								System.arraycopy(data, i, buff, 0, 80);
								EchoReduce.codec.e(buff, bits);
								try {
									_fos.write(bits);
								} catch (IOException e) {
									e.printStackTrace();
									// A failed write stops the recording and ends this callback.
									_mode = MODE_IDLE;
									StopRecordToFile();
									return;
								}
								i += 80;
							}
						}
					} else {
						// With no open output stream, the recording is stopped.
						StopRecordToFile();
						return;
					}
					break;
				case MODE_PLAY:
					if (_fis != null) {
						// Once no bytes remain in the file, playback stops.
						if (_fis.available() > 0) {
							if (_codec_type == CODEC_TYPE1) {
								short[] buff = new short[80];
								byte[] bits = new byte[10];
								int i = 0;
								while (i < data_size) {
									// Decoding stops when fewer than 10 bytes remain; the rest of
									// data keeps whatever it held and is still played.
									if (_fis.available() < 10)
										break;
									_fis.read(bits);
									EchoReduce.codec.d(bits, buff, (short) 1);
									System.arraycopy(buff, 0, data, i, 80);
									i += 80;
								}
								_audio.playdata(data, 0, data_size);
							}
						} else {
							StopPlay();
						}
					} else {
						StopPlay();
						return;
					}
					break;
			}
		} catch (IOException e) {
			// I/O errors and interruptions are printed and not passed to the device.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the handler on the shared instance, which must already exist.
	 */
	public static void setEventhandle(EventHandler eh) {
		recordtofile._eh = eh;
	}
}
