/*
 * Works out which app owns a TCP connection: the connection's port is looked up in a port-to-uid
 * NetstatTable that NetstatFetcher fills from the kernel's TCP tables, and the uid becomes a
 * package name through PackageManager. The table is re-read when older than five seconds or
 * lacking the port, and identifyBySocket falls back once on the last uid found when a lookup
 * misses.
 */
package com.bravidor.mini.vpn.proxy.identify;

import android.content.Context;
import android.content.pm.PackageManager;

import java.net.Socket;

public class AppIdentifier {

	public final static String DEFAULT_APP_NAME = "unknown";

	private final static int UID_CACHE_MIN_COUNT = 3;
	private final static long NETSTAT_CACHE_TIME = 5000;
	private final static int UID_CACHE_MAX_TIME = 5000;

	private PackageManager packageManager;
	private NetstatFetcher netstatFetcher;
	private long lastNetstatTime;
	private NetstatTable portNetstatHash;
	private Integer lastFoundUid;
	private int lastFoundUidCount;
	private long lastFoundUidTime;

	public AppIdentifier(Context context) {
		this.packageManager = context.getPackageManager();
		lastNetstatTime = 0;
		portNetstatHash = new NetstatTable();
		netstatFetcher = new NetstatFetcher();

		lastFoundUid = -1;
		lastFoundUidCount = 0;
		lastFoundUidTime = 0;
	}

	/**
	 * Returns NetstatTable.NULL when the port is missing even after a fresh read, so every miss
	 * costs a re-read of both files.
	 */
	public Integer queryUID(Integer localPort) {
		int uid = portNetstatHash.get(localPort);

		long currTime = System.currentTimeMillis();

		if (NetstatTable.NULL == uid || currTime - lastNetstatTime >= NETSTAT_CACHE_TIME) {
			portNetstatHash.clear();
			netstatFetcher.getTcpLocalPortUIDs(portNetstatHash);
			lastNetstatTime = currTime;
			uid = portNetstatHash.get(localPort);
		}
		return uid;
	}

	public String uidToAppName(int uid) {
		String appName = DEFAULT_APP_NAME;
		String packageName = packageManager.getNameForUid(uid);
		if (packageName != null) {
			// A shared user's name with ':' and its uid is cut at the ':', e.g.
			// "com.example.app:1000" gives "com.example.app".
			if (packageName.contains(":"))
				appName = packageName
						.substring(0, packageName.lastIndexOf(":"));
			else
				appName = packageName;
		}
		return appName;
	}

	public String identifyBySocket(Socket socket) {
		String appName = DEFAULT_APP_NAME;

		int localPort = socket.getPort();
		int uid = queryUID(localPort);

		if (uid != NetstatTable.NULL) {
			if (uid == lastFoundUid) {
				lastFoundUidCount++;
			} else {
				lastFoundUid = uid;
				lastFoundUidCount = 1;
			}

			lastFoundUidTime = System.currentTimeMillis();
			appName = uidToAppName(uid);

		} else if (lastFoundUidCount <= UID_CACHE_MIN_COUNT
				&& System.currentTimeMillis() - lastFoundUidTime <= UID_CACHE_MAX_TIME) {

			if (lastFoundUid != -1)
				appName = uidToAppName(lastFoundUid);
			lastFoundUid = -1;
		}
		return appName;
	}

}
