package cn.beldano.um2.toolKits;

/**
 * Told when a played file has finished.
 */
public interface PlayCompleteListener {
	void onPlayComplete(String fileName);
}
