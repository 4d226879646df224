/*
 * Suspending front for an op-log data source: each public call moves its blocking work onto the IO
 * dispatcher through Util.runIO. Deleting by keys first groups them by folder, then deletes each
 * folder's uids in turn inside one IO block. Instances are made per account through the Factory
 * interface.
 */
package lv.inbox.v2.compat

import android.accounts.Account

import lv.inbox.mailapp.dal.oplog.OpLogDataSource
import lv.inbox.mailapp.rest.model.EnvelopeKey

class CoroutineOpLogDataSource(val ds: OpLogDataSource) {

    private suspend fun deleteMessagesByFolder(
        folderId: String,
        messageUids: LongArray
    ) {
        return Util.runIO {
            ds.deleteMessagesByFolder(folderId, messageUids)
        }
    }

    suspend fun purgeAll(
        folderId: String
    ) {
        return Util.runIO {
            ds.purgeAll(folderId)
        }
    }

    suspend fun deleteMessage(
        keys: Array<EnvelopeKey>
    ) {
        return Util.runIO {
            val folderMap = ds.getMessagesByFolder(keys)
            folderMap.forEach { (folderId, uidList) ->
                ds.deleteMessagesByFolder(folderId, uidList.toLongArray())
            }
        }
    }

    suspend fun flagMessage(
        keys: Array<EnvelopeKey>,
        flag: Int,
        set: Boolean
    ): Array<EnvelopeKey> {
        return Util.runIO {
            ds.flagMessage(keys, flag, set)
            // Returns the same keys passed in, not data read back from the source.
            keys
        }
    }

    suspend fun moveMessage(
        fromFolderId: String,
        targetFolderId: String,
        messageUids: LongArray
    ) {
        return Util.runIO {
            ds.moveMessage(fromFolderId, targetFolderId, messageUids)
        }
    }

    interface Factory {
        fun create(
            account: Account
        ): CoroutineOpLogDataSource
    }
}
