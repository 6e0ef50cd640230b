/*
 * Replacement, for runs and tests, of the app maker's content hosts and of Google Drive v2: one
 * small local HTTP server (JDK com.sun.net.httpserver).
 *
 * Content hosts (app.content-server.example, app-server.example, app.content-host.example,
 * app.tour.example, downloads.example): files from stubs/content/<host>/<path> (system property
 * replacement.content names another folder), 404 when missing. Plain-http hosts reach the server
 * as an HTTP proxy (the JVM's http.proxyHost/http.proxyPort): the request line then holds the
 * absolute URL. The https addresses are reached through settings as plain paths,
 * http://127.0.0.1:<port>/<host>/<path>.
 *
 * Drive v2 (root URL http://127.0.0.1:<port>/, setting drive_root_url), kept in memory: files
 * list (q: title contains/=/!=, mimeType, trashed, 'id' in parents, joined by and; maxResults,
 * pageToken), get, download (alt=media, the downloadUrl), insert and update with metadata only
 * or with media (uploadType=resumable as google-api-client sends it, multipart, media), and
 * changes list (startChangeId, maxResults, pageToken; the latest change of each file).
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Routes each request on one synchronized handler, so all requests run one at a time over the
 * shared in-memory Drive maps: an absolute proxy URL or a first path segment naming a known host
 * goes to the folder files, and Drive v2 paths go to drive(). Every insert, update or finished
 * upload passes through save(), which moves that file's entry in mChanges to a new, higher change
 * id. Real Drive v2 needs an OAuth token on every call; no request header is checked here.
 */
public class ContentHostsServer {

	private static final List<String> HOSTS = Arrays.asList("app.content-server.example",
			"app-server.example", "app.content-host.example", "app.tour.example",
			"downloads.example");
	private static final Pattern CLAUSE = Pattern.compile("\\s*(?:(\\w+)\\s*(contains|!=|=)\\s*"
			+ "(?:'((?:[^'\\\\]|\\\\.)*)'|(true|false))|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents)"
			+ "\\s*(?:and\\b|$)", Pattern.CASE_INSENSITIVE);

	private final HttpServer mServer;
	private final File mRoot;
	// Drive: file resources and contents by id, the latest change id of each file (change id ->
	// file id), open resumable uploads
	private final Map<String, Map<String, Object>> mFiles = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, byte[]> mContents = new HashMap<String, byte[]>();
	private final TreeMap<Long, String> mChanges = new TreeMap<Long, String>();
	private final Map<String, Object[]> mUploads = new HashMap<String, Object[]>();
	private long mLastChangeId;
	private int mLastId;

	private ContentHostsServer(int port) throws IOException {
		mRoot = new File(System.getProperty("replacement.content", "stubs/content")).getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
	}

	/** Starts the server on the port, 0 for a free one. */
	public static ContentHostsServer start(int port) throws IOException {
		ContentHostsServer server = new ContentHostsServer(port);
		server.mServer.start();
		return server;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ContentHostsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Content hosts (" + server.mRoot + ") and Drive v2 on http://127.0.0.1:"
				+ server.port() + "/");
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			if (uri.getHost() != null && HOSTS.contains(uri.getHost())) {
				serveFile(ex, uri.getHost() + path);
			} else if (path.startsWith("/drive/v2/") || path.startsWith("/upload/drive/v2/")) {
				drive(ex, ex.getRequestMethod(), path.replaceFirst("^(/upload)?/drive/v2/", ""),
						query(uri.getRawQuery()));
			} else if (path.length() > 1 && HOSTS.contains(path.substring(1).split("/")[0])) {
				serveFile(ex, path.substring(1));
			} else {
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			// Any runtime failure, such as a bad query clause, an unknown upload_id or malformed
			// JSON, becomes a 400 with the exception text as plain text, unlike Google APIs, which
			// send a JSON error object.
			send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String hostPath) throws IOException {
		File file = new File(mRoot, hostPath).getCanonicalFile();
		if (!file.isFile() || !file.getPath().startsWith(mRoot.getPath() + File.separator)) {
			send(ex, 404, "text/plain", ("Not found: " + hostPath).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	// ---------------------------------------------------------------------------------------
	// Drive v2

	@SuppressWarnings("unchecked")
	private void drive(HttpExchange ex, String method, String path, Map<String, String> q)
			throws IOException {
		String[] parts = path.split("/");
		String id = parts.length > 1 ? parts[1] : null;
		String upload = q.get("uploadType");
		byte[] body = body(ex);
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		if ("changes".equals(parts[0]) && "GET".equals(method)) {
			sendJson(ex, 200, changes(q));
		} else if (!"files".equals(parts[0])) {
			error(ex, 404, "Not found: " + path);
		} else if (id != null && !mFiles.containsKey(id)) {
			error(ex, 404, "File not found: " + id);
		} else if ("GET".equals(method) && id == null) {
			sendJson(ex, 200, list(q));
		} else if ("GET".equals(method)) {
			if ("media".equals(q.get("alt"))) {
				send(ex, 200, String.valueOf(mFiles.get(id).get("mimeType")),
						mContents.getOrDefault(id, new byte[0]));
			} else {
				sendJson(ex, 200, mFiles.get(id));
			}
		} else if (q.containsKey("upload_id")) {
			// a resumable upload's content, whole or in chunks ("bytes 0-99/250", "bytes */0")
			Object[] session = mUploads.get(q.get("upload_id"));
			ByteArrayOutputStream data = (ByteArrayOutputStream) session[2];
			data.write(body);
			String range = ex.getRequestHeaders().getFirst("Content-Range");
			String total = range == null ? "*" : range.substring(range.indexOf('/') + 1);
			if (!"*".equals(total) && data.size() < Long.parseLong(total)) {
				ex.getResponseHeaders().set("Range", "bytes=0-" + (data.size() - 1));
				ex.sendResponseHeaders(308, -1);
			} else {
				mUploads.remove(q.get("upload_id"));
				sendJson(ex, 200, save((String) session[0], (Map<String, Object>) session[1],
						data.toByteArray(), base));
			}
		} else if ("resumable".equals(upload)) {
			String uploadId = "upload" + ++mLastId;
			mUploads.put(uploadId, new Object[] { id, body.length > 0 ? parse(body) : null,
					new ByteArrayOutputStream() });
			ex.getResponseHeaders().set("Location",
					base + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
			send(ex, 200, "text/plain", new byte[0]);
		} else if ("multipart".equals(upload)) {
			// multipart/related: the metadata part, then the media part
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String boundary = "--" + type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
			String[] pieces = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
			byte[][] partBodies = new byte[2][];
			for (int i = 0; i < 2; i++) {
				String piece = pieces[i + 1];
				String content = piece.substring(piece.indexOf("\r\n\r\n") + 4);
				partBodies[i] = content.replaceFirst("\r\n$", "").getBytes(StandardCharsets.ISO_8859_1);
			}
			sendJson(ex, 200, save(id, parse(partBodies[0]), partBodies[1], base));
		} else if ("media".equals(upload)) {
			sendJson(ex, 200, save(id, null, body, base));
		} else if (("POST".equals(method) && id == null) || ("PUT".equals(method) && id != null)
				|| ("PATCH".equals(method) && id != null)) {
			sendJson(ex, 200, save(id, body.length > 0 ? parse(body) : null, null, base));
		} else {
			// There is no DELETE (or trash and untrash) route, so files can never be removed and a
			// delete gets 405, although Drive v2 offers files.delete. As a result, each change
			// item is reported with deleted false.
			error(ex, 405, method + " " + path);
		}
	}

	/** Inserts (id null) or updates a file: the given metadata over the stored one, then the content. */
	@SuppressWarnings("unchecked")
	private Map<String, Object> save(String id, Map<String, Object> meta, byte[] data, String base) {
		String now = date(new Date());
		// A new file with no parents given gets no parents entry at all, unlike Drive v2, which
		// puts it in the root folder, so a "'root' in parents" query never matches it here.
		Map<String, Object> file = id != null ? mFiles.get(id) : new LinkedHashMap<String, Object>();
		if (id == null) {
			id = "file" + ++mLastId;
			file.put("createdDate", now);
			file.put("title", "Untitled");
			file.put("mimeType", "application/octet-stream");
		}
		if (meta != null) {
			file.putAll(meta);
		}
		file.put("kind", "drive#file");
		file.put("id", id);
		file.put("modifiedDate", now);
		Map<String, Object> labels = new LinkedHashMap<String, Object>();
		labels.put("trashed", false);
		if (file.get("labels") instanceof Map) {
			labels.putAll((Map<String, Object>) file.get("labels"));
		}
		file.put("labels", labels);
		file.put("explicitlyTrashed", labels.get("trashed"));
		boolean appData = false;
		if (file.get("parents") instanceof List) {
			for (Object parent : (List<Object>) file.get("parents")) {
				((Map<String, Object>) parent).put("kind", "drive#parentReference");
				appData |= "appdata".equals(((Map<String, Object>) parent).get("id"));
			}
		}
		file.put("appDataContents", appData);
		if (data != null) {
			mContents.put(id, data);
			file.put("fileSize", String.valueOf(data.length));
			file.put("downloadUrl", base + "/drive/v2/files/" + id + "?alt=media");
		}
		mFiles.put(id, file);
		mChanges.values().remove(id);
		mChanges.put(++mLastChangeId, id);
		return file;
	}

	private Map<String, Object> list(Map<String, String> q) {
		List<Object> matching = new ArrayList<Object>();
		for (Map<String, Object> file : mFiles.values()) {
			if (q.get("q") == null || matches(file, q.get("q"))) {
				matching.add(file);
			}
		}
		int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
		int to = Math.min(matching.size(), from + Integer.parseInt(q.getOrDefault("maxResults", "100")));
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("kind", "drive#fileList");
		result.put("items", new ArrayList<Object>(matching.subList(Math.min(from, to), to)));
		if (to < matching.size()) {
			result.put("nextPageToken", String.valueOf(to));
		}
		return result;
	}

	/**
	 * Only clauses joined by "and" are understood, with no "or", "not", parentheses or other
	 * operators, unlike Drive's query language. Each field is compared as the text of its stored
	 * value.
	 */
	@SuppressWarnings("unchecked")
	private static boolean matches(Map<String, Object> file, String query) {
		Matcher m = CLAUSE.matcher(query);
		for (int pos = 0; pos < query.length(); pos = m.end()) {
			m.region(pos, query.length());
			if (!m.lookingAt()) {
				throw new IllegalArgumentException("Invalid query: " + query);
			}
			boolean match;
			if (m.group(5) != null) {
				match = false;
				for (Object parent : (List<Object>) file.getOrDefault("parents", new ArrayList<Object>())) {
					match |= unescape(m.group(5)).equals(((Map<String, Object>) parent).get("id"));
				}
			} else {
				String value = m.group(3) != null ? unescape(m.group(3)) : m.group(4);
				String field = "trashed".equalsIgnoreCase(m.group(1))
						? String.valueOf(((Map<String, Object>) file.get("labels")).get("trashed"))
						: String.valueOf(file.get(m.group(1)));
				match = "contains".equalsIgnoreCase(m.group(2)) ? field.contains(value)
						: field.equals(value) == "=".equals(m.group(2));
			}
			if (!match) {
				return false;
			}
		}
		return true;
	}

	private Map<String, Object> changes(Map<String, String> q) {
		long start = Long.parseLong(q.containsKey("pageToken") ? q.get("pageToken")
				: q.getOrDefault("startChangeId", "1"));
		int max = Integer.parseInt(q.getOrDefault("maxResults", "100"));
		List<Object> items = new ArrayList<Object>();
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("kind", "drive#changeList");
		for (Map.Entry<Long, String> entry : mChanges.tailMap(start).entrySet()) {
			if (items.size() == max) {
				result.put("nextPageToken", String.valueOf(entry.getKey()));
				break;
			}
			Map<String, Object> change = new LinkedHashMap<String, Object>();
			change.put("kind", "drive#change");
			change.put("id", String.valueOf(entry.getKey()));
			change.put("fileId", entry.getValue());
			change.put("deleted", false);
			change.put("modificationDate", mFiles.get(entry.getValue()).get("modifiedDate"));
			change.put("file", mFiles.get(entry.getValue()));
			items.add(change);
		}
		result.put("items", items);
		result.put("largestChangeId", String.valueOf(mLastChangeId));
		return result;
	}

	// ---------------------------------------------------------------------------------------
	// HTTP and JSON

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	private static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return in.readAllBytes();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static void sendJson(HttpExchange ex, int code, Object value) throws IOException {
		send(ex, code, "application/json; charset=UTF-8", json(value).getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange ex, int code, String message) throws IOException {
		Map<String, Object> error = new LinkedHashMap<String, Object>();
		error.put("code", code);
		error.put("message", message);
		sendJson(ex, code, java.util.Collections.singletonMap("error", error));
	}

	private static String date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static String unescape(String s) {
		return s.replaceAll("\\\\(.)", "$1");
	}

	private static String json(Object o) {
		if (o instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) o).toCharArray()) {
				sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
			}
			return sb.append('"').toString();
		} else if (o instanceof Map) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		} else if (o instanceof List) {
			StringBuilder sb = new StringBuilder();
			for (Object item : (List<?>) o) {
				sb.append(sb.length() == 0 ? "[" : ",").append(json(item));
			}
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		} else if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
			return String.valueOf(((Double) o).longValue());
		}
		return String.valueOf(o);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> parse(byte[] body) {
		return (Map<String, Object>) new JsonReader(new String(body, StandardCharsets.UTF_8)).value();
	}

	/** Reads JSON into maps, lists, strings, doubles, booleans and nulls. */
	private static final class JsonReader {
		private final String s;
		private int i;

		JsonReader(String s) {
			this.s = s;
		}

		private char next() {
			while (Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			return s.charAt(i);
		}

		Object value() {
			char c = next();
			if (c == '{' || c == '[') {
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				List<Object> list = new ArrayList<Object>();
				i++;
				while (next() != (c == '{' ? '}' : ']')) {
					if (c == '{') {
						String key = (String) value();
						next();
						i++; // ':'
						map.put(key, value());
					} else {
						list.add(value());
					}
					if (next() == ',') {
						i++;
					}
				}
				i++;
				return c == '{' ? map : list;
			} else if (c == '"') {
				StringBuilder sb = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch == '\\') {
						ch = s.charAt(++i);
						if (ch == 'u') {
							ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
							i += 4;
						} else {
							ch = "\"\\/\b\f\n\r\t".charAt(Math.max(0, "\"\\/bfnrt".indexOf(ch)));
						}
					}
					sb.append(ch);
				}
				i++;
				return sb.toString();
			}
			Matcher m = Pattern.compile("true|false|null|-?[0-9.eE+-]+").matcher(s).region(i, s.length());
			if (!m.lookingAt()) {
				throw new IllegalArgumentException("Bad JSON at " + i);
			}
			i = m.end();
			return "null".equals(m.group()) ? null : "true".equals(m.group()) ? Boolean.TRUE
					: "false".equals(m.group()) ? Boolean.FALSE : (Object) Double.valueOf(m.group());
		}
	}
}
