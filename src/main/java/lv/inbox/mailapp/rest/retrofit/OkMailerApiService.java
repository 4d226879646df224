/*
 * Sends or stores a finished mail over OkHttp. post gets the account's token, builds the send URL
 * through RestResource, wraps the mail as a form part and runs it through execute. execute, shared
 * with OkUriDownloader, adds the app's headers, hands a 401 token back and turns error statuses
 * into exceptions. Work starts only on subscription and blocks on the token and the network, so it
 * must be subscribed off the main thread.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.rest.model.RestResource;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.StringUtils;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import rx.Observable;

/**
 * Posts the mail as the multipart part "body" to RestResource.getSendResource, with the account's
 * token; a draft goes to /message/draft.
 */
public class OkMailerApiService implements MailerApiService {

    private final Account account;
    private final Context context;
    private final AppConf appConf;
    private final OkHttpClient client;
    private final AuthenticationHelper authenticationHelper;

    public OkMailerApiService(Account account, Context context, AppConf appConf, OkHttpClient client,
                              AuthenticationHelper authenticationHelper) {
        this.account = account;
        this.context = context;
        this.appConf = appConf;
        this.client = client;
        this.authenticationHelper = authenticationHelper;
    }

    @Override
    public Observable<ResponseBody> send(RequestBody message) {
        // An empty suffix keeps the send URL as it is.
        return post(message, "");
    }

    /**
     * The same call to /message/draft, with the folder as a parameter.
     */
    @Override
    public Observable<ResponseBody> saveDraft(RequestBody message, String folderName) {
        // The folder name is URL-encoded, so a space or slash in it stays inside one parameter.
        return post(message, "&folder=" + StringUtils.urlencode(folderName));
    }

    private Observable<ResponseBody> post(RequestBody message, String draftFolder) {
        // fromCallable delays the token and the request until subscription, and any exception
        // becomes onError.
        return Observable.fromCallable(() -> {
            String token = authenticationHelper.getAccessTokenBlocking(account);
            // RestResource gets the token along with the account name.
            String url = new RestResource(appConf, account.name, token).getSendResource();
            // A FORM multipart with that single part.
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("body", "message.eml", message)
                    .build();
            // A draft swaps /message/send? for /message/draft? and appends &folder= to the
            // existing query, which needs the send URL to contain that exact text.
            return execute(context, appConf, client, authenticationHelper, account, token, new Request.Builder()
                    .url(draftFolder.isEmpty() ? url : url.replace("/message/send?", "/message/draft?") + draftFolder)
                    .post(body));
        });
    }

    /**
     * Runs the request with the app's headers. A 401 hands the token back to AuthenticationHelper;
     * any error status becomes a retrofit2.HttpException, as the Retrofit services give.
     */
    static ResponseBody execute(Context context, AppConf appConf, OkHttpClient client, AuthenticationHelper authenticationHelper,
                                Account account, String token, Request.Builder request) throws IOException {
        // header() replaces any earlier value of the same name on the builder.
        Response response = client.newCall(request
                .header("User-Agent", appConf.getUA())
                .header("X-Client-Id", AndroidUtils.getId(context))
                .header("X-User-Id", account.name)
                .header("Authorization", "Bearer " + token)
                .build()).execute();
        // Invalidating lets the next getAccessTokenBlocking fetch a new token, but this call still
        // fails below.
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            authenticationHelper.invalidateAccessToken(token);
        }
        if (!response.isSuccessful()) {
            // The error body goes into the exception so that callers can read it.
            throw new HttpException(retrofit2.Response.error(response.body(), response));
        }
        // On success the caller owns the body and must close it.
        return response.body();
    }
}
