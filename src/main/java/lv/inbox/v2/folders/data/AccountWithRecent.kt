/*
 * Holds an account string together with a Long count named num_recent.
 */
package lv.inbox.v2.folders.data

data class AccountWithRecent(val account: String, val num_recent: Long) {

}
