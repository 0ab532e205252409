package app.oblaro;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.zip.Adler32;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import app.pelrovio.GameController;
import smpxg.pelrovio_free_hd.R;

/**
 * Static helpers shared by the engine and the game: private files, byte and text encoding,
 * checksums, the packet cipher, dialogs, the log, device data and the server transport.
 *
 * Formats (a server must use the same ones):
 * - ints are 4 bytes big-endian, chars 2 bytes big-endian, lengths 2 bytes big-endian;
 * - byte text is hex, 2 chars per byte, high nibble first, upper case (either case is read);
 * - checksums are Adler-32 of the range, as an int;
 * - the cipher XORs each byte with a keystream from a 32-bit state: the state starts at
 *   0x9E3779B9, takes each key byte by state = (state ^ (b & 0xFF)) * 0x01000193, is set to 1 if
 *   it ends at 0, then per byte steps x ^= x << 13; x ^= x >>> 17; x ^= x << 5 and uses the top
 *   8 bits (x >>> 24). Encrypting and decrypting are the same operation.
 */
public class AesCipher {
	private static final String TAG = "AesCipher";

	/** Sent with profile uploads. */
	public static int clientVersion = 1;

	/** Short reason for the last failed key check; the callers clear it around each check. */
	public static String lastError = "";

	private static final int TIMEOUT_MS = 5000;
	private static final int MAX_REPLY_BYTES = 1 << 20;
	private static final int MAX_LOG_CHARS = 16000;
	private static final String OOM_MARKER = "_oom_.mem";
	private static final String NO_DEVICE_ID = "0000000000000000";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final Random random = new Random();
	private static final StringBuilder log = new StringBuilder();
	private static String serverUrl = null;
	private static byte[] licenceKey = null;
	private static int recordSize = 0;

	// ---------------------------------------------------------------- private files

	/** Reads a whole private file, or null when it is missing or unreadable. */
	public static byte[] readFile(String name) {
		Context ctx = GameController.activity;
		if (ctx == null || name == null)
			return null;
		FileInputStream in = null;
		try {
			in = ctx.openFileInput(name);
			return readAll(in, MAX_REPLY_BYTES);
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			Log.d(TAG, "readFile " + name + ": " + e);
			return null;
		} finally {
			close(in);
		}
	}

	/** Same as readFile. */
	public static byte[] loadFile(String name) {
		return readFile(name);
	}

	/** Writes the whole array as a private file. */
	public static boolean writeFile(byte[] data, String name) {
		return saveFile(name, data, data == null ? 0 : data.length);
	}

	/** Writes the whole array as a private file. */
	public static boolean saveFile(byte[] data, String name) {
		return writeFile(data, name);
	}

	/** Writes the first len bytes of data as a private file, replacing it. */
	public static boolean saveFile(String name, byte[] data, int len) {
		Context ctx = GameController.activity;
		if (ctx == null || name == null)
			return false;
		if (data == null)
			data = new byte[0];
		len = Math.max(0, Math.min(len, data.length));
		FileOutputStream out = null;
		try {
			out = ctx.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(data, 0, len);
			out.flush();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "saveFile " + name + ": " + e);
			return false;
		} finally {
			close(out);
		}
	}

	/** Tells whether a private file exists. */
	public static boolean fileExists(String name) {
		Context ctx = GameController.activity;
		if (ctx == null || name == null)
			return false;
		try {
			return ctx.getFileStreamPath(name).exists();
		} catch (Exception e) {
			return false;
		}
	}

	/** Deletes a private file. */
	public static boolean deleteFile(String name) {
		Context ctx = GameController.activity;
		if (ctx == null || name == null)
			return false;
		try {
			return ctx.deleteFile(name);
		} catch (Exception e) {
			return false;
		}
	}

	/** Reads the int stored by saveIntToFile; 0 when the file is missing or short. */
	public static int readIntFile(String name) {
		byte[] b = readFile(name);
		if (b == null || b.length < 4)
			return 0;
		return readInt(b, 0);
	}

	/** Stores one int (4 bytes big-endian) as a private file. */
	public static boolean saveIntToFile(int v, String name) {
		byte[] b = new byte[4];
		writeInt(v, b, 0);
		return saveFile(name, b, 4);
	}

	/** Fills dst from a private file; dst is left as it is when the file is missing. */
	public static void read(String name, byte[] dst) {
		byte[] b = readFile(name);
		if (b == null || dst == null)
			return;
		System.arraycopy(b, 0, dst, 0, Math.min(b.length, dst.length));
	}

	/** Writes the first len bytes of data as a private file. */
	public static void write(String name, byte[] data, int len) {
		saveFile(name, data, len);
	}

	/**
	 * Called after repeated OutOfMemoryErrors while decoding images: writes the "_oom_.mem"
	 * marker, so the next start loads smaller textures. The arguments are not used.
	 */
	public static void handleOutOfMemory(String name, byte[] data, int len) {
		appendLog("out of memory while loading images");
		saveFile(OOM_MARKER, new byte[] { 1 }, 1);
	}

	/** Remembers the record size of the caller; nothing else to set up. */
	public static void init(int size) {
		recordSize = size;
	}

	// ---------------------------------------------------------------- bytes and text

	/** Writes v as 4 bytes big-endian; returns 4. */
	public static int writeInt(int v, byte[] b, int off) {
		b[off] = (byte) (v >>> 24);
		b[off + 1] = (byte) (v >>> 16);
		b[off + 2] = (byte) (v >>> 8);
		b[off + 3] = (byte) v;
		return 4;
	}

	/** Reads 4 bytes big-endian. */
	public static int readInt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
				| ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/** Writes c as 2 bytes big-endian; returns 2. */
	public static int writeChar(char c, byte[] b, int off) {
		b[off] = (byte) (c >>> 8);
		b[off + 1] = (byte) c;
		return 2;
	}

	/** Reads 2 bytes big-endian as a char. */
	public static char readChar(byte[] b, int off) {
		return (char) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}

	/** Writes a length as 2 bytes big-endian (0..65535); returns 2. */
	public static int writeLength(int len, byte[] b, int off) {
		b[off] = (byte) (len >>> 8);
		b[off + 1] = (byte) len;
		return 2;
	}

	/** Device-id char to byte: the low 8 bits of the char. */
	public static byte charToByte(char c) {
		return (byte) c;
	}

	/** Inverse of charToByte. */
	public static char byteToChar(byte b) {
		return (char) (b & 0xFF);
	}

	/** A byte as text for the log (same as byteToChar). */
	public static char byteToText(byte b) {
		return byteToChar(b);
	}

	/** Serial char (A-Z, 1-9) to byte: the low 8 bits of the char. */
	public static byte serialCharToByte(char c) {
		return (byte) c;
	}

	/** Writes nBytes bytes of src as hex text into dst[0..2*nBytes). */
	public static void bytesToChars(byte[] src, char[] dst, int nBytes) {
		for (int i = 0; i < nBytes; i++) {
			dst[2 * i] = HEX[(src[i] >> 4) & 0x0F];
			dst[2 * i + 1] = HEX[src[i] & 0x0F];
		}
	}

	/** Decodes nBytes bytes of hex text from src[0..] into dst[0..]. */
	public static void decodeChars(char[] src, byte[] dst, int nBytes) {
		decodeCharsAt(src, 0, dst, nBytes);
	}

	/** Decodes nBytes bytes of hex text starting at src[charOff] into dst[0..]. */
	public static void decodeCharsAt(char[] src, int charOff, byte[] dst, int nBytes) {
		for (int i = 0; i < nBytes; i++) {
			int hi = hexValue(src[charOff + 2 * i]);
			int lo = hexValue(src[charOff + 2 * i + 1]);
			dst[i] = (byte) ((hi << 4) | lo);
		}
	}

	/** Writes the decimal digits of v (with '-' when negative) at dst[off..]; returns the count. */
	public static int toChars(int v, char[] dst, int off) {
		String s = Integer.toString(v);
		int n = Math.max(0, Math.min(s.length(), dst.length - off));
		s.getChars(0, n, dst, off);
		return n;
	}

	/** Same as toChars. */
	public static int intToChars(int v, char[] dst, int off) {
		return toChars(v, dst, off);
	}

	/** Decimal digits of v into a text buffer; returns the count. */
	public static int writeInt(int v, char[] dst, int off) {
		return toChars(v, dst, off);
	}

	/** Copies the chars of s to dst[off..] (as many as fit); returns the count. */
	public static int writeString(String s, char[] dst, int off) {
		if (s == null)
			return 0;
		int n = Math.max(0, Math.min(s.length(), dst.length - off));
		s.getChars(0, n, dst, off);
		return n;
	}

	// ---------------------------------------------------------------- checksums

	/** Adler-32 of b[off..off+len). */
	public static int checksum(byte[] b, int off, int len) {
		Adler32 a = new Adler32();
		a.update(b, off, len);
		return (int) a.getValue();
	}

	/** Adler-32 of b[0..len). */
	public static int checksum(byte[] b, int len) {
		return checksum(b, 0, len);
	}

	/** Adler-32 of b[0..len). */
	public static int computeChecksum(byte[] b, int len) {
		return checksum(b, 0, len);
	}

	/** Adler-32 of b[off..off+len). */
	public static int computeChecksumRange(byte[] b, int off, int len) {
		return checksum(b, off, len);
	}

	/** XORs data4 with key4 in place. */
	public static void scramble(byte[] data4, byte[] key4) {
		int n = Math.min(data4.length, key4.length);
		for (int i = 0; i < n; i++)
			data4[i] ^= key4[i];
	}

	// ---------------------------------------------------------------- cipher

	/** Fills key with random bytes. */
	public static void generateKey(byte[] key) {
		synchronized (random) {
			random.nextBytes(key);
		}
	}

	/** Encrypts b[0..len) in place with key. */
	public static void encrypt(byte[] b, byte[] key, int len) {
		applyKeystream(b, key, len);
	}

	/** Encrypts the whole of b in place with key. */
	public static void encrypt(byte[] b, byte[] key) {
		applyKeystream(b, key, b.length);
	}

	/** Decrypts b[0..len) in place with key. */
	public static void decrypt(byte[] b, byte[] key, int len) {
		applyKeystream(b, key, len);
	}

	/** Decrypts the whole of b in place with key. */
	public static void decrypt(byte[] b, byte[] key) {
		applyKeystream(b, key, b.length);
	}

	/** A 4-byte key derived from seed: Adler-32 of its UTF-8 bytes, big-endian. */
	public static byte[] keyFor(String seed) {
		byte[] s = (seed == null ? "" : seed).getBytes(UTF8);
		byte[] key = new byte[4];
		writeInt(checksum(s, 0, s.length), key, 0);
		return key;
	}

	private static void applyKeystream(byte[] b, byte[] key, int len) {
		int x = 0x9E3779B9;
		if (key != null)
			for (int i = 0; i < key.length; i++)
				x = (x ^ (key[i] & 0xFF)) * 0x01000193;
		if (x == 0)
			x = 1;
		len = Math.min(len, b.length);
		for (int i = 0; i < len; i++) {
			x ^= x << 13;
			x ^= x >>> 17;
			x ^= x << 5;
			b[i] ^= (byte) (x >>> 24);
		}
	}

	// ---------------------------------------------------------------- dialogs

	/** Licence failure: the licence dialog (type 6, code 3: exit or retry). */
	public static void showMessage(String message) {
		post(alert(6, message, 3, 0, "OK", "", "Retry"));
	}

	/** OK dialog; with exitAfter the game saves and ends when it is closed. */
	public static void showMessage(String message, boolean exitAfter) {
		if (exitAfter)
			showFatalError(message);
		else
			post(alert(1, message, 0, 0, "OK", "OK", ""));
	}

	/** OK dialog that queues code when closed. */
	public static void showMessage(String message, int code) {
		post(alert(1, message, code, code, "OK", "OK", ""));
	}

	/** Yes/No dialog. */
	public static void showQuestion(String message, int yesCode, int noCode) {
		post(alert(0, message, yesCode, noCode, "Yes", "", "No"));
	}

	/** Text entry with OK and Cancel. */
	public static void showInput(String prompt, String initial, int okCode, int cancelCode) {
		GameView.AlertParams p = alert(2, prompt, okCode, cancelCode, "OK", "", "Cancel");
		p.input = initial == null ? "" : initial;
		p.maxTries = 2;
		post(p);
	}

	/** Text entry with OK only. */
	public static void showInputDialog(String prompt, String initial, int code) {
		GameView.AlertParams p = alert(2, prompt, code, code, "OK", "", "");
		p.input = initial == null ? "" : initial;
		post(p);
	}

	/** Serial entry (type 3). */
	public static void showInputDialog(String prompt, String initial) {
		GameView.AlertParams p = alert(3, prompt, 0, 0, "OK", "", "");
		p.input = initial == null ? "" : initial;
		post(p);
	}

	/** Fatal error: the game saves and stops, OK ends the activity. */
	public static void showFatalError(String message) {
		post(alert(4, message, 0, 0, "OK", "OK", ""));
	}

	/** Blocking Yes/No; returns 0 for yes, 1 for no. Must not run on the UI thread. */
	public static int ask(String message) {
		return waitFor(alert(0, message, 0, 0, "Yes", "", "No"));
	}

	/** Same as ask. */
	public static int askYesNo(String message) {
		return ask(message);
	}

	/** Blocking three-button dialog; returns 0, 1 or 2 (positive, neutral, negative). */
	public static int askChoice(String message, String b0, String b1, String b2) {
		return waitFor(alert(5, message, 0, 0, b0, b1, b2));
	}

	/** Saves and ends the game on the UI thread. */
	public static void closeApp() {
		GameView view = GameController.engine;
		if (view != null && view.messageHandler != null) {
			Message msg = Message.obtain();
			msg.arg1 = 2000;
			view.messageHandler.sendMessage(msg);
		} else if (GameController.activity != null) {
			GameController.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GameController.exitGame();
				}
			});
		}
	}

	/** Thread.sleep without the checked exception. */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static GameView.AlertParams alert(int type, String message, int code, int code2,
			String positive, String neutral, String negative) {
		GameView.AlertParams p = new GameView.AlertParams();
		p.type = type;
		p.message = message == null ? "" : message;
		p.code = code;
		p.code2 = code2;
		p.positiveLabel = positive == null ? "" : positive;
		p.neutralLabel = neutral == null ? "" : neutral;
		p.negativeLabel = negative == null ? "" : negative;
		return p;
	}

	/** Posts a dialog to the view's handler; false when there is no view. */
	private static boolean post(GameView.AlertParams p) {
		GameView view = GameController.engine;
		if (view == null || view.messageHandler == null) {
			appendLog("no view for dialog: " + p.message);
			return false;
		}
		GameController.selectedIndex = -1;
		Message msg = Message.obtain();
		msg.arg1 = 1000;
		msg.obj = p;
		view.messageHandler.sendMessage(msg);
		return true;
	}

	/** Posts a dialog and waits for its answer; -1 when it cannot wait or the game ends (rendering stops). */
	private static int waitFor(GameView.AlertParams p) {
		if (!post(p))
			return -1;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			appendLog("blocking dialog asked on the UI thread: " + p.message);
			return -1;
		}
		while (GameController.selectedIndex == -1) {
			if (GameController.activity == null || GameController.engine == null || !GameController.isGameRunning)
				return -1;
			sleep(50);
		}
		return GameController.selectedIndex;
	}

	// ---------------------------------------------------------------- log

	/** Starts a fresh in-memory log. */
	public static void prepareLog() {
		synchronized (log) {
			log.setLength(0);
		}
		appendLog("log started " + now());
	}

	/** Adds a line to the in-memory log (the oldest text is dropped) and to logcat. */
	public static void appendLog(String text) {
		if (text == null)
			text = "null";
		Log.d(TAG, text);
		synchronized (log) {
			log.append(text).append('\n');
			if (log.length() > MAX_LOG_CHARS)
				log.delete(0, log.length() - MAX_LOG_CHARS);
		}
	}

	/** The stack trace of t as text. */
	public static String stackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		if (t != null)
			t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** A stable per-install string: the package name and the device id. */
	public static String getErrorMessage(Context ctx) {
		return ctx.getPackageName() + ":" + getDeviceId(ctx);
	}

	// ---------------------------------------------------------------- device

	/** The 16-char device id (ANDROID_ID, zero-padded or cut); "0000000000000000" when none. */
	public static String getDeviceId(Context ctx) {
		String id = null;
		try {
			id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			id = null;
		}
		if (id == null || id.length() == 0)
			return NO_DEVICE_ID;
		if (id.length() > 16)
			return id.substring(0, 16);
		StringBuilder sb = new StringBuilder(16);
		for (int i = id.length(); i < 16; i++)
			sb.append('0');
		return sb.append(id).toString();
	}

	/** versionName of the running package, or "1.0". */
	public static String getVersionName() {
		try {
			Context ctx = GameController.activity;
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			if (info.versionName != null)
				return info.versionName;
		} catch (Exception e) {
		}
		return "1.0";
	}

	/** The device model, at most 31 chars. */
	public static String getDeviceInfo() {
		String model = Build.MODEL;
		if (model == null)
			model = "unknown";
		return model.length() > 31 ? model.substring(0, 31) : model;
	}

	/** Epoch ms. */
	public static long now() {
		return System.currentTimeMillis();
	}

	/** Epoch ms. */
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- licence

	/*
	 * No licence key and no key verifier are part of this build, so none of these checks ever
	 * passes: an empty key fails, and a non-empty one fails as not verified.
	 */

	/** Stores the licence key. */
	public static void initKey(byte[] key) {
		licenceKey = key == null ? null : key.clone();
	}

	/** Checks the stored key; 0 means valid. */
	public static int runKeyCheck() {
		return verifyKey(licenceKey) ? 0 : 1;
	}

	/** Tells whether a verified key is in place. */
	public static boolean isKeyReady() {
		return false;
	}

	/** Checks a key; true means valid. Sets lastError when it fails. */
	public static boolean verifyKey(byte[] key) {
		if (key == null || key.length == 0)
			lastError = "no licence key";
		else
			lastError = "licence key not verified";
		return false;
	}

	/** The licence grace period is always over. */
	public static boolean isGracePeriodOver(Context ctx) {
		return true;
	}

	/** Serial activation state; never activated here. */
	public static boolean isActivated() {
		return false;
	}

	/** After a serial reply: logged only, it activates nothing. */
	public static void onSerialSynced() {
		appendLog("serial reply received; not activated");
	}

	// ---------------------------------------------------------------- network

	/**
	 * POSTs nChars of buf as text to <server>packet and puts the reply text into buf. Returns
	 * the reply length in chars, or 0 on any failure.
	 */
	public static int transmit(char[] buf, int nChars) {
		try {
			byte[] body = new String(buf, 0, nChars).getBytes(UTF8);
			byte[] reply = post("packet", body, 0, body.length, "text/plain; charset=utf-8");
			String text = new String(reply, UTF8).trim();
			if (text.length() > buf.length)
				return 0;
			text.getChars(0, text.length(), buf, 0);
			return text.length();
		} catch (Exception e) {
			Log.d(TAG, "transmit: " + e);
			return 0;
		}
	}

	/** POSTs buf[off..off+len) to <server>news; the reply bytes (maybe none), or null on failure. */
	public static byte[] sendRequest(byte[] buf, int off, int len) {
		try {
			return post("news", buf, off, len, "application/octet-stream");
		} catch (Exception e) {
			Log.d(TAG, "sendRequest: " + e);
			return null;
		}
	}

	/** POSTs n chars as text to <server>report; the reply is ignored. */
	public static void sendReport(char[] chars, int n) {
		try {
			byte[] body = new String(chars, 0, n).getBytes(UTF8);
			post("report", body, 0, body.length, "text/plain; charset=utf-8");
		} catch (Exception e) {
			Log.d(TAG, "sendReport: " + e);
		}
	}

	/** POSTs a crash report text to <server>error. */
	public static void reportError(String text) throws IOException {
		byte[] body = (text == null ? "" : text).getBytes(UTF8);
		post("error", body, 0, body.length, "text/plain; charset=utf-8");
	}

	/** The server base URL from R.string.server_url, ending with '/'. */
	private static synchronized String baseUrl() throws IOException {
		if (serverUrl == null) {
			Context ctx = GameController.activity;
			if (ctx == null)
				throw new IOException("no server address");
			String url = ctx.getString(R.string.server_url).trim();
			if (!url.endsWith("/"))
				url += "/";
			serverUrl = url;
		}
		return serverUrl;
	}

	/** One HTTP POST; returns the reply body, throws on a transport error or a non-2xx status. */
	private static byte[] post(String path, byte[] body, int off, int len, String type)
			throws IOException {
		URL url = new URL(baseUrl() + path);
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try {
			c.setConnectTimeout(TIMEOUT_MS);
			c.setReadTimeout(TIMEOUT_MS);
			c.setUseCaches(false);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", type);
			c.setFixedLengthStreamingMode(len);
			OutputStream out = c.getOutputStream();
			try {
				out.write(body, off, len);
			} finally {
				out.close();
			}
			int status = c.getResponseCode();
			if (status < 200 || status > 299)
				throw new IOException("HTTP " + status);
			InputStream in = c.getInputStream();
			try {
				return readAll(in, MAX_REPLY_BYTES);
			} finally {
				in.close();
			}
		} finally {
			c.disconnect();
		}
	}

	// ---------------------------------------------------------------- helpers

	private static byte[] readAll(InputStream in, int max) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1) {
			out.write(chunk, 0, n);
			if (out.size() > max)
				throw new IOException("too long");
		}
		return out.toByteArray();
	}

	private static int hexValue(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		return 0;
	}

	private static void close(java.io.Closeable c) {
		if (c != null)
			try {
				c.close();
			} catch (IOException e) {
			}
	}
}
