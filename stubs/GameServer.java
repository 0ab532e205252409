/*
 * Stand-in for the game's server, for trying and testing the game on this machine; it is not part
 * of the game. It answers what AesCipher sends (see its formats and NetworkWorker's framing):
 *   POST /packet  hex text packets: 1 ranking, 2 profile upload (kept in memory, with a name clash
 *                 answered from the names it holds), 3 profile restore, 4 a profile's place;
 *                 90 serial activation is always refused: it grants no serial and no licence
 *   POST /news    binary news request: the data file's news when its id is newer, else nothing
 *   POST /report  report packet (type 80), logged
 *   POST /error   crash report text, logged
 * Start: java stubs/GameServer.java PORT DATAFILE   (for example 8642 stubs/server-data.txt)
 * The data file holds one record a line ('#' starts a comment):
 *   score LEVEL SCORE NAME   LEVEL: castle 0..39, 10000 campaign, 20000 battle mode
 *   news ID LINK TEXT        TEXT: "\n" breaks a line
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.Adler32;

public class GameServer {
	/** What the stand-in has logged, also printed. */
	public static final StringBuffer log = new StringBuffer();

	static class Score {
		int level, score;
		String name, device;
		Score(int level, int score, String name, String device) { this.level = level; this.score = score; this.name = name; this.device = device; }
	}

	static class Upload {
		String device, name;
		int timestamp;
		byte[] profile;
	}

	private static final int MAX_REPLY = 3000 - 8;
	private final List<Score> scores = new ArrayList<>();
	private final List<Upload> uploads = new ArrayList<>();
	private int newsId = 0;
	private String newsLink = "", newsText = "";

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		say("stand-in server on http://localhost:" + args[0] + "/");
	}

	/** Starts the server on the loopback address; returns it so that it can be stopped. */
	public static HttpServer start(int port, String dataFile) throws IOException {
		GameServer s = new GameServer();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] w = line.trim().split("\\s+", 4);
			if (w[0].equals("score") && w.length == 4)
				s.scores.add(new Score(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3], ""));
			if (w[0].equals("news") && w.length == 4) {
				s.newsId = Integer.parseInt(w[1]);
				s.newsLink = w[2];
				s.newsText = w[3].replace("\\n", "\n");
			}
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", s::handle);
		http.start();
		return http;
	}

	static void say(String text) {
		System.out.println(text);
		log.append(text).append('\n');
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath();
		byte[] reply = null;
		try {
			if (path.equals("/packet"))
				reply = hex(packet(unframe(unhex(body))));
			else if (path.equals("/news"))
				reply = news(unframe(body));
			else if (path.equals("/report")) {
				byte[] p = unframe(unhex(body));
				int n1 = p[22] & 0xFF, n2 = p[23 + n1] & 0xFF;
				say("report: " + new String(p, 23, n1, StandardCharsets.UTF_8) + " / " + new String(p, 24 + n1, n2, StandardCharsets.UTF_8));
				reply = new byte[0];
			} else if (path.equals("/error")) {
				say("crash report:\n" + new String(body, StandardCharsets.UTF_8));
				reply = new byte[0];
			}
		} catch (RuntimeException e) {
			say("bad request to " + path + ": " + e);
		}
		ex.sendResponseHeaders(reply == null ? 400 : 200, reply == null || reply.length == 0 ? -1 : reply.length);
		if (reply != null && reply.length > 0)
			ex.getResponseBody().write(reply);
		ex.close();
	}

	/** Answers a decrypted text packet; the reply's first byte is its code. */
	private byte[] packet(byte[] p) {
		int type = readInt(p, 0);
		Out out = new Out();
		if (type == 1) {
			int level = readInt(p, 4), offset = readInt(p, 8), count = readInt(p, 12);
			List<Score> table = table(level);
			Out rows = new Out();
			int n = 0;
			for (int i = offset; i < table.size() && n < count; i++, n++) {
				Score s = table.get(i);
				if (rows.size() + 5 + 2 * s.name.length() > MAX_REPLY - 5)
					break;
				rows.writeInt(s.score);
				rows.writeText(s.name);
			}
			out.write(1);
			out.writeInt(n);
			out.write(rows.toByteArray(), 0, rows.size());
			say("ranking of " + level + " from " + offset + ": " + n + " rows");
		} else if (type == 2) {
			Upload u = new Upload();
			int j = 4 + 1 + 2 * p[4];
			u.name = readText(p, j);
			j += 1 + 2 * u.name.length();
			u.timestamp = readInt(p, j);
			u.device = new String(p, j + 4 + 1 + 4 + 4 + 1 + 160 + 5, 16, StandardCharsets.ISO_8859_1);
			u.profile = Arrays.copyOfRange(p, 4, p.length - 4);
			if (held(u.name, u.device)) {
				String free = u.name;
				for (int i = 2; held(free, null); i++)
					free = u.name + i;
				out.write(5);
				out.writeText(free);
				say("upload of " + u.name + ": name taken, suggested " + free);
				return out.toByteArray();
			}
			scores.removeIf(s -> s.device.equals(u.device) && s.name.equals(u.name));
			uploads.removeIf(o -> o.device.equals(u.device) && o.name.equals(u.name));
			uploads.add(u);
			for (int i = 0; i < 40; i++)
				add(i, readInt(p, j + 14 + 4 * i), u);
			add(10000, readInt(p, j + 5), u);
			add(20000, readInt(p, j + 9), u);
			out.write(2);
			out.write(p, j + 179, 16);
			out.writeInt(u.timestamp);
			say("upload of " + u.name + " stored");
		} else if (type == 3) {
			String device = new String(p, 4, 16, StandardCharsets.ISO_8859_1);
			Out profiles = new Out();
			int n = 0;
			for (Upload u : uploads)
				if (u.device.equals(device) && profiles.size() + u.profile.length <= MAX_REPLY - 5) {
					profiles.write(u.profile, 0, u.profile.length);
					n++;
				}
			out.write(3);
			out.writeInt(n);
			out.write(profiles.toByteArray(), 0, profiles.size());
			say("restore for " + device + ": " + n + " profiles");
		} else if (type == 4) {
			String device = new String(p, 4, 16, StandardCharsets.ISO_8859_1);
			int timestamp = readInt(p, 20), level = readInt(p, 24);
			List<Score> table = table(level);
			for (int i = 0; i < table.size(); i++)
				if (table.get(i).device.equals(device) && find(device, table.get(i).name).timestamp == timestamp) {
					out.write(4);
					out.writeInt(i);
					say("place in " + level + ": " + i);
					return out.toByteArray();
				}
			out.write(6);
			out.write(p, 4, 16);
			out.writeInt(timestamp);
			say("place in " + level + ": no record");
		} else if (type == 90) {
			out.write(91);
			out.writeInt(2);
			say("serial activation refused");
		} else
			throw new IllegalArgumentException("request " + type);
		return out.toByteArray();
	}

	private byte[] news(byte[] p) {
		int known = readInt(p, 4);
		if (newsId <= known) {
			say("news: nothing newer than " + known);
			return new byte[0];
		}
		Out out = new Out();
		out.write(24);
		out.writeInt(newsId);
		out.writeText(newsText);
		out.writeText(newsLink);
		say("news " + newsId + " sent");
		return frame(out.toByteArray());
	}

	private List<Score> table(int level) {
		List<Score> t = new ArrayList<>();
		for (Score s : scores)
			if (s.level == level)
				t.add(s);
		t.sort((a, b) -> a.score != b.score ? b.score - a.score : a.name.compareTo(b.name));
		return t;
	}

	private void add(int level, int score, Upload u) {
		if (score > 0)
			scores.add(new Score(level, score, u.name, u.device));
	}

	/** Whether a device other than the given one holds the name (any device, for null). */
	private boolean held(String name, String device) {
		for (Score s : scores)
			if (s.name.equals(name) && !s.device.equals(device))
				return true;
		for (Upload u : uploads)
			if (u.name.equals(name) && !u.device.equals(device))
				return true;
		return false;
	}

	private Upload find(String device, String name) {
		for (Upload u : uploads)
			if (u.device.equals(device) && u.name.equals(name))
				return u;
		return new Upload();
	}

	// ---- the game's formats (AesCipher): big-endian ints, hex text, Adler-32, XOR keystream

	static class Out extends ByteArrayOutputStream {
		void writeInt(int v) { write(v >>> 24); write(v >>> 16); write(v >>> 8); write(v); }
		void writeText(String s) { write(s.length()); for (char c : s.toCharArray()) { write(c >>> 8); write(c); } }
	}

	static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	static String readText(byte[] b, int off) {
		char[] c = new char[b[off] & 0xFF];
		for (int i = 0; i < c.length; i++)
			c[i] = (char) (((b[off + 1 + 2 * i] & 0xFF) << 8) | (b[off + 2 + 2 * i] & 0xFF));
		return new String(c);
	}

	static int adler(byte[] b, int len) {
		Adler32 a = new Adler32();
		a.update(b, 0, len);
		return (int) a.getValue();
	}

	static void cipher(byte[] b, byte[] key, int off, int len) {
		int x = 0x9E3779B9;
		for (int i = 0; i < 4; i++)
			x = (x ^ (key[off + i] & 0xFF)) * 0x01000193;
		if (x == 0)
			x = 1;
		for (int i = 0; i < len; i++) {
			x ^= x << 13;
			x ^= x >>> 17;
			x ^= x << 5;
			b[i] ^= (byte) (x >>> 24);
		}
	}

	/** Checks and decrypts [payload][key 4][checksum 4]; returns the payload. */
	static byte[] unframe(byte[] b) {
		int n = b.length - 8;
		if (n < 4 || readInt(b, n + 4) != adler(b, n + 4))
			throw new IllegalArgumentException("bad checksum");
		byte[] p = Arrays.copyOf(b, n);
		cipher(p, b, n, n);
		return p;
	}

	/** Encrypts the payload with a fresh key and appends the key and the checksum. */
	static byte[] frame(byte[] p) {
		byte[] b = Arrays.copyOf(p, p.length + 8);
		byte[] key = new byte[4];
		new Random().nextBytes(key);
		cipher(b, key, 0, p.length);
		System.arraycopy(key, 0, b, p.length, 4);
		int sum = adler(b, p.length + 4);
		for (int i = 0; i < 4; i++)
			b[p.length + 4 + i] = (byte) (sum >>> (24 - 8 * i));
		return b;
	}

	static byte[] unhex(byte[] text) {
		String s = new String(text, StandardCharsets.US_ASCII).trim();
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static byte[] hex(byte[] p) {
		byte[] b = frame(p);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02X", x & 0xFF));
		return s.toString().getBytes(StandardCharsets.US_ASCII);
	}
}
