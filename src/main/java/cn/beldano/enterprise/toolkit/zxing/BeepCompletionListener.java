package cn.beldano.enterprise.toolkit.zxing;

import android.media.MediaPlayer;

/**
 * Rewinds the scan beep when it ends, so the same player plays it on the next scan.
 */
public class BeepCompletionListener implements MediaPlayer.OnCompletionListener {
	private MipcaActivityCapture activity;

	public BeepCompletionListener(MipcaActivityCapture activity) {
		this.activity = activity;
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		mediaPlayer.seekTo(0);
	}
}
