/*
 * Hosts a WebView that loads the page named by the local_html string resource and intercepts its
 * navigation. A link containing "setan=" is stored in the static url and opens the PbDownload
 * dialog fragment; any other link loads normally. postDownFile turns PbDownload's result into a
 * long toast. onCreate also publishes the screen width and 20dp and 10dp pixel sizes in static
 * fields.
 */
package com.obvorio.cocock;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obvorio.cocock.util.PbDownload;

/**
 * Shows the local page in a WebView. A link holding "setan=" opens PbDownload, which reports its
 * result back through postDownFile.
 */
public class Act_Main extends Activity implements PbDownload.PbDownloadInterface {

	public static int screenW, dp20, dp10;
	/**
	 * Static, so it holds the last intercepted link across instances; it stays "" until one is
	 * tapped.
	 */
	private static String url = "";

	public static String getUrl() {
		return url;
	}

	public static void setURL(String newUrl) {
		url = newUrl;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenW = metrics.widthPixels;
		// The cast truncates: density 2.5 gives 50 and 25, while density 1.33 gives 26 and 13.
		dp20 = (int) (20 * metrics.density);
		dp10 = (int) (10 * metrics.density);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// Returning false lets the WebView load the link itself.
				if (!link.contains("setan="))
					return false;
				setURL(link);
				new PbDownload().show(getFragmentManager(), "pbDownload");
				// True stops the WebView from navigating, so the page stays while the dialog runs.
				return true;
			}
		});
		webView.loadUrl(getString(R.string.local_html));
	}

	@Override
	public void postDownFile(boolean isSukses, String fileName) {
		Toast.makeText(this, isSukses ? "Saved to " + fileName : "Download failed",
				Toast.LENGTH_LONG).show();
	}
}
