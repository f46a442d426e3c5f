/*
 * Keeps the stored app records and the shared Application.commonAppList in step with package
 * installs and removals. On an install it finds a stored record for that package marked not
 * installed, fills in its icon and label from PackageManager, marks it installed, saves it and
 * adds it to the list. On a removal it takes matching entries out of the list and marks them not
 * installed. Both paths broadcast Constants.GAME_INFO_CHANGE so the display refreshes.
 */
package com.bravidor.mini.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bravidor.mini.Application;
import com.bravidor.mini.Constants;
import com.bravidor.mini.bean.CommonApp;
import com.bravidor.mini.bean.CommonAppDao;
import com.bravidor.mini.bean.DaoUtil;
import com.bravidor.mini.utils.IOUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 应用的安装与卸载监控器
 * 
 */
public class PackageChangeMonitor extends BroadcastReceiver
{
	private final String TAG = "PackageChangeMonitor";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// app包名（去掉"package:"前缀）
		String packageName = intent.getDataString().substring(8);
		// The package name came from dropping the first 8 characters of the data string, so
		// "package:com.example" becomes "com.example".
		Log.i(TAG, "Action:\t" + intent.getAction() + "\tpackageName=" + packageName);
		CommonAppDao commonAppDao = DaoUtil.getDao(context).getCommonAppDao();
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED))
		{
			// Only records still marked not installed are picked up, so a package already marked
			// installed is left alone.
			List<CommonApp> commonApps = commonAppDao.queryBuilder().where(CommonAppDao.Properties.Packagename.eq(packageName), CommonAppDao.Properties.Installed.eq(false)).list();
			if (commonApps.size() > 0)
			{
				// If several records match, only the first one is updated.
				CommonApp commonApp = commonApps.get(0);
				try
				{
					PackageManager packageManager = context.getPackageManager();
					// getPackageInfo throws when the package cannot be found; the catch below then
					// leaves the record and list unchanged.
					PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
					Drawable draw = packageInfo.applicationInfo.loadIcon(packageManager);
					byte[] icon = IOUtils.drawable2Bytes(draw);
					commonApp.setIcon(icon);
					commonApp.setName(packageInfo.applicationInfo.loadLabel(packageManager).toString());
					commonApp.setInstalled(true);
					commonApp.setLastUsedDate(new Date());
					commonAppDao.update(commonApp);
					Application.commonAppList.add(commonApp);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// 刷新显示
			Intent changeIntent = new Intent(Constants.GAME_INFO_CHANGE);
			// This broadcast is sent on every install, even when no stored record matched.
			context.sendBroadcast(changeIntent);
		}
		if (intent.getAction().equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED))
		{
			// Removing through the iterator lets matching entries leave the list during the loop;
			// one refresh broadcast is sent per match.
			for (Iterator<CommonApp> iterator = Application.commonAppList.iterator(); iterator.hasNext();)
			{
				CommonApp commonapp = iterator.next();
				if (commonapp.getPackagename().equals(packageName))
				{
					iterator.remove();
					// 保留数据库记录，仅标记为未安装
					commonapp.setInstalled(false);
					commonAppDao.update(commonapp);
					// 刷新显示
					Intent changeIntent = new Intent(Constants.GAME_INFO_CHANGE);
					context.sendBroadcast(changeIntent);
				}
			}
		}
	}
}
