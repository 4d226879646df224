/*
 * Turns a file or content URI from a share or picker into a usable file path or, failing that, a
 * name. File URIs give their path directly; content URIs are asked for a data column and then a
 * display name through the content resolver, and any URI falls back to its last path segment or
 * its full text. It never returns null for a URI that has a string form.
 */
package lv.inbox.mailapp.activity.outbox.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

/**
 * Resolves a shared or picked URI to a file path, or at least to a file name.
 */
public class MediaContentResolver {

    /**
     * A file URI gives its path. A content URI gives the file path the provider reports, else
     * its display name, else its last path segment.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // The data column can hold a full file path; many providers do not fill it, hence the
            // fallback.
            String path = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
            if (path == null) {
                // A display name is only a file name, not a path, so callers can get a bare name
                // from here.
                path = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
            }
            if (path != null) {
                return path;
            }
        }
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : uri.toString();
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        // The cursor is closed when the block ends; a null cursor from the provider is skipped
        // safely by try-with-resources.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex returns -1 for a column the cursor lacks, which is mapped to
                // null.
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // The provider does not know the column.
        }
        // Reached on an empty cursor, a null cursor or a provider exception; all mean the column
        // gave no value.
        return null;
    }
}
