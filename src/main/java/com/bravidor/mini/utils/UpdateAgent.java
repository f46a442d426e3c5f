/*
 * Runs the update flow. checkNewVersion throttles automatic checks by a saved timestamp, sends the
 * request on a worker thread, and posts the parsed answer to the main thread. There onChecked
 * saves the check time, filters out an ignored version and shows the dialog. Choosing download
 * starts a second worker that saves and installs the APK and reports back through the same
 * handler. Preferences in SystemConfig.FILE_NAME keep the last check time and the ignored version
 * between runs.
 */
package com.bravidor.mini.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.bravidor.mini.Constants;
import com.bravidor.mini.R;
import com.bravidor.mini.storage.file.SystemConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Asks the vendor RPC (command 2) for a newer version, offers it in a dialog and downloads and
 * installs it. The check runs off the main thread; the listener, which may be null, hears on it.
 */
public class UpdateAgent {
	private static final String TAG = "UpdateAgent";
	private static final Byte COMMAND_CHECK_UPDATE = 2;
	/** The automatic check runs at most once in this time. */
	private static final long AUTO_CHECK_INTERVAL = 24 * 60 * 60 * 1000L;

	public interface UpdateListener {
		public void onStartCheck();

		public void onFoundUpdate(String newVer, String changeLog, String url);

		public void onNoUpdate();

		public void onDownloadError(String message);

		public void onDownloadFinish(String filename);
	}

	private final Context context;
	private final UpdateListener listener;
	/**
	 * Main-looper handler shared by both workers, so every listener call and the dialog happen on
	 * the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public UpdateAgent(Context context, UpdateListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * @param manual true when the user asked: it always asks the server and also offers a version
	 *            that was ignored before
	 */
	public void checkNewVersion(final boolean manual) {
		long lastCheck = SharedPreferenceUtil.getLongParam(context, SystemConfig.FILE_NAME, SystemConfig.LAST_TIME_CHECK_VERSION);
		// Example: 10 hours after the last successful check an automatic call returns without
		// asking, while 25 hours after it the call proceeds.
		if (!manual && System.currentTimeMillis() - lastCheck < AUTO_CHECK_INTERVAL) {
			return;
		}
		if (listener != null) {
			listener.onStartCheck();
		}
		new Thread() {
			@Override
			public void run() {
				// A null response, which stands for any failure, is still posted, so onChecked
				// always runs on the main thread.
				final Protocol.CheckUpdateResponse response = requestUpdate();
				handler.post(new Runnable() {
					@Override
					public void run() {
						onChecked(response, manual);
					}
				});
			}
		}.start();
	}

	/**
	 * @return the server's answer, or null when it could not be had
	 */
	private Protocol.CheckUpdateResponse requestUpdate() {
		HttpURLConnection conn = null;
		try {
			byte[] header = ProtocolUtil.prepareHeader(COMMAND_CHECK_UPDATE);
			byte[] body = ProtocolUtil.prepareRequestBody(context, COMMAND_CHECK_UPDATE, null, null, null, null, null);
			conn = ProtocolUtil.prepareConnectionLoop(context);
			ProtocolUtil.WriteRequest2Remote(header, body, conn);
			// Any status other than 200 counts as no answer; the body is read and decrypted only
			// on 200.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return Protocol.CheckUpdateResponse.parseFrom(RPCUtil.decrypt(conn.getInputStream()));
		} catch (Exception e) {
			Log.w(TAG, "update check failed", e);
			return null;
		} finally {
			// Runs on every path, including the early return and exceptions, so the connection is
			// always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void onChecked(Protocol.CheckUpdateResponse response, boolean manual) {
		// A failed check returns without saving the time or telling the listener, so the next
		// automatic call asks again.
		if (response == null) {
			return;
		}
		SharedPreferenceUtil.saveLongParam(context, SystemConfig.FILE_NAME, SystemConfig.LAST_TIME_CHECK_VERSION,
				System.currentTimeMillis());
		String ignored = SharedPreferenceUtil.getStringParam(context, SystemConfig.FILE_NAME, SystemConfig.LAST_TIME_IGNORE_VERSION);
		// An ignored version is skipped only on automatic checks, and only while the server still
		// offers that exact version name; a different name is offered again.
		if (!response.getHasUpdate() || (!manual && response.getVersionName().equals(ignored))) {
			if (listener != null) {
				listener.onNoUpdate();
			}
			return;
		}
		if (listener != null) {
			listener.onFoundUpdate(response.getVersionName(), response.getChangeLog(), response.getDownloadUrl());
		}
		showUpdateDialog(response);
	}

	private void showUpdateDialog(final Protocol.CheckUpdateResponse response) {
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the download button starts the download; the other button stores this
				// version name as ignored, so later automatic checks stay quiet about it.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					MobclickAgent.onEvent(context, Constants.UM_EVENT_UPDATE_DOWNLOAD);
					download(response.getDownloadUrl(), response.getVersionName());
				} else {
					MobclickAgent.onEvent(context, Constants.UM_EVENT_UPDATE_IGNORE);
					SharedPreferenceUtil.saveStringParam(context, SystemConfig.FILE_NAME,
							SystemConfig.LAST_TIME_IGNORE_VERSION, response.getVersionName());
				}
			}
		};
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.update_found_new_ver, response.getVersionName()))
				.setMessage(response.getChangeLog())
				.setPositiveButton(R.string.update_download_new_ver, onClick)
				.setNegativeButton(R.string.update_ignore_new_ver, onClick)
				.show();
	}

	/**
	 * Saves the APK under Constants.APK_PATH, then opens the installer.
	 */
	private void download(final String url, String versionName) {
		Toast.makeText(context, R.string.update_downloading_new_ver, Toast.LENGTH_SHORT).show();
		// Creates the folder first; the file name joins the package name and version, so version
		// 1.2 of package a.b becomes APK_PATH followed by a.b-1.2.apk.
		new File(Constants.APK_PATH).mkdirs();
		final String filename = Constants.APK_PATH + context.getPackageName() + "-" + versionName + ".apk";
		new Thread() {
			@Override
			public void run() {
				final int result = Download.downloadAndInstall(url, filename, true, context, handler);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Only a result of 0 counts as finished; any other value shows the error
						// toast and tells the listener.
						if (result == 0) {
							if (listener != null) {
								listener.onDownloadFinish(filename);
							}
						} else {
							String message = context.getString(R.string.update_download_error);
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
							if (listener != null) {
								listener.onDownloadError(message);
							}
						}
					}
				});
			}
		}.start();
	}
}
