/*
 * Defines the callbacks a proxied TCP session consults: one when the connection opens, which may
 * redirect it, and two that may replace each bulk of data passing out or in.
 */
package com.bravidor.mini.vpn.proxy;

import android.content.Context;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Hooks of a proxied TCP session: where it connects, and what its bulks become on the way.
 */
public interface TcpProxySessionListener {

	/**
	 * @return the address to connect to instead of targetAddress, or targetAddress itself
	 */
	public InetSocketAddress onNewConnection(String appName, InetSocketAddress targetAddress, SocketChannel localSocket,
			ByteBuffer dataBuffer, Context context);

	public ByteBuffer onOutgoingBulk(ByteBuffer data);

	public ByteBuffer onIncomingBulk(ByteBuffer data);

	public boolean shouldCallBulkHooks();
}
