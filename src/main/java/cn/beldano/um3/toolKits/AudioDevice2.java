/*
 * Wraps one AudioRecord and one AudioTrack for 16-bit voice streaming. The call order is
 * InitRecording or InitPlayback to build a device, then StartRecording or StartPlayback, then
 * repeated RecordAudio or PlayAudio, then StopRecording or StopPlayback to release it. PlayAudio
 * copies samples from the public _playBuffer into the track, and RecordAudio fills the public
 * _recBuffer from the recorder, so callers exchange data through these shared buffers.
 * _isRecording and _isPlaying decide when SetAudioMode takes or gives back audio focus and
 * communication mode. Two locks keep each transfer from running while its Stop method releases the
 * device.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Build;

import java.nio.ShortBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers itself as the focus listener in SetAudioMode, so a permanent focus loss reaches
 * onAudioFocusChange and stops both directions.
 */
class AudioDevice2 implements AudioManager.OnAudioFocusChangeListener
{
	// Audio
	private AudioManager _audioManager;
	private AudioTrack _audioTrack = null;
	private AudioRecord _audioRecord = null;

	public Context _context;

	// Synchronization
	private final ReentrantLock _playLock = new ReentrantLock();
	/**
	 * Each lock is held by a transfer method and by its Stop method, so Stop cannot null the
	 * device mid-transfer; transfers recheck for null after locking and return -2.
	 */
	private final ReentrantLock _recLock = new ReentrantLock();

	/**
	 * The transfer methods raise thread priority once while these are true; the Stop methods set
	 * them back to true so the next session raises it again.
	 */
	private boolean _doPlayInit = true;
	private boolean _doRecInit = true;
	/**
	 * The audio mode is switched on at a start only when neither flag is set, and off at a stop
	 * only when the other direction is idle.
	 */
	private boolean _isRecording = false;
	private boolean _isPlaying = false;

	private int _bufferedRecSamples = 0;
	/**
	 * Estimated samples still queued in the track: samples written minus samples the playback head
	 * has passed since _playPosition.
	 */
	private int _bufferedPlaySamples = 0;
	private int _playPosition = 0;

	final String logTag = "AudioDevice2";
	/**
	 * Before PlayAudio, callers put samples at index 0 of _playBuffer; after RecordAudio,
	 * _recBuffer holds the read samples from index 0.
	 */
	public ShortBuffer _playBuffer;
	public ShortBuffer _recBuffer;
	
	/**
	 * Transfers copy through these 8192-element arrays, so a PlayAudio length above 8192 throws
	 * inside its try and is only logged, returning 0.
	 */
	private short[] _tempBufPlay;
	private short[] _tempBufRec;
	/**
	 * Static cache shared by all instances; 0 means GetMaxVolume has not yet read the value.
	 */
	static int MAXVOLUME = 0;
	
	public AudioDevice2(Context ctx)
	{
		try {
			// If allocation fails, the buffers stay null and the failure is only logged.
			_playBuffer = ShortBuffer.allocate(8192);
			_recBuffer = ShortBuffer.allocate(8192);
		} catch (Exception e) {
			DoLog(e.getMessage());
		}

		_tempBufPlay = new short[8192];
		_tempBufRec = new short[8192];
		
		_context = ctx;
	}

	public int InitRecording(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat) throws Exception
	{
		// get the minimum buffer size that can be used
		int rec_buf_size = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		// The size is raised to at least 4096 bytes and then doubled, so AudioRecord gets at least
		// 8192 bytes.
		if (rec_buf_size < 4096)
			rec_buf_size = 4096;

		DoLog("min rec buf size is " + rec_buf_size);
		// double size to be more safe
		rec_buf_size *= 2;
		int secondsToBuffer = 5;
		// A rough delay in samples, returned to the caller; at 16000 Hz it is 16000 * 5 / 200 =
		// 400.
		_bufferedRecSamples = (sampleRateInHz * secondsToBuffer) / 200;
		DoLog("rough rec delay set to " + _bufferedRecSamples);
		
		// Any previous recorder is stopped and released first, so only one recorder is held at a
		// time.
		if (_audioRecord != null) {
			Logger.i("stop prevers device..");
			_audioRecord.stop();
			_audioRecord.release();
			_audioRecord = null;
			Logger.i("stop prevers device.... done.");
		}

		_audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, rec_buf_size);
		// If the requested source fails, a recorder with source 0 is built; the method throws in
		// both branches, and the message tells whether source 0 initialized.
		if (_audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			_audioRecord.release();
			_audioRecord = new AudioRecord(0, sampleRateInHz, channelConfig, audioFormat, rec_buf_size);
			if (_audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				DoLogErr("rec not initialized: " + sampleRateInHz + "," + audioSource + "," + channelConfig + "," + audioFormat);
				throw new Exception("rec not initialized: " + sampleRateInHz + "," + audioSource + "," + channelConfig + "," + audioFormat + "," + rec_buf_size);
			} else {
				throw new Exception("cannot support Voice communication source, change to default.");
			}
		}

		DoLog("rec initialized success: " + sampleRateInHz + "," + audioSource + "," + channelConfig + "," + audioFormat);
		return _bufferedRecSamples;
	}
	public int InitRecording(int audioSource, int sampleRateInHz) throws Exception
	{
		return InitRecording(audioSource
				,sampleRateInHz,AudioFormat.CHANNEL_CONFIGURATION_MONO
		        ,AudioFormat.ENCODING_PCM_16BIT);
	}	
	public int StartRecording() 
	{
		// start aec if in call mode and it's not already started
		if (!_isRecording && !_isPlaying ) {
			SetAudioMode(true);
		}

		try 
		{
			// Needs a successful InitRecording first; an IllegalStateException returns -1 and
			// leaves _isRecording false, while the mode set above stays on.
			_audioRecord.startRecording();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
			return -1;
		}

		_isRecording = true;
		return 0;
	}	
	public int InitPlayback(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat) 
	{
		int play_buf_size = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
		DoLog("min play buf size is " + play_buf_size);

		
		// Small minimums are doubled, for example 3840 becomes 7680; a minimum of 6000 or more is
		// used unchanged.
		if (play_buf_size<6000)
		{
			play_buf_size*=2;
		}
		// A new track starts with nothing queued, so the estimate is reset.
		_bufferedPlaySamples=0;
		DoLog("play buf size is " + play_buf_size);

		if (_audioTrack != null) 
		{
			_audioTrack.release();
			_audioTrack = null;
		}
		try {
			_audioTrack = new AudioTrack(
					audioSource,  
					sampleRateInHz,
					channelConfig,
					audioFormat,
					play_buf_size,
					AudioTrack.MODE_STREAM);
		} catch (Exception e) {
			DoLog(e.getMessage());
			return -1;
		}

		if (_audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			DoLogErr("play not initialized: " + sampleRateInHz + "," + audioSource + "," + channelConfig + "," + audioFormat);
			return -1;
		}

		DoLogErr("play initialized success: " + sampleRateInHz + "," + audioSource + "," + channelConfig + "," + audioFormat);

		if(_audioManager == null && _context != null)
			_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		
		// Success returns the maximum voice-call volume, or 0 without an AudioManager; failures
		// return -1.
		return _audioManager == null?0:_audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	}
	
	public int InitPlayback(int sampleRate)
	{
		// Defaults to the voice-call stream, mono output and 16-bit PCM.
		return InitPlayback(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
	}

	public int StartPlayback() 
	{
		// start aec if in call mode and it's not already started
		if (!_isRecording && !_isPlaying) {
			SetAudioMode(true);
		}

		try 
		{
			// Needs a successful InitPlayback; on IllegalStateException -1 is returned and
			// _isPlaying stays false.
			_audioTrack.play();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
			return -1;
		}

		_isPlaying = true;
		return 0;
	}
	public int StopRecording() 
	{
		// Holding the lock while stopping and releasing means a RecordAudio waiting for it sees
		// null afterwards.
		_recLock.lock();

		try 
		{
			// only stop if we are recording
			if (_audioRecord != null && _audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) 
			{
				try 
				{
					_audioRecord.stop();                      
				} 
				catch (IllegalStateException e) 
				{
					e.printStackTrace();
					// The return still runs the finally block, so the flags reset and the mode may
					// be switched off on this path too.
					return -1;
				}				
			}

			if (_audioRecord != null)
				_audioRecord.release();
			_audioRecord = null;
		} 
		finally 
		{
			// Ensure we always unlock, both for success, exception or error
			// return.
			_doRecInit = true;
			_recLock.unlock();
			// turn off the call audio
			if (_isRecording && !_isPlaying ) {
				SetAudioMode(false);
			}
			_isRecording = false;
		}

		return 0;
	}
	public int StopPlayback() 
	{
		_playLock.lock();

		try 
		{
			// only stop if we are playing
			if ( _audioTrack != null && _audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) 
			{
				try 
				{
					// stop() - stops the playback and the audio data in the buffer is discarded
					// pause() - audio data is kept in audio buffer
					_audioTrack.stop();
				} 
				catch (IllegalStateException e) 
				{
					e.printStackTrace();
					return -1;
				}

				// Flush the buffers
				_audioTrack.flush();
			}

			if (_audioTrack != null)
				_audioTrack.release();
			_audioTrack = null;
		} 
		finally 
		{
			// Ensure we always unlock, both for success, exception or error
			// return.
			_doPlayInit = true;
			// The lock is released before SetAudioMode, so mode and focus changes happen outside
			// it.
			_playLock.unlock();
			// turn off the call audio if not already off
			if ( _isPlaying && !_isRecording) {
				SetAudioMode(false);
			}
			_isPlaying = false;
		}

		return 0;
	}

	public int PlayAudio(int lengthInBytes) 
	{
		int bufferedSamples = 0;

		_playLock.lock();

		try 
		{
			if (_audioTrack == null)
				return -2; // We have probably closed down while waiting for play lock

			// Set priority, only do once
			if (_doPlayInit == true) 
			{
				try 
				{
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				} 
				catch (Exception e) 
				{
					DoLog("Set play thread priority failed: " + e.getMessage());
				}
				_doPlayInit = false;
			}

			// Rewinding makes the copy start at index 0 whatever the caller left as position, and
			// the second rewind readies the buffer for the next fill.
			_playBuffer.rewind();
			_playBuffer.get(_tempBufPlay, 0, lengthInBytes);
			int written = _audioTrack.write(_tempBufPlay, 0, lengthInBytes);
			_playBuffer.rewind();
			
			// Negative error codes are thrown into the catch below, so the method then returns 0.
			switch (written)
			{
			case AudioTrack.ERROR_INVALID_OPERATION:
			case AudioTrack.ERROR_BAD_VALUE:
			case AudioTrack.ERROR:
			{
				throw new Exception("Audio Track write error:"+written);
			}
			default:
				// Example: with 0 queued, writing 160 gives 160; if the head moved from 1000 to
				// 1080, 80 are subtracted, leaving 80, and _playPosition becomes 1080.
				_bufferedPlaySamples += written;// written samples
				int playPos = _audioTrack.getPlaybackHeadPosition();

				// If the head moved backwards, counting from 0 treats the whole new head position
				// as played.
				if (playPos < _playPosition) {  // wrap or reset by driver
					_playPosition = 0; // reset
				}
				_bufferedPlaySamples -= (playPos - _playPosition); // adjust for playout
				_playPosition = playPos;

				// The estimate is returned only while not recording; otherwise the method returns
				// 0.
				if (!_isRecording) {
					bufferedSamples = _bufferedPlaySamples;
				}
				if (written != lengthInBytes)
					DoLog("Could not write all data to sc (written = " + written + ", length = " + lengthInBytes + ")");
			}
		} 
		catch (Exception e) 
		{
			DoLogErr("Audio Track failed: " + e.getMessage());
		}
		finally 
		{
			_playLock.unlock();
		}

		return (bufferedSamples);
	}

	public int RecordAudio(int lengthInBytes)
	{
		_recLock.lock();

		try 
		{
			if (_audioRecord == null) {
				return -2; // We have probably closed down while waiting for rec lock
			}

			// Set priority, only do once
			if (_doRecInit) 
			{
				try 
				{
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				} 
				catch (Exception e) 
				{
					DoLog("Set rec thread priority failed: " + e.getMessage());
				}
				_doRecInit = false;
			}

			_recBuffer.rewind();

			// The count is passed as a number of shorts, and samples land in _tempBufRec from
			// index 0.
			int readSamples = _audioRecord.read(_tempBufRec, 0, lengthInBytes);
			switch (readSamples)
			{
			case AudioTrack.ERROR_INVALID_OPERATION:
			case AudioTrack.ERROR_BAD_VALUE:
			case AudioTrack.ERROR:
			{
				_recBuffer.rewind();
				throw new Exception("Audio Record read error:"+readSamples);
			}
			default:
				// All 8192 elements of the temporary array are copied, not only readSamples, so
				// the buffer is filled from index 0 and rewound for the caller.
				_recBuffer.put(_tempBufRec);
				_recBuffer.rewind();
				// Check number of read bytes
				if (readSamples != lengthInBytes)
				{
					DoLog("Could not read all data from sc (read = " + readSamples + ", length = " + lengthInBytes + ")");
					// A short read is thrown and only logged, but the samples already copied stay
					// in _recBuffer.
					throw new Exception("Could not read all data from sc (read = " + readSamples + ", length = " + lengthInBytes + ")");
				}
			}
		} 
		catch (Exception e) 
		{
			DoLogErr("RecordAudio failed: " + e.getMessage());
		}
		finally 
		{
			// Ensure we always unlock, both for success, exception or error return.
			_recLock.unlock();
		}
		// Apart from the -2 early exit, every path returns the playback estimate kept by
		// PlayAudio, not the number of samples read.
		return _bufferedPlaySamples;
	}

	public int SetPlayoutSpeaker(boolean loudspeakerOn) 
	{
		int apiLevel = Build.VERSION.SDK_INT;

		if(_audioManager == null && _context != null)
			_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		if(_audioManager == null)
		{
			DoLogErr("Could not change audio routing - no audio manager");
			return -1;
		}

		// On API levels 3 and 4, routing is done by switching mode; every other level uses the
		// speakerphone switch.
		if ((3 == apiLevel) || (4 == apiLevel)) 
		{
			// 1.5 and 1.6 devices
			if (loudspeakerOn) 
			{
				// route audio to back speaker
				_audioManager.setMode(AudioManager.MODE_NORMAL);
			} 
			else 
			{
				// route audio to earpiece
				_audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		} 
		else
		{
			// 2.X devices
			// Route audio to back speaker
			_audioManager.setSpeakerphoneOn(loudspeakerOn);
		}

		return 0;
	}

	// Sets the voice call stream volume.
	public int SetPlayoutVolume(int level) 
	{
		int retVal = -1;

		if(_audioManager == null && _context != null)
			_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);

		if (_audioManager != null) 
		{
			// Flag 0 sets the volume without showing UI or playing a sound.
			_audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,level,0);
			
			retVal = 0;
		}

		return retVal;
	}

	public int GetPlayoutVolume() 
	{	
		int level = -1;

		if(_audioManager == null && _context != null)
			_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);

		if (_audioManager != null) 
		{
			level = _audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		}
		return level;
	}

	public int GetMaxVolume() 
	{	
		// Once a nonzero maximum is read, it is reused for all instances without asking the
		// AudioManager again.
		if(MAXVOLUME == 0){
			if(_audioManager == null && _context != null)
				_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
	
			if (_audioManager != null) 
			{
				MAXVOLUME = _audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			}
		}
		return MAXVOLUME;
	}
	// This method controls the audio mode on the android device. Needed to ensure proper voice communication.
	public boolean SetAudioMode(boolean startCall)
	{
		boolean canStart = false;
		int apiLevel = Build.VERSION.SDK_INT;

		if(_audioManager == null && _context != null)
			_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);

		if (_audioManager == null)
		{
			DoLogErr("Could not set audio mode - no audio manager");
			return false;
		}

		// Focus is handled only on API 8 and up; a refused request or abandon returns false before
		// the mode is touched.
		if (apiLevel >= 8) 
		{

			//Request audio focus before making any device switch
			if (startCall) 
			{

				int result = _audioManager.requestAudioFocus(this,
						// Use the voice call stream.
						AudioManager.STREAM_VOICE_CALL,
						// Request permanent focus.
						AudioManager.AUDIOFOCUS_GAIN);

				if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) 
				{
					DoLogErr("could not get audio focus");
					return canStart;
				}
			}
			else 
			{
				int result = _audioManager.abandonAudioFocus(this);
				if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				{
					DoLogErr("could not abandon audio focus");
					return canStart;
				}
			}
		}

		int mode = AudioManager.MODE_NORMAL;
		if (startCall) 
		{
			mode = AudioManager.MODE_IN_COMMUNICATION;
		}
		
		_audioManager.setMode(mode);

		// The mode is read back to confirm it was applied; only then is true returned.
		if (_audioManager.getMode() != mode)
		{
			DoLogErr("Could not set audio mode for device");
		}
		else
		{
			canStart = true;
		}
		return canStart;
	}
	private void DoLog(String msg) 
	{
		Logger.i(msg);
	} 
	
	private void DoLogErr(String msg) 
	{
		Logger.e(msg);
	} 
	@Override
	public void onAudioFocusChange(int focusChange) {
		  switch (focusChange) {
		    case AudioManager.AUDIOFOCUS_GAIN:
		    	DoLog("AUDIOFOCUS_GAIN");
		        break;

		    case AudioManager.AUDIOFOCUS_LOSS:
		    	DoLog("AUDIOFOCUS_LOSS");
		    	// A permanent loss stops both directions; each stop calls SetAudioMode(false),
		    	// which gives focus back and resets the mode.
		    	StopRecording();
		    	StopPlayback();
		        break;

		    // Transient losses are only logged, and the devices keep running.
		    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
		    	DoLog("AUDIOFOCUS_LOSS_TRANSIENT");
		    	break;
		    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		    	DoLog("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
		    	break;
		  }
		}
}
