/*
 * Small string helpers: a null-or-empty test, reading a stream into text, and traffic formatting
 * with one decimal place.
 */
package com.bravidor.mini.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtil {

	/**
	 * True for null, "" and the text "null", which String.valueOf gives for a missing value.
	 */
	public static boolean isNull(String s) {
		return s == null || s.length() == 0 || "null".equals(s);
	}

	/**
	 * Reads the stream to its end as UTF-8; the caller closes it.
	 */
	public static String inputStream2String(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		IOUtils.pump(in, out);
		// Decodes only after the whole stream has been read, so a multibyte UTF-8 character split
		// across reads still decodes correctly.
		return out.toString("UTF-8");
	}

	/**
	 * Short traffic text for a byte count, e.g. 1536 gives "1.5KB".
	 */
	public static String formatFlowbak(int bytes) {
		return TrafficUtil.formatTrafficForString(bytes, "#0.0");
	}
}
