/*
 * Contract for sending a finished mail or storing it as a draft. Factory builds one instance per
 * account, so each call goes out for that account.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import rx.Observable;

/**
 * Sends or stores a whole mail, as built by MailerRequestBuilder.
 */
public interface MailerApiService {

    Observable<ResponseBody> send(RequestBody message);

    /**
     * Stores the mail in the named folder of the account instead of sending it.
     */
    Observable<ResponseBody> saveDraft(RequestBody message, String folderName);

    interface Factory {
        MailerApiService create(Account account);
    }
}
