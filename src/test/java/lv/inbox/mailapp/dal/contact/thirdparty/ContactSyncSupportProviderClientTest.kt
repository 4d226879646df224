/*
 * Checks ContactSyncSupportProviderClient's per-account list of new contact ids: ids added for two
 * accounts are listed only for their own account until setDone removes them. The test body runs on
 * a worker thread, and any Throwable raised there is caught and rethrown on the test thread.
 */
package lv.inbox.mailapp.dal.contact.thirdparty

import android.accounts.Account
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContactSyncSupportProviderClientTest {

    /**
     * Phone contacts noted for export wait per account until the sync marks them done. The sync
     * calls from a worker thread, as here.
     */
    @Test
    fun notedContactsWaitPerAccountUntilDone() {
        var failure: Throwable? = null
        // Without the catch, a failed assertion would end only the worker thread, and the test
        // would pass.
        val worker = Thread { try { run() } catch (t: Throwable) { failure = t } }
        worker.start()
        worker.join()
        failure?.let { throw it }
    }

    private fun run() {
        val client = ContactSyncSupportProviderClient(RuntimeEnvironment.getApplication())
        val me = Account("a+b@example.org", "lv.inbox.mailapp.account")
        val other = Account("c@example.org", "lv.inbox.mailapp.account")
        // Id 7 is added for both accounts, so setDone on me must still leave other's 7.
        client.add(7, me)
        client.add(9, me)
        client.add(7, other)

        // The ids are sorted because the order findNewByAccount returns them in is not relied on.
        assertArrayEquals(longArrayOf(7, 9), client.findNewByAccount(me).sortedArray())
        client.setDone(me, 7)
        assertArrayEquals(longArrayOf(9), client.findNewByAccount(me))
        assertArrayEquals(longArrayOf(7), client.findNewByAccount(other))
    }
}
