/*
 * Downloads the file named by Act_Main.getUrl() into the public Downloads directory inside a
 * borderless dialog, shows percent progress, reports the outcome to the host activity through
 * postDownFile, then dismisses itself. onCreateView sizes the views from Act_Main.screenW and
 * starts the download. DownloadFileFromURL copies the bytes on a background thread and shares
 * downCancel, isDowsSukses and pathDown with the dialog. The cancel button cancels that task and
 * starts myTimer, which reads those fields to report the cancel or the finished result. The host
 * activity must implement PbDownloadInterface, since onAttach casts it.
 */
package com.obvorio.cocock.util;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvorio.cocock.Act_Main;
import com.obvorio.cocock.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PbDownload extends DialogFragment {
	public interface PbDownloadInterface {
		/**
		 * On cancel the name is "". Otherwise it is pathDown, even when isSukses is false after an
		 * error.
		 */
		public void postDownFile(boolean isSukses, String fileName);
	}

	private PbDownloadInterface mListener;

	private DownloadFileFromURL downloadTask;
	private ProgressBar progDown;
	private TextView txtProg;

	/**
	 * Set by the background thread when it sees the cancel, and read by onPostExecute and myTimer.
	 */
	private boolean downCancel = false;
	private boolean isDowsSukses = false;
	private String namaFile = "";
	private String pathDown = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.pb_download, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		// Back press and outside touches do not close the dialog, so it ends only through goCancel
		// or onPostExecute.
		setCancelable(false);
		// Integer division runs first. For example, screenW 1080 gives 1080 / 20 = 54, then 54 *
		// 15 = 810 pixels wide.
		RelativeLayout.LayoutParams layPrm = new RelativeLayout.LayoutParams(
				Act_Main.screenW / 20 * 15, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layPrm.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout lay = (RelativeLayout) view.findViewById(R.id.pbLay);

		lay.setLayoutParams(layPrm);
		RelativeLayout.LayoutParams btnPrm = new RelativeLayout.LayoutParams(
				Act_Main.screenW / 20, Act_Main.screenW / 20);
		btnPrm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnPrm.setMargins(0, 0, 0, 0);

		Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
		btnCancel.setLayoutParams(btnPrm);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				downloadTask.cancel(true);
				myTimer.start();

			}
		});
		RelativeLayout.LayoutParams progPrm = new RelativeLayout.LayoutParams(
				Act_Main.screenW / 20 * 15, Act_Main.screenW / 20);
		progPrm.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progPrm.addRule(RelativeLayout.BELOW, R.id.btnCancel);
		progPrm.setMargins(0, Act_Main.dp20, 0, Act_Main.dp10);
		progDown = (ProgressBar) view.findViewById(R.id.progDown);
		progDown.setLayoutParams(progPrm);

		txtProg = (TextView) view.findViewById(R.id.txtProg);
		txtProg.setTextColor(Color.GREEN);

		// Each time the view is created, a new download starts.
		downloadFile(Act_Main.getUrl());

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		// Throws ClassCastException if the activity does not implement PbDownloadInterface.
		mListener = (PbDownloadInterface) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mListener = null;
		// Stops the timer and the task because their callbacks use mListener, which is now null.
		myTimer.cancel();
		if (downloadTask != null)
			downloadTask.cancel(true);
		super.onDetach();
	}

	/**
	 * cancel(true) keeps onPostExecute from running, so this timer reports the cancel. It polls
	 * downCancel each second and gives up after 10 seconds. A task that ended without seeing the
	 * cancel reports its own result.
	 */
	private CountDownTimerX myTimer = new CountDownTimerX(10000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			// The first tick runs as soon as start() is called, because ten seconds left is more
			// than the one-second interval.
			if (downCancel) {
				downCancel = false;
				myTimer.cancel();
				goCancel();
			} else if (downloadTask.getStatus() == AsyncTask.Status.FINISHED) {
				myTimer.cancel();
				downloadTask.onPostExecute(null);
			}
		}

		@Override
		public void onFinish() {
			// Ten seconds with no result are reported as a cancel.
			myTimer.cancel();
			goCancel();
		}
	};

	private void downloadFile(String url) {
		isDowsSukses = false;
		namaFile = "";
		pathDown = "";

		Log.e("FULL URL", url);
		namaFile = url.substring(url.lastIndexOf("/") + 1).replace("setan=",
				"");
		url = url.replace("/setan=" + namaFile, "");

		pathDown = new File(Environment
				.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DOWNLOADS), namaFile).toString();

		Log.e("FIX URL", url);
		Log.e("NAMA FILE", namaFile);
		Log.e("PHONE FILE PATH", pathDown);
		Act_Main.setURL("");

		// An unfinished earlier task is cancelled before its reference is replaced.
		if (downloadTask != null
				&& downloadTask.getStatus() != AsyncTask.Status.FINISHED)
			downloadTask.cancel(true);

		// Cleared so that a cancel from an earlier task is not reported for this one.
		downCancel = false;
		downloadTask = new DownloadFileFromURL();
		downloadTask.execute(url);
	}

	private void goCancel(){
		// Reports failure with an empty name, then closes the dialog.
		mListener.postDownFile(false, "");
		dismiss();
	}
	
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDown.setProgress(0);
			txtProg.setText("Downloading: 0 %");
		}

		@Override
		protected String doInBackground(String... f_url) {
			int count;
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				// Connecting and each read wait at most five seconds before throwing into the
				// catch below.
				conection.setConnectTimeout(5000);
				conection.setReadTimeout(5000);
				conection.connect();

				int lenghtOfFile = conection.getContentLength();
				input = new BufferedInputStream(conection.getInputStream());
				// Creates or overwrites the file at pathDown.
				output = new FileOutputStream(pathDown);

				byte data[] = new byte[1024];
				long total = 0;

				if (!isCancelled()) {
					while ((count = input.read(data)) != -1) {
						if (isCancelled()) {
							output.close();
							input.close();
							downCancel = true;
							return null;
						}
						total += count;
						// Percent is computed from bytes so far. For example, 512 of 2048 bytes
						// gives 25. With no length given (-1), no percent is shown.
						if (lenghtOfFile > 0)
							publishProgress("" + (int) ((total * 100) / lenghtOfFile));
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
					// Success is set only after the stream reaches its end.
					isDowsSukses = true;
				} else {
					output.close();
					input.close();
					downCancel = true;
				}
			} catch (Exception e) {
				// Any URL, connection or file error leaves the result reported as unsuccessful, with
				// the streams closed.
				isDowsSukses = false;
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (Exception closeError) {
				}
			}
			// The result is always null. The outcome travels in downCancel, isDowsSukses and
			// pathDown.
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			// The percent arrives as a string and is parsed back to an int for the bar.
			progDown.setProgress(Integer.parseInt(progress[0]));
			txtProg.setText("Downloading:  " + progress[0] + " %");
		}

		@Override
		protected void onPostExecute(String file_url) {

			// A cancel seen by the task is reported as a failure with no file name.
			if (downCancel) {
				isDowsSukses = false;
				mListener.postDownFile(isDowsSukses, "");
			} else {
				mListener.postDownFile(isDowsSukses, pathDown);
			}

			// Both names are cleared after the listener has been told.
			namaFile = "";
			pathDown = "";

			dismiss();
		}

	}

}
