/*
 * Loads XML documents and bitmaps from the app's assets, and keeps decoded bitmaps in a
 * name-keyed, reference-counted cache held by one shared instance. Bitmap loads go through
 * openAsset, which maps the requested name to an asset path. They then pass through decodeStream
 * and decodeWithRetry, which read the whole stream into one shared byte buffer, decrypt the start
 * of extensionless images and decode with retries when memory runs short. loadBitmap caches whole
 * images under their name, while loadRegion caches crops under keys of the form
 * name#x.y.width.height. When a region covers the whole image, loadRegion stores it uncropped
 * under the plain name. release on a returned key undoes one retain; an entry whose count reaches
 * zero drops its bitmap but stays in the map, so its size stays known.
 */
package app.oblaro;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import app.pelrovio.GameController;

public class ImageCache
{
	/**
	 * Shared read buffer for every image decode, created on first use at 145 KiB (148480 bytes)
	 * and replaced by a larger one when a file exceeds it; it never shrinks.
	 */
	private byte[] decodeBuffer = null;
	/**
	 * Keyed by plain asset name for whole images and by name#x.y.width.height for cropped regions.
	 */
	private TreeMap<String, BitmapEntry> entries;
	
	private static ImageCache instance = null;
	
	private ImageCache()
	{
		entries = new TreeMap<String, BitmapEntry>();
	}
	
	public static ImageCache getInstance()
	{
		// Creates the instance on the first call; later calls return the same object.
		return instance != null ? instance : (instance = new ImageCache());
	}
	
	/**
	 * Maps a requested name to the asset path actually opened: for .jpg and .png names at texture
	 * scale 1 or 2 every img/ segment is removed, then the extension is dropped, so img/a.png
	 * opens a at scale 1 but img/a at other scales. Logs and returns null when the asset cannot be
	 * opened.
	 */
	private InputStream openAsset(String name)
	{
		if (name.endsWith(".jpg") || name.endsWith(".png")) {
			if (GameController.textureScale == 2) {
				name = name.replace("img/", "");
			}
			
			if (GameController.textureScale == 1) {
				name = name.replace("img/", "");
			}
		}
		
		if (name.endsWith(".jpg")) {
			name = name.replace(".jpg", "");
		}

		if (name.endsWith(".png")) {
			name = name.replace(".png", "");
		}

		AssetManager assetManager = GameController.activity.getResources().getAssets();
		InputStream in = null;
		try {
			in = assetManager.open(name);
		}
		catch (IOException e) {
			GameController.logWarning("Error reading file: " + name);
			return null;
		}
		
		// Rewinds the fresh stream; a stream that rejects reset is used as it is.
		try { in.reset(); } catch (Exception e) { }
		return in;
	}
	
	/**
	 * Parses an asset into a DOM document, returning null when the asset is missing or parsing
	 * fails; the stream is closed on both the success and the parse-failure path.
	 */
	public Document loadXml(String name)
	{
		InputStream in = openAsset(name);
		if (in == null) return null;
		
		Document doc = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		
		// If no builder can be created, builder stays null and the parse call below throws, which
		// its catch turns into a null result.
		try {
			builder = factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e) {
		}
		
		try {
			doc = builder.parse(in);
		}
		catch (Exception ex) {
			GameController.logWarning("Error parsing xml: " + name);
			closeStream(in);
			return null;
		}

		closeStream(in);
		return doc;
	}
	
	/**
	 * Undoes one retain on the entry under a key returned in a BitmapResult; unknown keys are
	 * ignored, and the entry itself is never removed from the cache.
	 */
	public void release(String key)
	{
		if (entries.containsKey(key)) {				
			entries.get(key).release();
		}
	}
	
	/**
	 * Close failures are swallowed, so every exit path can close without its own exception
	 * handling.
	 */
	private void closeStream(InputStream in)
	{
		try {
			in.close();
		} 
		catch (IOException e) {
			// Ignore close failure.
		}
	}

	// Derives the 4-byte key used to decode an image asset from its name and extension.
	private static byte[] makeKey(String file, String format)
	{
		// The name and extension are joined without a dot, so file a with format png hashes the
		// bytes of apng, and an extensionless b hashes just b.
		String uri = file + format;
		byte[] base = uri.getBytes();
		
		// Only the low 16 bits of the checksum are used: bits 8 to 15 become the first key byte
		// and bits 0 to 7 the second.
		int intKey = AesCipher.checksum(base, base.length);
		int seed1 = ((intKey & 0xFF00) >> 8);
		int seed2 = intKey & 0xFF;
		
		byte[] tempKey = new byte[4];
		tempKey[0] = (byte)seed1;
		tempKey[1] = (byte)seed2;
		
		// The sum is at most 255 + 127 = 382, so one subtraction of 256 brings it into signed byte
		// range; seeds 200 and 100 give 250, stored as -6.
		int tmp = seed1 + (seed2/2);
		if (tmp < Byte.MIN_VALUE) { tmp += 256; }
		if (tmp > Byte.MAX_VALUE) { tmp -= 256; }
		tempKey[2] = (byte)tmp;

		// Same wrap for the fourth byte: seeds 200 and 100 give 100 + 66 = 166, stored as -90.
		tmp = seed2 + (seed1/3);
		if (tmp < Byte.MIN_VALUE) { tmp += 256; }
		if (tmp > Byte.MAX_VALUE) { tmp -= 256; }
		tempKey[3] = (byte)tmp;
		
		return tempKey;
	}

	/**
	 * Reads the whole stream into decodeBuffer and decodes it with opts. Returns null when the
	 * stream reports no bytes, decryption fails, three reads fail or four decode attempts produce
	 * nothing. With inJustDecodeBounds set it returns after the first decode call that does not
	 * throw, leaving the size in opts.
	 */
	private Bitmap decodeWithRetry(InputStream in, Rect outPadding, BitmapFactory.Options opts, String name)
	{
		int fileSize = -1;
		byte[] key = null;
		boolean isEncrypted = false;
		String fullName = name;
		
		// Splits a/b/c.png into format png and name a/b/c; a name without a dot keeps format
		// empty.
		int suffixLen = name.lastIndexOf('.');
		String format = "";
		if (suffixLen > -1) {
			format = name.substring(suffixLen + 1);
			name = name.substring(0, suffixLen);
		}
		suffixLen = name.lastIndexOf('/');
		// Without a folder the key is derived from the full name, extension included.
		String file = (suffixLen != -1 ? name.substring(suffixLen + 1) : fullName);

		key = makeKey(file, format);
		
		// An empty extension marks a hidden image, which is always decoded as RGB_565, overriding
		// the caller's choice in opts.
		isEncrypted = format.equalsIgnoreCase("") ? true : false;
		if (isEncrypted) opts.inPreferredConfig = Bitmap.Config.RGB_565;

		try {
			// available() is taken as the full file size; a failure leaves it at -1, and any size
			// of zero or less skips decoding and returns null.
			fileSize = in.available();
		}
		catch (Exception e) {
			GameController.logError(e);
		}

		Bitmap bitmap = null;
		if (fileSize > 0) {
			
			if (decodeBuffer == null) {
				decodeBuffer = new byte[145 << 10];
			}
							
			// A 200000-byte file exceeds the 148480-byte default, so a 200000-byte buffer replaces
			// it and is kept for later calls.
			if (fileSize > decodeBuffer.length) {
				GameController.logMessage("Warning: Filesize is bigger than mDecodeBuffer: " + fileSize + ". Recreating buffer.");
				decodeBuffer = new byte[fileSize];
			}
							
			int readBytes = 0;
			try {
				// The first read is capped at 512 bytes so that only this leading block is
				// decrypted in place before the rest arrives.
				readBytes = in.read(decodeBuffer, 0, Math.min(fileSize, 512));
			}
			catch (Exception e) {
				GameController.logError(e);
				readBytes = -1 ;
			}

			if (readBytes != -1) {
				boolean error = false;
				
				int bytesSoFar = readBytes;
				try {
					// Only a hidden image (a name without extension) has its first bytes decrypted.
					if (isEncrypted) AesCipher.decrypt(decodeBuffer, key, readBytes);
				}
				catch (Exception e) {
					error = true;
				}
				
				int numErrors = 0;
				
				// Reads the remainder in chunks of at most 4096 bytes until fileSize bytes are
				// buffered.
				while (!error && bytesSoFar < fileSize) {
					int bytesLeft = fileSize - bytesSoFar;
					try {
						readBytes = in.read(decodeBuffer, bytesSoFar, Math.min(bytesLeft, 4096));
					}
					catch (Exception e) { }

					if (readBytes > -1) {
						bytesSoFar += readBytes;
					}

					// A read returning 0 or -1 counts as an error; the third one ends the loop and
					// the method returns null.
					if (readBytes < 1) {
						GameController.logMessage("error #" + numErrors + " while reading file '" + name + "'");
						numErrors++;
						if (numErrors > 2) {
							error = true;
							break;
						}
					}
				}
				
				if (!error) {
					int decodeAttemps = 0;
					// At most four attempts; outside bounds mode a decode returning null without
					// throwing also leads to another attempt.
					while (bitmap == null && decodeAttemps < 4) {
						boolean decoded = false;
						try {
							bitmap = BitmapFactory.decodeByteArray(decodeBuffer, 0, fileSize, opts);
							decoded = true;
						}
						catch (Exception ex) {
							GameController.logMessage("File " + name + " BitmapFactory.decodeStream exception!");
						}
						catch (OutOfMemoryError e) {
							GameController.logMessage("BitmapFactory.decodeStream OutOfMemoryError!");
							
							// handleOutOfMemory is called only when the fourth attempt (index 3)
							// runs out of memory.
							if (decodeAttemps > 2) {
								AesCipher.handleOutOfMemory("", new byte[]{}, 3);
							}
						}
						
						// In bounds mode the bitmap is null by design, so success is judged by the
						// call returning rather than by its result.
						if (opts.inJustDecodeBounds) {
							if (decoded) return bitmap;
						}
						else if (bitmap == null) {
							// Before the next attempt the VM is asked to collect garbage, and the
							// thread waits 100, 150, 200 then 250 ms for attempts 0 to 3.
							Runtime.getRuntime().gc();
							long sleepTime = decodeAttemps * 50 + 100l;
							try {
								Thread.sleep(sleepTime);
							}
							catch (InterruptedException e) { }
						}
						
						decodeAttemps++;
					}
				}
					
				if (error) {
					bitmap = null;
				}
			}
			else {
				GameController.logMessage("Error: file: '" + name + "'\nfailed to read.");
			}
		}
		
		return bitmap;
	}

	public Bitmap decodeStream(InputStream in, Rect outPadding, BitmapFactory.Options opts, String name)
	{
		try {
			// Rewinding first lets loadRegion decode the same stream twice, once for bounds and
			// once for pixels; a failed reset is ignored.
			in.reset();
		}
		catch (Exception e) {
		}
		
		return decodeWithRetry(in, outPadding, opts, name);
	}
	
	/**
	 * Result of a successful load: the bitmap and the cache key under which its reference is
	 * counted, for passing to release.
	 */
	public static class BitmapResult
	{
		public String key;
		public Bitmap bitmap = null;
	}
	
	/**
	 * Returns the whole image for name, from the cache when its bitmap is still held (adding one
	 * reference) or by decoding the asset. Returns null for a cached entry with an offset or a
	 * missing asset, and throws OutOfMemoryError whenever decoding yields nothing, including
	 * non-memory failures.
	 */
	public BitmapResult loadBitmap(String name, boolean forceRGB565)
	{
		InputStream in = null;
		
		if (entries.containsKey(name)) {
			BitmapEntry entry = entries.get(name);
			
			// A positive offset marks an entry holding a crop rather than the whole file.
			if (entry.getOffsetX() > 0|| entry.getOffsetY() > 0 ) {
				return null;
			}

			if (entry.getBitmap() != null) {
				entry.retain();
				BitmapResult result = new BitmapResult();
				result.bitmap = entry.getBitmap();
				result.key = name;
			 
				return result;
			}
			
		}

		in = openAsset(name);
		if (in == null) return null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Forced RGB_565 wins; otherwise .jpg names decode as RGB_565 and all others as ARGB_8888,
		// which decodeWithRetry still overrides for extensionless names.
		if (forceRGB565) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		else {
			int suffixLen = name.lastIndexOf('.');
			String suffix = (suffixLen > -1) ? name.substring(suffixLen + 1) : "";
			if (suffix.equalsIgnoreCase("jpg")) {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			else {
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
		}
		
		Bitmap bitmap = null;
		
		int retryCnt = 0;
		
		// Setting retryCnt to 100 ends the loop after a decode that does not throw. An
		// OutOfMemoryError escaping decodeStream, such as one raised while growing decodeBuffer,
		// is retried up to four times with waits of 450, 500, 550 and 600 ms; the third and fourth
		// failures call handleOutOfMemory.
		while (retryCnt < 4) {
			try {
				bitmap = decodeStream(in, null, options, name);
				retryCnt = 100;
			}
			catch (OutOfMemoryError e) {
				retryCnt++;
				GameController.logMessage("decodeStream OOM");
				if (retryCnt > 2) {
					AesCipher.handleOutOfMemory("", new byte[]{}, 3);
				}
				
				GameController.collectGarbage();
				long sleepTime = retryCnt * 50 + 400l;
				try {
					Thread.sleep(sleepTime);
				} 
				catch (InterruptedException e1) {
					GameController.logError(e1);
				}
			}
		}
		
		if (bitmap == null) {
			GameController.logWarning("Error decoding file: " + name);
			closeStream(in);
			throw new OutOfMemoryError();
		}
		
		if (bitmap != null && forceRGB565) {
			// With forceRGB565 set the decoded bitmap is always copied, even when it is already
			// RGB_565.
			bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
		}
		
		noteSize(options.outWidth, options.outHeight);
		
		closeStream(in);

		if (bitmap == null) return null;
		
		BitmapEntry entry = null;

		// Refilling a released entry: reset then retain leaves its count at 1, the same as a new
		// entry, whose RefCounted constructor starts at 1.
		if (entries.containsKey(name)) {
			entry = entries.get(name);
			entry.bitmap = bitmap;
			entry.reset();
			entry.retain();
		}
		else {
			entry = new BitmapEntry(bitmap);
			entries.put(name, entry);
		}

		if (entry != null) {
			BitmapResult result = new BitmapResult();
			result.bitmap = entry.getBitmap();
			result.key = name;
			return result;
		}

		return null;
	}
	
	/**
	 * Returns an image's pixel size without keeping pixels. A cached entry without offset answers
	 * from its stored size even after release, a cached entry with an offset gives null, and
	 * otherwise only the bounds are decoded.
	 */
	public android.graphics.Point getBitmapSize(String name)
	{
		InputStream in = null;
		if (entries.containsKey(name)) {
			BitmapEntry entry = entries.get(name);
			
			if (entry.getOffsetX() <= 0 && entry.getOffsetY() <= 0) {
				return new android.graphics.Point(entry.getWidth(), entry.getHeight());
			}
			
			return null;
			
		}
		
		in = openAsset(name);
		if (in == null) return null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		decodeStream(in, null, options, name);
		closeStream(in);
		
		// A zero width or height means the bounds decode failed.
		if (options.outHeight != 0 && options.outWidth != 0) {
			return new android.graphics.Point(options.outWidth, options.outHeight);
		}
		
		GameController.logWarning("Error parsing file: " + name);
		return null;
	}
	
	private void noteSize(int width, int height)
	{
		// Intentionally does nothing.
	}
	
	/**
	 * Returns a width by height crop at x, y, clipped to the image, from the cache when possible;
	 * negative inputs become 0. Returns null when the asset is missing, its bounds cannot be read
	 * or the crop cannot be made. Throws OutOfMemoryError when the full image cannot be decoded.
	 */
	public BitmapResult loadRegion(String name, int x, int y, int width, int height, boolean forceRGB565)
	{
		x = x > 0 ? x : 0;
		y = y > 0 ? y : 0;
		width = width > 0 ? width : 0;
		height = height > 0 ? height : 0;
		
		// For example a.png with x 10, y 20, width 30, height 40 gives the key a.png#10.20.30.40.
		String key = name + "#" + x + "." + y + "." + width + "." + height;
		
		BitmapEntry entry = null;
		// True when the region covers the whole image, so no crop is needed.
		boolean isExternal = false;
		String fallbackKey = "";
		
		// A cached whole image is checked first and clips the request, so 0, 0, 500, 500 on a 256
		// by 128 image becomes 0, 0, 256, 128 and matches it.
		if (x == 0 && y == 0 && entries.containsKey(name)) {
			entry = entries.get(name);
			
			if (x + width > entry.getWidth()) {
				width = entry.getWidth() - x;
			}
			
			if (y + height > entry.getHeight()) {
				height = entry.getHeight() - y;
			}
			
			key = name + "#" + x + "." + y + "." + width + "." + height;
			
			if (entry.getWidth() != width || entry.getHeight() != height) {
				entry = null;
			}
			else if (entry.getBitmap() != null) {
				entry.retain();
				BitmapResult result = new BitmapResult();
				result.bitmap = entry.bitmap;
				result.key = name;
				
				return result;
			}
			else {
				// The whole image was released but its entry remains, so it is decoded again into
				// that entry under the plain name, uncropped.
				fallbackKey = name;
				isExternal = true;
			}
		}
		
		// A cached region is returned as it is; if its bitmap was released, the entry is kept and
		// refilled by cropping below.
		if (entry == null && entries.containsKey(key)) {
			entry = entries.get(key);
			if (entry.getBitmap() != null) {
				entry.retain();
				BitmapResult result = new BitmapResult();
				result.bitmap = entry.bitmap;
				result.key = key;
				
				return result;
			}
			
			isExternal = false;
		}
		else {
			// Only matters when the whole-image entry was found released; with no entry,
			// fallbackKey is empty and key is rebuilt after the bounds pass.
			key = fallbackKey;
		}
		
		InputStream in = openAsset(name);
		if (in == null) return null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		if (forceRGB565) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		else {
			int suffixLen = name.lastIndexOf('.');
			String suffix = (suffixLen > -1) ? name.substring(suffixLen + 1) : "";
			
			if (suffix.equalsIgnoreCase("jpg")) {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}
			else {
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			}
		}
		
		// With no entry yet, a bounds-only pass learns the image size so the region can be clipped
		// and its final key known before any pixels are decoded.
		if (entry == null) {
			options.inJustDecodeBounds = true;
			options.outHeight = 0;
			options.outWidth = 0;
			
			decodeStream(in, null, options, name);
			
			if (options.outHeight == 0 || options.outWidth == 0) {
				GameController.logWarning("Error parsing file: " + name);
				closeStream(in);
				return null;
			}
			
			// For example x 60 and width 50 on a 100-pixel-wide image clip width to 40.
			if (x + width > options.outWidth) {
				width = options.outWidth - x;
			}
			
			if (y + height > options.outHeight) {
				height = options.outHeight - y;
			}
			
			key = name + "#" + x + "." + y + "." + width + "." + height;
			isExternal = false;
			
			if (options.outWidth == width && options.outHeight == height && x == 0 && y == 0) {
				key = name;
				isExternal = true;
			}
			
			// The clipped key may already be cached, which avoids a second decode; the stream is
			// closed before returning.
			if (entries.containsKey(key)) {
				entry = entries.get(key);
				if (entry.getBitmap() != null) {
					closeStream(in);
					entry.retain();
					BitmapResult result = new BitmapResult();
					result.bitmap = entry.getBitmap();
					result.key = key;
					return result;
				}
			}
			
		}
		
		Bitmap src = null;
		Bitmap bitmap = null;
		int retryCnt = 0;
		
		// Must be cleared after the bounds pass, or the decode below would return no pixels and be
		// reported as out of memory.
		options.inJustDecodeBounds = false;
		
		// Region path: decode the full image, then cut the region out of it, each step retried
		// like loadBitmap's decode.
		if (!isExternal) {
			while (retryCnt < 4) {
				try {
					src = decodeStream(in, null, options, name);
					retryCnt = 100;
				}
				catch (OutOfMemoryError e) {
					retryCnt++;
					GameController.logMessage("decodeStream OOM1");
					GameController.collectGarbage();
					
					if (retryCnt > 2) {
						AesCipher.handleOutOfMemory("", new byte[]{}, 3);
					}
					
					long sleepTime = retryCnt * 50 + 400l;
					
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e1) {
						GameController.logError(e1);
					}
				}
			}
			
			if (src == null) {
				closeStream(in);
				throw new OutOfMemoryError();
			}
			
			if (src != null) {
				retryCnt = 0;
				
				while (retryCnt < 4) {
					try {
						// If all four crop attempts fail, bitmap stays null and the method logs
						// and returns null instead of throwing.
						bitmap = Bitmap.createBitmap(src, x, y, width, height);
						retryCnt = 100;
					}
					catch (OutOfMemoryError e) {
						retryCnt++;
						GameController.logMessage("createBitmap OOM2");
						GameController.collectGarbage();
						
						if (retryCnt > 2) {
							AesCipher.handleOutOfMemory("", new byte[]{}, 3);
						}
						
						long sleepTime = retryCnt * 50 + 400l;
						
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e1) {
							GameController.logError(e1);
						}
					}
				}
				
				// Unlike loadBitmap, a copy is made only when the result is not already RGB_565.
				if (bitmap != null && forceRGB565 && !bitmap.getConfig().equals(Bitmap.Config.RGB_565)) {
					bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
				}
			}
		}
		else {
			while (retryCnt < 4) {
				try {
					src = decodeStream(in, null, options, name);
					retryCnt = 1000;
				}
				catch (OutOfMemoryError e) {
					retryCnt++;
					GameController.logMessage("decodeStream OOM3");
					GameController.collectGarbage();
					
					if (retryCnt > 2) {
						AesCipher.handleOutOfMemory("", new byte[]{}, 3);
					}
					
					long sleepTime = retryCnt * 50 + 400l;
					
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e1) {
						GameController.logError(e1);
					}
				}
			}
			
			if (src == null) {
				closeStream(in);
				throw new OutOfMemoryError();
			}
			
			if (src != null && forceRGB565 && !src.getConfig().equals(Bitmap.Config.RGB_565)) {
				src = src.copy(Bitmap.Config.RGB_565, false);
			}
			
			bitmap = src;
		}
		
		noteSize(width, height);
		
		try {
			in.close();
		}
		catch (IOException e) {
		}
		
		// An existing entry is refilled with its count set to 1; otherwise a new entry records x
		// and y as offsets, which are 0 for a whole image stored under the plain name.
		if (bitmap != null) {
			if (entry != null) {
				entry.replaceBitmap(bitmap);
				entry.reset();
				entry.retain();
			}
			else {
				entry = new BitmapEntry(bitmap, x, y);
				entries.put(key, entry);
			}
			
			BitmapResult result = new BitmapResult();
			result.bitmap = entry.getBitmap();
			result.key = key;

			return result;
		}

		GameController.logWarning("Error parsing file: " + name);
		return null;
	}
	
	/**
	 * Cache slot holding a bitmap, the size it had when constructed, and the crop offsets; size
	 * and offsets outlive the bitmap, which release drops when the count reaches zero.
	 */
	private static class BitmapEntry extends RefCounted
	{
		private Bitmap bitmap = null;
		private int width = 0;
		private int height = 0;
		private int offsetX = 0;
		private int offsetY = 0;
		
		@Override
		public void release()
		{
			super.release();
			
			// Only the reference is cleared; the entry stays in the cache, so a later load refills
			// it.
			if (getRefCount() == 0) {
				if (bitmap != null) {
					replaceBitmap(null);
				}
			}
		}
		
		public Bitmap getBitmap()
		{
			return bitmap;
		}
		
		public int getHeight()
		{
			return height;
		}
		
		public int getWidth()
		{
			return width;
		}
		
		public int getOffsetX()
		{
			return offsetX;
		}
		
		public int getOffsetY()
		{
			return offsetY;
		}
		
		private void setBitmap(Bitmap bitmap, int offsetX, int offsetY)
		{
			this.bitmap = bitmap;
			if (bitmap != null) {
				this.width = bitmap.getWidth();
				this.height = bitmap.getHeight();
			}
			
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
		
		public BitmapEntry(Bitmap bitmap)
		{
			setBitmap(bitmap, 0, 0);
		}
		
		public BitmapEntry(Bitmap bitmap, int offsetX, int offsetY)
		{
			setBitmap(bitmap, offsetX, offsetY);
		}
		
		/**
		 * Changes only the bitmap reference; width, height and offsets keep their values.
		 */
		public void replaceBitmap(Bitmap bitmap)
		{
			if (bitmap != null) {
				this.bitmap = bitmap;
			}
			else {
				this.bitmap = null;
			}
		}
	}
	
	/**
	 * Counts references: construction counts the creator as 1, retain and release add and subtract
	 * one, and reset sets 0, which this file always follows with retain.
	 */
	private static class RefCounted
	{
		protected int refCount = 0;
		
		public RefCounted()
		{
			refCount = 1;
		}
		
		public void retain()
		{
			refCount++;
		}
		
		public int getRefCount()
		{
			return refCount;
		}
		
		public void release()
		{
			refCount--;
		}
		
		public void reset()
		{
			refCount = 0;
		}
	}
}
