/*
 * Pairs an Android account with a token string, compared by value as a data class.
 */
package lv.inbox.v2.rest

import android.accounts.Account

data class UserAuthentication(val account: Account, val token: String)
