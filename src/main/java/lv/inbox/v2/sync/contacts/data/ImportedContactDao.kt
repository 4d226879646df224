/*
 * Room DAO that keeps a dirty flag for each imported contact of an account. The flag is set by
 * addNew or updateDirty and queried by findDirty, which returns importedIds.
 */
package lv.inbox.v2.sync.contacts.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Blocking: called from content provider threads.
 */
@Dao
interface ImportedContactDao {

    /**
     * REPLACE makes a clashing row get overwritten instead of making the insert fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun addNew(c: ImportedContact)

    @Query("SELECT importedId FROM imported_contact WHERE account = :account AND dirty = :dirty")
    fun findDirty(account: String, dirty: Boolean): List<Long>

    @Query("UPDATE imported_contact SET dirty = :dirty WHERE account = :account AND importedId = :importedId")
    fun updateDirty(account: String, importedId: Long, dirty: Boolean)
}
