/*
 * Wraps a local file or content URI as a mail compose attachment that holds an open input stream.
 * uriToAttachment reads the name, size and MIME type for a "content" or "file" URI and emits one
 * adapter, or emits an error. The stream is transient, so after the object is serialized and
 * restored, update(Context) must run before in() returns a usable stream. update reopens the
 * stream from the stored URI string, and setUri changes which source it reopens.
 */
package lv.inbox.mailapp.rest.model;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;

import rx.Observable;

import timber.log.Timber;

public class IsFileComposeAttachmentAdapter implements ComposeAttachment, Serializable {

    private static final String TAG = "IsFileComposeAttachmentAdapter";


    /**
     * Not serialized, so this is null after deserialization until update assigns a new stream.
     */
    private transient InputStream in;

    private final String name;
    private final long length;
    private final String mime;
    /**
     * Kept as a String rather than a Uri so the serialized state is plain text. It is not final
     * because setUri replaces it.
     */
    private String uri;

    public IsFileComposeAttachmentAdapter(InputStream is, String name, long length, String mime, Uri uri) {
        this.in = is;
        this.name = name;
        this.length = length;
        this.mime = mime;
        this.uri = uri.toString();
    }

    @Override
    public Uri getUri() {
        return Uri.parse(uri);
    }

    @Override
    public String getHref() {
        return getUri().getPath();
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isRef() {
        return false;
    }

    @Override
    public String getName() {
        // Newlines and semicolons are removed on every read, e.g. "a;b\n.txt" becomes "ab.txt";
        // the stored name is unchanged.
        return name.replace("\n","").replace(";","");
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getMime() {
        return mime;
    }

    @Override
    public long getMsguid() {
       return -1;
    }

    @Override
    public String getFolder() {
        return null;
    }

    @Override
    public long getSize() {
        return length;
    }

    @Override
    public long mimeSize() {
        // The plain size plus 37 percent, truncated by the cast, e.g. 1000 bytes gives 1000 + 370
        // = 1370 and 10 bytes gives 10 + 3 = 13.
        return length + (long)(length * .37);
    }

    @Override
    public InputStream in() {
        return in;
    }

    @Override
    public void update(Context ctx) {
        Timber.tag(TAG).d("--------------___> UPDATEING ATTACHMENT!!!!!!");

        try {
            Uri uri = getUri();
            Timber.tag(TAG).d("Attachment URI: " + uri.toString());
            // A string starting with "/" is a bare path with no scheme. uriToAttachment stores
            // "file" sources in this form.
            if (uri.toString().startsWith("/")) {
                in = new FileInputStream(new File(uri.toString()));
            } else if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                String url = uri.toString();
                in = new FileInputStream(new File(url.substring(7, url.length())));
            } else if (uri.getScheme().equals("content")) {
                in = ctx.getContentResolver().openInputStream(uri);
            } else {
                // An unknown scheme is only logged: in keeps its previous value, which is null
                // after deserialization, and no exception is thrown.
                Timber.tag(TAG).e("UNKNOWN URI: " + getUri().getPath());
            }
            Timber.tag(TAG).d("Attachment update successfull: " + in);
        } catch (Exception ex) {
            // A file that cannot be reopened fails the caller, so the mail is not sent without it.
            Timber.tag(TAG).e(ex, ex.getMessage());
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void setUri(Uri uri) {
        this.uri = uri.toString();
    }

    /**
     * Looks up the lowercased extension of the path, e.g. "Report.PDF" gives "pdf" and then
     * "application/pdf". When no type is found, it falls back to "application/octet-stream".
     */
    public static String getMimeTypeOfFile(File file) {
        String type = null;
        String url = file.getPath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension.toLowerCase());
        }
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * The work runs when the Observable is subscribed to. A URI with no scheme throws in the
     * scheme check, and the catch turns that into onError. Each path then ends with onCompleted.
     */
    public static Observable<ComposeAttachment> uriToAttachment(Context ctx, Uri uri) {
        return Observable.create(subscriber -> {
            Timber.tag("ComposeAttachment").d("ATTACH URI: " + uri);
            try {
                if (uri.getScheme().equals("content")) {
                    String name = null;
                    long size = -1;
                    Cursor cursor = ctx.getContentResolver().query(uri, new String[]{
                            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
                    }, null, null, null);
                    try {
                        // An empty or null cursor leaves name null and size at -1. The finally
                        // block closes the cursor even if reading a column throws.
                        if (cursor != null && cursor.moveToFirst()) {
                            name = cursor.getString(0);
                            size = cursor.getInt(1);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                    if (name == null) {
                        // The last path segment is the fallback when the provider gives no display
                        // name.
                        name = uri.getLastPathSegment();
                    }

                    try {
                        // The descriptor length replaces the cursor size when the descriptor
                        // opens. If opening fails, the error is only logged and the cursor value,
                        // or -1, is kept.
                        AssetFileDescriptor afd = ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
                        size = afd.getLength();
                        afd.close();

                    } catch (Exception e) {
                        Timber.tag("ComposeAttachment").e(e, e.getMessage());
                    }

                    InputStream is = ctx.getContentResolver().openInputStream(uri);
                    String mime = ctx.getContentResolver().getType(uri);
                    Timber.tag("ComposeAttachment").d("IsFileComposeAttachmentAdapter(is, "+ name +", " + size + ", " + mime + ", " + uri + ")");
                    subscriber.onNext(new IsFileComposeAttachmentAdapter(is, name, size, mime, uri));
                } else if (uri.getScheme().equals("file")) {
                    String path = uri.getPath();
                    File file = new File(path);
                    Timber.tag("ComposeAttachment").d("IsFileComposeAttachmentAdapter(is, "+ file.getName() +", " + file.length() + ", " + getMimeTypeOfFile(file) + ", " + Uri.parse(path) + ")");
                    // The stored URI is the bare path from Uri.parse(path), with no "file" scheme,
                    // so a later update takes the "/" branch.
                    subscriber.onNext(new IsFileComposeAttachmentAdapter(new FileInputStream(file), file.getName(), file.length(), getMimeTypeOfFile(file), Uri.parse(path)));
                }else {
                    subscriber.onError(new Exception("Invalid schema recieved: " + uri.getScheme()));
                }

            } catch (Exception e) {
                subscriber.onError(e);
            }
            subscriber.onCompleted();
        });
    }
}
