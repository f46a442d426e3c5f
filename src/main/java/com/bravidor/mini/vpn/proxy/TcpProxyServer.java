/*
 * Runs a TCP listener on local port 1337 and hands each accepted connection, together with the app
 * identified from its socket, to a TcpProxySessionThread on a cached thread pool; every session
 * gets the same User read from preferences at construction. Weak references to the accepted
 * channels let the server count and close live sessions, and closed ones are pruned at most once a
 * minute, checked after each accept. run restarts the accept loop after errors, closing everything
 * and rebinding after a pause, and gives up after MAX_CRITICAL_COUNT errors. shutDown stops it by
 * clearing keepRunning and closing the socket, which ends a blocked accept.
 */
package com.bravidor.mini.vpn.proxy;

import android.content.Context;

import com.bravidor.mini.bean.User;
import com.bravidor.mini.utils.SharedPreferenceUtil;
import com.bravidor.mini.vpn.proxy.identify.AppIdentifier;
import com.bravidor.mini.vpn.vpn.ErrorStorage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TcpProxyServer extends Thread {
	private static final int CRITICAL_ERRORS_SLEEP = 3 * 1000;
	private static final int GC_REPETITION_TIME = 60 * 1000;
	private static final int LOCAL_RECEIVE_BUFFER_SIZE = 8 * 1024;
	private static final int TCP_PROXY_SERVER_PORT = 1337;
	private static final int SESSIONS_TERMINATION_TIMEOUT = 20 * 1000;
	private static final int MAX_CRITICAL_COUNT = 20;

	private ExecutorService sessionsThreadPool;
	/**
	 * Weak references, so a channel no longer held elsewhere can be reclaimed; a cleared reference
	 * reads as null and counts as closed.
	 */
	private Set<WeakReference<SocketChannel>> connections;

	private AppIdentifier appIdentifier;

	private ServerSocketChannel serverSocketChannel;
	private boolean keepRunning;

	private long lastGarbageCollection;
	private String userConfig = "MY";

	private User user;

	private Context context;

	/**
	 * Binds the listening socket at once. A bind failure is counted, the channel is closed, and a
	 * new IOException carrying only the original message is thrown.
	 */
	public TcpProxyServer(Context context) throws IOException {

		this.context = context;
		sessionsThreadPool = Executors.newCachedThreadPool();
		// shutDown iterates it on another thread while the accept loop adds to it
		connections = Collections.newSetFromMap(new ConcurrentHashMap<WeakReference<SocketChannel>, Boolean>());
		lastGarbageCollection = (new Date()).getTime();
		appIdentifier = new AppIdentifier(context);

		user = getUser(context);

		try {
			serverSocketChannel = ServerSocketChannel.open();
			// Reuse address lets a later rebind to the same port succeed while old connections
			// still linger in TIME_WAIT.
			serverSocketChannel.socket().setReuseAddress(true);
			serverSocketChannel.socket().bind(new InetSocketAddress(TCP_PROXY_SERVER_PORT));
			keepRunning = true;

		} catch (IOException e) {
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_BIND_FAILED, this.context);
			safeCloseServerSocket();
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Builds a new User from the host, port and token stored in the qb_user preferences; the
	 * result is never null.
	 */
	public static User getUser(Context context) {
		User user = new User();
		user.setHost(SharedPreferenceUtil.getStringParam(context, "qb_user", "host"));
		user.setPort(SharedPreferenceUtil.getStringParam(context, "qb_user", "port"));
		user.setToken(SharedPreferenceUtil.getStringParam(context, "qb_user", "token"));
		return user;
	}

	private void acceptLoop() throws Exception {
		while (keepRunning) {
			// A blocking accept. Closing serverSocketChannel from shutDown or finalize makes it
			// throw, and that exception ends up in the catch in run.
			SocketChannel connectionSocketChannel = serverSocketChannel.accept();

			Socket socket = connectionSocketChannel.socket();
			socket.setKeepAlive(true);
			socket.setReuseAddress(true);
			socket.setReceiveBufferSize(LOCAL_RECEIVE_BUFFER_SIZE);

			WeakReference<SocketChannel> weakConnection = new WeakReference<SocketChannel>(connectionSocketChannel);
			connections.add(weakConnection);

			String appInfo = getSocketApp(socket);

			TcpProxySessionThread sessionThread = new TcpProxySessionThread(user, userConfig, connectionSocketChannel, appInfo, context);
			sessionsThreadPool.execute(sessionThread);

			// Pruning is checked only after an accept, so while no new connections arrive, closed
			// ones stay in the set.
			Date date = new Date();

			long elapsed = date.getTime();
			elapsed -= lastGarbageCollection;
			if (elapsed > GC_REPETITION_TIME) {
				lastGarbageCollection = date.getTime();
				collectGarbage();
			}

		}
	}

	/**
	 * Removes closed connections from the connections collection.
	 */
	private void collectGarbage() {
		Iterator<WeakReference<SocketChannel>> iterator = connections.iterator();
		while (iterator.hasNext()) {
			SocketChannel connection = iterator.next().get();
			if (connection == null || !connection.isOpen()) {
				iterator.remove();
			}
		}
	}

	private int getOpenConnectionsCount() {
		int openConnectionsCount = 0;

		if (connections != null) {
			for (WeakReference<SocketChannel> connectionReference : connections) {
				SocketChannel connection = connectionReference.get();
				if (connection != null && connection.isOpen()) {
					openConnectionsCount++;
				}
			}
		}

		return openConnectionsCount;
	}

	private String getSocketApp(Socket socket) {
		return appIdentifier.identifyBySocket(socket);
	}

	private void safeCloseServerSocket() {
		try {
			if (serverSocketChannel != null) {
				serverSocketChannel.close();
			}
		} catch (IOException e) {
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_SOCKET_CLOSE_FAILED, context);
		}
	}

	/**
	 * Closes every session channel that is still open, then lets the pool finish. Returns true
	 * only when the pool terminated within the wait; it returns false when the pool is null or the
	 * wait was interrupted.
	 */
	private boolean terminateSessions() {
		boolean terminated = false;

		try {
			if (!connections.isEmpty()) {
				for (WeakReference<SocketChannel> connectionReference : connections) {
					SocketChannel connection = connectionReference.get();

					if (connection != null && connection.isOpen()) {
						try {
							connection.close();
						} catch (IOException e) {
							ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_SOCKET_CLOSE_FAILED, context);
						}
					}
				}
			}

			if (sessionsThreadPool != null) {
				sessionsThreadPool.shutdown();

				// Sessions still running after the wait are interrupted
				terminated = sessionsThreadPool.awaitTermination(SESSIONS_TERMINATION_TIMEOUT, TimeUnit.MICROSECONDS);
				if (!terminated) {
					sessionsThreadPool.shutdownNow();
				}
			}

		} catch (InterruptedException e) {
			ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SESSION_TERMINATE_FAILED, context);
		}

		return terminated;
	}

	/**
	 * Also called directly by run and shutDown, so the socket and sessions may be closed more than
	 * once; closing an already closed channel has no effect.
	 */
	@Override
	public void finalize() {
		safeCloseServerSocket();
		terminateSessions();
	}

	@Override
	public void run() {
		int criticalCount = 0;
		// Accepting goes on after an error, until shutDown or MAX_CRITICAL_COUNT errors.
		while (keepRunning) {
			try {
				acceptLoop();
			} catch (Exception e) {
				criticalCount++;
				// criticalCount is never reset, so errors add up over the whole life of the
				// server.
				if (criticalCount < MAX_CRITICAL_COUNT) {
					try {
						// Example: after a failed accept, everything is closed and the thread
						// sleeps 3 s. If keepRunning is still set, the port is rebound and a fresh
						// pool is created; otherwise the outer loop ends.
						finalize();
						Thread.sleep(CRITICAL_ERRORS_SLEEP);
						// If that's possible restore closed serverSocket
						if (keepRunning && !serverSocketChannel.isOpen()) {
							serverSocketChannel = ServerSocketChannel.open();
							serverSocketChannel.socket().setReuseAddress(true);
							serverSocketChannel.socket().bind(new InetSocketAddress(TCP_PROXY_SERVER_PORT));
							// finalize shut the sessions' pool down; new sessions need a new one
							sessionsThreadPool = Executors.newCachedThreadPool();
							ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_REOPEN, context);
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				} else {
					ErrorStorage.incrementCounter(ErrorStorage.ErrorType.TCP_SERVER_TOO_MANY_EXCEPTIONS, context);
					// Same path as an outside call to shutDown: keepRunning turns false, so the
					// loop ends after this iteration.
					shutDown();
				}
			}
		}
	}

	/**
	 * keepRunning is cleared before closing, so when the interrupted accept throws, run sees it
	 * false and does not reopen the socket.
	 */
	public void shutDown() {
		keepRunning = false;
		finalize();
	}

	@Override
	public void destroy() {
		super.destroy();
	}
}
