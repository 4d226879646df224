/*
 * Brings the account's stored folder list in line with the server. syncFolderList gets a token
 * through AccountManager, builds a MapiService for the configured endpoint and fetches the
 * folders. It turns them into Room rows and hands them to FolderRepository.replaceAll. When the
 * server list has no outbox, a local outbox row is added that keeps the count already stored for
 * it. setUnreadsFor writes a single count straight to the DAO, and both methods block the calling
 * thread through runBlocking.
 */
package lv.inbox.v2.folders.data

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import kotlinx.coroutines.runBlocking
import lv.inbox.mailapp.util.AppConf
import lv.inbox.v2.compat.userAuthenticationBlocking
import lv.inbox.v2.rest.MapiService
import lv.inbox.v2.rest.ServiceBuilder

/**
 * Keeps the Room folder table in step with the server's folder list. Blocking; for worker threads.
 */
class FolderSync(
    private val serviceBuilderFactory: ServiceBuilder.Factory,
    private val repo: FolderRepository,
    private val am: AccountManager
) {

    /**
     * runBlocking lets non-coroutine code call this; it returns only after the DAO update has
     * finished.
     */
    fun setUnreadsFor(account: Account, folder: String, unread: Int) = runBlocking {
        repo.dao.updateUnreadFor(account.name, folder, unread)
    }

    /**
     * Fetches the account's folders and replaces the stored list with them. Returns false when no
     * token could be had for the account.
     */
    fun syncFolderList(context: Context, account: Account, force: Boolean): Boolean {
        val appConf = AppConf.get(context)
        val auth = am.userAuthenticationBlocking(account, appConf.accountType) ?: return false
        val service = serviceBuilderFactory.create(appConf.mapiEndpoint, auth).build(MapiService::class.java)
        // force is sent as invalidateCache. A null body also returns false and leaves the stored
        // list untouched.
        val remote = runBlocking { service.folders(account.name, force) } ?: return false
        val folders = remote.map {
            // Every row is stamped with account.name, the same key that replaceAll clears by, so
            // the insert replaces exactly the rows it removed.
            Folder(null, account.name, it.name, it.fullname, it.unread, it.recent,
                it.highestmodseq, it.uidvalidity, it.pushEnabled)
        }.toMutableList()
        // The outbox is local: its row keeps the count of queued mails.
        if (folders.none { it.fullname == FULL_MAILBOX_OUTBOX }) {
            // The outbox count is read from the table before replaceAll clears it, so the
            // queued-mail count survives the replace. recent, highestmodseq and uidvalidity are
            // set to zero and push is set to true.
            folders.add(Folder(null, account.name, MAILBOX_OUTBOX, FULL_MAILBOX_OUTBOX,
                repo.dao.getUnreadCount(account.name, FULL_MAILBOX_OUTBOX).toLong(), 0, 0, 0, true))
        }
        // Only the rows of this account are replaced; other accounts' folders stay as they are.
        repo.replaceAll(account.name, folders)
        return true
    }
}
