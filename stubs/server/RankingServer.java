import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online ranking server (the real one is not rebuilt). It decodes
 * GameServer's requests and answers the version query (1), log in (11), registration (15),
 * status (0) and ranking list (12) from what it was sent: it registers players, checks their
 * passwords at log in and lists the registered players. It keeps them in memory only.
 * <p>
 * Start: {@code java -cp target/test-classes RankingServer [port]} (port 80 unless told another,
 * since the URLs it hands out carry no port).
 */
public final class RankingServer {

	private static final String CODE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";

	/** Error codes: 40 malformed, 41 unknown player, 48 refused with a message. */
	static final int MALFORMED = 40, UNKNOWN_PLAYER = 41, REFUSED = 48;

	private final HttpServer http;
	private final Map<String, String> passwords = new LinkedHashMap<String, String>();

	/**
	 * Starts serving on the given port of this machine.
	 */
	public RankingServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		new RankingServer(port);
		System.out.println("ranking stand-in on http://localhost:" + port + "/");
	}

	private void serve(HttpExchange exchange) throws IOException {
		String reply;
		try {
			reply = answer(decode(parameter(exchange.getRequestURI(), "b")));
		} catch (RuntimeException e) {
			reply = "f|0|x|e|" + MALFORMED + "|x|";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String parameter(URI uri, String name) {
		for (String pair : uri.getRawQuery().split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		throw new IllegalArgumentException("no " + name);
	}

	/**
	 * Undoes GameServer's encoding: each character carries 6 bits, lowest first.
	 */
	static String decode(String text) {
		StringBuilder out = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (int i = 0; i < text.length(); i++) {
			int value = CODE.indexOf(text.charAt(i));
			if (value < 0) {
				throw new IllegalArgumentException("bad character");
			}
			buffer |= value << bits;
			bits += 6;
			if (bits >= 8) {
				out.append((char) (buffer & 0xFF));
				buffer >>= 8;
				bits -= 8;
			}
		}
		return out.toString();
	}

	/**
	 * Answers one decoded request, {@code f|type|key|value|...}.
	 */
	synchronized String answer(String request) {
		String[] f = request.split("\\|", -1);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 2; i + 1 < f.length; i += 2) {
			fields.put(f[i], f[i + 1]);
		}
		String type = f[1];
		String ok = "f|" + type + "|x|s";
		String user = fields.get("u");
		switch (Integer.parseInt(type)) {
		case 1:
			return ok + "|type|1|XplayerURL|http://localhost/xplayer|XPPHPVerNo|4|XplayDWURL|http://localhost/dw";
		case 11:
			if (!passwords.containsKey(user)) {
				return error(type, UNKNOWN_PLAYER, "");
			}
			if (!passwords.get(user).equals(fields.get("p"))) {
				return error(type, REFUSED, "Wrong password");
			}
			return ok;
		case 15:
			if (user == null || user.isEmpty() || fields.get("p") == null) {
				return error(type, MALFORMED, "");
			}
			if (passwords.containsKey(user)) {
				return error(type, REFUSED, "Name taken");
			}
			passwords.put(user, fields.get("p"));
			return ok + "|u|" + user + "|t|" + (System.currentTimeMillis() / 1000) + "|un|1|n|" + passwords.size();
		case 0:
			return ok + "|r|1";
		case 12:
			List<String> names = new ArrayList<String>(passwords.keySet());
			StringBuilder list = new StringBuilder(ok);
			int rank = names.indexOf(user);
			list.append(rank >= 0 ? "|y|" + (rank + 1) + "|0|0" : "|n");
			for (int i = 0; i < names.size(); i++) {
				list.append('|').append(i + 1).append('|').append(names.get(i)).append("|0");
			}
			return list.toString();
		default:
			return error(type, MALFORMED, "");
		}
	}

	private static String error(String type, int code, String message) {
		return "f|" + type + "|x|e|" + code + "|x|" + message;
	}
}
