package lv.inbox.v2.rest;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import lv.inbox.mailapp.dal.profile.AccountProfile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ProfileApiService {

    /**
     * Updates use POST on the same path that read queries with GET.
     */
    @POST("/contacts/profiles")
    @Nullable
    Object update(@Body @NotNull AccountProfile.ProfileData profileData, @NotNull Continuation<? super Response<Unit>> $completion);

    @GET("/contacts/profiles")
    @Nullable
    Object read(@NotNull Continuation<? super AccountProfile.ProfileData> $completion);

    /**
     * Looks up the profile by deviceId instead of by the signed-in account.
     */
    @GET("/contacts/profiles/device/{deviceId}")
    @Nullable
    Object byDeviceId(@Path("deviceId") @NotNull String deviceId, @NotNull Continuation<? super AccountProfile.ProfileData> $completion);
}
