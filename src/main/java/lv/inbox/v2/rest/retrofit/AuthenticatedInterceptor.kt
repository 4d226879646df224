/*
 * Adds authentication to each outgoing OkHttp request and reacts to rejection. When a
 * UserAuthentication is present, its token goes out as a Bearer Authorization header, and a 401
 * response makes AuthenticationHelper invalidate that same token. Without one, the request passes
 * through unchanged.
 */
package lv.inbox.v2.rest.retrofit

import com.google.firebase.crashlytics.FirebaseCrashlytics
import lv.inbox.auth.AuthenticationHelper
import lv.inbox.mailapp.util.StringUtils
import lv.inbox.v2.rest.UserAuthentication
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

class AuthenticatedInterceptor (
        private val authenticationHelper: AuthenticationHelper,
        private val authentication: UserAuthentication?): Interceptor {

    private val log = Timber.tag(TAG)

    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequestBuilder = chain.request().newBuilder()

        log.d("Intercepted account: ${authentication?.account?.name}")

        authentication?.let {
            newRequestBuilder.addHeader("Authorization", "Bearer ${it.token}")
        }

        // Crashlytics gets only a SHA-1 hash of the account name, never the name itself. The key
        // is still set to an empty string when there is no authentication, so a stale value is
        // overwritten.
        FirebaseCrashlytics.getInstance()
                .setCustomKey("account", authentication?.account?.name?.let { StringUtils.sha1Encode(it) } ?: "")

        val request = newRequestBuilder.build()
        // the token itself is never written to the log
        log.d("$request, with token: ${authentication?.token?.let { "<redacted>" }}")

        val response = chain.proceed(request)

        // unauthorized status code, invalidate current access token
        if (response.code() == 401) {
            // The invalidated token is the one just sent. The 401 response is still returned to
            // the caller unchanged; no retry happens here.
            authentication?.token?.let { authenticationHelper.invalidateAccessToken(it) }
        }

        return response
    }

    companion object {
       const val TAG = "AuthenticatedInterceptor"
    }
}
