/*
 * Passes reads and writes for the folder table through to FolderDao, always scoped by account
 * name. listFor maps the DAO's LiveData of rows to their full names, and replaceAll clears the
 * account's rows before inserting the new ones. The companion turns a stored row into the REST
 * Folder model, copying the fields the two share.
 */
package lv.inbox.v2.folders.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.map

/**
 * The Room folder table of every account.
 */
class FolderRepository(val dao: FolderDao) {

    /**
     * The result is nullable, so callers must handle a folder that is not stored for that account.
     */
    suspend fun folderByName(account: String, fullname: String): Folder? =
        dao.getFolderByName(account, fullname)

    /**
     * Full names of the account's folders.
     */
    fun listFor(account: String): LiveData<List<String>> =
        dao.getFolders(account).map { folders -> folders.map { it.fullname } }

    fun clean(account: String) = dao.clean(account)

    /**
     * Replaces the account's folder list.
     */
    fun replaceAll(account: String, folders: List<Folder>) {
        // Clearing first drops rows for folders the server no longer lists; only after that are
        // the new rows added, so none of the old rows stay beside them.
        dao.clean(account)
        dao.addAll(folders)
    }

    /**
     * The conversion does not pass on the row's id or account.
     */
    companion object {
        /**
         * The server model of a stored folder, as the folder lists and move dialog hand it on.
         */
        @JvmStatic
        fun fromDBObject(f: Folder): lv.inbox.mailapp.rest.model.Folder =
            lv.inbox.mailapp.rest.model.Folder(f.name, f.fullname, f.unread, f.recent,
                f.highestmodseq, f.uidvalidity, f.pushEnabled)
    }
}
