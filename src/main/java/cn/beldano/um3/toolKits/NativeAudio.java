/*
 * Declares native audio routines whose work is done in the library loaded once, when the class is
 * initialized.
 */
package cn.beldano.um3.toolKits;

public class NativeAudio {
	public native void pl(short[] data);

	public native void id();
	public native int e(short[] lin, byte[] encoded);
	public native void ie(int quality);
	public native void d(byte[] encoded, short[] lin, short amp);
	public native void it(int sampleRate,int samleSize);
	public native void rls();
	
	
	public native void cp(short[] input, short[] output);
	public native void sd(byte[] in, short[] out, int size);
	public native int se(short[] in, byte[] out);
	public native int ec(short[] rec, short[] play, short[] out, int format_);

	static {
		// If this library cannot be loaded, class initialization fails and no native method here
		// can be called.
		System.loadLibrary("a");
	}
}
