/*
 * Declares the Retrofit calls for the mailbox API, addressed by user id and folder path segments.
 * It lists and syncs folders, fetches message lists, single messages and raw EML, changes flags,
 * and moves, deletes and purges messages. It also creates, renames and deletes folders. Calls that
 * read something return a nullable model, while calls run only for their effect return a Response,
 * so the caller reads the HTTP status from it. FolderSync calls folders with its force flag as
 * invalidateCache.
 */
package lv.inbox.v2.rest

import java.io.File

import lv.inbox.mailapp.rest.model.Folder
import lv.inbox.mailapp.rest.model.FolderDelta
import lv.inbox.mailapp.rest.model.MailboxInfo
import lv.inbox.mailapp.rest.model.Message
import lv.inbox.mailapp.rest.model.MessageList
import lv.inbox.mailapp.rest.model.MessagesMove
import lv.inbox.mailapp.rest.model.MsgUIDSet
import lv.inbox.mailapp.rest.model.MultipleMessageUpdate
import lv.inbox.mailapp.rest.model.PurgeBatch
import lv.inbox.mailapp.rest.model.Unsubscribe

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface MapiService {

    /**
     * Returns the folder's message UIDs as an MsgUIDSet. Posting that same type to this path
     * through messagesByMsgUIDs fetches those messages, so the two calls share one path and differ
     * only in method.
     */
    @GET("/mailbox/{userId}/folders/{folder}/msguids")
    suspend fun uidsByFolder(@Path("userId") userId: String,
                             @Path("folder") folder: String): MsgUIDSet?

    /**
     * The client sends back the highestmodseq and uidvalidity it last stored, and the server
     * answers with a FolderDelta of changes since then.
     */
    @GET("/mailbox/{userid}/folders/{folder}/_qsync")
    suspend fun qsync(@Path("userid") userId: String,
                      @Path("folder") folder: String, @Query("highestmodseq") highestModSeq: Long,
                      @Query("uidvalidity") uidValidity: Long): FolderDelta?

    /**
     * query is marked encoded, so Retrofit sends it as is and the caller must percent-encode it
     * first.
     */
    @GET("/mailbox/{userId}/folders/{folder}/messages")
    suspend fun searchFolder(@Path("userId") user: String, @Path("folder") folder: String, @Query("limit") limit: Int, @Query(value = "query", encoded = true) query: String): MessageList?


    /**
     * Posts the UID set in the body rather than the query string, so long UID lists fit in one
     * request.
     */
    @POST("/mailbox/{userId}/folders/{folder}/msguids")
    suspend fun messagesByMsgUIDs(@Path("userId") userId: String,
                                  @Path("folder") folder: String, @Body msguids: MsgUIDSet): MessageList?

    @GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}")
    suspend fun message(@Path("userId") userId: String,
                        @Path("folder") folder: String, @Path(value = "msguid") msguid: Long, @Query("txttype")
                        textType: String, @Query("peek") peek: Boolean, @Query("remote_images") remoteImages: Boolean, @Query("maxlen") maxLength: Long): Message?


    /**
     * Shares its path with messageEml. The return type alone decides whether the raw message
     * arrives as a File or a String.
     */
    @GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}/raw")
    suspend fun messageEmlAsByteStream(@Path("userId") userId: String, @Path("folder") folder: String, @Path(value = "msguid") msguid: Long): File?

    @GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}/raw")
    suspend fun messageEml(@Path("userId") userId: String, @Path("folder") folder: String, @Path(value = "msguid") msguid: Long): String?


    /**
     * Shares its PUT path with renameFolder. Sending no body creates the folder, while a
     * FolderUpdate body renames it.
     */
    @PUT("/mailbox/{userId}/folders/{folder}")
    suspend fun createFolder(@Path("userId") userId: String,
                             @Path("folder") folder: String): Response<Unit>

    /**
     * The folder path segment names the existing folder, and the FolderUpdate body carries the
     * change. Because the return type is a Response, a non-2xx reply comes back as a status code
     * on the Response instead of being thrown as an HttpException.
     */
    @PUT("/mailbox/{userId}/folders/{folder}")
    suspend fun renameFolder(@Path("userId") userId: String,
                             @Path("folder") folder: String, @Body folderUpdate: Folder.FolderUpdate): Response<Unit>

    /**
     * Deleting uses the same path as create and rename; the three are told apart only by the HTTP
     * method and whether a body is sent.
     */
    @DELETE("/mailbox/{userId}/folders/{folder}")
    suspend fun deleteFolder(@Path("userId") userId: String,
                             @Path("folder") folder: String): Response<Unit>

    /**
     * Posts several PurgeBatch entries in one request to a path that names no user or folder.
     */
    @POST("/mailbox/batch")
    suspend fun purgeMessages(@Body batches: Array<PurgeBatch>): Response<Unit>

    /**
     * The access token travels in the query string rather than in a header.
     */
    @GET("/mailbox/{userId}/info")
    suspend fun mailboxInfo(@Path("userId") userId: String, @Query("access_token") accessToken: String): MailboxInfo?

    /**
     * invalidateCache asks the server to rebuild the folder list before answering.
     */
    @GET("/mailbox/{userId}/folders")
    suspend fun folders(@Path("userId") userId: String, @Query("invalidateCache") invalidateCache: Boolean): Array<Folder>?

    @GET("/mailbox/{userId}/folders/{folder}")
    suspend fun folderInfo(@Path("userId") userId: String,
                           @Path("folder") folder: String): Folder?

    @PUT("/mailbox/{userId}/folders/{folder}/messages")
    suspend fun updateMessageFlags(@Path("userId") userId: String,
                                   @Path("folder") folder: String,
                                   @Body update: MultipleMessageUpdate): Response<Unit>

    /**
     * msguids is a single query string, so the caller decides how to join several UIDs into it.
     */
    @DELETE("/mailbox/{userId}/folders/{folder}/messages")
    suspend fun deleteMessages(@Path("userId") userId: String,
                               @Path("folder") folder: String, @Query("msguids")
                               msguids: String): Response<Unit>

    /**
     * The source folder is taken from the path, while the MessagesMove body describes the move.
     * The Response return lets the caller check the status before updating its stored state.
     */
    @POST("/mailbox/{userId}/folders/{folder}/messages/_move")
    suspend fun moveMessages(@Path("userId") userId: String,
                             @Path("folder") folder: String, @Body move: MessagesMove): Response<Unit>

    /**
     * Returns Response<Void> rather than Response<Unit> like the other calls here.
     */
    @DELETE("/mailbox/{userId}/folders/{folder}/_recent")
    suspend fun clearRecent(@Path("userId") userId: String,
                            @Path("folder") folder: String): Response<Void>

    /**
     * The spam, purge, unsubscribe and block calls use the /v2 path prefix, unlike the calls
     * above.
     */
    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/notSpam")
    suspend fun notSpam(@Path("userId") userId: String,
                        @Path("folder") folder: String, @Path(value = "msguid") msguid: Long): Response<Unit>

    /**
     * reportSpam and notSpam post to sibling paths under the same message and differ only in their
     * last segment. Neither of them declares a body.
     */
    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/report")
    suspend fun reportSpam(@Path("userId") userId: String,
                           @Path("folder") folder: String, @Path(value = "msguid") msguid: Long): Response<Unit>


    /**
     * Purges the whole folder in one call, unlike purgeMessages, which sends a batch of entries to
     * a path that names no user or folder.
     */
    @POST("/v2/mailbox/{userId}/folders/{folder}/purge")
    suspend fun purgeFolder(@Path("userId") userId: String,
                            @Path("folder") folder: String): Response<Unit>

    /**
     * The only /v2 call that parses a model from its reply, an Unsubscribe or null; the other /v2
     * calls return only a Response.
     */
    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/unsubscribe")
    suspend fun unsubscribe(@Path("userId") userId: String,
                            @Path("folder") folder: String, @Path(value = "msguid") msguid: Long): Unsubscribe?

    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/blockSender")
    suspend fun blockSender(@Path("userId") userId: String,
                            @Path("folder") folder: String, @Path(value = "msguid") msguid: Long): Response<Unit>


}
