/*
 * Abstract description of the phone for the RPC. Language, country, model, brand, OS fields and IP
 * address are protected fields a subclass fills, and the abstract getters also cover IMEI, IMSI,
 * cell values, screen size, density and install settings. A Context or Activity is passed where
 * the value comes from a system service or the display.
 */
package com.bravidor.mini.utils;

import android.app.Activity;
import android.content.Context;

/**
 * What the RPC reports of the phone; ProtocolUtil.DeviceInfoImpl reads it from the platform.
 */
public abstract class DeviceInfo {
	/**
	 * The subscriber id when already known; APNUtil asks TelephonyManager while it is empty.
	 */
	public static String imsi;

	protected String language;
	protected String country;
	protected String model;
	protected String brand;
	protected String osname;
	protected String osVersion;
	protected String ipAddress;

	public abstract String getLanguage();

	public abstract String getCountry();

	public abstract String getIMEI(Context context);

	public abstract String getIMSI(Context context);

	public abstract String getCell(Context context);

	public abstract String getLac(Context context);

	public abstract String getModel();

	public abstract String getBrand();

	public abstract String getOsname();

	public abstract String getOsversion();

	public abstract String getIpAddress();

	public abstract boolean isCracked();

	public abstract boolean isAllowUnknownSource();

	public abstract int getExactScreenWidth(Activity activity);

	public abstract int getExactScreenHeight(Activity activity);

	public abstract float getDensity(Activity activity);

	public abstract boolean isAboveIceCream();
}
