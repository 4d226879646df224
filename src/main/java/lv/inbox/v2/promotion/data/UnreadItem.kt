/*
 * Gson model for the icon, text and background strings of a promotion in its unread state, with
 * the same JSON keys as ReadItem.
 */
package lv.inbox.v2.promotion.data

import com.google.gson.annotations.SerializedName

data class UnreadItem(
    @SerializedName("ico") val icoUnread: String,
    @SerializedName("text") val textUnread: String,
    @SerializedName("background") val backgroundUnread: String
)
