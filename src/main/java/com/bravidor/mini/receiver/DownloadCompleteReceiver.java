/*
 * Responds to the download-finished broadcast by looking up the finished download through
 * DownloadManager and, if it succeeded, opening the system package installer on the downloaded
 * file. The download's id from the intent selects the row, every column of that row is written to
 * the verbose log, and then the status and local URI columns decide whether the installer is
 * started.
 */
package com.bravidor.mini.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

/**
 * 下载完成后广播接收器
 */
public class DownloadCompleteReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// This string is the value of DownloadManager.ACTION_DOWNLOAD_COMPLETE.
		if (intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE"))
		{
			// 下载完成,启动安装.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			// The filter limits the result to at most one row, the download whose id came with the
			// broadcast.
			Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
			try
			{
				// When no row matches, moveToFirst is false and the receiver does nothing beyond
				// closing the cursor.
				if (cursor.moveToFirst())
				{
					// Each column is logged by its stored type only to show the whole row while
					// diagnosing; blob contents are not printed.
					for (int i = 0; i < cursor.getColumnCount(); i++)
					{
						int type = cursor.getType(i);
						switch (type)
						{

							case Cursor.FIELD_TYPE_BLOB:
								Log.v("TEST", "Column " + i + ":(blob)");
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								Log.v("TEST", "Column " + i + ":" + cursor.getFloat(i));
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								Log.v("TEST", "Column " + i + ":" + cursor.getInt(i));
								break;
							case Cursor.FIELD_TYPE_NULL:
								Log.v("TEST", "Column " + i + ":(null)");
								break;
							case Cursor.FIELD_TYPE_STRING:
								Log.v("TEST", "Column " + i + ":" + cursor.getString(i));
								break;
						}
					}
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					Uri url = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
					Log.v("TEST", "downloaded:" + url + ", status:" + status);
					// Failed or still-pending downloads reach here too, but only a successful
					// status opens the installer.
					if (DownloadManager.STATUS_SUCCESSFUL == status)
					{
						// 打开安装界面
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The context handed to a receiver is not an activity, so starting an
						// activity from it needs a new task.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setDataAndType(url, "application/vnd.android.package-archive");
						context.startActivity(i);
					}

				}
			}
			catch (Exception e)
			{
				// Any exception while reading the row or starting the installer is only printed;
				// finally still closes the cursor.
				e.printStackTrace();
			}
			finally
			{
				cursor.close();
			}
		}
	}

}
