/*
 * Declares, for Retrofit, the per-folder message calls: listing and fetching messages, quick sync,
 * raw and attachment downloads, flag updates, delete, move, purge and spam actions. Each returns a
 * cold Observable, so nothing is sent until it is subscribed.
 */
package lv.inbox.mailapp.rest.retrofit;

import java.io.File;

import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.MailboxInfo;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.model.Unsubscribe;
import lv.inbox.mailapp.rest.model.MessageList;
import lv.inbox.mailapp.rest.model.MessagesMove;
import lv.inbox.mailapp.rest.model.MsgUIDSet;
import lv.inbox.mailapp.rest.model.MultipleMessageUpdate;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;
import rx.Observable;

/**
 * The mail API on the MAPI host, with RxJava; lv.inbox.v2.rest.MapiService holds the same paths
 * as suspend functions.
 */
public interface MailApiService {

    /**
     * The server answers for the owner of the bearer token, whatever userId says.
     */
    @GET("/mailbox/{userId}/info")
    Observable<MailboxInfo> mailboxInfo(@Path("userId") String userId);

    /**
     * Returns every uid of the folder. The ones still needed go to messagesByMsgUIDs on the same
     * path to fetch their envelopes.
     */
    @GET("/mailbox/{userId}/folders/{folder}/msguids")
    Observable<MsgUIDSet> uidsByFolder(@Path("userId") String userId, @Path("folder") String folder);

    /**
     * POST on the uid path, so the uid set travels in the body instead of the URL.
     */
    @POST("/mailbox/{userId}/folders/{folder}/msguids")
    Observable<MessageList> messagesByMsgUIDs(@Path("userId") String userId, @Path("folder") String folder,
                                              @Body MsgUIDSet msguids);

    /**
     * query is the URL-encoded JSON of RestResource.Query.
     */
    @GET("/mailbox/{userId}/folders/{folder}/messages")
    Observable<MessageList> searchFolder(@Path("userId") String userId, @Path("folder") String folder,
                                         @Query("limit") int limit, @Query(value = "query", encoded = true) String query);

    @GET("/mailbox/{userid}/folders/{folder}/_qsync")
    Observable<FolderDelta> qsync(@Path("userid") String userId, @Path("folder") String folder,
                                  @Query("highestmodseq") long highestModSeq, @Query("uidvalidity") long uidValidity);

    /**
     * txttype, peek, remote_images and maxlen choose the form of the answer.
     * CachedMessageApiService keys its file on all of them except peek.
     */
    @GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}")
    Observable<Message> message(@Path("userId") String userId, @Path("folder") String folder,
                                @Path("msguid") long msguid, @Query("txttype") String textType,
                                @Query("peek") boolean peek, @Query("remote_images") boolean remoteImages,
                                @Query("maxlen") long maxLength);

    /**
     * Same raw path as messageEmlAsByteStream, but this one gives the whole source as one String.
     */
    @GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}/raw")
    Observable<String> messageEml(@Path("userId") String userId, @Path("folder") String folder,
                                  @Path("msguid") long msguid);

    /**
     * Needs FileConverterFactory as the converter.
     */
    @GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}/raw")
    Observable<File> messageEmlAsByteStream(@Path("userId") String userId, @Path("folder") String folder,
                                            @Path("msguid") long msguid);

    /**
     * Needs FileConverterFactory as the converter.
     */
    @GET
    Observable<File> getAttachment(@Url String url);

    /**
     * Posts the message itself as the body of a read receipt.
     */
    @POST("/mailbox/{userId}/folders/{folder}/messages/{msguid}/receipt")
    Observable<ResponseBody> receiptRead(@Path("userId") String userId, @Path("folder") String folder,
                                         @Path("msguid") long msguid, @Body Message message);

    /**
     * One PUT changes the flags of several messages of the folder.
     */
    @PUT("/mailbox/{userId}/folders/{folder}/messages")
    Observable<ResponseBody> updateMessageFlags(@Path("userId") String userId, @Path("folder") String folder,
                                                @Body MultipleMessageUpdate update);

    /**
     * msguids are joined with ",".
     */
    @DELETE("/mailbox/{userId}/folders/{folder}/messages")
    Observable<ResponseBody> deleteMessages(@Path("userId") String userId, @Path("folder") String folder,
                                            @Query("msguids") String msguids);

    /**
     * The source folder goes in the path, and the target and uids go in MessagesMove.
     */
    @POST("/mailbox/{userId}/folders/{folder}/messages/_move")
    Observable<ResponseBody> moveMessages(@Path("userId") String userId, @Path("folder") String folder,
                                          @Body MessagesMove move);

    /**
     * Under /v2, unlike the older paths, and it empties the whole folder.
     */
    @POST("/v2/mailbox/{userId}/folders/{folder}/purge")
    Observable<ResponseBody> purgeFolder(@Path("userId") String userId, @Path("folder") String folder);

    /**
     * Clears the recent state of the folder.
     */
    @DELETE("/mailbox/{userId}/folders/{folder}/_recent")
    Observable<ResponseBody> clearRecent(@Path("userId") String userId, @Path("folder") String folder);

    /**
     * notSpam and reportSpam each act on one message by uid.
     */
    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/notSpam")
    Observable<ResponseBody> notSpam(@Path("userId") String userId, @Path("folder") String folder,
                                     @Path("msguid") long msguid);

    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/report")
    Observable<ResponseBody> reportSpam(@Path("userId") String userId, @Path("folder") String folder,
                                        @Path("msguid") long msguid);

    /**
     * The Unsubscribe answer tells whether the request worked.
     */
    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/unsubscribe")
    Observable<Unsubscribe> unsubscribe(@Path("userId") String userId, @Path("folder") String folder,
                                        @Path("msguid") long msguid);
}
