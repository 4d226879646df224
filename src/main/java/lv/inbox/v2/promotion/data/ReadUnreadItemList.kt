/*
 * Pairs the read and unread display variants of one promotion, read from the JSON keys "read" and
 * "unread".
 */
package lv.inbox.v2.promotion.data

import com.google.gson.annotations.SerializedName

data class ReadUnreadItemList (
    @SerializedName("read") val read: ReadItem,
    @SerializedName("unread") val unRead: UnreadItem
)
