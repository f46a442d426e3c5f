/*
 * Rewrites the outgoing plain HTTP traffic of one chosen app so that it goes through a configured
 * HTTP proxy. For each connection, onNewConnection decides once whether to redirect it to
 * proxyAddress, using the port, the app name, the target address and the first bytes the client
 * sends. Only in that case does prepareForProxy allocate the buffers that onOutgoingBulk needs.
 * Each outgoing bulk is decoded as latin1 together with bytes held back from the previous bulk,
 * request lines and Host headers are found by regex on those chars, and the raw bytes are copied
 * into outputBuffer with an absolute request target and an extra X-QB header line inserted.
 * Incoming data passes through unchanged.
 */
package com.bravidor.mini.vpn.proxy;

import android.content.Context;

import com.bravidor.mini.bean.User;
import com.bravidor.mini.storage.file.CurrentApp;
import com.bravidor.mini.utils.RegexRepo;
import com.bravidor.mini.utils.SharedPreferenceUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpProxySessionHandler implements TcpProxySessionListener {

	private static final String CRLF = "\r\n";
	private static final int BUFFER_SIZE = 8092;
	/**
	 * decodeInput grows charInputBuffer only below this size, and the rewritten output of one bulk
	 * must fit in it, since ByteBuffer.put throws java.nio.BufferOverflowException when there is
	 * no room.
	 */
	private static final int OUTPUT_BUFFER_SIZE = BUFFER_SIZE * 2;
	private static final int HTTP_PORT = 80;

	private static final RegexRepo FILTERED_APPS = new RegexRepo().addLiteral("unknow").addRegex("^com\\.google\\.android\\.apps\\.listen.*").addRegex("^com\\.doodoobird\\.*");

	private static final RegexRepo FILTERED_TARGETS = new RegexRepo().addRegex("^172\\.20\\..*");

	/**
	 * Group 1 is the request target and group 2 the Host value; DOTALL lets the lazy .*? run
	 * across header lines, so a match ends right after the CRLF of the first Host line that
	 * follows the request line.
	 */
	private static final Pattern HTTP_REQUEST_HEADERS = Pattern.compile("(?:GET|POST|OPTIONS|PUT|HEAD|CONNECT) ([^\\s]+) HTTP/1\\.\\d\\r\\n.*?Host: ([^\\s]+)\\r\\n",
																																																													Pattern.DOTALL);
	/**
	 * Used after the last complete match to find a request whose Host line has not arrived yet.
	 */
	private static final Pattern HTTP_REQUEST_START = Pattern.compile("(?:GET|POST|OPTIONS|PUT|HEAD|CONNECT) ");

	private static final int HTTP_CHECK_BUFFER_SIZE = 4;
	/**
	 * Every entry is exactly HTTP_CHECK_BUFFER_SIZE bytes long, because ByteBuffer.compareTo
	 * returns 0 only when both remaining sequences have equal length and equal content.
	 */
	private static final List<ByteBuffer> HTTP_VERBS = initHttpVerbs();
	private static final String SAFE_ENCODING = "latin1";
	/**
	 * Latin1 maps every byte to exactly one char, so an index into charInputBuffer is also the
	 * byte offset in the raw input; proxifyHttpHeaders copies raw bytes by those indices.
	 */
	private static final Charset SAFE_CHARSET = Charset.forName(SAFE_ENCODING);

	/**
	 * Inserted, followed by the Host value, before a request target that carries no scheme.
	 */
	private static final byte[] PROXY_PREFIX = initHttpPrefix();

	private static final long HTTP_CHECK_TIMEOUT = 3000;
	/**
	 * Wraps the same array as PROXY_PREFIX.
	 */
	private static final ByteBuffer PROXY_PREFIX_BUFFER = ByteBuffer.wrap(PROXY_PREFIX);

	/**
	 * These three parts build the extra header line as X-QB:, then the token, KEY, userConfig and
	 * appInfo joined by ^, then CRLF.
	 */
	private static final String X_QB = "X-QB:";
	private static final String ACCESS_TYPE = "KEY";
	private static final String SEPARATION = "^";

	private Context context;
	private boolean shouldProxy;
	private boolean isFirstBulk;

	private CharsetDecoder decoder;

	private Matcher headersMatcher;
	private Matcher requestStartMatcher;
	private boolean isProxyConfigured = false;
	private InetSocketAddress proxyAddress;

	private ByteBuffer outputBuffer;
	/**
	 * Bytes from the start of an unfinished request, kept in read mode and placed before the next
	 * bulk's input, both when decoding and when copying.
	 */
	private ByteBuffer reservedBuffer;
	private CharBuffer charInputBuffer;
	/**
	 * Header line appended after each rewritten Host line; it stays null when no user was given.
	 */
	private byte[] speedyHeaders;

	private String appInfo;
	private ByteBuffer dataBuffer;
	private Context secondaryContext;

	/**
	 * Without a user nothing is set up and every hook leaves its data or address unchanged; the
	 * buffers stay null until prepareForProxy runs.
	 */
	public HttpProxySessionHandler(User user, String userConfig, String appInfo, String debugPrefix, Context context) throws UnsupportedEncodingException {
		this.appInfo = appInfo;
		initProxyParameters(user);
		this.context = context;

		if (isProxyConfigured) {
			// 按照speedy规则拼接speedyHeaders
			StringBuilder sb = new StringBuilder();
			// Example: token t, userConfig c and appInfo a give the line X-QB:t^KEY^c^a followed
			// by CRLF.
			sb.append(X_QB).append(user.getToken()).append(SEPARATION).append(ACCESS_TYPE).append(SEPARATION).append(userConfig).append(SEPARATION)
				.append(this.appInfo).append(CRLF);
			speedyHeaders = sb.toString().getBytes(SAFE_ENCODING);

			decoder = SAFE_CHARSET.newDecoder();
			shouldProxy = false;
			isFirstBulk = true;
			// Both matchers are reset onto charInputBuffer for every bulk, so here they are only
			// created, on empty input.
			headersMatcher = HTTP_REQUEST_HEADERS.matcher("");
			requestStartMatcher = HTTP_REQUEST_START.matcher("");
		}
	}

	/**
	 * With prepare true the buffers are allocated and proxying is switched on from the start,
	 * without the checks made in onNewConnection.
	 */
	public HttpProxySessionHandler(User user, String userConfig, String appInfo, String debugPrefix, boolean prepare, Context context)
		throws UnsupportedEncodingException {
		this(user, userConfig, appInfo, debugPrefix, context);
		if (prepare)
			prepareForProxy();
	}

	/**
	 * Thrown by decodeInput when the reserved bytes and the new bytes do not both fit in
	 * charInputBuffer.
	 */
	public class BufferOverflowException extends IOException {

		private static final long serialVersionUID = 422734864506543731L;

		public BufferOverflowException(String reason) {
			super(reason);
		}
	}

	/**
	 * Copies up to count bytes into dst, reading each source from its current position and
	 * advancing it, and moves to the next source when one runs dry, so consecutive calls on the
	 * same inputs array continue where the previous call stopped. Returns the number of bytes
	 * copied; with an empty array it returns count unchanged.
	 */
	private static int copyFromInputs(ByteBuffer[] inputs, ByteBuffer dst, int count) {
		int copied = 0;
		int inputIndex = 0;
		if (inputs.length != 0) {
			ByteBuffer currSrcBuff = inputs[0];
			while (inputIndex < inputs.length && count > 0) {
				inputIndex++;
				if (!currSrcBuff.hasRemaining() && inputIndex < inputs.length) {
					currSrcBuff = inputs[inputIndex];
					continue;
				}
				int toWrite = Math.min(count, currSrcBuff.remaining());

				// Temporarily narrow the limit so only toWrite bytes are copied
				int origLimit = currSrcBuff.limit();
				// Example: a source with position 10 and limit 50, copied with count 5, gets limit
				// 15, so put copies bytes 10 to 14 and leaves position 15 before the limit goes
				// back to 50.
				int tempLimit = currSrcBuff.position() + toWrite;
				currSrcBuff.limit(tempLimit);
				dst.put(currSrcBuff);
				currSrcBuff.limit(origLimit);

				count -= toWrite;
				copied += toWrite;
				if (inputIndex < inputs.length) {
					currSrcBuff = inputs[inputIndex];
				}
			}
			count = copied;
		}
		return count;

	}

	/**
	 * Fills charInputBuffer with latin1 chars for reservedBuffer followed by inputBuffer. Both
	 * sources get their positions back afterwards, reservedBuffer through its own mark and
	 * inputBuffer through the mark set by onOutgoingBulk, because proxifyHttpHeaders still has to
	 * copy their raw bytes.
	 */
	private void decodeInput(ByteBuffer inputBuffer) throws BufferOverflowException {
		// Clears previous content
		charInputBuffer.clear();

		if (reservedBuffer.hasRemaining()) {

			// Example: 100 reserved and 9000 new bytes need 9100 chars, which is more than
			// BUFFER_SIZE but less than OUTPUT_BUFFER_SIZE, so the buffer is replaced by one of
			// 9100. At OUTPUT_BUFFER_SIZE or more the buffer is kept, and the decoding below
			// throws.
			int totalInputSize = reservedBuffer.remaining() + inputBuffer.remaining();

			if (charInputBuffer.capacity() < totalInputSize) {
				if (totalInputSize < OUTPUT_BUFFER_SIZE) {
					// Increase buffer size
					charInputBuffer = CharBuffer.allocate(totalInputSize);
				}
			} else {
				// Decode only until charInputBuffer is full
				reservedBuffer.mark();
				CoderResult res = decoder.decode(reservedBuffer, charInputBuffer, true);
				reservedBuffer.reset();
				// UNDERFLOW means all reserved bytes fitted, so the input is decoded into the
				// space that is left.
				if (res == CoderResult.UNDERFLOW) {
					// Buffer not filled yet
					decoder.decode(inputBuffer, charInputBuffer, true);
					inputBuffer.reset();
				}
				// Both are decoded, once each; what follows is for a buffer that was too small
				return;
			}

			reservedBuffer.mark();
			CoderResult res = decoder.decode(reservedBuffer, charInputBuffer, true);
			reservedBuffer.reset();
			if (res != CoderResult.UNDERFLOW) {
				// Buffer is full, panic!
				throw new BufferOverflowException("asdfasdf");
			}

			// Decode inputBuffer
			res = decoder.decode(inputBuffer, charInputBuffer, true);

			inputBuffer.reset();
			if (res != CoderResult.UNDERFLOW) {
				throw new BufferOverflowException("FFFDDD");
			}
		} else {
			// No reserved content; decode the input only
			decoder.decode(inputBuffer, charInputBuffer, true);
			inputBuffer.reset();
		}
	}

	private static byte[] initHttpPrefix() {
		byte[] prefix;
		try {
			prefix = "http://".getBytes(SAFE_ENCODING);
		} catch (UnsupportedEncodingException e) {
			prefix = new byte[] { '0' }; // Should not ever happen
		}
		return prefix;
	}

	private static List<ByteBuffer> initHttpVerbs() {
		List<ByteBuffer> verbs = new ArrayList<ByteBuffer>();
		try {
			verbs.add(ByteBuffer.wrap("GET ".getBytes(SAFE_ENCODING)));
			verbs.add(ByteBuffer.wrap("POST".getBytes(SAFE_ENCODING)));
			verbs.add(ByteBuffer.wrap("HEAD".getBytes(SAFE_ENCODING)));
		} catch (UnsupportedEncodingException e) {
			// Should not ever happen
		}

		return verbs;
	}

	/**
	 * Any non-null user enables proxying. Its port string must parse as an int, or Integer.valueOf
	 * throws NumberFormatException, and the InetSocketAddress constructor tries to resolve the
	 * host.
	 */
	private void initProxyParameters(User user) {
		isProxyConfigured = false;
		if (user != null) {
			proxyAddress = new InetSocketAddress(user.getHost(), Integer.valueOf(user.getPort()).intValue());
			isProxyConfigured = true;
		}
	}

	/**
	 * Must run before onOutgoingBulk handles a bulk with shouldProxy set, because it allocates the
	 * buffers that method and decodeInput use.
	 */
	private void prepareForProxy() {
		charInputBuffer = CharBuffer.allocate(BUFFER_SIZE);
		outputBuffer = ByteBuffer.allocate(OUTPUT_BUFFER_SIZE);
		reservedBuffer = ByteBuffer.allocate(0);
		shouldProxy = true;
	}

	private boolean proxifyHttpHeaders(ByteBuffer inputBuffer) {
		int bufferSavePoint = 0;
		boolean succeded = false;
		byte[] hostBytes;
		String uri = "";

		// Reserved bytes from the previous bulk come first, then the current input. A view of them,
		// so that refilling reservedBuffer below does not move where they are read from.
		ByteBuffer[] inputs = new ByteBuffer[] { reservedBuffer.duplicate(), inputBuffer };

		headersMatcher.reset(charInputBuffer);

		while (headersMatcher.find()) {
			int start = headersMatcher.start(1);
			try {
				hostBytes = headersMatcher.group(2).getBytes(SAFE_ENCODING);
			} catch (UnsupportedEncodingException e) {
				return false;
			}

			int end = headersMatcher.end();
			int length = start - bufferSavePoint;

			// Copy from original input stream and append extra headers
			copyFromInputs(inputs, outputBuffer, length);
			bufferSavePoint += length;

			// 如果url没有携带协议名，就加上http://
			try {
				uri = new String(headersMatcher.group(1).getBytes("latin1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// A target that already carries a scheme in one of these two spellings is copied
			// unchanged.
			if (!uri.contains("http://") && !uri.contains("HTTP://")) {
				outputBuffer.put(PROXY_PREFIX);
				outputBuffer.put(hostBytes);
			}

			length = end - bufferSavePoint;
			copyFromInputs(inputs, outputBuffer, length);

			// Add speedy headers
			bufferSavePoint += length;
			outputBuffer.put(speedyHeaders);
		}

		requestStartMatcher.reset(charInputBuffer);
		// A request line after the last complete match means its Host line is still to come.
		// Everything from that line on is held in reservedBuffer instead of being sent, and
		// decodeInput puts it in front of the next bulk.
		if (requestStartMatcher.find(bufferSavePoint)) {
			// Request is continued in next buffers
			int contentLength = requestStartMatcher.start() - bufferSavePoint;
			succeded = true;

			copyFromInputs(inputs, outputBuffer, contentLength);

			bufferSavePoint += contentLength;
			contentLength = charInputBuffer.limit() - bufferSavePoint;

			// The buffer only ever grows here; clear and flip leave exactly contentLength bytes
			// readable.
			if (reservedBuffer.capacity() < contentLength) {
				reservedBuffer = ByteBuffer.allocate(contentLength); // Increase buffer capacity
			}
			reservedBuffer.clear();

			copyFromInputs(inputs, reservedBuffer, contentLength);
			reservedBuffer.flip();
		} else {
			// With no pending request start, the rest of the input goes out unchanged and nothing
			// is held back.
			int contentLength = charInputBuffer.limit() - bufferSavePoint;

			copyFromInputs(inputs, outputBuffer, contentLength);

			bufferSavePoint += contentLength;

			if (reservedBuffer.capacity() > 0) {
				reservedBuffer = ByteBuffer.allocate(0);
			}

			succeded = true;
		}
		// Returns false only when latin1 encoding is unavailable; both other paths report success.
		return succeded;
	}

	/**
	 * Waits up to HTTP_CHECK_TIMEOUT ms for the client to send something, then reads what is
	 * available until read returns 0 (nothing more for now, or dataBuffer full) or -1. The channel
	 * is left in non-blocking mode. Returns true when at least one byte arrived; IO errors count
	 * as no data.
	 */
	private boolean readCheckBuffer(SocketChannel localSocket, ByteBuffer dataBuffer) {
		boolean success = false;
		int bytesRead = 0;
		int totalRead = 0;
		Selector readSelector = null;
		try {
			readSelector = Selector.open();

			localSocket.configureBlocking(false);
			SelectionKey key = localSocket.register(readSelector, SelectionKey.OP_READ, null);

			// Wait until the channel becomes readable; select() returns 0 on timeout
			if (readSelector.select(HTTP_CHECK_TIMEOUT) != 0) {
				if (readSelector.selectedKeys().contains(key)) {
					// Read everything that is currently available
					while ((bytesRead = localSocket.read(dataBuffer)) > 0)
						totalRead += bytesRead;

					if (totalRead > 0)
						success = true;
				}
			}
			// Closing the selector also cancels the key registered on the channel; closing it
			// again in the finally block has no effect.
			readSelector.close();
		} catch (IOException e) {
			if (readSelector != null) {
				try {
					readSelector.close();
				} catch (IOException closeError) {
					// Just closing
				}
			}
		} finally {
			if (readSelector != null) {
				try {
					readSelector.close();
				} catch (IOException closeError) {
					// Just closing
				}
			}
		}

		return success;
	}

	/**
	 * Sniffs the first bytes the client sent, so that only a request starting with GET, POST or
	 * HEAD is proxied. Afterwards dataBuffer has its limit at capacity and its position after the
	 * read data, as readCheckBuffer left it, so those bytes stay in it.
	 */
	private boolean shouldProxyByCheckBuffer(String appName, InetSocketAddress targetAddress, SocketChannel localSocket, ByteBuffer dataBuffer) {
		boolean shouldProxy = false;

		dataBuffer.clear();

		if (readCheckBuffer(localSocket, dataBuffer)) {
			// Data was received, inspect the first bytes
			int savePos = dataBuffer.position();
			dataBuffer.flip();
			// Only the first four bytes are compared with each four-byte verb.
			dataBuffer.limit(HTTP_CHECK_BUFFER_SIZE);
			dataBuffer.mark();
			for (ByteBuffer httpVerb : HTTP_VERBS) {
				if (dataBuffer.compareTo(httpVerb) == 0) {
					httpVerb.clear();
					dataBuffer.reset();
					// Workaround for already proxified traffic
					if (dataBuffer.compareTo(PROXY_PREFIX_BUFFER) != 0) {
						shouldProxy = true;
						break;
					}
				}
			}

			// reset buffers
			dataBuffer.limit(dataBuffer.capacity());
			dataBuffer.position(savePos);
		} else {
			dataBuffer.clear(); // deal with stray bytes, if any
		}

		return shouldProxy;
	}

	/**
	 * Only connections to port 80 qualify, and only when they are made by the app whose package
	 * name is stored in preferences as the current app, to a resolved address that does not start
	 * with 172.20.
	 */
	private boolean shouldProxyByMetaData(InetSocketAddress targetAddress, String appName, Context context) {
		boolean shouldProxy = false;
		if (targetAddress.getPort() == HTTP_PORT) {
			InetAddress targetInetAddress = targetAddress.getAddress();

			String appNameStr = SharedPreferenceUtil.getStringParam(context, CurrentApp.FILE_NAME, CurrentApp.PACKAGE_NAME);
			if (appNameStr.equals(appName)) {

				// getAddress is null for an unresolved InetSocketAddress, and such a target is
				// never proxied.
				if (targetInetAddress != null) {
					String hostStr = targetInetAddress.getHostAddress();
					if (hostStr != null && !FILTERED_TARGETS.matches(hostStr)) {
						shouldProxy = true;
					}
				}
			}
		}
		return shouldProxy;
	}

	/**
	 * Responses are passed back to the client unchanged.
	 */
	@Override
	public ByteBuffer onIncomingBulk(ByteBuffer data) {
		return data;
	}

	/**
	 * The && chain stops early, so the client's first bytes are read only for connections that
	 * pass the metadata check. On success the caller gets proxyAddress to connect to instead of
	 * the original target.
	 */
	@Override
	public InetSocketAddress onNewConnection(String appName, InetSocketAddress targetAddress, SocketChannel localSocket, ByteBuffer dataBuffer, Context context) {
		boolean proxiedTraffic = isProxyConfigured && shouldProxyByMetaData(targetAddress, appName, context)
			&& shouldProxyByCheckBuffer(appName, targetAddress, localSocket, dataBuffer);
		if (proxiedTraffic) {
			prepareForProxy();
			targetAddress = proxyAddress;
		}
		return targetAddress;
	}

	/**
	 * Returns either the input unchanged or outputBuffer holding the rewritten bytes in read mode;
	 * the returned outputBuffer is reused and cleared by the next call.
	 */
	@Override
	public ByteBuffer onOutgoingBulk(ByteBuffer inputBuffer) {
		if (!isProxyConfigured)
			return inputBuffer;

		boolean succeded = false;
		int inputLimit = inputBuffer.limit();

		if (shouldProxy) {
			// The mark lets decodeInput and the reset below restore the input position after its
			// bytes have been consumed.
			inputBuffer.mark();
			outputBuffer.clear();
			try {
				decodeInput(inputBuffer);
			} catch (BufferOverflowException boe) {
				// What was not decoded would be lost: the session ends instead
				throw new IllegalStateException(boe);
			}

			// After the flip, the limit equals the number of decoded chars, which with latin1 is
			// the number of bytes taken from reservedBuffer and the input together.
			charInputBuffer.flip();

			// 改写参数
			succeded = proxifyHttpHeaders(inputBuffer);
			// proxifyHttpHeaders advanced the input while copying from it; its position and limit
			// are restored, which matters when the original buffer is returned.
			inputBuffer.limit(inputLimit).reset();

			if (succeded) {
				isFirstBulk = false;
				outputBuffer.flip();
				charInputBuffer.clear();
				inputBuffer = outputBuffer;
			}
		} else {
			if (isFirstBulk)
				charInputBuffer.position(0);

			// Clears the per-bulk state and drops any held-back bytes, then passes the input
			// through as it is.
			charInputBuffer.clear();
			outputBuffer.clear();
			inputBuffer.limit(inputLimit).reset();
			isFirstBulk = false;

			// No bulk is buffered while not in request
			if (reservedBuffer.hasRemaining()) {
				reservedBuffer = ByteBuffer.allocate(0);
			}
		}

		return inputBuffer;
	}

	private void logBuffer(ByteBuffer data, String fileName) {
		try {
			FileWriter writer = new FileWriter(fileName, true);
			writer.append(new String(data.array(), 0, data.remaining(), SAFE_ENCODING));
			writer.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Bulk hooks are wanted only with a user configured and only after proxying was switched on,
	 * by onNewConnection or by the preparing constructor.
	 */
	@Override
	public boolean shouldCallBulkHooks() {
		return isProxyConfigured && shouldProxy;
	}
}
