/*
 * Thread that runs native handleUDP on the tun descriptor until terminate calls native stopServer.
 * The raw fd is read once in the constructor, and exceptions from either native call are
 * swallowed.
 */
package com.bravidor.mini.vpn.vpn;

import android.os.ParcelFileDescriptor;

public class UdpHookHandler extends Thread {
	private static final String TAG = UdpHookHandler.class.getSimpleName();

	private final int m_tunFd;

	private static final byte[] CTRL_COMMAND_EXIT = { 0 };
	private static final byte[] CTRL_COMMAND_FLUSH = { 1 };

	public UdpHookHandler(ParcelFileDescriptor tunFileDescriptor) {
		m_tunFd = tunFileDescriptor.getFd();
	}

	@Override
	public void run() {
		try {
			handleUDP(m_tunFd);
		} catch (Exception ex) {
		}
	}

	public void terminate() {
		try {
			stopServer();
		}catch (Exception e) {
		}
	}

	private native void handleUDP(int tunFd);

	private native void stopServer();
}
