/*
 * Declares the mail calls as Kotlin suspend functions seen from Java: each takes a Continuation
 * and returns an Object, which is either the result or a suspension marker. The result is a
 * Retrofit Response with no body.
 */
package lv.inbox.v2.rest;

import android.accounts.Account;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import retrofit2.Response;
import retrofit2.http.Part;

public interface MailerService {
    @Nullable
    Object send(@NotNull @Part("body") RequestBody body, @NotNull Continuation<? super Response<Unit>> completion);

    @Nullable
    Object saveDraft(@NotNull RequestBody body,
                     @NotNull String folderName,
                     @NotNull Continuation<? super Response<Unit>> completion);

    /**
     * Builds a MailerService for a given Android account.
     */
    public interface Factory {

        @NotNull
        MailerService create(@NotNull Account account);
    }
}
