/*
 * Wraps MailApiService.message with a file cache: each request maps to one file in the app's cache
 * directory. The file is read back with Gson when present and written after a server answer.
 * Factory gives one instance per account.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;
import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.util.StringUtils;
import rx.Observable;

/**
 * MailApiService.message with the answer kept as JSON in the cache directory, so a message that
 * was opened once opens again without the server.
 */
public class CachedMessageApiService {

    private final MailApiService service;
    private final Context context;
    private final Gson gson;

    public CachedMessageApiService(MailApiService service, Context context, Gson gson) {
        this.service = service;
        this.context = context;
        this.gson = gson;
    }

    public Observable<Message> message(String user, String folder, long msguid, String textType, boolean peek,
                                       boolean remoteImages, long maxLength) {
        // The key joins every argument except peek and is hashed through StringUtils.sha1Encode.
        // So user, INBOX, 42, html, false, 0 always map to the same file, whether peeked or not.
        File file = new File(context.getCacheDir(), "message." + StringUtils.sha1Encode(
                user + "/" + folder + "/" + msguid + "/" + textType + "/" + remoteImages + "/" + maxLength));
        // defer checks the file again on each subscription, not when message is called.
        return Observable.defer(() -> {
            if (file.exists()) {
                try (Reader in = new FileReader(file)) {
                    return Observable.just(gson.fromJson(in, Message.class));
                } catch (Exception e) {
                    // An unreadable or corrupt file is dropped, and control falls through to the
                    // server call.
                    file.delete();
                }
            }
            return service.message(user, folder, msguid, textType, peek, remoteImages, maxLength)
                    .doOnNext(message -> {
                        // Written for each emitted message. A failed write removes the partial
                        // file so that it is not read next time.
                        try (Writer out = new FileWriter(file)) {
                            gson.toJson(message, out);
                        } catch (IOException e) {
                            file.delete();
                        }
                    });
        });
    }

    public interface Factory {
        CachedMessageApiService create(Account account);
    }
}
