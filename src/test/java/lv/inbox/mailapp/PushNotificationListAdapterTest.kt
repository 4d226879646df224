/*
 * Robolectric test of PushNotificationListAdapter. It binds two folders, one with push on and one
 * off, clicks the second row, rebinds that row, and checks both its checkbox and the map of
 * changed folders.
 */
package lv.inbox.mailapp

import android.app.Activity
import android.widget.CheckBox
import android.widget.FrameLayout
import lv.inbox.v2.folders.data.Folder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushNotificationListAdapterTest {

    /** Rows start from each folder's push state; only the folders the user toggles are handed on. */
    @Test
    fun toggledFoldersAreRecordedWithTheirNewState() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = PushNotificationListAdapter(activity, R.layout.push_notification_folder_list_layout, activity)
        // The last argument is taken here as the starting push state: true for INBOX, false for
        // work.
        val inbox = Folder(null, "a@example.org", "INBOX", "INBOX", 0, 0, 0, 0, true)
        val work = Folder(null, "a@example.org", "work", "INBOX/work", 0, 0, 0, 0, false)
        adapter.addAll(listOf(inbox, work))
        val parent = FrameLayout(activity)
        val rows = (0 until adapter.count).map { adapter.getView(it, null, parent) }
        // The INBOX row starts checked from its folder's state, before any click.
        assertTrue(rows[0].findViewById<CheckBox>(R.id.folder_chose_checkBox)!!.isChecked)

        rows[1].performClick()
        // The row scrolled away and back is bound again and still shows the toggle.
        adapter.getView(1, rows[1], parent)

        assertTrue(rows[1].findViewById<CheckBox>(R.id.folder_chose_checkBox)!!.isChecked)
        // INBOX was never clicked, so it is absent from the map; only work appears, mapped to its
        // new state true.
        assertEquals(mapOf(work to true), adapter.getSelectedFolderList())
    }
}
