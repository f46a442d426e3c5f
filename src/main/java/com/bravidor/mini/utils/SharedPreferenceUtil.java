/*
 * Static helpers over private SharedPreferences files. Each call opens the named file, then either
 * reads one typed key with a default or writes one key and commits. The file name acts as a
 * namespace; ProtocolUtil, for example, reads "token" and "isRoot" from "qb_user". Read a key back
 * with the type it was saved as, since SharedPreferences throws ClassCastException when the types
 * do not match.
 */
package com.bravidor.mini.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceUtil {

	/**
	 * A missing key reads as "", not null. Use the four-argument form with a distinct default to
	 * tell a missing key from an empty one.
	 */
	public static String getStringParam(Context context, String fileName,
			String key) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String value = pres.getString(key, "");
		return value;
	}
	
	public static String getStringParam(Context context, String fileName,
			String key, String defaultValue) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		String value = pres.getString(key, defaultValue);
		return value;
	}

	public static void saveStringParam(Context context, String fileName,
			String key, String value) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putString(key, value);
		// commit() writes synchronously and its boolean result is ignored. Each save opens its own
		// editor, so several saves are separate writes.
		editor.commit();
	}
	
	/**
	 * value is boxed, so a null Long throws NullPointerException when unboxed for putLong;
	 * saveFloatParam behaves the same way.
	 */
	public static void saveLongParam(Context context, String fileName,
			String key, Long value) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static void saveFloatParam(Context context, String fileName,
			String key, Float value) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	/**
	 * A missing key reads as 0.0f.
	 */
	public static Float getFloatParam(Context context, String fileName,
			String key) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		Float value = pres.getFloat(key, 0.0f);
		return value;
	}
	
	/**
	 * A null def throws NullPointerException when unboxed, even if the key exists; getLongParam
	 * with a default behaves the same way.
	 */
	public static Float getFloatParam(Context context, String fileName,
			String key, Float def) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		Float value = pres.getFloat(key, def);
		return value;
	}
	
	/**
	 * A missing key reads as 0.
	 */
	public static Long getLongParam(Context context, String fileName,
			String key) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		Long value = pres.getLong(key, 0);
		return value;
	}
	
	public static Long getLongParam(Context context, String fileName,
			String key, Long def) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		Long value = pres.getLong(key, def);
		return value;
	}

	/**
	 * A missing key reads as 0, the same as a stored 0.
	 */
	public static int getIntParam(Context context, String fileName, String key) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		int value = pres.getInt(key, 0);
		return value;
	}
	
	public static int getIntParam(Context context, String fileName, String key, int defaultValue) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		int value = pres.getInt(key, defaultValue);
		return value;
	}

	public static void saveIntParam(Context context, String fileName,
			String key, int value) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * A missing key reads as false.
	 */
	public static boolean getBooleanParam(Context context, String fileName,
			String key) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		boolean value = pres.getBoolean(key, false);
		return value;
	}
	
	public static boolean getBooleanParam(Context context, String fileName,
			String key, boolean defaultValue) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		boolean value = pres.getBoolean(key, defaultValue);
		return value;
	}

	public static void saveBooleanParam(Context context, String fileName,
			String key, boolean value) {
		SharedPreferences pres = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

}
