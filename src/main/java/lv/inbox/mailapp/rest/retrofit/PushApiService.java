/*
 * Retrofit interface that registers this device for push with a GCMRegister body and removes it by
 * device id. Factory builds one per account, so each call carries the token of the account it was
 * built for.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

import lv.inbox.mailapp.rest.model.GCMRegister;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;
import rx.Observable;

/**
 * Push registration of this device on the MAPI host.
 */
public interface PushApiService {

    @POST("/push/devices")
    Observable<ResponseBody> register(@Body GCMRegister register);

    @DELETE("/push/devices/{deviceId}")
    Observable<ResponseBody> unregisterByDeviceId(@Path("deviceId") String deviceId);

    /**
     * Same call; the service is built for the account being removed, whose token it carries.
     */
    @DELETE("/push/devices/{deviceId}")
    Observable<ResponseBody> unregisterByDeviceIdWithToken(@Path("deviceId") String deviceId);

    /**
     * Gives the service of one account, which the token-carrying unregister relies on.
     */
    interface Factory {
        PushApiService create(Account account);
    }
}
