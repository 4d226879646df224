/*
 * Retrofit calls that read and write the account profile as AccountProfile.ProfileData. The two
 * reads return the body directly, so a non-2xx status is thrown to the caller; update returns a
 * Response, so the caller must check its status.
 */
package lv.inbox.v2.rest

import lv.inbox.mailapp.dal.profile.AccountProfile

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ProfileApiService {

    /**
     * Updates use POST on the same path that read queries with GET.
     */
    @POST("/contacts/profiles")
    suspend fun update(@Body profileData: AccountProfile.ProfileData): Response<Unit>

    @GET("/contacts/profiles")
    suspend fun read(): AccountProfile.ProfileData

    /**
     * Looks up the profile by deviceId instead of by the signed-in account.
     */
    @GET("/contacts/profiles/device/{deviceId}")
    suspend fun byDeviceId(@Path("deviceId") deviceId: String): AccountProfile.ProfileData
}
