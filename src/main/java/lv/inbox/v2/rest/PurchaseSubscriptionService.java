/*
 * Describes a Retrofit call that reports a store subscription purchase to the backend: a
 * form-encoded POST to the create path, resolved against the client's base URL, carrying the
 * purchase token, package, subscription id, user, domain, domain id and language as fields.
 */
package lv.inbox.v2.rest;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface PurchaseSubscriptionService {

    @POST("create")
    @FormUrlEncoded
    @Nullable
    Object purchaseSubscription(
            @NotNull @Field(value = "purchaseToken") String purchaseToken,
            @NotNull @Field(value = "packageName") String packageName,
            @NotNull @Field(value = "subscriptionId") String subscriptionId,
            @NotNull @Field(value = "user") String user,
            @NotNull @Field(value = "domain") String domain,
            @Field(value = "domainId") long domainId,
            @NotNull @Field(value = "language") String language,
            @NotNull Continuation<? super Response<Unit>> $completion
    );
}
