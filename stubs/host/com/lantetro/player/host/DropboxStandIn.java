/*
 * Stand-in for the Dropbox v1 service, which cannot be reached from here: an HTTP server on
 * 127.0.0.1 that serves a local folder as the account's Dropbox. It answers the calls the app
 * makes: metadata (with the folder's contents), fileops/delete, fileops/move, media (a link the
 * media player opens, served under /stream) and files (the bytes, with X-Dropbox-Metadata).
 * Requests without an OAuth token are refused. The AndroidAuthSession stand-in routes the SDK's
 * requests here when the system property dropbox.server names this server.
 */
package com.lantetro.player.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DropboxStandIn {

	private final File root;
	private final HttpServer server;

	public DropboxStandIn(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/stream/")) {
				sendFile(exchange, path.substring("/stream".length()));
				return;
			}
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Only the presence of "oauth_token=" is checked; neither the token nor the signature
			// is verified, unlike Dropbox.
			if (auth == null || !auth.contains("oauth_token=")) {
				send(exchange, 401, "{\"error\": \"Unauthorized\"}");
				return;
			}
			Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			if (exchange.getRequestURI().getRawQuery() != null) {
				params.putAll(form(exchange.getRequestURI().getRawQuery()));
			}
			if (path.startsWith("/1/metadata/dropbox")) {
				File file = file(path.substring("/1/metadata/dropbox".length()));
				if (!file.exists()) {
					send(exchange, 404, "{\"error\": \"Path not found\"}");
				} else {
					// A hash parameter is ignored, so an unchanged folder is always sent in full,
					// where Dropbox would answer 304.
					send(exchange, 200, entry(file, !"false".equals(params.get("list"))).toJSONString());
				}
			} else if (path.equals("/1/fileops/delete")) {
				File file = file(params.get("path"));
				if (!Host.delete(file)) {
					send(exchange, 404, "{\"error\": \"Path not found\"}");
				} else {
					JSONObject deleted = entry(file, false);
					deleted.put("is_deleted", true);
					send(exchange, 200, deleted.toJSONString());
				}
			} else if (path.equals("/1/fileops/move")) {
				File to = file(params.get("to_path"));
				if (to.exists() || !file(params.get("from_path")).renameTo(to)) {
					send(exchange, 403, "{\"error\": \"Cannot move\"}");
				} else {
					send(exchange, 200, entry(to, false).toJSONString());
				}
			} else if (path.startsWith("/1/media/dropbox")) {
				String entryPath = path.substring("/1/media/dropbox".length());
				JSONObject link = new JSONObject();
				link.put("url", url() + "/stream" + entryPath);
				link.put("expires", date(new Date(System.currentTimeMillis() + 4 * 3600 * 1000)));
				send(exchange, file(entryPath).isFile() ? 200 : 404, link.toJSONString());
			} else if (path.startsWith("/1/files/dropbox")) {
				String entryPath = path.substring("/1/files/dropbox".length());
				if (file(entryPath).isFile()) {
					exchange.getResponseHeaders().add("X-Dropbox-Metadata", entry(file(entryPath), false).toJSONString());
				}
				sendFile(exchange, entryPath);
			} else {
				send(exchange, 404, "{\"error\": \"Unknown call\"}");
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "{\"error\": \"" + e + "\"}");
		}
	}

	private File file(String path) {
		return new File(root, path == null ? "" : path);
	}

	@SuppressWarnings("unchecked")
	private JSONObject entry(File file, boolean withContents) {
		JSONObject entry = new JSONObject();
		String path = "/" + root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
		entry.put("path", path);
		entry.put("root", "dropbox");
		entry.put("is_dir", file.isDirectory());
		entry.put("bytes", file.isDirectory() ? 0L : file.length());
		entry.put("size", file.isDirectory() ? "0 bytes" : file.length() + " bytes");
		entry.put("modified", date(new Date(file.lastModified())));
		entry.put("rev", Long.toHexString(file.lastModified()));
		entry.put("icon", file.isDirectory() ? "folder" : "page_white_sound");
		entry.put("thumb_exists", false);
		entry.put("is_deleted", false);
		if (file.isDirectory()) {
			entry.put("hash", Long.toHexString(file.lastModified()));
			if (withContents) {
				JSONArray contents = new JSONArray();
				File[] children = file.listFiles();
				java.util.Arrays.sort(children);
				for (File child : children) {
					contents.add(entry(child, false));
				}
				entry.put("contents", contents);
			}
		}
		return entry;
	}

	private static String date(Date date) {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date);
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	private void sendFile(HttpExchange exchange, String path) throws IOException {
		File file = file(path);
		if (!file.isFile()) {
			send(exchange, 404, "{\"error\": \"File not found\"}");
			return;
		}
		exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
		exchange.sendResponseHeaders(200, file.length());
		OutputStream out = exchange.getResponseBody();
		Files.copy(file.toPath(), out);
		out.close();
	}

	static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] body = json.getBytes("UTF-8");
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
