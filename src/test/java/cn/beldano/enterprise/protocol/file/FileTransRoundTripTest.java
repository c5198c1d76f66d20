/*
 * Sends files through FileTrans_Upload to a local file server and reads them back through
 * FileTrans_Download. It also checks a picture upload by the app's file loader against a small FTP
 * exchange on loopback sockets. Setup logs in as a user added to the server and writes its address
 * and file port into the UMConfiguration preferences. Each transfer runs on its own thread and
 * reports through callbacks, which the test waits on with a latch and a flag.
 */
package cn.beldano.enterprise.protocol.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import cn.beldano.enterprise.db.bean.FileTransBean;
import cn.beldano.um3.data.DataManager;
import cn.beldano.um3.data.MyApp;
import cn.beldano.um3.toolKits.FileUtils;
import cn.beldano.um3.toolKits.TransFile;
import server.CoreFixture;
import server.EntFixture;
import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FileTransRoundTripTest {

	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		MyApp.myApp = (MyApp) RuntimeEnvironment.getApplication();
		server = StandInServer.start(0, 0, 0);
		DataManager.getInstance().mySelf().setUMId(CoreFixture.addUser(server, "13800000001")); // the file server's login
		MyApp.myApp.getSharedPreferences("UMConfiguration", 0).edit().putString("ip", "127.0.0.1")
				.putString("FileIpAddress", "127.0.0.1").putInt("FilePort", server.filePort()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Uploads the file under this remote name and asserts that it went up. */
	private static void upload(File src, String md5) throws Exception {
		// Every ending callback counts down the latch, but only onSuccess sets ok. A failure or
		// connect error therefore ends the wait at once and fails the second assert, not the
		// timeout.
		final CountDownLatch done = new CountDownLatch(1);
		final AtomicBoolean ok = new AtomicBoolean();
		new Thread(new FileTrans_Upload(new FileTransBean(src.getPath(), md5, "1"), new IFileUploadCallBack() {
			public void onFail(FileTransBean item) { done.countDown(); }
			public void onTrans(FileTransBean item, int percent) { }
			public void onSuccess(FileTransBean item) { ok.set(true); done.countDown(); }
			public void onStart(FileTransBean item) { }
			public void onConnectError(FileTransBean item) { done.countDown(); }
			public void onConnect(FileTransBean item) { }
		})).start();
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertTrue(ok.get());
	}

	@Test
	public void uploadedFileComesBackTheSame() throws Exception {
		// At 31000 bytes a packet, 70000 splits into 31000 + 31000 + 8000, so the last packet is
		// partial.
		byte[] content = new byte[70000]; // three 31000-byte packets
		// The fixed seed 7 gives the same content on every run.
		new Random(7).nextBytes(content);
		File src = File.createTempFile("upload", ".bin");
		Files.write(src.toPath(), content);

		upload(src, "md5-roundtrip");

		File dst = new File(src.getPath() + ".down");
		// Registers 1000 blocks in each count for the download folder, so the download's
		// free-space check finds room.
		ShadowStatFs.registerStats(FileUtils.getDownFilePath(), 1000, 1000, 1000); // free space, as a device has
		final CountDownLatch downDone = new CountDownLatch(1);
		final AtomicBoolean downOk = new AtomicBoolean();
		// The same remote name, md5-roundtrip, fetches what was just uploaded, and the download
		// writes to a new file beside the source.
		new Thread(new FileTrans_Download(new FileTransBean(dst.getPath(), "md5-roundtrip", "2"), new TransFile.EventHandler() {
			public void onStart(TransFile obj) { }
			public void onFailed(TransFile obj, Exception e) { downDone.countDown(); }
			public void onAborted(TransFile obj, String errorInfo) { downDone.countDown(); }
			public void onSuccess(TransFile obj) { downOk.set(true); downDone.countDown(); }
			public void onTransData(long transfered, long total, TransFile obj) { }
		})).start();
		assertTrue(downDone.await(20, TimeUnit.SECONDS));
		assertTrue(downOk.get());
		assertArrayEquals(content, Files.readAllBytes(dst.toPath()));
	}

	@Test
	public void emptyFileIsUploaded() throws Exception {
		// A new temp file is empty, so this covers a zero-length upload, after which the server
		// must hold an empty file under that name.
		upload(File.createTempFile("empty", ".txt"), "md5-empty");
		assertArrayEquals(new byte[0], EntFixture.file(server, "md5-empty"));
	}

	/** A picture handed to the file loader to upload goes up to the FTP server. */
	@Test
	public void pictureHandedToTheFileLoaderGoesUp() throws Exception {
		File pic = FileUtils.getPicFile("face.jpg");
		pic.getParentFile().mkdirs();
		Files.write(pic.toPath(), new byte[] {1, 2, 3});
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		// Two loopback sockets with a backlog of one: ftp carries the control talk and data
		// carries the passive-mode transfer.
		try (ServerSocket ftp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ServerSocket data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// These static fields point TransFile at the control socket. They are reset in finally
			// so later tests do not see them.
			TransFile.ftpAddress = "127.0.0.1";
			TransFile.ftpPort = ftp.getLocalPort();
			MyApp.myApp.fileLoader.upload("face.jpg", null);
			ftp.setSoTimeout(10000);
			try (Socket c = ftp.accept()) { // a small FTP server: login, SIZE, PASV, STOR
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
				PrintWriter out = new PrintWriter(c.getOutputStream(), true);
				out.println("220 ready");
				// The loop runs until the client closes the control connection.
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// Each command gets a fixed reply. PASV gives the data port as two bytes, high
					// then low: port 50000 becomes 195,80, since 195 × 256 + 80 = 50000.
					out.println(line.startsWith("USER") ? "230 in" : line.startsWith("SIZE") ? "213 0" : line.startsWith("PASV")
							? "227 (127,0,0,1," + data.getLocalPort() / 256 + "," + data.getLocalPort() % 256 + ")"
							: line.startsWith("STOR") ? "150 go" : line.startsWith("QUIT") ? "221 bye" : "200 ok");
					// After 150 the data connection is read to its end, and then 226 tells the
					// client the file is stored.
					if (line.startsWith("STOR")) {
						try (Socket d = data.accept()) {
							d.getInputStream().transferTo(stored);
						}
						out.println("226 stored");
					}
				}
			}
		} finally {
			TransFile.ftpAddress = null;
			TransFile.ftpPort = 0;
		}
		assertArrayEquals(new byte[] {1, 2, 3}, stored.toByteArray());
	}
}
