/*
 * Thread that runs native handleTun on the tun descriptor until terminate calls native stopServer.
 * Exceptions from either call are swallowed.
 */
package com.bravidor.mini.vpn.vpn;

import android.os.ParcelFileDescriptor;

public class TunPacketHandler extends Thread {

	private int m_fd;

	public TunPacketHandler(ParcelFileDescriptor tunFileDescriptor)
	{
		m_fd = tunFileDescriptor.getFd();
	}

	@Override
	public void run() {
		try {
			handleTun(m_fd);
		} catch (Exception ex) {
		}
	}

	public void terminate() {
		try {
			stopServer();
		}catch (Exception e) {
		}
	}
	
	private native void handleTun(int tunFd);

	private native void stopServer();
}
