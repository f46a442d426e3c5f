/*
 * Reads the active network from ConnectivityManager and reduces it to three states, none, Wi-Fi
 * and other, given as an int for listeners and as a string for requests. A network that exists but
 * is not connected counts as none.
 */
package com.bravidor.mini.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravidor.mini.Constants;
import com.bravidor.mini.observer.NetworkChangeListener;

public class NetworkUtil {

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returning null for a present but unconnected network gives every caller a single
		// no-connection case to check.
		return info != null && info.isConnected() ? info : null;
	}

	/**
	 * @return NetworkChangeListener.NET_TYPE_NULL (0) without a connection, NET_TYPE_WIFI (2) on
	 *         Wi-Fi, NET_TYPE_GPRS (1) on any other network
	 */
	public static int getNetworkType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return NetworkChangeListener.NET_TYPE_NULL;
		}
		// Any type other than Wi-Fi, such as mobile or Ethernet, reports as GPRS.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkChangeListener.NET_TYPE_WIFI
				: NetworkChangeListener.NET_TYPE_GPRS;
	}

	/**
	 * @return Constants.WIFI, Constants.GPRS, or "" without a connection; never null
	 */
	public static String getNetType(Context context) {
		switch (getNetworkType(context)) {
		case NetworkChangeListener.NET_TYPE_WIFI:
			return Constants.WIFI;
		case NetworkChangeListener.NET_TYPE_GPRS:
			return Constants.GPRS;
		default:
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		return getActiveNetwork(context) != null;
	}

	/**
	 * Calls ConnectivityManager's hidden setter; where the platform lacks it nothing happens.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// An exception thrown inside the call itself is also printed and swallowed, so the
			// caller never learns whether mobile data changed.
			cm.getClass().getMethod("setMobileDataEnabled", boolean.class).invoke(cm, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
