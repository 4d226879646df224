/*
 * Retrofit interface with one call that sends an HTTP DELETE to the contacts sync reset path.
 */
package lv.inbox.mailapp.rest.retrofit;

import okhttp3.ResponseBody;
import retrofit2.http.DELETE;
import rx.Observable;

/**
 * The Rx twin of lv.inbox.v2.rest.ContactApiService.reset.
 */
public interface ContactApiService {

    /**
     * The query string is fixed here, so every call sends it unchanged.
     */
    @DELETE("/contacts/sync/reset?really=all")
    Observable<ResponseBody> reset();
}
