/*
 * Stands in for the vendor's servers, which can't be had here: the RPC server, the HTTPS API and
 * the compressing proxy, all on this machine. Names reach it through stubs/hosts and the API's
 * certificate through stubs/vendor.p12, both given as settings to the JVM.
 */
package vendor;

import com.bravidor.mini.utils.Protocol;
import com.bravidor.mini.utils.RPCUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The vendor's three servers in one: RPC on http://rpc.server.example/rpc-android/ (port 80, with
 * the update package under /download/), the API on https://api.vendor.example/miniqb/ (port 443)
 * and the compressing proxy at the host and port of data/settings.properties. It keeps the tokens
 * it hands out and what the proxy saved for each, for as long as it runs.
 */
public class VendorServer {
	private static final File DATA = new File("stubs/vendor/data");
	private static final File KEYS = new File("stubs/vendor.p12");
	private static final char[] PASSWORD = "changeit".toCharArray();
	/**
	 * Each Robolectric sandbox loads this class anew, so the running stand-in is found by its
	 * thread, which every sandbox sees; interrupting it closes all three listeners.
	 */
	private static final String THREAD = "vendor stand-in";
	private static Thread running;

	private final Properties settings = new Properties();
	/** Saved bytes by token; a token is here once registration has handed it out. */
	private final Map<String, Long> saved = new ConcurrentHashMap<>();
	private HttpServer rpc;
	private HttpsServer api;
	private ServerSocketChannel proxy;

	/** Starts the stand-in unless this sandbox's one runs; ends one that another sandbox left. */
	public static synchronized void start() throws Exception {
		if (running != null && running.isAlive()) {
			return;
		}
		stop();
		VendorServer server = new VendorServer();
		try {
			server.open();
		} catch (Exception e) {
			server.close();
			throw e;
		}
		running = new Thread(server::serveProxy, THREAD);
		running.setDaemon(true);
		running.start();
	}

	/** Stops the stand-in, whichever sandbox started it, and frees its ports. */
	public static synchronized void stop() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (THREAD.equals(t.getName())) {
				t.interrupt();
				t.join();
			}
		}
		running = null;
	}

	private void open() throws Exception {
		try (Reader in = Files.newBufferedReader(new File(DATA, "settings.properties").toPath())) {
			settings.load(in);
		}
		rpc = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		rpc.createContext("/rpc-android/", handler(this::rpc));
		rpc.createContext("/download/", handler(this::download));
		rpc.start();

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYS)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(tls));
		api.createContext("/miniqb/bsr/", handler(this::userSaved));
		api.createContext("/miniqb/bst/", handler(this::allSaved));
		api.createContext("/miniqb/uka/", handler(this::keyApps));
		api.start();

		proxy = ServerSocketChannel.open();
		proxy.bind(new InetSocketAddress(settings.getProperty("proxy.host"),
				Integer.parseInt(settings.getProperty("proxy.port"))));
	}

	/** The proxy's accept loop; when its thread is interrupted, everything closes. */
	private void serveProxy() {
		try {
			while (true) {
				Socket client = proxy.accept().socket();
				Thread relay = new Thread(() -> relay(client), "vendor proxy");
				relay.setDaemon(true);
				relay.start();
			}
		} catch (IOException e) {
			// interrupted by stop(): the channel is closed
		} finally {
			Thread.interrupted();
			close();
		}
	}

	private void close() {
		if (rpc != null) {
			rpc.stop(0);
		}
		if (api != null) {
			api.stop(0);
		}
		try {
			if (proxy != null) {
				proxy.close();
			}
		} catch (IOException e) {
			// closed already
		}
	}

	/**
	 * RPC: the 14-byte header (command at index 12), then the encrypted request message; the
	 * answer is the encrypted response message.
	 */
	private void rpc(HttpExchange x) throws Exception {
		byte[] body = x.getRequestBody().readAllBytes();
		byte[] message = RPCUtil.decrypt(new ByteArrayInputStream(body, 14, body.length - 14));
		byte[] answer;
		switch (body[12]) {
		case 1:
			answer = activate(Protocol.ActivateRequest.parseFrom(message));
			break;
		case 2:
			answer = checkUpdate(Protocol.CheckUpdateRequest.parseFrom(message));
			break;
		default:
			reply(x, 404, new byte[0]);
			return;
		}
		reply(x, 200, RPCUtil.encrypt(answer));
	}

	/** Command 1: a client that sends a token it was given keeps it; others get a new one. */
	private byte[] activate(Protocol.ActivateRequest request) {
		String token = request.getCi().getUserToken();
		if (!saved.containsKey(token)) {
			token = UUID.randomUUID().toString().replace("-", "");
			saved.put(token, 0L);
		}
		return Protocol.ActivateResponse.newBuilder().setToken(token)
				.setApn(Protocol.APN.newBuilder().setProxyHost(settings.getProperty("proxy.host"))
						.setProxyPort(settings.getProperty("proxy.port")))
				.build().toByteArray();
	}

	/** Command 2: the newest version, an update when its code is above the client's. */
	private byte[] checkUpdate(Protocol.CheckUpdateRequest request) {
		int newest = Integer.parseInt(settings.getProperty("version.code"));
		return Protocol.CheckUpdateResponse.newBuilder()
				.setHasUpdate(newest > request.getCi().getVersionCode())
				.setVersionName(settings.getProperty("version.name"))
				.setChangeLog(settings.getProperty("change.log"))
				.setDownloadUrl("http://rpc.server.example/download/" + settings.getProperty("download"))
				.build().toByteArray();
	}

	private void download(HttpExchange x) throws Exception {
		File file = new File(DATA, settings.getProperty("download"));
		if (!x.getRequestURI().getPath().equals("/download/" + file.getName())) {
			reply(x, 404, new byte[0]);
			return;
		}
		x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
		reply(x, 200, Files.readAllBytes(file.toPath()));
	}

	/** bsr: {"token":…} → {"bytes_saved":N} for that token; 404 for a token never handed out. */
	private void userSaved(HttpExchange x) throws Exception {
		String token = new JSONObject(text(x)).optString("token");
		Long bytes = saved.get(token);
		if (bytes == null) {
			reply(x, 404, new byte[0]);
			return;
		}
		json(x, new JSONObject().put("bytes_saved", bytes.longValue()));
	}

	/** bst: helloqb → {"bytes_saved":N}, the sum for all tokens. */
	private void allSaved(HttpExchange x) throws Exception {
		if (!text(x).equals("helloqb")) {
			reply(x, 400, new byte[0]);
			return;
		}
		long sum = 0;
		for (long bytes : saved.values()) {
			sum += bytes;
		}
		json(x, new JSONObject().put("bytes_saved", sum));
	}

	/**
	 * uka: {"cur_revision":N} → gzip'd {"new_revision":R,"is_updated":0|1,"key_apps":[…]}, the
	 * apps of data/key-apps.txt that came after revision N.
	 */
	private void keyApps(HttpExchange x) throws Exception {
		int current = new JSONObject(text(x)).getInt("cur_revision");
		int newest = current;
		JSONArray apps = new JSONArray();
		for (String line : Files.readAllLines(new File(DATA, "key-apps.txt").toPath())) {
			if (line.isBlank() || line.startsWith("#")) {
				continue;
			}
			String[] entry = line.trim().split("\\s+");
			int revision = Integer.parseInt(entry[0]);
			newest = Math.max(newest, revision);
			if (revision > current) {
				apps.put(entry[1]);
			}
		}
		JSONObject answer = new JSONObject().put("new_revision", newest)
				.put("is_updated", newest > current ? 1 : 0).put("key_apps", apps);
		reply(x, 200, gzip(answer.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The compressing proxy: reads the request the app rewrote (absolute URI, X-QB line), fetches
	 * it from the origin, gzips an uncompressed body for a client that accepts gzip, and counts
	 * what that saved for the X-QB line's token. One request per connection.
	 */
	private void relay(Socket client) {
		try (Socket c = client) {
			InputStream in = new BufferedInputStream(c.getInputStream());
			String[] lines = head(in);
			String[] start = lines[0].split(" ");
			URI target = URI.create(start[1]);
			String path = target.getRawPath().isEmpty() ? "/" : target.getRawPath();
			if (target.getRawQuery() != null) {
				path += "?" + target.getRawQuery();
			}
			// HTTP/1.0 to the origin: its answer ends with the connection, never in chunks
			StringBuilder request = new StringBuilder(start[0] + " " + path + " HTTP/1.0\r\n");
			String token = null;
			boolean acceptsGzip = false;
			int length = 0;
			for (int i = 1; i < lines.length; i++) {
				String name = lines[i].substring(0, lines[i].indexOf(':')).trim();
				String value = lines[i].substring(lines[i].indexOf(':') + 1).trim();
				if (name.equalsIgnoreCase("X-QB")) {
					token = value.split("\\^")[0];
					continue;
				}
				if (name.equalsIgnoreCase("Connection") || name.equalsIgnoreCase("Proxy-Connection")) {
					continue;
				}
				acceptsGzip |= name.equalsIgnoreCase("Accept-Encoding") && value.contains("gzip");
				if (name.equalsIgnoreCase("Content-Length")) {
					length = Integer.parseInt(value);
				}
				request.append(lines[i]).append("\r\n");
			}
			request.append("Connection: close\r\n\r\n");
			byte[] body = in.readNBytes(length);

			try (Socket origin = new Socket(target.getHost(), target.getPort() < 0 ? 80 : target.getPort())) {
				OutputStream out = origin.getOutputStream();
				out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
				InputStream answer = new BufferedInputStream(origin.getInputStream());
				String[] head = head(answer);
				StringBuilder reply = new StringBuilder("HTTP/1.1" + head[0].substring(head[0].indexOf(' ')) + "\r\n");
				boolean encoded = false;
				int contentLength = -1;
				for (int i = 1; i < head.length; i++) {
					String name = head[i].substring(0, head[i].indexOf(':')).trim();
					if (name.equalsIgnoreCase("Content-Length")) {
						contentLength = Integer.parseInt(head[i].substring(head[i].indexOf(':') + 1).trim());
					} else if (!name.equalsIgnoreCase("Connection")) {
						encoded |= name.equalsIgnoreCase("Content-Encoding");
						reply.append(head[i]).append("\r\n");
					}
				}
				byte[] content = contentLength < 0 ? answer.readAllBytes() : answer.readNBytes(contentLength);
				byte[] sent = content;
				if (acceptsGzip && !encoded && content.length > 0) {
					byte[] zipped = gzip(content);
					if (zipped.length < content.length) {
						sent = zipped;
						reply.append("Content-Encoding: gzip\r\n");
					}
				}
				if (token != null) {
					long saving = content.length - sent.length;
					saved.computeIfPresent(token, (t, bytes) -> bytes + saving);
				}
				reply.append("Content-Length: ").append(sent.length).append("\r\nConnection: close\r\n\r\n");
				OutputStream toClient = c.getOutputStream();
				toClient.write(reply.toString().getBytes(StandardCharsets.ISO_8859_1));
				toClient.write(sent);
				toClient.flush();
			}
		} catch (IOException e) {
			// the client sees its connection close
		}
	}

	/** Reads a request or status line and its header lines, up to the empty line. */
	private static String[] head(InputStream in) throws IOException {
		List<String> lines = new ArrayList<>();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			if (b != '\n') {
				line.write(b);
				continue;
			}
			String text = line.toString(StandardCharsets.ISO_8859_1).trim();
			line.reset();
			if (text.isEmpty()) {
				break;
			}
			lines.add(text);
		}
		if (lines.isEmpty()) {
			throw new IOException("no request");
		}
		return lines.toArray(new String[0]);
	}

	private interface Handler {
		void handle(HttpExchange x) throws Exception;
	}

	/** An exchange whose handler fails is dropped, as HttpServer does with an IOException. */
	private static HttpHandler handler(Handler handler) {
		return x -> {
			try {
				handler.handle(x);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		};
	}

	private static String text(HttpExchange x) throws IOException {
		return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void json(HttpExchange x, JSONObject answer) throws IOException {
		x.getResponseHeaders().set("Content-Type", "application/json");
		reply(x, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange x, int status, byte[] body) throws IOException {
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
			zip.write(data);
		}
		return out.toByteArray();
	}
}
