/*
 * Stand-in for the Google Drive v2 service, which cannot be reached from here: an HTTP server on
 * 127.0.0.1 that serves a local folder as the account's Drive. It answers the calls the app makes:
 * the files list for "'ID' in parents and trashed=false", delete, a patch of the title, the
 * parents list, and the files' download URLs. Requests without a bearer token are refused. The app
 * reaches it through the Drive client when the setting driveRootUrl names it.
 */
package com.lantetro.player.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveStandIn {

	private static final String FOLDER = "application/vnd.google-apps.folder";
	private final File root;
	private final HttpServer server;

	public DriveStandIn(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The root URL the Drive client is given. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The id of a file or folder below the root; the root's own id is "root". */
	public String id(File file) {
		String relative = root.toPath().relativize(file.toPath()).toString();
		return relative.isEmpty() ? "root"
				: Base64.getUrlEncoder().withoutPadding().encodeToString(relative.getBytes(StandardCharsets.UTF_8));
	}

	private File file(String id) {
		return id.equals("root") ? root : new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Any value after "Bearer " passes; the token is never checked, whereas Drive verifies
			// it.
			if (auth == null || !auth.startsWith("Bearer ")) {
				DropboxStandIn.send(exchange, 401, "{\"error\": {\"code\": 401, \"message\": \"Login Required\"}}");
				return;
			}
			String method = exchange.getRequestHeaders().containsKey("X-HTTP-Method-Override")
					? exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override") : exchange.getRequestMethod();
			String[] parts = exchange.getRequestURI().getPath().split("/");
			if (parts.length == 3 && parts[1].equals("download")) {
				File file = file(parts[2]);
				exchange.sendResponseHeaders(200, file.length());
				OutputStream out = exchange.getResponseBody();
				Files.copy(file.toPath(), out);
				out.close();
			} else if (parts.length == 4 && parts[3].equals("files") && method.equals("GET")) {
				// Only the parent clause of q is read; "trashed=false" and any other term are
				// ignored, and the whole listing comes in one response with no page token.
				Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(query(exchange, "q"));
				File folder = parent.find() ? file(parent.group(1)) : root;
				JSONArray items = new JSONArray();
				File[] children = folder.listFiles();
				if (children != null) {
					Arrays.sort(children);
					for (File child : children) {
						items.add(describe(child));
					}
				}
				JSONObject list = new JSONObject();
				list.put("kind", "drive#fileList");
				list.put("items", items);
				DropboxStandIn.send(exchange, folder.isDirectory() ? 200 : 404, list.toJSONString());
			} else if (parts.length == 6 && parts[5].equals("parents")) {
				File parentFolder = file(parts[4]).getParentFile();
				JSONObject parentRef = new JSONObject();
				parentRef.put("id", id(parentFolder));
				parentRef.put("isRoot", parentFolder.equals(root));
				JSONArray items = new JSONArray();
				items.add(parentRef);
				JSONObject list = new JSONObject();
				list.put("items", items);
				DropboxStandIn.send(exchange, file(parts[4]).exists() ? 200 : 404, list.toJSONString());
			} else if (parts.length == 5 && method.equals("DELETE")) {
				File file = file(parts[4]);
				exchange.sendResponseHeaders(file.delete() ? 204 : 404, -1);
				exchange.close();
			} else if (parts.length == 5 && method.equals("PATCH")) {
				java.io.InputStream body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
						? new java.util.zip.GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
				JSONObject patch = (JSONObject) JSONValue.parse(new String(body.readAllBytes(), StandardCharsets.UTF_8));
				File from = file(parts[4]);
				File to = new File(from.getParentFile(), (String) patch.get("title"));
				if (to.exists() || !from.renameTo(to)) {
					DropboxStandIn.send(exchange, 403, "{\"error\": {\"code\": 403, \"message\": \"Cannot rename\"}}");
				} else {
					DropboxStandIn.send(exchange, 200, describe(to).toJSONString());
				}
			} else {
				DropboxStandIn.send(exchange, 404, "{\"error\": {\"code\": 404, \"message\": \"Not Found\"}}");
			}
		} catch (RuntimeException e) {
			DropboxStandIn.send(exchange, 500, "{\"error\": {\"code\": 500, \"message\": \"" + e + "\"}}");
		}
	}

	private static String query(HttpExchange exchange, String name) throws IOException {
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return "";
	}

	@SuppressWarnings("unchecked")
	private JSONObject describe(File file) {
		JSONObject item = new JSONObject();
		item.put("kind", "drive#file");
		item.put("id", id(file));
		item.put("title", file.getName());
		// Every file is typed audio/x-wav whatever its content, where Drive reports each file's
		// stored MIME type.
		item.put("mimeType", file.isDirectory() ? FOLDER : "audio/x-wav");
		SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
		item.put("modifiedDate", rfc3339.format(new Date(file.lastModified())));
		JSONObject parent = new JSONObject();
		parent.put("id", id(file.getParentFile()));
		parent.put("isRoot", file.getParentFile().equals(root));
		JSONArray parents = new JSONArray();
		parents.add(parent);
		item.put("parents", parents);
		if (file.isFile()) {
			item.put("fileSize", String.valueOf(file.length()));
			item.put("downloadUrl", url() + "download/" + id(file));
		}
		return item;
	}
}
