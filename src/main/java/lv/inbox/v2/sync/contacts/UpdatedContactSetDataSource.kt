/*
 * Wraps ImportedContactRepository, keyed by account name. `add` marks an id dirty,
 * `findNewByAccount` returns the dirty ids as a LongArray, and `setDone` clears the flag. Logging
 * goes through a fixed Timber tag.
 */
package lv.inbox.v2.sync.contacts

import android.accounts.Account
import android.content.Context

import lv.inbox.v2.MailAppDatabase
import lv.inbox.v2.sync.contacts.data.ImportedContactRepository

import timber.log.Timber

/**
 * Tracks imported contact ids per account that are still waiting to be synced.
 */
class UpdatedContactSetDataSource(context: Context) {
    private val db = ImportedContactRepository(
        MailAppDatabase.getDatabase(context)
            .importedContactDao()
    )
    private val log = Timber.tag("lv.inbox.v2.sync.contacts.UpdatedContactSetDataSource")

    /**
     * Returns this so several adds can be chained.
     */
    fun add(importedId: Long, account: Account): UpdatedContactSetDataSource {
        db.addDirty(account.name, importedId)
        return this
    }

    /**
     * Only account.name is used as the key, so accounts with the same name share entries.
     */
    fun findNewByAccount(account: Account): LongArray {
        log.d("findKeys $account")
        val ls = db.findDirty(account.name)
                            .toLongArray()

        log.d("findKeys $account, found ${ls.size}")
        return ls
    }

    fun setDone(account: Account, importedId: Long)  {
        log.d("del ${account.name}, id:$importedId")
        db.unDirty(account.name, importedId)
    }
}
