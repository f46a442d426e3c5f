/*
 * Wraps AssetManager.open, so a missing asset throws an IOException to the caller rather than
 * returning null.
 */
package com.bravidor.mini.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * Opens a file from the app's assets; the caller closes it.
	 */
	public static InputStream getAssertFile(Context context, String fileName) throws IOException {
		return context.getAssets().open(fileName);
	}
}
