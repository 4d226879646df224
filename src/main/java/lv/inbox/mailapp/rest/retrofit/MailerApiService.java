package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import rx.Observable;

/**
 * Sends a whole mail, as built by MailerRequestBuilder.
 */
public interface MailerApiService {

    Observable<ResponseBody> send(RequestBody message);

    interface Factory {
        MailerApiService create(Account account);
    }
}
