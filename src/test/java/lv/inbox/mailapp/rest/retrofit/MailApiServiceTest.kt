/*
 * Calls the app's Retrofit services, built by MailAppModule's service builder, against a
 * StandInServer that LoginTest starts before each test, so every test begins on a new server.
 * start() logs ANNA in through the server's OAuth form and keeps the access token for mapi. stop()
 * clears AppConf.SERVER_PROPERTY and stops the server. The tests cover token refresh and reuse,
 * the folder and message lists returned as the app's models, and a flag and a move seen in the
 * next list.
 */
package lv.inbox.mailapp.rest.retrofit

import androidx.test.core.app.ApplicationProvider
import com.github.dmstocking.optional.java.util.Optional
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import lv.inbox.auth.AccessToken
import lv.inbox.auth.LoginTest
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.MailAppModule
import lv.inbox.mailapp.rest.model.Envelope
import lv.inbox.mailapp.rest.model.MessagesMove
import lv.inbox.mailapp.rest.model.MultipleMessageUpdate
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.rest.MapiService
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import server.StandInServer

/**
 * The mail API clients against the stand-in server, the app pointed at it by AppConf's override.
 */
@RunWith(RobolectricTestRunner::class)
class MailApiServiceTest {

    private val anna = "anna@mail.example"
    private lateinit var server: StandInServer
    private lateinit var token: String
    private lateinit var appConf: AppConf
    private lateinit var mapi: MailApiService

    @Before
    fun start() {
        server = LoginTest.start()
        appConf = AppConf(ApplicationProvider.getApplicationContext())
        // The token is kept for the MailApiService and MapiService clients below.
        token = login(appConf).accessToken
        mapi = service(appConf.mapiEndpoint, MailApiService::class.java, token)
    }

    @After
    fun stop() {
        System.clearProperty(AppConf.SERVER_PROPERTY)
        server.stop()
    }

    /** The app's own builder, with the bearer header added as the login screen adds it. */
    private fun <T> service(baseUrl: String, service: Class<T>, token: String?): T {
        val builder = MailAppModule(ApplicationProvider.getApplicationContext<MailAppApplication>())
            .serviceBuilderFactory().create(baseUrl, Optional.empty())
        // token is null for the OAuth calls, which are made without a bearer header.
        token?.let { builder.addHeader("Authorization", "Bearer $it") }
        return builder.build(service)
    }

    /** Plays the browser on the stand-in's login form, then trades the code for tokens. */
    private fun login(appConf: AppConf): AccessToken {
        // Redirects are turned off, so the authorize POST returns its Location header, which holds
        // the code, instead of following it.
        val http = OkHttpClient.Builder().followRedirects(false).build()
        val form = FormBody.Builder().add("username", anna).add("password", "anna-pass").add("state", "s").build()
        // The !! fails the login if the form did not redirect.
        val location = http.newCall(Request.Builder().url(appConf.oauthAuthorizeEndPoint).post(form).build())
            .execute().header("Location")!!
        // substringAfter takes everything after "code=", so the code must be the last query
        // parameter.
        return service(appConf.loginEndPoint, Oauth2ApiService::class.java, null)
            .requestToken(Oauth2RequestParamBuilder(appConf).accessTokenParamsByCode(location.substringAfter("code=")))
            .toBlocking().first()
    }

    @Test
    fun tokenIsObtainedAndRefreshed() {
        val first = login(appConf)
        val oauth = service(appConf.loginEndPoint, Oauth2ApiService::class.java, null)
        val params = Oauth2RequestParamBuilder(appConf)
        val refreshed = oauth.requestToken(params.accessTokenParamsByRefreshToken(first.refreshToken)).toBlocking().first()

        // Each refresh yields a new access token, and the mail API accepts the new one.
        assertNotEquals(first.accessToken, refreshed.accessToken)
        assertEquals(anna, service(appConf.mapiEndpoint, MailApiService::class.java, refreshed.accessToken)
            .mailboxInfo("authorizing@mailhost.example").toBlocking().first().email)
        // A used refresh token is refused with 400, on which the authenticator drops the account.
        val reused = runCatching { oauth.requestToken(params.accessTokenParamsByRefreshToken(first.refreshToken)).toBlocking().first() }
        // If the reuse succeeded, exceptionOrNull is null and the cast fails the test.
        assertEquals(400, (reused.exceptionOrNull() as HttpException).code())
    }

    private fun list(folder: String): Array<Envelope> {
        // Makes two calls: one for the uid list of the folder, then one for the envelopes of those
        // uids.
        val uids = mapi.uidsByFolder(anna, folder).toBlocking().first()
        return mapi.messagesByMsgUIDs(anna, folder, uids).toBlocking().first().messages
    }

    @Test
    fun folderListAndMessageListComeBackAsTheAppsModels() {
        // The call runs inside runBlocking, which returns only when it has finished.
        val folders = runBlocking {
            service(appConf.mapiEndpoint, MapiService::class.java, token).folders(anna, false)!!
        }
        assertEquals("INBOX", folders[0].fullname)
        assertEquals(1L, folders[0].unread)
        assertTrue(folders.any { it.fullname == "INBOX/sent" })

        val inbox = list("INBOX")
        // Each test starts on a new server, so INBOX holds exactly these two messages, in this
        // order.
        assertEquals(listOf("Minutes", "Lunch on Friday?"), inbox.map { it.subject })
        assertEquals("office@mail.example", inbox[0].from[0].address)
        assertTrue(inbox[0].isSeen && inbox[1].isUnseen)
        val message = mapi.message(anna, "INBOX", inbox[0].msguid, "html", true, false, 512000).toBlocking().first()
        assertEquals("minutes.txt", message.attachments[0].name)
        // Attachment links carry the access token in their query.
        assertTrue(message.attachments[0].href.contains("?access_token="))
    }

    @Test
    fun movedAndFlaggedMessagesShowInTheNextList() {
        // Uid 1 is flagged and uid 2 is moved; the lists below show that uid 2 is "Minutes", so
        // only the flagged message stays in INBOX.
        mapi.updateMessageFlags(anna, "INBOX", MultipleMessageUpdate.Builder.create(arrayOf(1L), "FLAGGED", true))
            .toBlocking().first()
        mapi.moveMessages(anna, "INBOX", MessagesMove("INBOX/Projects", longArrayOf(2L))).toBlocking().first()

        val inbox = list("INBOX")
        assertEquals(1, inbox.size)
        assertTrue(inbox[0].isImportant)
        // The moved message is listed before the "Plan draft" message already in Projects.
        assertEquals(listOf("Minutes", "Plan draft"), list("INBOX/Projects").map { it.subject })
    }
}
