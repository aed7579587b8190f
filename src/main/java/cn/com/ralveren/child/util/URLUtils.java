/*
 * Builds query URLs from alternating keys and values.
 */
package cn.com.ralveren.child.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLUtils {

	/**
	 * base?k=v&k=v..., each value URL-encoded as UTF-8.
	 */
	public static String url(String base, String... keyValues) {
		StringBuilder builder = new StringBuilder(base);
		// A trailing key without a value is dropped. Keys are not encoded, and a null value is
		// written as "null". For example, url("/a", "k", "v w") gives "/a?k=v+w".
		for (int i = 0; i + 1 < keyValues.length; i = i + 2) {
			builder.append(i == 0 && base.indexOf('?') == -1 ? '?' : '&').append(keyValues[i]).append('=');
			try {
				builder.append(URLEncoder.encode(String.valueOf(keyValues[i + 1]), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				builder.append(keyValues[i + 1]);
			}
		}
		return builder.toString();
	}
}
