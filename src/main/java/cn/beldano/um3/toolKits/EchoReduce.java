package cn.beldano.um3.toolKits;

import java.util.ArrayList;

/**
 * The one native codec that voice calls and recordings share: echo cancelling (it/ec/rls) and
 * speech coding (ie/id/e/d).
 */
public class EchoReduce {

	public static NativeAudio codec = new NativeAudio();

	/**
	 * Frames waiting to be played; cleared when the audio device stops.
	 */
	public static ArrayList<short[]> bufferedArrayList = new ArrayList<short[]>();
}
