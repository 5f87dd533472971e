/*
 * Turns one path segment into a filename-safe token. For example, "a" becomes "YQ==".
 */
package crypto;

import java.nio.charset.StandardCharsets;

import android.util.Base64;

/**
 * Encodes one segment of a path (a folder or file name) for storage on disk, when PATH_ENCODE is
 * on. The result is the padded, URL-safe Base64 of the segment's UTF-8 bytes, so it never holds a
 * "/" and the same segment always gives the same name.
 */
public abstract class AuthUrlBuilder {

	public static String encodeSegment(String segment) {
		// NO_WRAP keeps a long segment's encoding on one line, with no newline in the name.
		return Base64.encodeToString(segment.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
	}
}
