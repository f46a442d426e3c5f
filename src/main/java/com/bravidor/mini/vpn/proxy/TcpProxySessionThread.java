/*
 * Relays one TCP connection accepted from the VPN side to a remote endpoint on its own thread. The
 * constructor finds the original destination in TcpSocketCache, keyed by the accepted socket's
 * peer port, and fails if nothing is cached. run() lets the HttpProxySessionHandler choose a
 * replacement target and stage opening bytes in dataBuffer, then connects to the target. It
 * switches both channels to non-blocking, writes the staged bytes, and lets pump() move data each
 * way through pumpBulk and handleNewData. dataBuffer is the single read buffer for all of these
 * steps, and run closes both sockets when the session ends.
 */
package com.bravidor.mini.vpn.proxy;

import android.content.Context;

import com.bravidor.mini.Application;
import com.bravidor.mini.bean.User;
import com.bravidor.mini.vpn.vpn.ErrorStorage;
import com.bravidor.mini.vpn.vpn.LocalVpnService;
import com.bravidor.mini.vpn.vpn.TcpSocketCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * A thread which represents a single TCP session that is being proxied in the
 * VPN.
 * 
 * It reads and controls the data-flow of a single, isolated data-connection.
 */
public class TcpProxySessionThread extends Thread {

	/**
	 * In milliseconds; when a select of this length returns no keys, pump checks whether either
	 * channel has closed and otherwise waits again.
	 */
	private static final int SELECT_TIMEOUT = 10 * 1000; // aka SO_TIMEOUT for
															// selectors
	public static final int BUFFER_SIZE = 8092; // maximum size to read at once
												// from a single channel
	
	private static final long EMPTY_WRITES_SLEEP = 500;
	/**
	 * handleNewData throws TooManyEmptyWritesException once more than this many consecutive
	 * empty writes are counted.
	 */
	private static final int MAX_EMPTY_WRITES_COUNT = 100;

	/**
	 * OUTGOING is data from the local side to the remote and INCOMING the reverse; handleNewData
	 * uses it to pick the handler hook.
	 */
	public enum Direction {
		OUTGOING, INCOMING
	}

	private int localPort;
	private int targetPort;
	private int cacheKey;
	private InetAddress localHost;
	private InetAddress targetHost;
	private ByteBuffer dataBuffer;
	private Context context;
	private String origTargetName; // for debug info
	/**
	 * Starts equal to origTargetName and is rebuilt in run when the handler redirects the session.
	 */
	private String remoteName; // for debug info
	private String localName; // for debug info
	private String debugPrefix; // for debug info
	private TcpProxySessionListener tcpProxySessionHandler;
	private SocketChannel localSocket;
	private String appInfo;

	/**
	 * Throws when the cache holds no entry for this connection, so a session only starts for a
	 * port the VPN has recorded; the handler is built last, once the debug prefix exists.
	 */
	public TcpProxySessionThread(User user, String userconfig,
			SocketChannel socketChannel, String appInfo, Context context)
			throws Exception {
		localSocket = socketChannel;
		this.appInfo = appInfo;

		// These are the peer address and port of the accepted channel, i.e. the connecting side,
		// and that port is the cache key.
		localHost = socketChannel.socket().getInetAddress();
		localPort = socketChannel.socket().getPort();
		cacheKey = localPort;

		this.context = context;

		TcpSocketCache cache = new TcpSocketCache(cacheKey);
		if (!cache.isUsed()) {
			throw new Exception(
					"Started a TcpSession of an unknown local Socket (no CacheEntry found!)");
		}

		targetHost = cache.getRemoteIP();
		targetPort = cache.getRemotePort();

		dataBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		origTargetName = String.format("%s:%d",
				targetHost.getHostAddress(), targetPort);
		remoteName = origTargetName;
		localName = String.format("%s:%d",
				localHost.getHostAddress(), localPort);
		debugPrefix = String.format("[TCP SESSION %d]: ",
				cacheKey);
		tcpProxySessionHandler = new HttpProxySessionHandler(user, userconfig,
				this.appInfo, debugPrefix, context);
	}

	/**
	 * Opens a blocking channel, asks the VPN service to protect it and connects synchronously; any
	 * failure, including a refused protect, is counted in ErrorStorage and yields null.
	 */
	private SocketChannel establishRemoteConnection(InetSocketAddress address) {
		SocketChannel newRemoteSocket = null;
		try {
			newRemoteSocket = SocketChannel.open();

			if (!LocalVpnService.getInstance().protect(
					newRemoteSocket.socket())) {
				newRemoteSocket.close();
				throw new IOException(
						String.format("Protect failed for remote %s",
								remoteName));
			}

			newRemoteSocket.socket().setKeepAlive(true);
			newRemoteSocket.socket().setReuseAddress(true);
			// socket().connect blocks until connected or throws, so finishConnect is expected to
			// return true here.
			newRemoteSocket.socket().connect(address);
			if (!newRemoteSocket.finishConnect()) {
				throw new Exception("");
			}
		} catch (Exception e) {
			ErrorStorage
					.incrementCounter(
							ErrorStorage.ErrorType.TCP_SESSION_REMOTE_CONNECT_EXCEPTION,
							this.context);
			newRemoteSocket = null;
		}
		return newRemoteSocket;
	}

	private class TooManyEmptyWritesException extends IOException {
		private static final long serialVersionUID = -582931768145849709L;

		public TooManyEmptyWritesException(String mess) {
			super(mess);
		}
	}

	/**
	 * Writes all remaining bytes of jobBuffer, or of the buffer a handler hook returns in its
	 * place, to dstSocket, retrying partial and zero-length writes on the non-blocking channel. It
	 * returns true whenever it returns normally; a stuck destination or a write error surfaces as
	 * an IOException.
	 */
	private boolean handleNewData(Direction direction, String dstHost,
			SocketChannel dstSocket, ByteBuffer jobBuffer) throws IOException {
		boolean isValidConnection = false;
		int emptyWritesCount = 0;
		isValidConnection = true;
		ByteBuffer newBuffer = jobBuffer;
		// Without bulk hooks, outgoing bytes are written unchanged and only incoming bytes go
		// through onIncomingBulk.
		if (this.tcpProxySessionHandler.shouldCallBulkHooks()) {
			// both directions pass through the handler's bulk hooks
			if (direction == Direction.OUTGOING) {
				newBuffer = this.tcpProxySessionHandler
						.onOutgoingBulk(jobBuffer);
			}
			if (direction == Direction.INCOMING) {
				newBuffer = this.tcpProxySessionHandler
						.onIncomingBulk(jobBuffer);
			}

			// A zero-length write means the send buffer is full; the counter only grows across
			// consecutive empty writes and resets on any progress.
			while (newBuffer.hasRemaining()) {
				int writeLength = dstSocket.write(newBuffer);
				if (writeLength == 0) {
					emptyWritesCount++;
					if (emptyWritesCount > MAX_EMPTY_WRITES_COUNT) {
						throw new TooManyEmptyWritesException(String.format(
								"dstSocket [%s] is stuck on empty writes!",
								dstHost));
					}
					if (emptyWritesCount % 3 == 0) {
						try {
							Thread.sleep(EMPTY_WRITES_SLEEP);
						} catch (InterruptedException e) {
						}
					}
				} else {
					emptyWritesCount = 0;
				}
				// Bytes are added to the global traffic counter only in this branch; writes in the
				// branch below are not counted.
				Application.CURRENT_TRAFFIC_COUNT += writeLength;
			}
		} else {
			if (direction == Direction.INCOMING) {
				newBuffer = this.tcpProxySessionHandler
						.onIncomingBulk(jobBuffer);
			}
			while (newBuffer.hasRemaining()) {
				int writeLength = dstSocket.write(newBuffer);
				if (writeLength == 0) {
					emptyWritesCount++;
					if (emptyWritesCount > MAX_EMPTY_WRITES_COUNT) {
						throw new TooManyEmptyWritesException(String.format(
								"dstSocket [%s] is stuck on empty writes!",
								dstHost));
					}
					if (emptyWritesCount % 3 == 0) {
						try {
							Thread
									.sleep(
											EMPTY_WRITES_SLEEP);
						} catch (InterruptedException e) {
						}
					}
				} else {
					emptyWritesCount = 0;
				}
			}
		}
		return isValidConnection;
	}

	/**
	 * Both channels must already be non-blocking, or register() throws
	 * IllegalBlockingModeException. The loop ends when pumpBulk returns false, on an IOException,
	 * or when a select timeout finds a channel closed. Every selected key is handled in a pass.
	 */
	private void pump(SocketChannel localSocket, SocketChannel remoteSocket) {
		boolean pumpBack = true;
		Selector selector = null;
		try {
			selector = Selector.open();
			SelectionKey localkey = localSocket.register(selector,
					SelectionKey.OP_READ);
			SelectionKey romatekey = remoteSocket.register(selector,
					SelectionKey.OP_READ);
			while (pumpBack) {
				// A zero result is a timeout; the loop only stops here if a channel has closed.
				if (selector.select(SELECT_TIMEOUT) <= 0) {
					if ((!localSocket.isOpen()) || (!remoteSocket.isOpen())) {
						selector.close();
						pumpBack = false;
					}
					continue;
				}
				Iterator<SelectionKey> keys = selector.selectedKeys()
						.iterator();
				// Once pumpBulk returns false, keys still left in this selected set are not
				// handled.
				while (pumpBack && keys.hasNext()) {
					SelectionKey key = keys.next();
					if (key == localkey) {
						if (key.isReadable()) {
							pumpBack = pumpBulk(Direction.OUTGOING, localSocket,
									localName, remoteSocket, remoteName);
							// Removing the handled key from the selected set lets the next select
							// report it afresh.
							keys.remove();
						}
					} else if ((key == romatekey) && (key.isReadable())) {
						pumpBack = pumpBulk(Direction.INCOMING, remoteSocket,
								remoteName, localSocket, localName);
						keys.remove();
					}
				}
			}
		} catch (IOException e) {
		} finally {
			if (selector != null) {
				try {
					selector.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads everything currently available from srcSocket, up to BUFFER_SIZE, and forwards it. It
	 * returns false when nothing was read, e.g. when the peer has closed and read returns -1 at
	 * once, and on any exception, which is counted as TCP_SESSION_PUMP_EXCEPTION; a false ends
	 * pump.
	 */
	private boolean pumpBulk(Direction pumpDirection, SocketChannel srcSocket,
			String srcHost, SocketChannel dstSocket, String dstHost) {
		boolean isValidConnection = false;
		boolean noDataRead = true;
		dataBuffer.clear();
		try {
			// Stops when read returns 0 (nothing more available, or buffer full) or -1 (end of
			// stream).
			while (srcSocket.read(dataBuffer) > 0)
				;
			dataBuffer.flip();
			if (dataBuffer.hasRemaining()) {
				handleNewData(pumpDirection, dstHost, dstSocket, dataBuffer);

				this.dataBuffer.clear();
				noDataRead = false;
			}
			// keep pumping only while data arrives and the source is still open
			if (!noDataRead && srcSocket.isOpen()) {
				isValidConnection = true;
			}
		} catch (SocketException e) {
			ErrorStorage.incrementCounter(
					ErrorStorage.ErrorType.TCP_SESSION_PUMP_EXCEPTION, context);
		} catch (Exception e) {
			ErrorStorage.incrementCounter(
					ErrorStorage.ErrorType.TCP_SESSION_PUMP_EXCEPTION, context);
		}
		return isValidConnection;
	}

	private void safeClose(SocketChannel closeable) {
		if ((closeable != null) && (closeable.socket() != null)) {
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void run() {
		boolean connectionOk = true;
		SocketChannel remoteSocket = null;
		dataBuffer.clear();

		InetSocketAddress originalTarget = new InetSocketAddress(targetHost,
				targetPort);

		// The handler may return another target and may put opening bytes into dataBuffer, which
		// is why the buffer is cleared before and flipped after.
		InetSocketAddress remoteTarget = this.tcpProxySessionHandler
				.onNewConnection(appInfo, originalTarget, localSocket,
						dataBuffer, context);
		// A null result or an unresolved address keeps the original destination.
		if ((remoteTarget == null) || (remoteTarget.getAddress() == null)) {
			remoteTarget = originalTarget;
		}

		dataBuffer.flip();

		// Identity comparison: remoteName changes only when the handler returned a different
		// object.
		if (remoteTarget != originalTarget) {
			remoteName = String
					.format("%s:%d",
							remoteTarget.getAddress().getHostAddress(),
							remoteTarget.getPort());
		}

		// Null when connecting failed; then both sockets are closed below without pumping.
		remoteSocket = establishRemoteConnection(remoteTarget);

		if ((remoteSocket != null) && (localSocket != null)) {
			try {
				// Non-blocking mode is required before pump registers the channels with a
				// selector, and makes the staged write below use the empty-write retry logic.
				localSocket.configureBlocking(false);
				remoteSocket.configureBlocking(false);
				// Staged bytes reach the remote before any pumping; this branch closes both
				// sockets and returns itself, so the code after the try pumps only when nothing
				// was staged.
				if (dataBuffer.hasRemaining()) {
					connectionOk = handleNewData(Direction.OUTGOING,
							remoteName, remoteSocket, dataBuffer);
					dataBuffer.clear();
					if ((!localSocket.isOpen()) || (!remoteSocket.isOpen())) {
						connectionOk = false;
					}
					if (connectionOk) {
						pump(localSocket, remoteSocket);
					}
					safeClose(remoteSocket);
					safeClose(localSocket);
					return;
				}
			} catch (IOException e) {
				connectionOk = false;
			}
			if ((!localSocket.isOpen()) || (!remoteSocket.isOpen())) {
				connectionOk = false;
			}
			if (connectionOk) {
				pump(localSocket, remoteSocket);
			}
		}
		safeClose(remoteSocket);
		safeClose(localSocket);
	}

}
