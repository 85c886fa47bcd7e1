package com.pelvotix.diamonddash;

import java.nio.charset.StandardCharsets;

/**
 * Text conversions for strings that cross between Java, the web services and native code.
 */
public class StringConvert {

	/**
	 * Re-reads UTF-8 bytes that were decoded as ISO-8859-1, e.g. "JÃ¶rg" becomes "Jörg". Characters
	 * outside ISO-8859-1 cannot have come from such a decoding, so such a string is returned as it is.
	 */
	public static String ISO8859_1toUTF8(String text) {
		if (text == null || !StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)) {
			return text;
		}
		return new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	/**
	 * Writes every character outside ASCII as its UTF-16 code unit escape (\\uXXXX), so JSON text
	 * reaches native code in plain ASCII, e.g. "Jörg" becomes "J\\u00f6rg".
	 */
	public static String UTF8toUTF16(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x80) {
				result.append(c);
			} else {
				result.append(String.format("\\u%04x", (int) c));
			}
		}
		return result.toString();
	}
}
