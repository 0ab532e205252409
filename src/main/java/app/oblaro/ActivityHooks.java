/*
 * Keeps one shared instance, created by init and returned by getInstance, and stores 40 bytes in
 * an encrypted file. readByte and writeByte go through loadKey and writeKey, so each single-byte
 * access decrypts or rewrites the whole file with a key from
 * AesCipher.keyFor(GameController.errorMessage). The lifecycle methods loop over the handlers
 * array that init assigns.
 */
package app.oblaro;

import android.app.Activity;

import app.pelrovio.GameController;
import app.pelrovio.ObfuscatedStrings;

public class ActivityHooks {
	public static boolean enabled = false;
	
	public boolean isActive() {
		for (ActivityListener listener : handlers) {
			if (listener.isReady()) {
				return true;
			}
		}
		return false;
	}
	
	private long lastCheckTime;	
	
	/**
	 * Each call replaces the shared instance and drops any earlier one. getInstance returns null
	 * until this has run.
	 */
	public static void init(Activity context){
		instance = new ActivityHooks();		
		getInstance().handlers = new ActivityListener[0];
		getInstance().lastCheckTime = AesCipher.now() - 30000;
		
		for (ActivityListener listener : getInstance().handlers) {
			listener.onCreate(context);
			listener.onStop(context);
		}
	}

	private static ActivityHooks instance = null;	

	public void onStop(Activity context) {
		for (ActivityListener listener : handlers) {
			listener.onStart(context);
		}
	}
	
	public void onStart(Activity context) {
		for (ActivityListener listener : handlers) {
			listener.onStart(context);
		}
	}

	public void onCreate(Activity context) {
		for (ActivityListener listener : handlers) {
			listener.onRestart(context);
		}
	}
	
	public void onDestroy(Activity context) {
		for (ActivityListener listener : handlers) {
			listener.onResume(context);
		}
	}
	
	public static ActivityHooks getInstance() {
		return instance;
	}
	
	public void reset() {
		state = -1;
	}
	
	public int getState() {
		return state;
	}
	
	public void onResume(Activity context) {
		for (ActivityListener listener : handlers) {
			listener.onDestroy(context);
		}
	}
	
	public boolean isAllowed(int what) {
		return false;
	}
	
	public void shutdown(){
		release();
	}

	/**
	 * A missing file gives a zeroed 40-byte buffer, which is saved before it is returned.
	 * Otherwise the contents are decrypted in place, and a short result is zero-padded and saved
	 * back. For example, 25 bytes become bytes 0 to 24 followed by 15 zeros.
	 */
	public byte[] loadKey() {
		byte[] buffer = AesCipher.loadFile(ObfuscatedStrings.decryptString(14));
		if (buffer == null) {
			buffer = new byte[40];
			writeKey(buffer);
			return buffer;
		}
		byte[] signature = AesCipher.keyFor(GameController.errorMessage);
		AesCipher.decrypt(buffer, signature);
		if (buffer.length < 40) {
			byte[] expanded = new byte[40];
			for (int i = 0; i < buffer.length; i++) {
				expanded[i] = buffer[i];
			}
			writeKey(expanded);
			buffer = expanded;
		}
		return buffer;
	}
	
	/**
	 * Always writes exactly 40 bytes, cutting longer input to its first 40 and zero-padding
	 * shorter input. Encryption works on the copy, so the caller's buffer stays plain.
	 */
	private void writeKey(byte[] buffer){
		if (buffer == null) {
			buffer = new byte[40];
		}
		byte[] key = AesCipher.keyFor(GameController.errorMessage);
		byte[] saved = new byte[40];
		for (int i = 0; i < saved.length; i++) {
			saved[i] = i < buffer.length ? buffer[i] : 0;
		}
		AesCipher.encrypt(saved, key);
		AesCipher.saveFile(saved, ObfuscatedStrings.decryptString(14));
	}

	/**
	 * An index at or past the loaded length reads as 0.
	 */
	public byte readByte(int index) {
		byte[] buffer = loadKey();
		return index < buffer.length ? buffer[index] : 0;
	}

	/**
	 * Read-modify-write of the whole file for each byte. Negative indices and indices past the 40
	 * stored bytes are ignored.
	 */
	public void writeByte(int index, byte value) {
		if (index < 0 || index >= 40){
			return;
		}
		byte[] buffer = loadKey();
		buffer[index] = value;
		writeKey(buffer);
	}

	public void onPause(Activity context) {
		for (ActivityListener listener : handlers) {
			listener.onPause(context);
		}
		shutdown();		
	}

	public boolean hasPermission(int[] what) {
		return false;
	}
	
	/**
	 * Null until init assigns it, so isActive and the lifecycle methods need init to run first.
	 */
	private ActivityListener[] handlers = null;
	private int state = -1;

	public void release() {
	}
}
