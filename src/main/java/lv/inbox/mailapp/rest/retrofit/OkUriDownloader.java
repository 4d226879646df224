/*
 * Downloads a URL to a file for one account. The token and headers come through
 * OkMailerApiService.execute, the body goes to a .part file beside the target, and a rename puts
 * it in place. Work runs blocking on subscription, and errors reach onError.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.util.AppConf;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import rx.Observable;

/**
 * Downloads with the account's token through OkHttp; the file is replaced only once the whole body
 * has arrived.
 */
public class OkUriDownloader implements UriDownloader {

    private final Account account;
    private final Context context;
    private final AppConf appConf;
    private final OkHttpClient client;
    private final AuthenticationHelper authenticationHelper;

    public OkUriDownloader(Account account, Context context, AppConf appConf, OkHttpClient client,
                           AuthenticationHelper authenticationHelper) {
        this.account = account;
        this.context = context;
        this.appConf = appConf;
        this.client = client;
        this.authenticationHelper = authenticationHelper;
    }

    @Override
    public Observable<File> download(String url, File target, boolean overwrite) {
        return Observable.fromCallable(() -> {
            // An existing file is returned with no token fetch or network call unless overwrite is
            // set.
            if (target.exists() && !overwrite) {
                return target;
            }
            // Writing to target.part keeps a half-downloaded body from ever appearing at target,
            // e.g. a.jpg fills a.jpg.part first.
            File part = new File(target.getPath() + ".part");
            String token = authenticationHelper.getAccessTokenBlocking(account);
            // The body, its stream and the file stream are all closed after the copy, even when it
            // fails.
            try (ResponseBody body = OkMailerApiService.execute(context, appConf, client, authenticationHelper, account, token,
                    new Request.Builder().url(url).get());
                 InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end, which ends the loop.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            // A failed rename deletes the .part file and raises an IOException.
            if (!part.renameTo(target)) {
                part.delete();
                throw new java.io.IOException("Cannot write " + target);
            }
            return target;
        });
    }
}
