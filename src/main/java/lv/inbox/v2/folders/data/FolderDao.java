package lv.inbox.v2.folders.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Dao
public interface FolderDao {
   @Insert(
      onConflict = 1
   )
   void add(@NotNull Folder folder);

   @Insert(
      onConflict = 1
   )
   void addAll(@NotNull Collection<Folder> folders);

   @Query("SELECT account,  sum(recent) as num_recent from folder WHERE fullname NOT IN (:bl1, :bl2, :bl3, :bl4) GROUP BY account")
   @NotNull
   LiveData<List<AcccountWithRecent>> allRecent(
      @NotNull String bl1,
      @NotNull String bl2,
      @NotNull String bl3,
      @NotNull String bl4
   );

   @Query("SELECT * FROM folder WHERE account = :account ORDER BY _id ASC")
   @NotNull
   LiveData<List<Folder>> getFolders(@NotNull String account);

   @Query("SELECT * FROM folder WHERE account = :account AND fullname <> :folder ORDER BY _id ASC")
   @NotNull
   LiveData<List<Folder>> getCursorLoaderWithSkipFolder(@NotNull String account, @NotNull String folder);

   @Query("SELECT * FROM folder WHERE account = :account ORDER BY _id ASC")
   @NotNull
   List<Folder> javaGetFolders(@NotNull String account);

   @Query("SELECT unread from folder WHERE fullname = :folder AND account = :account")
   int getUnreadCount(@NotNull String account, @NotNull String folder);

   @Query("SELECT * FROM folder WHERE account = :account AND fullname = :folder ")
   @Nullable
   Object getFolderByName(@NotNull String account, @NotNull String folder, @NotNull Continuation<? super Folder> continuation);

   @Update
   @Nullable
   Object updateFolder(@NotNull Folder folder, @NotNull Continuation<? super Unit> continuation);

   @Query("UPDATE folder SET unread = :unread WHERE account = :account AND fullname = :folder")
   @Nullable
   Object updateUnreadFor(@NotNull String account, @NotNull String folder, int unread, @NotNull Continuation<? super Unit> continuation);

   @Query("DELETE FROM folder WHERE account = :account")
   void clean(@NotNull String account);

   @Query("DELETE FROM folder WHERE account = :account")
   @Nullable
   Object cleanAsync(@NotNull String account, @NotNull Continuation<? super Unit> continuation);

   @Query("DELETE FROM folder WHERE account = :account AND fullname = :folder")
   void deleteFolder(@NotNull String account, @NotNull String folder);
}
