/*
 * Drives the contact and calendar sync adapters and ContactManageService under Robolectric,
 * against a local server from LoginTest.start() and a SQLite-backed SystemProvider registered for
 * both the contacts and calendar authorities. setUp logs an account in, creates
 * ContactsSyncAdapterService, and builds a ContactApiService with the account's token so tests can
 * add, delete and list server contacts directly. Syncs run on a separate thread that is joined
 * before any assertion. book(), dirty(), serverNames() and seqId() read the phone side, the server
 * side and the stored sequence id. SystemProvider.afterBatch is static and shared by all tests, so
 * tearDown resets it.
 */
package lv.inbox.mailapp.sync

import alravik.Record
import alravik.writer.FileWriter
import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SyncResult
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import lv.inbox.auth.LoginTest
import lv.inbox.mailapp.MailAppApplication
import lv.inbox.mailapp.R
import lv.inbox.mailapp.activity.settings.ContactManageService
import lv.inbox.mailapp.activity.settings.SyncManagment
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService
import lv.inbox.mailapp.sync.contacts.entity.Contact
import lv.inbox.mailapp.util.AppConf
import lv.inbox.mailapp.util.Prefs
import lv.inbox.auth.SyncPermissions
import lv.inbox.v2.rest.ContactApiService
import lv.inbox.v2.rest.UserAuthentication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import server.StandInServer
import java.io.File
import kotlin.concurrent.thread

/**
 * The contact and calendar sync jobs as the system runs them (the sync adapters of the manifest's
 * services, ContactManageService as the settings start it), against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class ContactSyncJobsTest {

    /**
     * Test-side stand-in for the system's contacts and calendar providers, which Robolectric does
     * not have: one SQLite table per first path segment. As on a phone, writes that are not the
     * sync adapter's mark a raw contact dirty and deletes only flag it; a name row names its contact.
     */
    class SystemProvider : ContentProvider() {
        /**
         * An in-memory database made in onCreate, so nothing survives from one test to the next.
         */
        private lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            // Sync columns shared by raw_contacts and groups; dirty and deleted default to 0, so
            // rows the sync adapter inserts start clean.
            val sync = "account_name TEXT, account_type TEXT, sourceid TEXT, sync1 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0"
            db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, display_name TEXT, $sync)")
            db.execSQL("CREATE TABLE groups(_id INTEGER PRIMARY KEY, title TEXT, group_visible INTEGER, $sync)")
            // joinToString uses ", " by default, giving the columns data1, data2, … data15.
            db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER, "
                    + (1..15).joinToString { "data$it" } + ")")
            // Column names follow CalendarContract.Calendars, so the calendar test can query and
            // sort by calendar_displayName.
            db.execSQL("CREATE TABLE calendars(_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, _sync_id TEXT, name TEXT, "
                    + "calendar_displayName TEXT, ownerAccount TEXT, calendar_color INTEGER, calendar_access_level INTEGER, sync_events INTEGER, visible INTEGER)")
            return true
        }

        /**
         * A write counts as the user's unless the URI carries caller_is_syncadapter=true; a
         * missing parameter reads as false.
         */
        private fun byUser(uri: Uri) = !uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)
        /**
         * An item URI such as raw_contacts/5 gives "_id=5", with any selection ANDed in
         * parentheses, e.g. "_id=5 AND (display_name=?)"; a collection URI passes the selection
         * unchanged.
         */
        private fun where(uri: Uri, selection: String?) =
                if (uri.pathSegments.size < 2) selection else "_id=${uri.lastPathSegment}" + (selection?.let { " AND ($it)" } ?: "")

        /** The phone has no owner profile here, and no contact photos (an e-mail lookup, as the list's avatars ask). */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = when {
            uri.pathSegments[0] == "profile" -> null
            uri.pathSegments.getOrNull(2) == "lookup" -> MatrixCursor(projection)
            else -> db.query(uri.pathSegments[0], projection, where(uri, selection), args, null, null, order)
        }

        /**
         * The first path segment is the table name, so the same code serves raw_contacts, data,
         * groups and calendars.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Throws NullPointerException if called without values.
            values!!
            val table = uri.pathSegments[0]
            // User inserts into raw_contacts are marked dirty so the next sync uploads them.
            if (table == "raw_contacts" && byUser(uri)) values.put(RawContacts.DIRTY, 1)
            val id = db.insert(table, null, values)
            if (table == "data") {
                val raw = values.getAsLong(Data.RAW_CONTACT_ID)
                if (values.getAsString(Data.MIMETYPE) == StructuredName.CONTENT_ITEM_TYPE) {
                    // Copies the name onto the raw contact, because book() reads display_name from
                    // raw_contacts and not from data.
                    db.execSQL("UPDATE raw_contacts SET display_name=? WHERE _id=?", arrayOf(values.getAsString(StructuredName.DISPLAY_NAME), raw))
                }
                // A data row the user adds makes its raw contact dirty as well.
                if (byUser(uri)) db.execSQL("UPDATE raw_contacts SET dirty=1 WHERE _id=?", arrayOf(raw))
            }
            // Appends the new row id, e.g. id 7 gives …/raw_contacts/7, which onPhone() turns back
            // into 7 with parseId.
            return ContentUris.withAppendedId(uri, id)
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
            // values is only dereferenced on this branch, for user updates of raw contacts.
            if (uri.pathSegments[0] == "raw_contacts" && byUser(uri)) values!!.put(RawContacts.DIRTY, 1)
            return db.update(uri.pathSegments[0], values, where(uri, selection), args)
        }

        override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
            val table = uri.pathSegments[0]
            // A user delete of a raw contact is soft: the row stays with deleted=1 and dirty=1 so
            // the sync can see the deletion and send it up, while book() skips it through
            // deleted=0.
            if (table == "raw_contacts" && byUser(uri)) {
                return db.update(table, ContentValues().apply { put("deleted", 1); put("dirty", 1) }, where(uri, selection), args)
            }
            // Hard deletes are followed by removing data rows whose raw contact is gone, so they
            // act as a cascade; this runs after every hard delete, whatever the table.
            val n = db.delete(table, where(uri, selection), args)
            db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)")
            return n
        }

        /**
         * The hook runs only after the whole batch has been applied without throwing.
         */
        override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> =
                super.applyBatch(operations).also { afterBatch?.invoke() }

        override fun getType(uri: Uri): String? = null

        companion object {
            /** Run after every batch the sync writes, to interrupt it there. */
            var afterBatch: (() -> Unit)? = null
        }
    }

    private lateinit var server: StandInServer
    private lateinit var context: Context
    private lateinit var appConf: AppConf
    private lateinit var account: Account
    private lateinit var service: ContactsSyncAdapterService
    private lateinit var api: ContactApiService
    /**
     * Status strings broadcast by ContactManageService, in the order they arrive.
     */
    private val statuses = mutableListOf<String>()

    @Before
    fun setUp() {
        server = LoginTest.start()
        context = ApplicationProvider.getApplicationContext()
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // The same class serves both authorities, each registration with its own database.
        Robolectric.setupContentProvider(SystemProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(SystemProvider::class.java, CalendarContract.AUTHORITY)
        appConf = MailAppApplication.getComponent(context).appConf()
        account = LoginTest.login(context, appConf, "anna@mail.example", "anna-pass")
        service = Robolectric.buildService(ContactsSyncAdapterService::class.java).create().get()
        val token = AccountManager.get(context).peekAuthToken(account, appConf.accountType)
        // Built with the service's own serviceBuilderFactory and the token peeked from
        // AccountManager, so the test reaches the server as the sync does.
        api = service.serviceBuilderFactory.create(appConf.mapiEndpoint, UserAuthentication(account, token)).build(ContactApiService::class.java)
        // manage() idles the main looper after each job so broadcasts still queued there reach
        // this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // Fails the test if a broadcast has no status extra.
                statuses.add(intent.getStringExtra(ContactManageService.EXTENDED_DATA_STATUS)!!)
            }
        }, IntentFilter(ContactManageService.BROADCAST_ACTION))
    }

    @After
    fun tearDown() {
        SystemProvider.afterBatch = null
        LoginTest.stop(server)
    }

    /**
     * Read by reflection from the private field on each use.
     */
    private val adapter get() = ReflectionHelpers.getField<ContactsSyncAdapterService.ContactsSyncAdapter>(service, "syncAdapter")

    /**
     * The provider argument is null and the SyncResult is thrown away, so errors pass unnoticed
     * here; the unreachable-server test builds its own result to check.
     */
    private fun contactSync() = thread {
        adapter.onPerformSync(account, Bundle(), ContactsContract.AUTHORITY, null, SyncResult())
    }.join()

    /**
     * Calls onHandleIntent directly on a thread, joins it, then idles the main looper so
     * broadcasts the job posted are delivered; the accounts in from go into the intent as an array
     * extra.
     */
    private fun manage(action: String, vararg from: Account) {
        val intent = Intent(context, ContactManageService::class.java).setAction(action)
                .putExtra(ContactManageService.KEY_ACCOUNT, account).putExtra(ContactManageService.KEY_IMPORT_FROM, from)
        val manager = Robolectric.buildService(ContactManageService::class.java, intent).create().get()
        thread { manager.onHandleIntent(intent) }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Names in the account's address book; dirty() counts its rows that wait for upload. */
    private fun book(of: Account = account): List<String> = context.contentResolver.query(RawContacts.CONTENT_URI,
            arrayOf(RawContacts.DISPLAY_NAME_PRIMARY), "account_name=? AND account_type=? AND deleted=0", arrayOf(of.name, of.type), "display_name")!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /**
     * Counts soft-deleted rows too, since a user delete also sets dirty.
     */
    private fun dirty() = context.contentResolver.query(RawContacts.CONTENT_URI, null, "account_name=? AND dirty=1",
            arrayOf(account.name), null)!!.use { it.count }

    /**
     * The snapshot comes back as text with one JSON record per line; lines without a displayName
     * are dropped by mapNotNull, and the names are sorted to compare with book().
     */
    private fun serverNames() = runBlocking { api.snapshotStream(false) }.string().lines()
            .mapNotNull { Regex("\"displayName\":\"([^\"]+)\"").find(it)?.groupValues?.get(1) }.sorted()

    /**
     * The response is kept by callers for its seqId and result.contact.id.
     */
    private fun onServer(name: String) = runBlocking { api.add(Contact().apply { displayName = name; emails.add(Contact.Email("x@mail.example", true)) }) }

    /** A contact added with the phone's contacts app: no sync-adapter flag, so it is dirty and has no server id. */
    private fun onPhone(name: String, owner: Account? = account) {
        // owner null leaves account name and type null, a contact that belongs to no account.
        val raw = context.contentResolver.insert(RawContacts.CONTENT_URI,
                ContentValues().apply { put(RawContacts.ACCOUNT_NAME, owner?.name); put(RawContacts.ACCOUNT_TYPE, owner?.type) })!!
        for (row in listOf(ContentValues().apply { put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE); put(StructuredName.DISPLAY_NAME, name) },
                ContentValues().apply { put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE); put(Email.ADDRESS, "p@phone.example") })) {
            // Both rows point at the new raw contact; the name row goes first, so display_name is
            // set before the email row is added.
            row.put(Data.RAW_CONTACT_ID, ContentUris.parseId(raw))
            context.contentResolver.insert(Data.CONTENT_URI, row)
        }
    }

    /**
     * Kept in AccountManager user data; null until a snapshot has been fully applied.
     */
    private fun seqId() = AccountManager.get(context).getUserData(account, "contacts_seqid")

    /**
     * The first sync loads the snapshot with the one contact the server starts with; a later
     * server add must then sit one above the stored seqId (e.g. add returns 5, stored is "4")
     * until the next sync reaches it.
     */
    @Test
    fun firstSyncTakesTheSnapshotAndLaterSyncsExchangeAddsAndDeletes() {
        contactSync()
        assertEquals(listOf("Janis Berzins"), book())
        val added = onServer("Server Person")
        assertEquals((added.seqId - 1).toString(), seqId())

        onPhone("Phone Person")
        contactSync()
        assertEquals(listOf("Janis Berzins", "Phone Person", "Server Person"), book())
        assertEquals(0, dirty())
        assertEquals(listOf("Janis Berzins", "Phone Person", "Server Person"), serverNames())
        assertEquals(added.seqId.toString(), seqId())

        // The phone delete is soft and the server delete goes through the API; one sync must carry
        // each to the other side.
        context.contentResolver.delete(RawContacts.CONTENT_URI, "display_name=?", arrayOf("Phone Person"))
        runBlocking { api.delete(added.result.contact.id) }
        contactSync()
        assertEquals(listOf("Janis Berzins"), book())
        assertEquals(listOf("Janis Berzins"), serverNames())
    }

    @Test
    fun aSyncThatCannotReachTheServerReportsAnError() {
        // The stopped server makes every request fail, which must surface as an error in the
        // SyncResult.
        server.stop()
        val result = SyncResult()
        thread { adapter.onPerformSync(account, Bundle(), ContactsContract.AUTHORITY, null, result) }.join()
        assertTrue(result.hasError())
    }

    @Test
    fun anInterruptedSnapshotResumesFromItsSavedOffset() {
        onServer("Second")
        onServer("Third")
        // The hook cancels the sync after its first written batch; the test expects that batch to
        // hold only the server's first contact, no seqId yet, and an offset file named after the
        // account in cacheDir.
        SystemProvider.afterBatch = { adapter.onSyncCanceled() }
        contactSync()
        assertEquals(listOf("Janis Berzins"), book())
        assertNull(seqId())
        assertTrue(File(context.cacheDir, "contact_snapshot_offset_" + account.name).exists())

        SystemProvider.afterBatch = null
        contactSync()
        assertEquals(listOf("Janis Berzins", "Second", "Third"), book())
        assertNotNull(seqId())
        // Once the snapshot is complete, all its files are gone from cacheDir.
        assertTrue(context.cacheDir.list()!!.none { it.startsWith("contact_snapshot") })
    }

    @Test
    fun aSnapshotWithoutASeqRecordIsAppliedAndStartsTheSeqAtZero() {
        // Writes a snapshot file by hand with only the lines starting with {"contact", so the file
        // holds contact records and no sequence record; each line is wrapped as a Record.
        val writer = FileWriter(File(context.cacheDir, "contact_snapshot_" + account.name))
        runBlocking { api.snapshotStream(true) }.string().lines().filter { it.startsWith("{\"contact\"") }
                .forEach { writer.write(Record.toByteBuffer(Record.wrap(it.toByteArray()))) }
        writer.close()
        contactSync()
        assertEquals(listOf("Janis Berzins"), book())
        // With no sequence record in the file, the sync stores "0" as the seqId.
        assertEquals("0", seqId())
    }

    @Test
    fun importCopiesAnotherAccountsContactsOnce() {
        // A foreign account's contact and one owned by no account; only the chosen account is
        // imported.
        val other = Account("eve@example.org", "com.example")
        onPhone("Eve Friend", other)
        onPhone("On The Phone", null)
        manage(ContactManageService.ACTION_IMPORT, other)
        manage(ContactManageService.ACTION_IMPORT, other)

        // The second import copies nothing, so the copy exists once and one "Imported" status was
        // sent; the copy waits dirty for upload and the source stays in place.
        assertEquals(listOf("Eve Friend"), book())
        assertEquals(1, dirty())
        assertEquals(listOf("Eve Friend"), book(other))
        assertEquals(1, statuses.count { it == "Imported: Eve Friend" })
        assertEquals("Import finished", statuses.last())
    }

    /**
     * With contact sync switched on, the first sync marks the other accounts' contacts as seen, each
     * later one notes them again, and the sync after that copies them once; the next uploads them.
     */
    @Test
    fun laterSyncsCopyOtherAccountsContactsOnce() {
        // Both grant results are 0, PackageManager.PERMISSION_GRANTED, which turns contact sync on
        // for the account.
        SyncPermissions(Prefs(context, appConf)).resolve(1, account, SyncPermissions.permissionsContacts, intArrayOf(0, 0))
        onPhone("Eve Friend", Account("eve@example.org", "com.example"))
        onPhone("On The Phone", null)
        contactSync()
        contactSync()
        assertEquals(listOf("Janis Berzins"), book())
        contactSync()
        contactSync()
        // Unlike the import above, the sync also copies the contact that belongs to no account.
        assertEquals(listOf("Eve Friend", "Janis Berzins", "On The Phone"), book())
        assertEquals(listOf("Eve Friend", "Janis Berzins", "On The Phone"), serverNames())
    }

    @Test
    fun resetLocalRefetchesOnTheNextSyncAndResetRemoteEmptiesServerAndPhone() {
        contactSync()
        // create=true makes the status exist so its request count can be read before any request.
        val requests = ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY, true).syncRequests
        manage(ContactManageService.ACTION_RESET_LOCAL)
        assertEquals(listOf<String>(), book())
        assertNull(seqId())
        // Resetting the local side also asks for one new sync.
        assertEquals(requests + 1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests)
        contactSync()
        assertEquals(listOf("Janis Berzins"), book())

        // After a remote reset the next sync empties the phone as well.
        manage(ContactManageService.ACTION_RESET_REMOTE)
        assertTrue(statuses.contains("Remote contacts has been reset"))
        assertEquals(listOf<String>(), serverNames())
        contactSync()
        assertEquals(listOf<String>(), book())
    }

    @Test
    fun calendarSyncListsTheServersCalendars() {
        Robolectric.buildService(CalendarSyncService::class.java).create()
        // Creating the service fills a static syncAdapter field, read here by reflection.
        val sync = ReflectionHelpers.getStaticField<CalendarSyncAdapter>(CalendarSyncService::class.java, "syncAdapter")
        val client = context.contentResolver.acquireContentProviderClient(CalendarContract.AUTHORITY)
        // Runs twice and still expects exactly two calendars, so a repeated sync must not add
        // duplicates.
        repeat(2) { thread { sync.onPerformSync(account, Bundle(), CalendarContract.AUTHORITY, client, SyncResult()) }.join() }
        val names = context.contentResolver.query(CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME),
                "account_name=?", arrayOf(account.name), "calendar_displayName")!!.use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        assertEquals(listOf("Personal", "Work"), names)
    }

    /**
     * The sync screen, recreated while the system asked, gets the answer while its account is still
     * to be chosen: the answer waits for the account.
     */
    @Test
    fun aPermissionAnswerBeforeTheAccountTurnsContactSyncOnOnceTheAccountIsIn() {
        // A second account of the same type makes the screen ask which account to use; removing
        // the active user leaves it unchosen.
        shadowOf(AccountManager.get(context)).addAccount(Account("liga@mail.example", account.type))
        MailAppApplication.getComponent(context).prefs().removeActiveUser()
        val screen = Robolectric.buildActivity(SyncManagment::class.java).setup().get()
        // IntArray(2) is all zeros, both permissions granted, delivered before any account is
        // picked.
        screen.onRequestPermissionsResult(1, SyncPermissions.permissionsContacts, IntArray(2))
        val choice = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last()
        // Clicks the list item whose Account equals the test's account.
        choice.listView.performItemClick(null, (0 until choice.listView.count).first { (choice.listView.adapter.getItem(it) as Account) == account }, 0)
        // The toggle is switched on asynchronously, so the test polls for it.
        LoginTest.waitFor { screen.findViewById<ToggleButton>(R.id.contact_sync_toogle)!!.isChecked }
        assertTrue(SyncManagment.isContactSyncEnabled(account))
    }
}
