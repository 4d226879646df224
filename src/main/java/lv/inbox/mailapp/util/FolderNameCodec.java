/*
 * Decodes IMAP folder names into Java strings for display; there is no encoder here.
 */
package lv.inbox.mailapp.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * IMAP folder names are modified UTF-7 (RFC 3501 5.1.3): "&" starts a run of modified base64 of
 * UTF-16 text, ended by "-"; "&-" is a literal "&".
 */
public class FolderNameCodec {

    public static String decode(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < name.length()) {
            char c = name.charAt(i);
            // A '&' with no '-' anywhere after it is copied as a literal character instead of
            // being decoded.
            int end = name.indexOf('-', i);
            if (c != '&' || end < 0) {
                sb.append(c);
                i++;
            } else if (end == i + 1) {
                sb.append('&');
                i = end + 1;
            } else {
                // Modified base64 writes ',' where standard base64 has '/', and it drops the '='
                // padding. The run is mapped back and padded before decoding, and the bytes are
                // read as big-endian UTF-16.
                byte[] utf16 = Base64.decode(padded(name.substring(i + 1, end).replace(',', '/')), Base64.DEFAULT);
                sb.append(new String(utf16, StandardCharsets.UTF_16BE));
                i = end + 1;
            }
        }
        return sb.toString();
    }

    /**
     * Appends '=' until the length is a multiple of four: "abc" becomes "abc=" and "ab" becomes
     * "ab==".
     */
    private static String padded(String b64) {
        StringBuilder sb = new StringBuilder(b64);
        while (sb.length() % 4 != 0) {
            sb.append('=');
        }
        return sb.toString();
    }
}
