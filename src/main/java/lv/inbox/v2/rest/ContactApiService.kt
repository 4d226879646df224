/*
 * Declares the Retrofit calls for the contacts server. add, update and delete change single
 * contacts, with update and delete addressing them by their remote name. syncStream and
 * snapshotStream return raw bodies that the caller parses itself, for an incremental sync or a
 * full sync. reset clears the server side, and getPic fetches a picture at a requested size as
 * bytes.
 */
package lv.inbox.v2.rest

import lv.inbox.mailapp.sync.contacts.entity.Contact
import lv.inbox.mailapp.sync.contacts.response.entity.ContactUpdateResponse
import lv.inbox.mailapp.sync.contacts.response.entity.DeleteResponse

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface ContactApiService {
  /**
   * The reply to a new contact is parsed into ContactUpdateResponse, the same type that update
   * returns.
   */
  @POST("/contacts")
  suspend fun add(@Body contact: Contact): ContactUpdateResponse

  /**
   * really=all is fixed in the path, so this call always resets every synced contact on the
   * server.
   */
  @DELETE("/contacts/sync/reset?really=all")
  suspend fun reset(): Response<Unit>

  /**
   * remoteName fills the path segment, so the contact is addressed by its server name rather than
   * by a field in the body.
   */
  @PUT("/contacts/{remoteName}")
  suspend fun update(@Path("remoteName") remoteName: String, @Body contact: Contact): ContactUpdateResponse

  /**
   * Unlike update, this call takes a nullable remoteName and parses its reply into DeleteResponse.
   */
  @DELETE("/contacts/{remoteName}")
  suspend fun delete(@Path("remoteName") remoteName: String?): DeleteResponse

  /**
   * The raw body is returned so the caller can parse the incremental sync as a stream, starting
   * after startSeqId.
   */
  @GET("/contacts/v2/sync/qsync")
  suspend fun syncStream(@Query("startSeqId") startSeqId: Long): ResponseBody

  /**
   * h and w are sent as query parameters; the picture comes back as raw bytes.
   */
  @GET("/contacts/{id}/pic")
  suspend fun getPic(@Path("id") id: String?, @Query("h") height: Int, @Query("w") width: Int): ByteArray

  /**
   * Full snapshot as a raw stream; inlinePhoto chooses whether photos are embedded in it.
   */
  @GET("/contacts/v2/sync/snapshot")
  suspend fun snapshotStream(@Query("inlinePhoto") inlinePhoto: Boolean): ResponseBody
}
