/*
 * Adds client identification headers to every request before passing it on. These are a
 * millisecond timestamp as X-Instance-Id, a device id, the configured User-Agent, and the account
 * name as X-User-Id when an account is given.
 */
package lv.inbox.v2.rest.retrofit

import android.accounts.Account
import android.content.Context
import java.io.IOException
import lv.inbox.mailapp.util.AndroidUtils
import lv.inbox.mailapp.util.AppConf
import okhttp3.Interceptor
import okhttp3.Response

class BaseHeaderInterceptor(
        private val context: Context,
        private val account: Account?) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequestBuilder = chain.request().newBuilder()
        newRequestBuilder.addHeader("X-Instance-Id", System.currentTimeMillis().toString())
        newRequestBuilder.addHeader("X-Client-Id", AndroidUtils.getId(context))
        // addHeader appends rather than replaces. Without this removal the request would carry two
        // User-Agent values.
        newRequestBuilder.removeHeader("User-Agent")
        newRequestBuilder.addHeader("User-Agent", AppConf.get(context).ua)
        account?.name?.let {
            newRequestBuilder.addHeader("X-User-Id", it)
        }

        return chain.proceed(newRequestBuilder.build())
    }
}
