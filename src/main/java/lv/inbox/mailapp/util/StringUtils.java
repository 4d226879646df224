/*
 * Provides static text helpers for URL query values, hashing, file sizes and joining.
 */
package lv.inbox.mailapp.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class StringUtils {

    public static String urlencode(String value) {
        try {
            // Java guarantees UTF-8 support, so the catch should not be reached; note that
            // URLEncoder turns a space into '+', not "%20".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lower-case hex SHA-1 of the UTF-8 bytes; null is hashed as "" (no device id on the host).
     */
    public static String sha1Encode(String value) {
        try {
            // Null and "" produce the same digest.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x formats a negative byte as its unsigned value, so every byte adds exactly
                // two digits and the result is always 40 characters.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 999 gives "999 B", 1536 gives "1.5 KB".
     */
    public static String bytesToHumanReadable(long bytes) {
        // Negative input is also below 1024, so -5 gives "-5 B".
        if (bytes < 1024) {
            return bytes + " B";
        }
        // exp picks the unit: 5000 gives log ratio 1.23, so exp is 1, 5000/1024 is 4.88, and the
        // result is "4.9 KB".
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * Delegates to TextUtils.join, which calls toString on each part.
     */
    public static String join(Iterable<String> parts, String separator) {
        return TextUtils.join(separator, parts);
    }
}
