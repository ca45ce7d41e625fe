/*
 * Prints the asset page the activity loads. If a link is given, it offers the link to the
 * WebViewClient, and when the link is intercepted it pumps the main looper for up to 60 s of real
 * time until a toast appears. While it waits it echoes each new progress text from the dialog and,
 * with -Dcancel, clicks btnCancel once the text shows a download running. It ends by printing the
 * toast and, on success, the saved file's size.
 */
package com.obvorio.cocock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as its Android host and follows one link as a tap would:
 * mvn -q test -Dtest=RunApp [-Dlink=LINK] [-Dcancel]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
	@Test
	public void run() throws Exception {
		Act_Main activity = Robolectric.buildActivity(Act_Main.class).create().start().resume().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		String page = shadowOf(webView).getLastLoadedUrl();
		System.out.println("Page " + page + ":\n"
				+ new String(activity.getAssets().open(page.replace("file:///android_asset/", "")).readAllBytes()));

		String link = System.getProperty("link");
		if (link == null)
			return;
		if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link)) {
			System.out.println("Link left to the WebView: " + link);
			return;
		}
		String shown = "";
		ShadowLooper looper = shadowOf(activity.getMainLooper());
		long end = System.currentTimeMillis() + 60000;
		while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
			// Queued tasks run one at a time so each progress update is seen; when the looper is
			// idle, the clock moves 100 ms and a real sleep lets the download thread work.
			if (!looper.isIdle()) {
				looper.runOneTask();
			} else {
				looper.idleFor(100, TimeUnit.MILLISECONDS);
				Thread.sleep(10);
			}
			DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag("pbDownload");
			Dialog dialog = fragment == null ? null : fragment.getDialog();
			if (dialog == null)
				continue;
			String prog = ((TextView) dialog.findViewById(R.id.txtProg)).getText().toString();
			if (!prog.equals(shown))
				System.out.println(shown = prog);
			if (System.getProperty("cancel") != null && prog.startsWith("Downloading:  ")) {
				System.out.println("Tap btnCancel");
				// Clearing the property makes the click happen only once.
				System.clearProperty("cancel");
				dialog.findViewById(R.id.btnCancel).performClick();
			}
		}
		String toast = ShadowToast.getTextOfLatestToast();
		System.out.println("Toast: " + toast);
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				link.substring(link.lastIndexOf("setan=") + 6));
		if (toast != null && toast.startsWith("Saved to "))
			System.out.println("Saved " + saved + ": " + saved.length() + " bytes");
	}
}
