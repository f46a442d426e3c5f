/*
 * Computes whole seconds from time1 to time2, truncating, negative when reversed.
 */
package com.bravidor.mini.utils;

import java.util.Date;

public class DateUtil {
	public static long getTimeIntavel( Date time1, Date time2 ){
		long time = ( time2.getTime() - time1.getTime() ) / 1000 ;  
		return time;
	}
}
