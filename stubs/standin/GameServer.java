// Stand-in for the game's servers: the data download (THttp2, http://cdn.example/td2/), the game
// server under the ServerURL setting (THttp's files and get.cgi, the shop's goods page) and the
// order record that commitmsg asks (/android/PayYoumiRecord.aspx). The JDK's http server on
// 127.0.0.1: set as the JVM's http proxy, it receives each request with its full URI and answers
// by path. It serves the files of its data folder and keeps orders in memory. It is the billing
// side and answers unpaid: it never stores an order by itself; only a setdata request does, and
// nothing but test code sends one.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
	private static final int PackID = 0x6d6b7000;
	private static final Pattern Range = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File data;
	private final HttpServer server;
	private final Set<String> orders = Collections.synchronizedSet(new HashSet<String>());
	/** Each request as "METHOD path?query-or-body" plus " Range: ..." when it asks a range. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Milliseconds each answer stalls halfway through its body, as a slow line does. */
	public volatile long stall;

	/** Serves the data folder on 127.0.0.1 at the port (0: any free port). */
	public GameServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestMethod().equals("POST")
			? new String(exchange.getRequestBody().readAllBytes(), "UTF-8")
			: exchange.getRequestURI().getRawQuery();
		String range = exchange.getRequestHeaders().getFirst("Range");
		requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : "")
			+ (range != null ? " Range: " + range : ""));
		Map<String, String> params = params(query);
		if (path.equals("/android/PayYoumiRecord.aspx")) {
			String order = params.get("userid") + "," + params.get("type");
			if ("setdata".equals(params.get("action")) && params.get("orderid") != null)
				orders.add(order);
			send(exchange, 200, ("<html><body><p>" + (orders.contains(order) ? "sucess" : "none")
				+ "</p></body></html>").getBytes("UTF-8"));
		} else if (path.endsWith("/get.cgi")) {
			send(exchange, 200, cgi(params));
		} else if (path.startsWith("/td2/")) {
			file(exchange, path.substring("/td2/".length()), range);
		} else {
			send(exchange, 404, null);
		}
	}

	/** get.cgi: the pack list, a pack's header, or one entry of a pack as the pack stores it. */
	private byte[] cgi(Map<String, String> params) throws IOException {
		String mode = String.valueOf(params.get("mode"));
		String file = String.valueOf(params.get("file"));
		if (mode.startsWith("list")) {
			// One "pack/version" line a pack: TDownloadFiles compares it with its packs.
			StringBuilder list = new StringBuilder();
			String[] names = data.list();
			Arrays.sort(names);
			for (String name : names)
				if (name.endsWith(".mkh"))
					list.append(name, 0, name.length() - 4).append('/').append(version(new File(data, name))).append('\n');
			return list.toString().getBytes("UTF-8");
		}
		if (mode.equals("header") && !file.contains("..") && new File(data, file).isFile())
			return Files.readAllBytes(new File(data, file).toPath());
		int slash = file.indexOf('/');
		if (mode.equals("file") && slash > 0 && !file.contains("..")) {
			File header = new File(data, file.substring(0, slash) + ".mkh");
			if (header.isFile() && version(header).equals(params.get("ver")))
				return entry(header, file.substring(slash + 1));
		}
		return null;
	}

	/** The entry's bytes in the .mkp beside the header, or null when the pack has no such entry. */
	private static byte[] entry(File header, String name) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(header))) {
			in.skipBytes(16);
			int count = in.readInt();
			in.skipBytes(12);
			for (int i = 0; i < count; i++) {
				int offset = in.readInt() ^ 0xa7a7a7a7;
				int size = in.readInt() ^ 0xa7a7a7a7;
				int length = in.read() ^ 0xa7;
				byte[] entryName = new byte[23];
				in.readFully(entryName);
				for (int j = 0; j < entryName.length; j++)
					entryName[j] ^= 0xa7;
				if (new String(entryName, 0, Math.min(length, 23), "US-ASCII").equals(name)) {
					String pack = header.getPath();
					try (RandomAccessFile in2 = new RandomAccessFile(pack.substring(0, pack.length() - 4) + ".mkp", "r")) {
						byte[] bytes = new byte[size];
						in2.seek(offset);
						in2.readFully(bytes);
						return bytes;
					}
				}
			}
		}
		return null;
	}

	/** The 4-byte version of a pack header. */
	private static String version(File header) throws IOException {
		try (DataInputStream in = new DataInputStream(new FileInputStream(header))) {
			byte[] version = new byte[4];
			if (in.readInt() != PackID)
				return "";
			in.readFully(version);
			return new String(version, "US-ASCII");
		}
	}

	/** A file of the data folder, from the asked byte on when the request names a valid range. */
	private void file(HttpExchange exchange, String name, String range) throws IOException {
		File file = new File(data, name);
		if (name.isEmpty() || name.contains("..") || !file.isFile()) {
			send(exchange, 404, null);
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		Matcher match = range != null ? Range.matcher(range) : null;
		if (match == null || !match.matches()) {
			send(exchange, 200, bytes);
			return;
		}
		int start = Integer.parseInt(match.group(1));
		int end = match.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(match.group(2)), bytes.length - 1);
		if (start >= bytes.length || start > end) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
			send(exchange, 416, null);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
		send(exchange, 206, Arrays.copyOfRange(bytes, start, end + 1));
	}

	private void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		if (body == null && code == 200)
			code = 404;
		exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, body.length / 2);
				out.flush();
				if (stall > 0)
					Thread.sleep(stall);
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static Map<String, String> params(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String param : query.split("&")) {
				int equals = param.indexOf('=');
				if (equals > 0)
					params.put(param.substring(0, equals), param.substring(equals + 1));
			}
		}
		return params;
	}

	/** GameServer [DATA [PORT]]: serves DATA (stubs/server/data) until stopped. */
	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(new File(args.length > 0 ? args[0] : "stubs/server/data"),
			args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("GameServer on 127.0.0.1:" + server.port() + " serving " + server.data);
	}
}
