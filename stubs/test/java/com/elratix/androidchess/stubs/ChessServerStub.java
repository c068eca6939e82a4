// Stand-in for the app's game server at http://www.chessapp.example (Global.KHttpZone), used by the
// tests and the start only. It serves a real folder (stubs/server) through the two calls the app makes:
//   GET /myweb/upload/list.action?dir=D  -> JSON array [{"name":…,"isDirectory":…}] of folder D
//   GET /myweb/upload/get.action?name=P  -> the bytes of file P (404 when missing)
// The host name reaches 127.0.0.1 through -Djdk.net.hosts.file; the app's URLs name no port, so it
// listens on 127.0.0.1:80. Paths never leave the served folder.
package com.elratix.androidchess.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ChessServerStub {
	public static final int KPort = 80;

	private final File root;
	private HttpServer server;

	/** Serves the folder named by -Dchess.server.root, else stubs/server, else the classpath copy. */
	public ChessServerStub() {
		this(defaultRoot());
	}

	public ChessServerStub(File root) {
		this.root = root;
	}

	public File getRoot() {
		return root;
	}

	static File defaultRoot() {
		String prop = System.getProperty("chess.server.root");
		if (prop != null && prop.length() > 0) {
			return new File(prop);
		}
		File f = new File(System.getProperty("user.dir"), "stubs" + File.separator + "server");
		if (f.isDirectory()) {
			return f;
		}
		URL url = ChessServerStub.class.getClassLoader().getResource("server");
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				return new File(url.toURI());
			}
			catch (Exception e) {
			}
		}
		return f;
	}

	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		// Another run may still hold the port for a moment: retry for a few seconds.
		for (int attempt = 0; server == null; attempt++) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), KPort), 0);
			}
			catch (BindException e) {
				if (attempt >= 50) {
					throw e;
				}
				try {
					Thread.sleep(200);
				}
				catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		server.createContext("/myweb/upload/list.action", exchange -> {
			try {
				handleList(exchange);
			}
			finally {
				exchange.close();
			}
		});
		server.createContext("/myweb/upload/get.action", exchange -> {
			try {
				handleGet(exchange);
			}
			finally {
				exchange.close();
			}
		});
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void handleList(HttpExchange exchange) throws IOException {
		File dir = resolve(query(exchange).get("dir"));
		if (dir == null || !dir.isDirectory()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File[] files = dir.listFiles();
		Arrays.sort(files);
		StringBuilder sb = new StringBuilder("[");
		for (File f : files) {
			if (sb.length() > 1) {
				sb.append(',');
			}
			sb.append("{\"name\":\"").append(escape(f.getName())).append("\",\"isDirectory\":").append(f.isDirectory()).append('}');
		}
		sb.append(']');
		send(exchange, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void handleGet(HttpExchange exchange) throws IOException {
		File f = resolve(query(exchange).get("name"));
		if (f == null || !f.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = f.getName().toLowerCase();
		String type = "application/octet-stream";
		if (name.endsWith(".pdf")) {
			type = "application/pdf";
		}
		else if (name.endsWith(".dat") || name.endsWith(".txt") || name.endsWith(".pgn")) {
			type = "text/plain; charset=utf-8";
		}
		send(exchange, 200, type, Files.readAllBytes(f.toPath()));
	}

	/** The file for a relative name, or null when it is missing or would lie outside the root. */
	private File resolve(String rel) throws IOException {
		if (rel == null || rel.length() == 0) {
			return null;
		}
		File base = root.getCanonicalFile();
		File f = new File(base, rel).getCanonicalFile();
		if (!f.getPath().startsWith(base.getPath() + File.separator)) {
			return null;
		}
		return f.exists() ? f : null;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> map = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) {
			return map;
		}
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			}
			else if (c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
