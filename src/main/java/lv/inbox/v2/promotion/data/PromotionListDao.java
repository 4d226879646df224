/*
 * Declares the Room operations on promotion_table: a replacing insert of one
 * PromotionListResponse, a delete of every row, and an observable read of the table.
 */
package lv.inbox.v2.promotion.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import org.jetbrains.annotations.NotNull;

@Dao
public interface PromotionListDao {

    @NotNull
    String TABLE_NAME = "promotion_table";

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(@NotNull PromotionListResponse promotionListResponse);

    @Query("DELETE FROM promotion_table")
    void cleanTable();

    /**
     * Returns a single response rather than a list, so only the first row the query yields is
     * mapped.
     */
    @Query("SELECT * FROM promotion_table")
    @NotNull
    LiveData<PromotionListResponse> getAllPromotions();
}
