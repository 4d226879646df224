package lv.inbox.v2.rest;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import lv.inbox.mailapp.sync.contacts.entity.Contact;
import lv.inbox.mailapp.sync.contacts.response.entity.ContactUpdateResponse;
import lv.inbox.mailapp.sync.contacts.response.entity.DeleteResponse;

import okhttp3.ResponseBody;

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

public interface ContactApiService {
  @POST("/contacts")
  @Nullable
  Object add(@Body @NotNull Contact contact, @NotNull Continuation<? super ContactUpdateResponse> $completion);

  /**
   * really=all is fixed in the path, so this call always resets every synced contact on the
   * server.
   */
  @DELETE("/contacts/sync/reset?really=all")
  @Nullable
  Object reset(@NotNull Continuation<? super Response<Unit>> $completion);

  @PUT("/contacts/{remoteName}")
  @Nullable
  Object update(@Path("remoteName") @NotNull String remoteName, @Body @NotNull Contact contact, @NotNull Continuation<? super ContactUpdateResponse> $completion);

  @DELETE("/contacts/{remoteName}")
  @Nullable
  Object delete(@Path("remoteName") @Nullable String remoteName, @NotNull Continuation<? super DeleteResponse> $completion);

  /**
   * The raw body is returned so the caller can parse the incremental sync as a stream, starting
   * after startSeqId.
   */
  @GET("/contacts/v2/sync/qsync")
  @Nullable
  Object syncStream(@Query("startSeqId") long startSeqId, @NotNull Continuation<? super ResponseBody> $completion);

  /**
   * h and w are sent as query parameters; the picture comes back as raw bytes.
   */
  @GET("/contacts/{id}/pic")
  @Nullable
  Object getPic(@Path("id") @Nullable String id, @Query("h") int height, @Query("w") int width, @NotNull Continuation<? super byte[]> $completion);

  /**
   * Full snapshot as a raw stream; inlinePhoto chooses whether photos are embedded in it.
   */
  @GET("/contacts/v2/sync/snapshot")
  @Nullable
  Object snapshotStream(@Query("inlinePhoto") boolean inlinePhoto, @NotNull Continuation<? super ResponseBody> completion);
}
