/*
 * Gson model for the icon, text and background strings of a promotion in its read state.
 */
package lv.inbox.v2.promotion.data

import com.google.gson.annotations.SerializedName

data class ReadItem(
    @SerializedName("ico") var icoRead: String,
    @SerializedName("text") val textRead: String,
    @SerializedName("background") val backgroundRead: String
)
