/*
 * Feeds recorded call-meeting audio to a waveform view: the constructor registers a callback with
 * the meeting audio, and each non-empty buffer it delivers is drawn at once. The drawing runs on
 * whichever thread calls the callback, since run does nothing. stopRunning clears the flag and
 * unregisters the callback.
 */
package cn.beldano.enterprise.toolkit;

import cn.beldano.enterprise.protocol.callmeeting.EProtocol_CallMeetingAudio;
import cn.beldano.enterprise.view.WaveformView;
import cn.beldano.um3.data.MyApp;

public class RecordingThread extends Thread{
	


	private boolean mShouldContinue = true;



    private WaveformView waveformView;
    private int SAMPLING_RATE = 44100;
    private int mBufferSize;

    private short[] mAudioBuffer = new short[0];


    public RecordingThread(WaveformView vocal) {
        this.waveformView = vocal;
        
        MyApp.myApp.callmeeting.audio.setiRecordData(irecDataToView);


    }

    @Override
    public void run() {
    }
    
    EProtocol_CallMeetingAudio.IRecordDataToView irecDataToView=new EProtocol_CallMeetingAudio.IRecordDataToView() {
		
		@Override
		public void onRecordDataToView(short[] recData,int length) {
			// The flag is read under the object lock, so a stopRunning from another thread is
			// seen; empty buffers are ignored.
			if(recData.length != 0 && shouldContinue()){
				mAudioBuffer = recData;
				waveformView.updateAudioData(mAudioBuffer);
			}
		}
	};

    private synchronized boolean shouldContinue() {
        return mShouldContinue;
    }

    public synchronized void stopRunning() {
        mShouldContinue = false;
        // Unregistering here means the view gets no further buffers even if a callback was queued
        // elsewhere.
        MyApp.myApp.callmeeting.audio.setiRecordData(null);
    }


}
