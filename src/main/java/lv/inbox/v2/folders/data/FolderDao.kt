/*
 * Declares the Room queries on the folder table, keyed by account name and folder full name.
 * LiveData methods emit again when the table changes. Suspend methods run off the caller's thread,
 * and plain methods block the calling thread.
 */
package lv.inbox.v2.folders.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface FolderDao {
   /**
    * REPLACE resolves a clash on the unique (account, fullname) index by deleting the old row and
    * inserting the new one.
    */
   @Insert(
      onConflict = OnConflictStrategy.REPLACE
   )
   fun add(folder: Folder)

   @Insert(
      onConflict = OnConflictStrategy.REPLACE
   )
   fun addAll(folders: Collection<Folder>)

   /**
    * Sums recent per account, leaving out the four full names passed in; an account whose folders
    * are all excluded gets no row.
    */
   @Query("SELECT account,  sum(recent) as num_recent from folder WHERE fullname NOT IN (:bl1, :bl2, :bl3, :bl4) GROUP BY account")
   fun allRecent(
      bl1: String,
      bl2: String,
      bl3: String,
      bl4: String
   ): LiveData<List<AccountWithRecent>>

   @Query("SELECT * FROM folder WHERE account = :account ORDER BY _id ASC")
   fun getFolders(account: String): LiveData<List<Folder>>

   @Query("SELECT * FROM folder WHERE account = :account AND fullname <> :folder ORDER BY _id ASC")
   fun getCursorLoaderWithSkipFolder(account: String, folder: String): LiveData<List<Folder>>

   @Query("SELECT * FROM folder WHERE account = :account ORDER BY _id ASC")
   fun javaGetFolders(account: String): List<Folder>

   /**
    * A folder with no matching row yields 0 rather than an error.
    */
   @Query("SELECT unread from folder WHERE fullname = :folder AND account = :account")
   fun getUnreadCount(account: String, folder: String): Int

   @Query("SELECT * FROM folder WHERE account = :account AND fullname = :folder ")
   suspend fun getFolderByName(account: String, folder: String): Folder?

   @Update
   suspend fun updateFolder(folder: Folder)

   @Query("UPDATE folder SET unread = :unread WHERE account = :account AND fullname = :folder")
   suspend fun updateUnreadFor(account: String, folder: String, unread: Int)

   @Query("DELETE FROM folder WHERE account = :account")
   fun clean(account: String)

   @Query("DELETE FROM folder WHERE account = :account")
   suspend fun cleanAsync(account: String)

   @Query("DELETE FROM folder WHERE account = :account AND fullname = :folder")
   fun deleteFolder(account: String, folder: String)
}
