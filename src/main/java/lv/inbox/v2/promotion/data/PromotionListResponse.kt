/*
 * Room row and Gson model for a promotion payload. The map itself is the primary key, so Room
 * needs the JSON converter to store it as one text column.
 */
package lv.inbox.v2.promotion.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "promotion_table")
data class PromotionListResponse (
    @PrimaryKey
    @ColumnInfo(name = "app_promotion") @SerializedName("app_promotion") val app_promotion: Map<String, ReadUnreadItemList>
)
