package cn.beldano.enterprise.activity;

/**
 * Runs business-card recognition on the photo off the UI thread and hands the JSON result to
 * the screen's recognizeHandler (message 2).
 */
public class CrmCardRecognizeTask implements Runnable {
	private EditCrmPersonActivity activity;

	public CrmCardRecognizeTask(EditCrmPersonActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		String result = activity.cardRecognizer.cardLanguage("chns", activity.photoFileName);
		activity.recognizeHandler.obtainMessage(2, result).sendToTarget();
	}
}
