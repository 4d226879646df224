package lv.inbox.v2.rest;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import lv.inbox.mailapp.rest.model.AdsBanner;
import lv.inbox.v2.promotion.data.PromotionListResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface AdsBannerService {

  /**
   * Shares its path with promotionList; the two differ only in their query parameters and in the
   * response type the body is parsed into.
   */
  @GET("/emiter/bx_appl.js")
  @Nullable
  Object getBannerInfo(@NotNull @Query("id") String id, @NotNull @Query("consumer") String consumer,
                       @NotNull @Query("lang") String lang, @NotNull @Query("age") String age,
                       @NotNull @Query("gender") String gender, @NotNull @Query("uid") String uid,
                       @NotNull @Query("did") String did, @NotNull @Query("g") String group,
                       @NotNull Continuation<? super AdsBanner> $completion);

  @GET("/emiter/bx_appl.js")
  @Nullable
  Object promotionList(@NotNull @Query("id") String id, @NotNull @Query("consumer") String consumer,
                       @NotNull @Query("lang") String lang, @NotNull Continuation<? super PromotionListResponse> $completion);

  @GET
  @Nullable
  Object impressionCall(@Nullable @Url String url, @NotNull Continuation<? super Unit> $completion);
}
