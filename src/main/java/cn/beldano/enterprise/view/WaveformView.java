/*
 * Draws each buffer handed to updateAudioData straight onto the surface, replacing the previous
 * frame, and skips drawing while no surface exists. The surface callbacks only flip the flag that
 * gates drawing.
 */
package cn.beldano.enterprise.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Draws the waveform of the latest recorded audio buffer while the user speaks in a call
 * meeting. updateAudioData may be called from the recording thread.
 */
public class WaveformView extends SurfaceView implements SurfaceHolder.Callback {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Volatile because the surface callbacks write it while another thread may read it.
	 */
	private volatile boolean hasSurface = false;

	public WaveformView(Context context) {
		super(context);
		init();
	}

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setColor(Color.rgb(0x3d, 0xcc, 0x72));
		paint.setStrokeWidth(2);
		getHolder().addCallback(this);
	}

	public void updateAudioData(short[] buffer) {
		if (!hasSurface || buffer == null || buffer.length == 0) {
			return;
		}
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			return;
		}
		try {
			int w = canvas.getWidth();
			int h = canvas.getHeight();
			canvas.drawColor(Color.WHITE);
			float mid = h / 2f;
			// Samples spread evenly across the width: 800 samples on a 400 px canvas are 0.5 px
			// apart.
			float step = (float) w / buffer.length;
			float lastX = 0, lastY = mid;
			for (int i = 0; i < buffer.length; i++) {
				float x = i * step;
				// A 16-bit sample is scaled so that full scale reaches the edge: with height 200,
				// mid is 100 and a sample of 16384 sits at y = 50.
				float y = mid - (buffer[i] / 32768f) * mid;
				canvas.drawLine(lastX, lastY, x, y, paint);
				lastX = x;
				lastY = y;
			}
		} finally {
			// Posting in finally releases the locked canvas even if drawing throws.
			holder.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
