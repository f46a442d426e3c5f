/*
 * Turns byte counts into a number and a unit in 1024-based steps, returned as a map, a joined
 * string, the number alone, or a drawable for the unit.
 */
package com.bravidor.mini.utils;

import com.bravidor.mini.R;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class TrafficUtil {
	private static final long KB = 1024;
	private static final long MB = 1024 * KB;

	/**
	 * Splits a byte count into "data", formatted with the DecimalFormat pattern, and "unit", one
	 * of the literals "B", "KB" and "MB" (callers compare them by reference). Below 1024 the unit
	 * is B, below 1024 KB it is KB, above that MB.
	 */
	public static Map<String, String> formatTrafficForMap(long bytes, String pattern) {
		Map<String, String> map = new HashMap<String, String>();
		DecimalFormat format = new DecimalFormat(pattern);
		// Example with pattern "#0.0": 1536 bytes is at least 1024 and below 1048576, so data is
		// 1536 / 1024 = 1.5 and unit is KB; 500 bytes gives "500.0" and B. Negative counts also
		// fall into the B branch.
		if (bytes < KB) {
			map.put("data", format.format(bytes));
			map.put("unit", "B");
		} else if (bytes < MB) {
			map.put("data", format.format(bytes / (double) KB));
			map.put("unit", "KB");
		} else {
			map.put("data", format.format(bytes / (double) MB));
			map.put("unit", "MB");
		}
		return map;
	}

	public static String formatTrafficForString(long bytes, String pattern) {
		Map<String, String> map = formatTrafficForMap(bytes, pattern);
		return map.get("data") + map.get("unit");
	}

	public static String getSaveDataNum(long bytes) {
		return formatTrafficForMap(bytes, "#0.0").get("data");
	}

	public static int getSaveDataUnitImageRes(long bytes) {
		String unit = formatTrafficForMap(bytes, "#0.0").get("unit");
		if (unit == "B") {
			return R.drawable.desktop_savedata_b;
		} else if (unit == "MB") {
			return R.drawable.desktop_savedata_mb;
		}
		// The KB image is the fallback, reached only for the KB unit.
		return R.drawable.desktop_savedata_kb;
	}
}
