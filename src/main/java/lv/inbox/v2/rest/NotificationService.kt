/*
 * Retrofit calls that switch push off and back on for one folder of this device: the POST names
 * the folder in its body, and the DELETE names it as a path segment.
 */
package lv.inbox.v2.rest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Per-folder push switch of this device, on the MAPI host: a blacklisted folder sends no push.
 */
interface NotificationService {

    /**
     * Both calls return Response, so Retrofit hands a non-2xx status back for the caller to check
     * rather than throwing it.
     */
    @POST("/push/devices/{deviceId}/blacklist")
    suspend fun addToNotificationBlacklist(@Path("deviceId") deviceId: String,
                                           @Body request: BlacklistRequest): Response<Unit>

    @DELETE("/push/devices/{deviceId}/blacklist/{folder}")
    suspend fun blacklistUnlistFolder(@Path("deviceId") deviceId: String,
                                      @Path("folder") folder: String): Response<Unit>

    companion object {
        data class BlacklistRequest(val folder: String)
    }
}
