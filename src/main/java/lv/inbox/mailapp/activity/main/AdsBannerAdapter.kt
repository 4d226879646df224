/*
 * An adapter that shows at most one advertising banner, as a WebView row in a RecyclerView.
 * onCreateViewHolder injects the service and repository fields, and onBindViewHolder needs them.
 * Binding then runs two calls on the IO dispatcher: one fetches a promotion list and stores it in
 * the repository, the other fetches banner details. It then posts the WebView setup to the UI
 * thread. The needToShowAds flag gates both the item count and binding, and is cleared once the
 * fetch finishes. When a page finishes loading, the adapter records the display time in shared
 * preferences and reports impression URLs in separate coroutines.
 */
package lv.inbox.mailapp.activity.main

import android.accounts.Account
import android.accounts.AccountManager
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.recyclerview.widget.RecyclerView
import com.github.dmstocking.optional.java.util.Optional
import javax.inject.Inject
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.R
import lv.inbox.mailapp.rest.model.AdsBanner
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder
import lv.inbox.v2.promotion.PromotionListRepository
import lv.inbox.v2.rest.AdsBannerService

/**
 * needToShowAds is mutable so the adapter can shrink from one row to none after a banner has been
 * fetched.
 */
class AdsBannerAdapter constructor(val context: Context, val adsBannerEndpoint: String, val consumer: String,
                                   val accountManager: AccountManager, val account: Account,
                                   var needToShowAds: Boolean, var serviceBuilderAdsFactory: ServiceBuilder.AdsFactory) :
        RecyclerView.Adapter<AdsBannerAdapter.BannerViewHolder>() {

    /**
     * Stays 0 until a banner page finishes loading, then holds that banner's ttl value.
     */
    var timeToLoadBanner: Long = 0
    internal val TAG = "AdsBannerAdapter"
    /**
     * Used only for impression calls, unlike the service that onBindViewHolder builds for each
     * bind.
     */
    @Inject
    lateinit var adsBannerServiceProvider: AdsBannerService
    @Inject
    lateinit var promotionListRepository : PromotionListRepository

    // Logs failures of the banner coroutines instead of crashing
    private val exceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, throwable: Throwable) {
            throwable.message?.let { Log.e(TAG, it) }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): BannerViewHolder {
        // The lateinit fields are filled here, so a view holder must be created before any bind
        // reaches them.
        MailAppApplication.getComponent(context).inject(this)
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.ads_layout, viewGroup, false)

        return BannerViewHolder(view, viewGroup)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onBindViewHolder(bannerViewHolder: BannerViewHolder, position: Int) {
        if (!needToShowAds)
            return
        // parseBoolean yields false for missing user data, so an account without this key counts
        // as not accepted.
        val isLocationAccepted = java.lang.Boolean.parseBoolean(AccountManager.get(context).getUserData(account, "is_location_accepted"))
        // Without acceptance the literal text "null" is sent rather than the stored value; gender
        // below works the same way.
        val age = if (isLocationAccepted) AccountManager.get(context).getUserData(account, "age") else "null"
        val gender = if (isLocationAccepted) AccountManager.get(context).getUserData(account, "gender") else "null"
        val isLocationAcceptedStr = if (isLocationAccepted) "1" else "0"

        // Built per bind with the WebView's own user agent, so the API requests carry the same
        // agent string as the page load.
        val adsBannerService = serviceBuilderAdsFactory.create(
            adsBannerEndpoint,
            Optional.of(account),
            bannerViewHolder.adsWebView.settings.userAgentString
        ).buildWithCache(AdsBannerService::class.java)

        // If either request throws, the handler only logs it, the rest of this block is skipped
        // and needToShowAds stays true.
        CoroutineScope(Dispatchers.IO).launch(exceptionHandler) {
            promotionListRepository.insert(
                adsBannerService.promotionList(
                    type = "app_promotion",
                    showNames = "5307621f7930a6835",
                    language = AccountManager.get(context).getUserData(account, "language") ?: "en"
                )
            )

            val call: AdsBanner = adsBannerService.getBannerInfo(
                type = "app_top",
                consumer = consumer,
                language = AccountManager.get(context).getUserData(account, "language") ?: "en",
                age = age,
                gender = gender,
                id = AccountManager.get(context).getUserData(account, "id"),
                domainId = AccountManager.get(context).getUserData(account, "domain_id"),
                isLocationAccepted = isLocationAcceptedStr
            )

            // WebView methods must run on the UI thread, so this work is posted to the view rather
            // than done on the IO thread.
            bannerViewHolder.adsWebView.post(object : Runnable {
                override fun run() {
                    // A missing impression URL becomes empty, and bannerImpressionCall ignores
                    // empty URLs.
                    val impressionUrlAppTop = call.app_top.impression ?: ""
                    val impressionSubUrlAppTop = call.app_top.subImpression ?: ""
                    // Same banner already loaded: only report the impressions again
                    if (bannerViewHolder.adsWebView.url == call.app_top.url) {
                        bannerImpressionCall(impressionUrlAppTop)
                        bannerImpressionCall(impressionSubUrlAppTop)
                    } else {
                        // The view stays invisible until onPageFinished makes it visible, so a
                        // half-loaded page is not shown.
                        bannerViewHolder.adsWebView.visibility = View.INVISIBLE
                        bannerViewHolder.adsWebView.removeAllViews()
                        val settings = bannerViewHolder.adsWebView.settings
                        settings.builtInZoomControls = true
                        settings.javaScriptEnabled = true
                        settings.setSupportZoom(true)
                        call.app_top.url?.let { bannerViewHolder.adsWebView.loadUrl(it) }
                        // The scale is a percentage of the screen width: a 1080 px screen and a
                        // banner 360 wide give 300.
                        bannerViewHolder.adsWebView.setInitialScale(getScale(call.app_top.width))
                        val layoutParams = bannerViewHolder.adsWebView.layoutParams
                        // The height keeps the banner's aspect ratio at full screen width: height
                        // 100, width 320 on a 1080 px screen gives 337.
                        layoutParams.height = getBannerWebviewHeight(call)
                        // With no URL nothing was loaded, so the row collapses instead of staying
                        // invisible.
                        if (call.app_top.url == null)
                            bannerViewHolder.adsWebView.visibility = View.GONE
                        bannerViewHolder.adsWebView.webViewClient = object : WebViewClient() {
                            override fun onPageFinished(view: WebView, url: String) {
                                view.visibility = View.VISIBLE
                                setLastTimeToShow()
                                timeToLoadBanner = call.app_top.ttl
                                bannerImpressionCall(impressionUrlAppTop)
                                bannerImpressionCall(impressionSubUrlAppTop)
                            }

                            @Suppress("DEPRECATION")
                            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                                try {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                                } catch (e: ActivityNotFoundException) {
                                    Log.e(TAG, "No app opens banner link $url")
                                }
                                return true
                            }

                            @TargetApi(24)
                            @Suppress("DEPRECATION")
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                                shouldOverrideUrlLoading(view, request?.url.toString())

                            @Suppress("DEPRECATION")
                            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                                Log.e(TAG, "Error ads banner webview show $errorCode")
                            }

                            @TargetApi(24)
                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                Log.e(TAG, "Error ads banner webview show $error")
                            }
                        }
                    }
                }
            })
            // Cleared on the IO thread after the post is queued, so later binds return early and
            // getItemCount reports zero.
            needToShowAds = false
        }
    }

    internal fun setLastTimeToShow() {
        // The same constant names both the preferences file and the key that holds the time of the
        // last display, in milliseconds.
        val sharedPreferences = context.getSharedPreferences(EnvelopeListFragment.ADS_TIME_PREF, Context.MODE_PRIVATE)
        sharedPreferences.edit().putLong(EnvelopeListFragment.ADS_TIME_PREF, System.currentTimeMillis()).apply()
    }

    private fun getScale(bannerWidth: Long): Int {
        val screenWidth = context.resources.displayMetrics.widthPixels.toDouble()
        return (screenWidth / bannerWidth * 100).toInt()
    }

    private fun getBannerWebviewHeight(call: AdsBanner): Int {
        var height = 0
        // A zero width returns height 0 before the division can run.
        if (call.app_top.width == 0L)
            return height
        // The calculation uses integer arithmetic, so the result is truncated; the multiplication
        // happens first to keep precision.
        height = call.app_top.height.toInt() * context.resources.displayMetrics.widthPixels / call.app_top.width.toInt()
        return height
    }

    internal fun bannerImpressionCall(url: String) {
        // Empty URLs come from missing impression fields and are skipped without a network call.
        if (url.isEmpty())
            return
        // Each impression is sent in its own coroutine, so a failure is only logged and does not
        // affect the banner.
        CoroutineScope(Dispatchers.IO).launch(exceptionHandler) {
            adsBannerServiceProvider.impressionCall(url)
        }
    }

    override fun getItemCount(): Int {
        // The adapter has at most one row, and it exists only while a banner is still to be shown.
        return if (needToShowAds) 1 else 0
    }

    class BannerViewHolder(val view: View, viewGroup: ViewGroup?) : RecyclerView.ViewHolder(view) {
        val adsWebView: WebView

        init {
            // The !! throws if the inflated layout lacks the ads_content_view id.
            adsWebView = view.findViewById(R.id.ads_content_view)!!
            // Cookie acceptance is switched on globally through CookieManager, and third-party
            // cookies are allowed for this WebView.
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(adsWebView, true)
        }
    }
}
