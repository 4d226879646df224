package lv.inbox.v2.rest;

import java.io.File;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import lv.inbox.mailapp.rest.model.Folder;
import lv.inbox.mailapp.rest.model.FolderDelta;
import lv.inbox.mailapp.rest.model.MailboxInfo;
import lv.inbox.mailapp.rest.model.Message;
import lv.inbox.mailapp.rest.model.MessageList;
import lv.inbox.mailapp.rest.model.MessagesMove;
import lv.inbox.mailapp.rest.model.MsgUIDSet;
import lv.inbox.mailapp.rest.model.MultipleMessageUpdate;
import lv.inbox.mailapp.rest.model.PurgeBatch;
import lv.inbox.mailapp.rest.model.Unsubscribe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MapiService {

    @GET("/mailbox/{userId}/folders/{folder}/msguids")
    @Nullable
    Object uidsByFolder(@NotNull @Path("userId") String userId,
                        @NotNull @Path("folder") String folder, @NotNull Continuation<? super MsgUIDSet> $completion);

    /**
     * The client sends back the highestmodseq and uidvalidity it last stored, and the server
     * answers with a FolderDelta of changes since then.
     */
    @GET("/mailbox/{userid}/folders/{folder}/_qsync")
    @Nullable
    Object qsync(@NotNull @Path("userid") String userId,
                 @NotNull @Path("folder") String folder, @Query("highestmodseq") long highestModSeq,
                 @Query("uidvalidity") long uidValidity, @NotNull Continuation<? super FolderDelta> $completion);

    /**
     * query is marked encoded, so Retrofit sends it as is and the caller must percent-encode it
     * first.
     */
    @GET("/mailbox/{userId}/folders/{folder}/messages")
    @Nullable
    Object searchFolder(@NotNull @Path("userId") String user, @NotNull @Path("folder") String folder, @Query("limit") int limit, @Query(value = "query", encoded = true) @NotNull String query,
                        @NotNull Continuation<? super MessageList> $completion);


    /**
     * Posts the UID set in the body rather than the query string, so long UID lists fit in one
     * request.
     */
    @POST("/mailbox/{userId}/folders/{folder}/msguids")
    @Nullable
    Object messagesByMsgUIDs(@NotNull @Path("userId") String userId,
                             @NotNull @Path("folder") String folder, @Body @NotNull MsgUIDSet msguids,
                             @NotNull Continuation<? super MessageList> $completion);

    @GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}")
    @Nullable
    Object message(@NotNull @Path("userId") String userId,
                   @NotNull @Path("folder") String folder, @Path(value = "msguid") long msguid, @Query("txttype") @NotNull String
                           textType, @Query("peek") boolean peek, @Query("remote_images") boolean remoteImages, @Query("maxlen") long maxLength,
                   @NotNull Continuation<? super Message> $completion);


    /**
     * Shares its path with messageEml. The return type alone decides whether the raw message
     * arrives as a File or a String.
     */
    @GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}/raw")
    @Nullable
    Object messageEmlAsByteStream(@NotNull @Path("userId") String userId, @NotNull @Path("folder") String folder, @Path(value = "msguid") long msguid, @NotNull Continuation<? super File> $completion);

    @GET("/mailbox/{userId}/folders/{folder}/messages/{msguid}/raw")
    @Nullable
    Object messageEml(@NotNull @Path("userId") String userId, @NotNull @Path("folder") String folder, @Path(value = "msguid") long msguid, @NotNull Continuation<? super String> $completion);


    /**
     * Shares its PUT path with renameFolder. Sending no body creates the folder, while a
     * FolderUpdate body renames it.
     */
    @PUT("/mailbox/{userId}/folders/{folder}")
    @Nullable
    Object createFolder(@NotNull @Path("userId") String userId,
                        @NotNull @Path("folder") String folder, @NotNull Continuation<? super Response<Unit>> $completion);

    @PUT("/mailbox/{userId}/folders/{folder}")
    @Nullable
    Object renameFolder(@NotNull @Path("userId") String userId,
                        @NotNull @Path("folder") String folder, @Body @NotNull Folder.FolderUpdate folderUpdate,
                        @NotNull Continuation<? super Response<Unit>> $completion);

    @DELETE("/mailbox/{userId}/folders/{folder}")
    @Nullable
    Object deleteFolder(@NotNull @Path("userId") String userId,
                        @NotNull @Path("folder") String folder, @NotNull Continuation<? super Response<Unit>> $completion);

    /**
     * Posts several PurgeBatch entries in one request to a path that names no user or folder.
     */
    @POST("/mailbox/batch")
    @Nullable
    Object purgeMessages(@Body @NotNull PurgeBatch[] batches, @NotNull Continuation<? super Response<Unit>> $completion);

    /**
     * The access token travels in the query string rather than in a header.
     */
    @GET("/mailbox/{userId}/info")
    @Nullable
    Object mailboxInfo(@NotNull @Path("userId") String userId, @NotNull @Query("access_token") String accessToken, @NotNull Continuation<? super MailboxInfo> $completion);

    /**
     * invalidateCache asks the server to rebuild the folder list before answering.
     */
    @GET("/mailbox/{userId}/folders")
    @Nullable
    Object folders(@NotNull @Path("userId") String userId, @Query("invalidateCache") boolean invalidateCache, @NotNull Continuation<? super Folder[]> $completion);

    @GET("/mailbox/{userId}/folders/{folder}")
    @Nullable
    Object folderInfo(@NotNull @Path("userId") String userId,
                      @NotNull @Path("folder") String folder, @NotNull Continuation<? super Folder> $completion);

    @PUT("/mailbox/{userId}/folders/{folder}/messages")
    @Nullable
    Object updateMessageFlags(@NotNull @Path("userId") String userId,
                              @NotNull @Path("folder") String folder,
                              @Body @NotNull MultipleMessageUpdate update,
                              @NotNull Continuation<? super Response<Unit>> $completion);

    /**
     * msguids is a single query string, so the caller decides how to join several UIDs into it.
     */
    @DELETE("/mailbox/{userId}/folders/{folder}/messages")
    @Nullable
    Object deleteMessages(@NotNull @Path("userId") String userId,
                          @NotNull @Path("folder") String folder, @Query("msguids") @NotNull String
                                  msguids, @NotNull Continuation<? super Response<Unit>> $completion);

    @POST("/mailbox/{userId}/folders/{folder}/messages/_move")
    @Nullable
    Object moveMessages(@NotNull @Path("userId") String userId,
                        @NotNull @Path("folder") String folder, @Body @NotNull MessagesMove move,
                        @NotNull Continuation<? super Response<Unit>> $completion);

    /**
     * Returns Response<Void> rather than Response<Unit> like the other calls here.
     */
    @DELETE("/mailbox/{userId}/folders/{folder}/_recent")
    @Nullable
    Object clearRecent(@NotNull @Path("userId") String userId,
                       @NotNull @Path("folder") String folder, @NotNull Continuation<? super Response<Void>> $completion);

    /**
     * The spam, purge, unsubscribe and block calls use the /v2 path prefix, unlike the calls
     * above.
     */
    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/notSpam")
    @Nullable
    Object notSpam(@NotNull @Path("userId") String userId,
                   @NotNull @Path("folder") String folder, @Path(value = "msguid") long msguid,
                   @NotNull Continuation<? super Response<Unit>> $completion);

    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/report")
    @Nullable
    Object reportSpam(@NotNull @Path("userId") String userId,
                      @NotNull @Path("folder") String folder, @Path(value = "msguid") long msguid,
                      @NotNull Continuation<? super Response<Unit>> $completion);


    @POST("/v2/mailbox/{userId}/folders/{folder}/purge")
    @Nullable
    Object purgeFolder(@NotNull @Path("userId") String userId,
                       @NotNull @Path("folder") String folder, @NotNull Continuation<? super Response<Unit>> $completion);

    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/unsubscribe")
    @Nullable
    Object unsubscribe(@NotNull @Path("userId") String userId,
                       @NotNull @Path("folder") String folder, @Path(value = "msguid") long msguid,
                       @NotNull Continuation<? super Unsubscribe> $completion);

    @POST("/v2/mailbox/{userId}/folders/{folder}/messages/{msguid}/blockSender")
    @Nullable
    Object blockSender(@NotNull @Path("userId") String userId,
                       @NotNull @Path("folder") String folder, @Path(value = "msguid") long msguid,
                       @NotNull Continuation<? super Response<Unit>> $completion);


}
