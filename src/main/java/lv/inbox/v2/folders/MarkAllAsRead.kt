/*
 * Marks every unread message in a local folder as seen: it loads the unread envelope keys, records
 * a seen-flag operation in the op log, then requests a sync to the server.
 */
package lv.inbox.v2.folders

import android.accounts.Account

import lv.inbox.mailapp.rest.model.Envelope
import lv.inbox.v2.compat.CoroutineEnvelopeDataSource
import lv.inbox.v2.compat.CoroutineOpLogDataSource

internal suspend fun markAllAsReadCall(ds: CoroutineEnvelopeDataSource,
                         localFolderFullname: String,
                         oplog: CoroutineOpLogDataSource,
                         model: FolderViewModel,
                         account: Account) {

    val unreadKeys = ds.getAllUnreadEnvelopeKeysInFolder(localFolderFullname)

    // Null keys are dropped first, so a folder with no unread mail passes an empty array.
    oplog.flagMessage(unreadKeys.filterNotNull().toTypedArray(), Envelope.BIT_FLAG_SEEN, true)

    model.syncRequester.requestSyncToServer(account, "pk.inbox.provider", localFolderFullname, model.context)
}
