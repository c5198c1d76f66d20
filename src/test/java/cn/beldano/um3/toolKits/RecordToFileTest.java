/*
 * Feeds ShadowAudioRecord a generated tone, records it to a file through RecordToFile, checks the
 * file's framing, and decodes every frame with EchoReduce.codec to test the level. It then plays
 * the file back and polls until playback stops. The recorder thread is joined before the file is
 * read, so every frame has been written.
 */
package cn.beldano.um3.toolKits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/** A voice message: a tone recorded to file comes back from its frames, and the file plays to its end. */
@RunWith(RobolectricTestRunner.class)
public class RecordToFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keeps counting across reads, so the sine stays continuous from one buffer to the next.
	 */
	private long sample;

	@After
	public void tearDown() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordsAndPlaysVoiceMessage() throws Exception {
		// The microphone: a 500 Hz tone at 8000 Hz, delivered in real time.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int off, int n, boolean blocking) {
				// 500 Hz at 8000 samples per second gives 16 samples per cycle, with an amplitude
				// of 8000.
				for (int i = 0; i < n; i++, sample++)
					data[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * sample / 8000));
				try {
					// Sleeping n / 8 ms matches 8 samples per ms: 160 samples take 20 ms.
					Thread.sleep(n / 8);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return n;
			}
		});
		RecordToFile r = new RecordToFile(RuntimeEnvironment.getApplication());
		String path = new File(tmp.getRoot(), "voice.amr").getPath();
		r.StartRecordToFile(path);
		Thread.sleep(400);
		// The thread is read by reflection before stopping, so the test can wait for it to finish.
		Thread recorder = ReflectionHelpers.getField(r, "_audio");
		r.StopRecordToFile();
		recorder.join(); // StopRecordToFile waits 1 s at most; a user plays back later than that

		DataInputStream in = new DataInputStream(new FileInputStream(path));
		assertEquals(1, in.readInt());
		// After the leading int, the data must be whole 10-byte frames and at least 60 bytes, that
		// is six frames.
		assertTrue(in.available() >= 60 && in.available() % 10 == 0);
		byte[] bits = new byte[10];
		short[] lin = new short[80];
		int peak = 0;
		while (in.available() >= 10) {
			in.readFully(bits);
			// Each 10-byte frame decodes into 80 samples.
			EchoReduce.codec.d(bits, lin, (short) 1);
			for (short s : lin)
				peak = Math.max(peak, Math.abs(s));
		}
		in.close();
		// The decoded peak must lie between 4000 and 16000, bracketing the tone's amplitude of
		// 8000.
		assertTrue("peak " + peak, peak > 4000 && peak < 16000);

		r.PlayRecordFile(path);
		// Polls every 50 ms, for at most 100 × 50 ms = 5 s, while playback runs or the recorder is
		// in play mode.
		for (int i = 0; i < 100 && (r.isRunning() || r.getMode() == r.MODE_PLAY); i++)
			Thread.sleep(50);
		assertFalse(r.isRunning());
	}
}
