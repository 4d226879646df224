/*
 * Exercises FolderDao on a Room database under Robolectric. It inserts folders for two accounts,
 * shows that a repeated account and fullname replaces the old row, updates and reads unread
 * counts, then cleans one account and checks that the other's rows survive. runBlocking on
 * Dispatchers.IO keeps the DAO calls off the main thread, where Room refuses queries by default.
 */
package lv.inbox.v2.folders.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import lv.inbox.v2.MailAppDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FolderDaoTest {

    /**
     * The short name is the part after the last slash, so "INBOX/Trips" gives "Trips". The id is
     * null, and the arguments 0, 5, 1 and true are the same for every folder built here.
     */
    private fun folder(account: String, fullname: String, unread: Long) =
        Folder(null, account, fullname.substringAfterLast('/'), fullname, unread, 0, 5, 1, true)

    @Test
    fun folderTableStoresFoldersAndUnreadCounts() = runBlocking(Dispatchers.IO) {
        // Built like MailAppDatabase.getDatabase, but not kept in its static INSTANCE, whose connection
        // would not outlive this test's sandbox reset.
        val db = Room.databaseBuilder(ApplicationProvider.getApplicationContext(), MailAppDatabase::class.java, "mailapp_v2").build()
        val dao = db.folderDao()
        dao.addAll(listOf(folder("me", FULL_MAILBOX_INBOX, 4), folder("me", FULL_MAILBOX_SENT, 0), folder("you", FULL_MAILBOX_INBOX, 9)))
        // The unique (account, fullname) index makes a second insert replace the row.
        dao.add(folder("me", FULL_MAILBOX_SENT, 1))

        // Only the two "me" folders come back, and the repeated SENT insert left one row, not two.
        assertEquals(listOf(FULL_MAILBOX_INBOX, FULL_MAILBOX_SENT), dao.javaGetFolders("me").map { it.fullname })
        dao.updateUnreadFor("me", FULL_MAILBOX_INBOX, 2)
        assertEquals(2, dao.getUnreadCount("me", FULL_MAILBOX_INBOX))
        // 1L, because the replacing insert carried unread 1 instead of the first row's 0.
        assertEquals(1L, dao.getFolderByName("me", FULL_MAILBOX_SENT)?.unread)
        // The "you" INBOX keeps 9, because updateUnreadFor matched only the "me" row.
        assertEquals(9, dao.getUnreadCount("you", FULL_MAILBOX_INBOX))

        dao.clean("me")
        assertNull(dao.getFolderByName("me", FULL_MAILBOX_INBOX))
        assertEquals(1, dao.javaGetFolders("you").size)
        db.close()
    }
}
