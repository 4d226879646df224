/*
 * Turns AccountManager's blocking token fetch, with auth-failure notification on, into a
 * UserAuthentication of account and token, or null when no token comes back.
 */
package lv.inbox.v2.compat

import android.accounts.Account
import android.accounts.AccountManager

import lv.inbox.v2.rest.UserAuthentication

fun AccountManager.userAuthenticationBlocking(
    account: Account,
    authTokenType: String
): UserAuthentication? {
    val token = blockingGetAuthToken(account, authTokenType, true)
    if (token != null)
        return UserAuthentication(account, token)
    return null
}
