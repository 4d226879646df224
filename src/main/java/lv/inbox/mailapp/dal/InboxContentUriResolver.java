/*
 * Builds content URIs by joining the configured authority with a fixed path. Every public method
 * is a one-line wrapper, so the AppConf given decides which authority the URI names.
 */
package lv.inbox.mailapp.dal;

import android.net.Uri;

import lv.inbox.mailapp.provider.InboxContentProvider;
import lv.inbox.mailapp.util.AppConf;

/**
 * The content URIs served by InboxContentProvider under the authority from AppConf.
 */
public class InboxContentUriResolver {

    private static Uri uri(AppConf appConf, String path) {
        return Uri.parse("content://" + appConf.getContentAuthority() + "/" + path);
    }

    public static Uri getEnvelopeListUri(AppConf appConf) {
        return uri(appConf, "envelope");
    }

    public static Uri getEnvelopeSaveMsgUidsUri(AppConf appConf) {
        return uri(appConf, InboxContentProvider.URI_ENVELOPES_MSGUID_SAVE);
    }

    public static Uri getEnvelopesUpdateUri(AppConf appConf) {
        return uri(appConf, InboxContentProvider.URI_ENVELOPES_UPDATE);
    }

    public static Uri getOutboxUri(AppConf appConf) {
        return uri(appConf, "outbox");
    }

    public static Uri getOpLogUri(AppConf appConf) {
        return uri(appConf, "oplog");
    }
}
