/*
 * Retrofit interface that gets a token by form post and revokes one. requestToken takes the fields
 * that Oauth2RequestParamBuilder builds.
 */
package lv.inbox.mailapp.rest.retrofit;

import java.util.Map;

import lv.inbox.auth.AccessToken;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * OAuth2 token endpoint on the login host (AppConf.getOauthTokenEndPoint).
 */
public interface Oauth2ApiService {

    /**
     * Each map entry is sent as one form field.
     */
    @FormUrlEncoded
    @POST("/oauth2/token")
    Observable<AccessToken> requestToken(@FieldMap Map<String, String> params);

    /**
     * Revokes the bearer token the request carries.
     */
    @DELETE("/oauth2/token")
    Call<ResponseBody> deleteToken();
}
