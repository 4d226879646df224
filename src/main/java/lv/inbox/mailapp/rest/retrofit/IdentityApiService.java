/*
 * Retrofit interface for the account's sender identities, which come as one Alias, and for the
 * text of a signature by id.
 */
package lv.inbox.mailapp.rest.retrofit;

import lv.inbox.mailapp.rest.model.Alias;
import lv.inbox.mailapp.rest.model.Signature;
import retrofit2.http.GET;
import retrofit2.http.Path;
import rx.Observable;

/**
 * The account's sender identities and signatures, on the login host.
 */
public interface IdentityApiService {

    @GET("/api/pub/user/identities")
    Observable<Alias> readAlias();

    /**
     * id goes into the path, e.g. 3 gives /api/pub/user/signatures/3.
     */
    @GET("/api/pub/user/signatures/{id}")
    Observable<Signature> signatureById(@Path("id") int id);
}
