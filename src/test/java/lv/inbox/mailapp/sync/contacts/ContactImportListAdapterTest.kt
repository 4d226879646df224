/*
 * Drives ContactImportListAdapter through real row views. It fills the adapter with three items
 * (null first), inflates every row with getView, then clicks checkboxes and reads
 * importContactsList after each change.
 */
package lv.inbox.mailapp.sync.contacts

import android.accounts.Account
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.TextView
import lv.inbox.mailapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContactImportListAdapterTest {

    /** The accounts ticked for import, with the phone's own contacts as the null entry. */
    @Test
    fun tickedRowsAreTheAccountsToImportFrom() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = ContactImportListAdapter(context, R.layout.import_contacts_layout)
        val other = Account("a@example.org", "com.example")
        adapter.addAll(null, Account("b@example.org", "com.example"), other)
        val parent = FrameLayout(context)
        // Each row is built once, with no view to recycle, so the later clicks act on the views
        // the adapter bound for those positions.
        val rows = (0 until adapter.count).map { adapter.getView(it, null, parent) }

        assertEquals(context.getString(R.string.import_local_phone),
            rows[0].findViewById<TextView>(R.id.import_account_name)!!.text.toString())
        rows[0].findViewById<CheckBox>(R.id.import_account_checkBox)!!.performClick()
        rows[2].findViewById<CheckBox>(R.id.import_account_checkBox)!!.performClick()
        assertEquals(listOf(null, other), adapter.importContactsList)

        // A second click on row 0 unticks it, which drops the null entry and leaves only other.
        rows[0].findViewById<CheckBox>(R.id.import_account_checkBox)!!.performClick()
        assertEquals(listOf(other), adapter.importContactsList)
    }
}
