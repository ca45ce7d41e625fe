/*
 * Drives Act_Main under Robolectric against a local HTTP server and calls the WebViewClient's
 * shouldOverrideUrlLoading directly in place of a tap. Each test taps a "setan=" link, then pumps
 * the main looper until a toast appears or the dialog goes. It then checks the toast text and the
 * file under the public Downloads directory. The tests cover a saved file, a refused connection
 * and a cancel during a transfer.
 */
package com.obvorio.cocock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest {
	private HttpServer server;
	private Act_Main activity;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		// Port 0 makes the OS pick a free port, which base() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so the sleeping slow.bin handler does
		// not block other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		activity = Robolectric.buildActivity(Act_Main.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private boolean tap(String link) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Runs the main looper, moving its clock on, while the download's thread works. */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// The loop stops after 500 rounds, about 5 s of real sleep and 50 s of looper clock, so a
		// stuck download fails on the assertion instead of hanging.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// Idling the looper does not wait for the download thread, so a real sleep gives that
			// thread time to run.
			Thread.sleep(10);
		}
	}

	private static File downloads(String name) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
	}

	private Dialog dialog() {
		DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("pbDownload");
		// Null before the fragment transaction runs and after the fragment is removed; the cancel
		// test waits on the latter.
		return fragment == null ? null : fragment.getDialog();
	}

	@Test
	public void downloadLinkSavesFileIntoDownloadsAndTellsUser() throws Exception {
		byte[] body = "served bytes".getBytes();
		server.createContext("/files/a.txt", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
		// A link without "setan=" is not intercepted.
		assertFalse(tap(base() + "/page.html"));

		assertTrue(tap(base() + "/files/a.txt/setan=a.txt"));
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		// The name after "setan=" is the name the file gets in Downloads.
		assertEquals("Saved to " + downloads("a.txt"), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(body, Files.readAllBytes(downloads("a.txt").toPath()));
	}

	@Test
	public void unreachableLinkIsReportedAsFailed() throws Exception {
		int port;
		// The socket is closed before use, so nothing listens on that port and the connection is
		// refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		tap("http://127.0.0.1:" + port + "/b.bin/setan=b.bin");
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		assertFalse(downloads("b.bin").exists());
	}

	@Test
	public void btnCancelStopsDownloadAndReportsFailure() throws Exception {
		server.createContext("/slow.bin", exchange -> {
			// 100 KiB sent at 1 KiB per 50 ms lasts about 5 s, long enough for the cancel to land
			// mid-transfer.
			exchange.sendResponseHeaders(200, 100 * 1024);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 100; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(50);
				}
			} catch (Exception closedByClient) {
			}
		});
		tap(base() + "/slow.bin/setan=slow.bin");
		// Running the pending fragment transaction is needed before dialog() returns non-null.
		shadowOf(activity.getMainLooper()).idle();
		TextView txtProg = (TextView) dialog().findViewById(R.id.txtProg);
		// Waiting for the progress text to show bytes arriving ensures the cancel hits a running
		// transfer, not the connect.
		idleUntil(() -> txtProg.getText().toString().startsWith("Downloading:  "));

		dialog().findViewById(R.id.btnCancel).performClick();
		// The cancel is expected to dismiss the fragment, which makes dialog() null.
		idleUntil(() -> dialog() == null);

		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		assertNull(dialog());
	}
}
