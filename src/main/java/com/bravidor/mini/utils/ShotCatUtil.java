/*
 * Builds launcher shortcut broadcasts that name the app with R.string.app_name and point at
 * LoadingActivity through a MAIN/LAUNCHER intent. Adding also sets the icon. Removal carries the
 * same name and intent, built by one helper so the two always match.
 */
package com.bravidor.mini.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.bravidor.mini.R;
import com.bravidor.mini.activity.LoadingActivity;

/**
 * Home screen shortcut for LoadingActivity, through the launcher's shortcut broadcasts.
 */
public class ShotCatUtil {
	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

	public static void addShortcut(Context context) {
		Intent shortcut = shortcutIntent(context, ACTION_INSTALL_SHORTCUT);
		// A false "duplicate" extra asks the launcher not to add a second shortcut when one
		// already exists.
		shortcut.putExtra("duplicate", false);
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		context.sendBroadcast(shortcut);
	}

	public static void delShortcut(Context context) {
		context.sendBroadcast(shortcutIntent(context, ACTION_UNINSTALL_SHORTCUT));
	}

	private static Intent shortcutIntent(Context context, String action) {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(context, LoadingActivity.class);
		Intent shortcut = new Intent(action);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		return shortcut;
	}
}
