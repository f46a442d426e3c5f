/*
 * Counts error occurrences in a flat table where each slot stands for one pair of error type and
 * errno. incrementCounter packs the pair into an index and bumps that slot. collectCounters pulls
 * a second table of the same layout from native code, decodes every nonzero slot of both tables
 * into Error objects, and then zeroes the Java-side table so the next collection starts over.
 */
package com.bravidor.mini.vpn.vpn;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The native counts are listed before the Java counts, so a pair hit on both sides appears as two
 * separate Error entries.
 */
public class ErrorStorage {
	public static enum ErrorType {
		TUN_SOCKET_FAILED,
		TUN_CONNECT_FAILED,
		TUN_UNKNOWN_TCP_PACKET,
		TUN_WRITE_FAILED,
		TUN_WRITE_UNCOMPLETE,
		TUN_SELECT_FAILED,
		TUN_READ_FAILED,
		
		UDP_SOCKET_FAILED,
		UDP_BIND_FAILED,
		UDP_CACHE_ENTRY_ALLOC_FAILED,
		UDP_PROTECT_FAILED,
		UDP_REMOTE_RECV_FAILED,
		UDP_REMOTE_BUILD_UDP_FAILED,
		UDP_CTRL_RECV_FAILED,
		UDP_CTRL_RECV_UNKNOWN,
		UDP_INVALID_SOCK_DETECTED,
		UDP_INVALID_LENGTH_PACKET,
		UDP_SENDTO_FAILED,
		UDP_WRITE_TO_TUN_FAILED,
		UDP_WRITE_TO_TUN_UNCOMPLETE,
		UDP_SELECT_FAILED,
		
		TCP_SERVER_CRITICAL_EXCEPTION,
		TCP_SERVER_BIND_FAILED,
		TCP_SERVER_ACCEPT_UNEXPECTED_CLOSE,
		TCP_SERVER_ACCEPT_FAILED,
		TCP_SERVER_SESSION_START_FAILED,
		TCP_SERVER_SOCKET_CLOSE_FAILED,
		TCP_SERVER_REOPEN,
		TCP_SERVER_TOO_MANY_EXCEPTIONS,
		
		TCP_SESSION_SOCKET_CLOSE_FAILED,
		TCP_SESSION_TERMINATE_FAILED,
		TCP_SESSION_PROTECT_FAILED,
		TCP_SESSION_REMOTE_CONNECT_FAILED,
		TCP_SESSION_REMOTE_CONNECT_EXCEPTION,
		TCP_SESSION_IDLE_TIMEOUT,
		TCP_SESSION_PUMP_EXCEPTION,
		TCP_SESSION_TOO_MANY_EMPTY_WRITES,
		
		WATCHDOG_THREAD_CHECK_FAILED,
		WATCHDOG_THREAD_JOIN_FAILED,
		WATCHDOG_MAX_ERRORS_EXCEEDED,
		WATCHDOG_CRITICAL_EXCEPTION,
		WATCHDOG_START_FAILED,
		WATCHDOG_CLOSE_FAILED,

		APP_IDENTIFIER_UNKNOWN_PORT,
		
		HTTP_HANDLER_OUTPUT_OVERFLOW,
		HTTP_HANDLER_ALREADY_PROXIED,
		
		INVALID_PACKET,
		
		MAX_ERROR_TYPE,
	}
	/**
	 * Decoded form of one nonzero slot, holding the type, the errno already reduced to 8 bits, and
	 * the count.
	 */
	public static class Error {
		public Error(ErrorType type, int errno, int count) {
			this.type = type;
			this.errno = errno;
			this.count = count;
		}
		public ErrorType type;
		public int errno;
		public int count;
	};
	/**
	 * values() builds a new array on every call, so the array is cached once for decoding indexes.
	 */
	private static final ErrorType[] ERROR_TYPE_VALUES = ErrorType.values();
	private static final int ERROR_TYPE_BITS = 6;
	private static final int ERRNO_CODE_BITS = 8;
	/**
	 * 2^(6+8) = 16384 slots. Six type bits allow 64 types, which covers all 48 constants of
	 * ErrorType.
	 */
	private static int[] counters = new int[1 << (ERROR_TYPE_BITS + ERRNO_CODE_BITS)];
	private static int[] nativeCounters = new int[counters.length];
	private static native void updateNativeCounters(int[] errorcodes);
	
	public static void addSample(ErrorType type, byte[] data) {
	}
	
	private static void addCounters(List<Error> list, int[] count) {
		for (int i = 0; i < count.length; i++) {
			// Only slots that were actually hit are reported
			if (count[i] != 0) {
				list.add(new Error(
						ERROR_TYPE_VALUES[i >> ERRNO_CODE_BITS],
						i & ((1 << ERRNO_CODE_BITS) - 1),
						count[i]));
			}
		}
	}
	
	
	public static List<Error> collectCounters() {		
		ArrayList<Error> ret = new ArrayList<ErrorStorage.Error>();

		// nativeCounters is filled by native code and decoded with the same layout as counters.
		updateNativeCounters(nativeCounters);
		addCounters(ret, nativeCounters);
		addCounters(ret, counters);
		
		clearCounters();
		
		return ret;
	}
	
	private static void clearCounters() {		
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
	}
	
	public static int incrementCounter(ErrorType type, Context context) {
		return incrementCounter(type, 0, context);
	}
	/**
	 * For example, TUN_WRITE_FAILED (ordinal 3) with errno 5 gives index 5 | (3 << 8) = 773, and
	 * addCounters decodes 773 back to ordinal 3 and errno 5.
	 */
	public static int incrementCounter(ErrorType type, int errno, Context context) {
		// Index layout: error type in the high bits, errno in the low bits
		int type_int = type.ordinal() & ((1 << ERROR_TYPE_BITS) - 1);
		// Only the low 8 bits of errno are kept, so errno 300 is stored as 44 and -1 is stored as
		// 255.
		int errno_int = errno & ((1 << ERRNO_CODE_BITS) - 1);
		int index = errno_int | (type_int << ERRNO_CODE_BITS);
		// The value before the increment is returned, which is 0 on the first hit of a slot.
		int start_value = counters[index];
		counters[index]++;
		return start_value;
	}
	
}
