/*
 * Plays one audio resource at a time with MediaPlayer, releasing any earlier player first. The
 * four-argument play can set the music stream volume to match the current ring volume and saves
 * the old music volume. stop releases the player and puts any saved volume back.
 */
package cn.beldano.um3.toolKits;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import cn.beldano.um3.data.MyApp;

public class SoundPlayer {
	int resId = -1;
	MediaPlayer player = null;
	AudioManager am = null;
	int savedMusicVolume = -1;

	public void play(Context context, int Resid, boolean loop) {
		if (context == null)
			return;
		// stop() runs before the new player is created, so the old player is released and any
		// saved volume is restored first.
		stop();
		resId = Resid;
		Log.v("mylog", "start: " + Resid + " , " + resId);
		synchronized (this) {
			player = MediaPlayer.create(context, Resid);
			if (player.isPlaying())
				player.pause();
			player.setLooping(loop);
			player.seekTo(0);
			player.start();
		}

	}
	
	/**
	 * isIncoming 为 true 时 ，播放器音量跟随系统来电音量
	 */
	public void play(Context context, int Resid, boolean loop,boolean isIncoming)
	{
		if (context == null)
			return;
		stop();
		resId = Resid;
		Log.v("mylog", "start: " + Resid + " , " + resId);
		synchronized (this) {
			player = MediaPlayer.create(context, Resid);
			if (player.isPlaying())
				player.pause();
			if (isIncoming)
			{
				if (am == null && MyApp.myApp != null)
				am = (AudioManager) MyApp.myApp.getSystemService(Context.AUDIO_SERVICE);
				// Scales the ring volume into the music range with integer division: ring 5 of 7
				// with a music maximum of 15 gives 5*15/7 = 10.
				int left = am.getStreamVolume(AudioManager.STREAM_RING);
				int maxRing = am.getStreamMaxVolume(AudioManager.STREAM_RING);
				int maxMusic = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				int mediacurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
				int result = left * maxMusic / maxRing;
								
				
				Logger.e("soundplayer play" + " left:" + left + " maxRing:" + maxRing + " maxMusic:" + maxMusic + " mediacurrent:" + mediacurrent + " result:" + result);
				// Saved so stop() can restore the music volume afterwards.
				savedMusicVolume = mediacurrent;
				am.setStreamVolume(AudioManager.STREAM_MUSIC, result, AudioManager.FLAG_PLAY_SOUND);
			}
			player.setLooping(loop);
			player.seekTo(0);
			player.start();
		}
		
	}

	public synchronized void stop() {
		Log.v("mylog", "stop: " + player);
		try {
			if (player != null) {
				if (player.isPlaying())
					player.stop();
				player.release();

				player = null;
				resId = -1;
			}
			// Restores the volume only when one was saved, then clears the mark so a later stop
			// leaves the volume alone.
			if (savedMusicVolume >= 0 && am != null) {
				am.setStreamVolume(AudioManager.STREAM_MUSIC, savedMusicVolume, 0);
				savedMusicVolume = -1;
			}
		}catch (Exception e){
			// An error while stopping is logged and not thrown.
			Log.v("audio class","stop err: " + e.toString());
		}
	}
}
