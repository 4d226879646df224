/*
 * Builds Retrofit service proxies for a base URL on an OkHttp client whose interceptors run in
 * order: base headers, authentication, then logging. One logging interceptor is shared by every
 * client built here, so its level is global. Each build call makes a new client and Retrofit
 * instance.
 */
package lv.inbox.v2.rest

import android.content.Context
import lv.inbox.auth.AuthenticationHelper
import lv.inbox.mailapp.MailAppModule
import lv.inbox.v2.rest.retrofit.AuthenticatedInterceptor
import lv.inbox.v2.rest.retrofit.BaseHeaderInterceptor
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class ServiceBuilder(
    val baseUrl: String,
    val userAuthentication: UserAuthentication?,
    val authenticationHelper: AuthenticationHelper,
    val context: Context
) {

    companion object {
        val log: Timber.Tree = Timber.tag("ServiceBuilder")
        val logger: HttpLoggingInterceptor.Logger = HttpLoggingInterceptor.Logger { message -> log.d(message) }
        val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor(logger)

        fun okBuilder(context: Context, interceptors: List<Interceptor>): OkHttpClient.Builder {
            loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

            val builder = MailAppModule.okHttpClientBuilder()

            for (i in interceptors) {
                builder.addInterceptor(i)
            }

            // Added last, so it records requests after the header and auth interceptors have
            // changed them.
            builder.addInterceptor(loggingInterceptor)
            return builder
        }
    }

    interface Factory {
        fun create(baseUrl: String, userAuthentication: UserAuthentication?): ServiceBuilder
    }

    fun <T> build(clazz: Class<T>): T {
        loggingInterceptor.level = HttpLoggingInterceptor.Level.NONE

        // A null userAuthentication passes a null account to the header interceptor and null to
        // the auth interceptor.
        val okHttpClient = okBuilder(
            context,
            listOf(
                BaseHeaderInterceptor(context, userAuthentication?.account),
                AuthenticatedInterceptor(authenticationHelper, userAuthentication)
            )
        ).build()

        // Gson maps JSON bodies to and from the types used in clazz's methods.
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(clazz)
    }
}
