/*
 * Started service that fetches the recommended app list on a background thread and hands it back
 * to the main thread. Each onStart launches a GetAppListThread, which calls
 * NewProtocolUtil.getAppList and then posts a Runnable that appends any returned apps to
 * Application.commonAppList and broadcasts Constants.GAME_INFO_CHANGE.
 */
package com.bravidor.mini.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.bravidor.mini.Application;
import com.bravidor.mini.Constants;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.utils.NewProtocolUtil;

import java.util.List;

/** 动态更新推荐应用列表:后台线程访问接口更新推荐、热门数据 */
public class AppRevisionService extends Service
{

	private final static String TAG = "AppRevisionService";

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate");
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d(TAG, "onStart");
		// Every start request launches another fetch, so repeated starts can run several fetches
		// at once.
		new GetAppListThread().start();
	}

	/**
	 * 后台线程获取应用列表，结果交回主线程处理
	 */
	private class GetAppListThread extends Thread
	{
		private List<CommonApp> apps;
		/**
		 * This field is set when the thread object is built inside onStart, which runs on the main
		 * thread, so posts run on the main looper.
		 */
		private Handler handler = new Handler();

		@Override
		public void run()
		{
			Log.i(TAG, "start Application.commonAppList.size()=" + Application.commonAppList.size());
			apps = NewProtocolUtil.getAppList(getApplicationContext()).getApps();
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					// A null or empty result leaves the shared list unchanged and sends no
					// broadcast.
					if (apps != null && apps.size() > 0)
					{
						// The apps are appended as they come back; entries already in the list are
						// not checked for.
						Application.commonAppList.addAll(apps);

						AppRevisionService.this.sendBroadcast(new Intent(Constants.GAME_INFO_CHANGE));
						for (CommonApp commonApp : apps)
						{
							Log.i(TAG, "commonApp\t" + commonApp.toString());
						}
					}
					Log.i(TAG, "end Application.commonAppList.size()=" + Application.commonAppList.size());
				}
			});
		}

	}
}
