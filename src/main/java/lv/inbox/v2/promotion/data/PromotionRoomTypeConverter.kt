/*
 * Lets Room store the promotion map as a single JSON text column by converting it with Gson in
 * both directions.
 */
package lv.inbox.v2.promotion.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PromotionRoomTypeConverter {

    @TypeConverter
    fun convertFromMapToJSONString(promotionMap: Map<String, ReadUnreadItemList>): String {
        return Gson().toJson(promotionMap)
    }

    @TypeConverter
    fun convertFromJSONStringToMap(jsonString: String?): Map<String, ReadUnreadItemList> {
        // The TypeToken keeps the generic map type that erasure would drop. For a null string,
        // Gson returns null.
        return Gson().fromJson(jsonString, object : TypeToken<Map<String, ReadUnreadItemList>>() {}.type)
    }
}
