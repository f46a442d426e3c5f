/*
 * Downloads a URL into a local file over HttpURLConnection in two variants: justDownload reports
 * whether the whole body arrived, and downloadAndInstall reports progress to a Handler and can
 * then hand the file to the package installer. Both write the file only on HTTP 200, replace any
 * existing content, and always disconnect in finally. downloadAndInstall encodes its outcome as an
 * int code, which installFile's own boolean result does not change.
 */
package com.bravidor.mini.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Download {
	public static boolean justDownload(String urlString, String filePath) {
		HttpURLConnection connection = null;
		File file = new File(filePath);
		try {
			URL url = new URL(urlString);
			// ¸ù¾ÝURLµØÖ·»ñÈ¡ÏàÓ¦µÄÁ´½Ó
			connection = (HttpURLConnection) url.openConnection();
			// ÉèÖÃÁ¬½Ó³¬Ê±Ê±¼ä
			connection.setReadTimeout(30000);

			// ÉèÖÃÊÇ·ñÊä³ö
			connection.setDoInput(true);
			// »ñÈ¡ÎÄ¼þ³¤¶È
			int conlenth = connection.getContentLength();

			// Á¬½Ó
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				DataInputStream dis = null;
				DataOutputStream dos = null;
				int len;
				// ´´½¨ÎÄ¼þ
				if (!file.exists()) {
					// The FileOutputStream below truncates the file, so existing content is
					// replaced rather than appended to.
					file.createNewFile();
				}
				byte[] buffer = new byte[2048];
				// ½«»ñÈ¡ÊäÈëÁ÷Á½³É¶ÁÈ¡Á÷¶ÁÈ¡
				dis = new DataInputStream(connection.getInputStream());
				// ½«ÊäÈëÁ÷½øÐÐ°üµ÷ºÍ½»¸øÎÄ¼þ
				dos = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(file)));
				// ¶ÁÈ¡È«²¿µÄÀû±ãÁ÷ÄÚÈÝ
				while ((len = dis.read(buffer)) > 0) {
					// ÏòÎÄ¼þÏîÊä³öÄÚÈÝ
					dos.write(buffer, 0, len);

					// Counts the expected length down; e.g. a 5000-byte body read as 2048, 2048
					// and 904 ends at 0, which counts as complete.
					conlenth = conlenth - len;
				}
				dos.close();
				dis.close();
				// a reply without a length (chunked) is complete once its stream ends
				if (conlenth == 0 || connection.getContentLength() < 0)
					return true;
				else
					return false;

			} else {
				// Any status other than 200 counts as failure and leaves the file untouched.
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns 0 on success, 1 for a non-200 status, 2 on FileNotFoundException and 3 on any other
	 * IOException; a failed install still returns 0.
	 */
	public static int downloadAndInstall(String urlString, String filePath,
			boolean isInstall, Context context, Handler handler) {
		HttpURLConnection connection = null;
		File file = new File(filePath);
		int result = 0;
		try {
			URL url = new URL(urlString);
			// ¸ù¾ÝURLµØÖ·»ñÈ¡ÏàÓ¦µÄÁ´½Ó
			connection = (HttpURLConnection) url.openConnection();
			// ÉèÖÃÁ¬½Ó³¬Ê±Ê±¼ä
			connection.setReadTimeout(300000);

			// ÉèÖÃÊÇ·ñÊä³ö
			connection.setDoInput(true);

			int progress = 0;

			// Á¬½Ó
			connection.connect();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				DataInputStream dis = null;
				DataOutputStream dos = null;
				int len;

				// ´´½¨ÎÄ¼þ
				if (!file.exists()) {
					file.createNewFile();
				}
				byte[] buffer = new byte[1024];
				// ½«»ñÈ¡ÊäÈëÁ÷Á½³É¶ÁÈ¡Á÷¶ÁÈ¡
				dis = new DataInputStream(connection.getInputStream());
				// ½«ÊäÈëÁ÷½øÐÐ°üµ÷ºÍ½»¸øÎÄ¼þ
				dos = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(file)));
				// ¶ÁÈ¡È«²¿µÄÀû±ãÁ÷ÄÚÈÝ
				while ((len = dis.read(buffer)) > 0) {
					// ÏòÎÄ¼þÏîÊä³öÄÚÈÝ
					dos.write(buffer, 0, len);
					progress += len;
					// One message per buffer read, with arg1 holding the cumulative bytes written,
					// e.g. 1024, 2048, 3072, not a percentage; the receiver needs the total
					// itself.
					Message message = new Message();
					message.arg1 = progress;
					// handler must be non-null whenever a 200 response has at least one byte of
					// body.
					handler.sendMessage(message);
				}
				dos.close();
				dis.close();

			} else {
				result = 1;
			}

			// Installs only after a 200 download; with isInstall false the file is just left in
			// place.
			if (result == 0 && isInstall) {
				installFile(file, context);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 2;
		} catch (IOException e) {
			e.printStackTrace();
			return 3;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	public static boolean installFile(File file, Context context) {
		boolean res = true;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A file Uri with the APK MIME type asks the system to open the file with the package
			// installer.
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure to start the activity is caught, so the result tells whether the intent
			// was launched, not whether installation happened.
			res = false;
		}
		return res;
	}

}
