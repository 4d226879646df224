/*
 * Sends mail end to end through OkMailerApiService under Robolectric, against a local server
 * started by LoginTest.start(). start() registers an account in AccountManager and stores a real
 * access token from login(), which posts the login form without following redirects and trades the
 * code from the Location header for a token through Oauth2ApiService. send() builds a message with
 * MailerRequestBuilder and blocks until it is sent. The tests then find the mail through
 * MailApiService, or check how a rejected token fails two sends in a row.
 */
package lv.inbox.mailapp.rest.retrofit

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import javax.mail.inbox.InternetAddress
import lv.inbox.auth.AuthenticationHelper
import lv.inbox.auth.LoginTest
import lv.inbox.mailapp.rest.AuthorizationException
import lv.inbox.mailapp.util.AppConf
import lv.inbox.mailapp.util.Prefs
import lv.inbox.mailapp.util.StringUtils
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import server.StandInServer

/**
 * Sending through the mailer with the account's token from AccountManager, against the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class OkMailerApiServiceTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StandInServer
    private lateinit var appConf: AppConf
    private lateinit var account: Account
    private lateinit var auth: AuthenticationHelper

    @Before
    fun start() {
        // Started before AppConf is built; stop() clears AppConf.SERVER_PROPERTY again so the next
        // test begins clean.
        server = LoginTest.start()
        appConf = AppConf(context)
        account = Account("anna@mail.example", appConf.accountType)
        val am = AccountManager.get(context)
        am.addAccountExplicitly(account, null, null)
        // The token is stored under appConf.accountType, the same type AuthenticationHelper is
        // built with below, and login() makes real network calls during setup.
        am.setAuthToken(account, appConf.accountType, login())
        auth = AuthenticationHelper(context, Prefs(context, appConf), appConf, am)
    }

    @After
    fun stop() {
        System.clearProperty(AppConf.SERVER_PROPERTY)
        server.stop()
    }

    /** The browser's part of the login and the code grant, as the login screen does them. */
    private fun login(): String {
        // Redirects are off so the authorize response's Location header, which carries the code,
        // can be read instead of followed.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        val form = FormBody.Builder().add("username", "anna@mail.example").add("password", "anna-pass").add("state", "s").build()
        // The !! makes setup fail at once if the server answers without a Location header.
        val location = http.newCall(Request.Builder().url(appConf.oauthAuthorizeEndPoint).post(form).build())
            .execute().header("Location")!!
        // substringAfter("code=") keeps everything after the first "code=", so a Location ending
        // in "?code=abc" yields "abc"; toBlocking().first() waits for the single token response.
        return Retrofit.Builder().baseUrl(appConf.loginEndPoint)
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create())
            .build().create(Oauth2ApiService::class.java)
            .requestToken(Oauth2RequestParamBuilder(appConf).accessTokenParamsByCode(location.substringAfter("code=")))
            .toBlocking().first().accessToken
    }

    private fun send(subject: String) {
        val mail = MailerRequestBuilder()
        // The subject is a parameter so each test can look for its own mail by subject.
        mail.prepareMessage("Anna", arrayOf(InternetAddress("janis@mail.example", "Janis")), arrayOf(), arrayOf(),
            subject, "<p>Figures attached.</p>", arrayOf(), arrayOf(InternetAddress("anna@mail.example")))
        // A new service is built per send; toBlocking().first() turns an error into a thrown
        // exception, which the second test catches with runCatching.
        OkMailerApiService(account, context, appConf, OkHttpClient(), auth).send(mail.build()).toBlocking().first()
    }

    @Test
    fun mailSentThroughTheMailerIsFoundInSent() {
        send("Report")

        // The interceptor asks auth for a token on every request and adds it as a Bearer header.
        val mapi = Retrofit.Builder().baseUrl(appConf.mapiEndpoint).client(OkHttpClient.Builder().addInterceptor {
            it.proceed(it.request().newBuilder().addHeader("Authorization", "Bearer " + auth.getAccessTokenBlocking(account)).build())
        }.build()).addCallAdapterFactory(RxJavaCallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create())
            .build().create(MailApiService::class.java)
        // The JSON search is URL-encoded before being passed and limits hits to undeleted mail
        // whose subject matches "Report".
        val query = StringUtils.urlencode("{\"searchTerms\":[\"UNDELETED\",\"SUBJECT\",\"Report\"]}")
        val sent = mapi.searchFolder(account.name, "INBOX/sent", 10, query).toBlocking().first().messages
        // Exactly one hit is expected, so a mail sent twice would fail here.
        assertEquals(1, sent.size)
        assertEquals("janis@mail.example", sent[0].to[0].address)
        assertTrue(sent[0].isSeen)
    }

    @Test
    fun invalidTokenEndsInAuthorizationException() {
        // Replaces the stored token with one the server answers with 401.
        AccountManager.get(context).setAuthToken(account, appConf.accountType, "expired")

        val refused = runCatching { send("Again") }.exceptionOrNull()
        // If send() did not fail, refused is null and the cast itself throws.
        assertEquals(401, (refused as HttpException).code())
        // The 401 handed the token back, so there is none left to send with.
        val next = runCatching { send("Again") }.exceptionOrNull()
        assertTrue(next?.cause is AuthorizationException)
    }
}
