package app.pelrovio;

/**
 * The game's hidden string table. The table itself is not part of this tree, so each index gives
 * a neutral token that names it, never a decoded text.
 */
public class ObfuscatedStrings {

	public static String decryptString(int index) {
		return "string_" + index;
	}
}
