/*
 * Reads one entry of a native connection cache at construction and keeps it as a fixed snapshot.
 * The stored long packs the remote IPv4 address and port, and 0 marks an empty entry, whose
 * getters throw.
 */
package com.bravidor.mini.vpn.vpn;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class TcpSocketCache {
	private int key;
	private InetAddress inet_ip;
	private int inet_port;
	private boolean isUsed;

	private static InetAddress ipIntToAddress(int ip) {
		InetAddress address = null;

		try {
			// BigInteger gives the minimal two's-complement bytes of the int. If getByAddress
			// rejects them, the address stays null.
			address = InetAddress.getByAddress(BigInteger.valueOf(ip)
					.toByteArray());
		} catch (UnknownHostException e) {
		}
		return address;
	}

	public TcpSocketCache(int key) {
		this.key = key;
		// High 32 bits hold the remote IP, low 16 bits the remote port; 0 means unset
		long ip_port = getCacheEntry(this.key);
		if (0 == ip_port) {
			this.isUsed = false;
			this.inet_ip = null;
		} else {
			this.isUsed = true;
			this.inet_ip = ipIntToAddress((int) (ip_port >> 32));
			// Example: 0x0A00000100000050 yields address 0x0A000001 and port 0x50 = 80.
			this.inet_port = (int) ip_port & 0xffff;
		}
	}

	public InetAddress getRemoteIP() throws Exception {
		if (!this.isUsed) {
			throw new Exception("Tried to query an unset CacheEntry!");
		}
		return this.inet_ip;
	}

	public int getRemotePort() throws Exception {
		if (!this.isUsed) {
			throw new Exception("Tried to query an unset CacheEntry!");
		}
		return this.inet_port;
	}

	public boolean isUsed() {
		return this.isUsed;
	}

	private static native long getCacheEntry(int key);
}
