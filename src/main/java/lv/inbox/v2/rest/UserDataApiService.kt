/*
 * Fetches the signed-in user's profile over Retrofit, uploads an avatar, and maps the profile to
 * and from AccountManager user data. read yields a UserData, and applyTo writes it into the
 * account as strings under the KEY_ constants. fromAccountData reads those same keys back, so the
 * two methods must agree on keys and stored forms: gender as "m" or "f", mail plus as "mail_plus"
 * or "0", and birthday in seconds. haveToSync uses lastSync to decide whether a fresh read is due.
 */
package lv.inbox.v2.rest

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import java.io.File
import java.util.Calendar
import java.util.Date
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT

interface UserDataApiService {
    /**
     * The nullable return lets callers handle a response that has no body.
     */
    @GET("/api/pub/user/data")
    suspend fun read(): Companion.UserData?

    @PUT("/api/pub/user/avatar")
    suspend fun upload(@Body upload: Companion.AvatarUpload)

    companion object {
        // Serves both as the shape of the read response and as the snapshot cached in the account.
        // lastSync is compared with System.currentTimeMillis, so it is held in milliseconds.
        data class UserData(
            val id: Long,
            val username: String,
            val domainName: String,
            val domainId: Long,
            val forename: String,
            val surname: String,
            val avatarUrl: String,
            val avatarDirty: Boolean,
            val lastSync: Long,
            val privacy: Privacy,
            val gender: String?,
            val language: String,
            val birthday: Long?,
            val age: Int,
            val activeTransaction: Any?
        ) {
            fun haveToSync(): Boolean {
                // The threshold is 300000 ms. A lastSync 299999 ms ago gives false, and one 300001
                // ms ago gives true. A lastSync in the future makes the difference negative, so no
                // sync is due.
                return (System.currentTimeMillis() - lastSync)> 5 * 60 * 1000; //5 mins
            }

            /**
             * Each entry is written independently by key, so the order of these calls does not
             * matter. A null value stores null for that key.
             */
            fun applyTo(account: Account, am: AccountManager) {
                am.setUserData(account, KEY_ID, id.toString())
                am.setUserData(account, KEY_USERNAME, username)
                am.setUserData(account, KEY_DOMAIN_NAME, domainName)
                am.setUserData(account, KEY_DOMAIN_ID, domainId.toString())
                am.setUserData(account, KEY_FORENAME, forename)
                am.setUserData(account, KEY_SURNAME, surname)
                am.setUserData(account, KEY_AVATAR_URL, avatarUrl)
                am.setUserData(account, KEY_AVATAR_DIRTY, avatarDirty.toString())
                am.setUserData(account, KEY_LAST_SYNC, lastSync.toString())
                am.setUserData(account, KEY_IS_LOCATION_ACCEPTED, privacy.isLocationAccepted.toString())
                am.setUserData(account, KEY_IS_NAME_ACCEPTED, privacy.isNameAccepted.toString())
                am.setUserData(account, KEY_IS_AGE_ACCEPTED, privacy.isAgeAccepted.toString())
                am.setUserData(account, KEY_IS_GENDER_ACCEPTED, privacy.isGenderAccepted.toString())
                // Passing gender through getGender means the stored value is "m" or "f", or null
                // when gender is absent.
                am.setUserData(account, KEY_GENDER, gender?.let { getGender(it) })
                am.setUserData(account, KEY_LANGUAGE, language)
                am.setUserData(account, KEY_BIRTHDAY, try {
                    birthday?.toString()
                } catch (e: Exception) {
                    "0"
                })
                // The stored age is recomputed from birthday rather than taken from the age field.
                // With no birthday, null is stored, which fromAccountData later reads back as 0.
                am.setUserData(account, KEY_AGE, birthday?.let {
                    getAge(it.toLong()).toString()
                })
                // Only the presence of a transaction is stored, as "mail_plus" or "0".
                // fromAccountData turns "0" into null and keeps "mail_plus" as a string, so a
                // later applyTo writes the same value again.
                am.setUserData(account, KEY_MAIL_PLUS, isMailPlusAccount(activeTransaction))


            }

            companion object {
                /**
                 * Any missing or unparsable required key (id, domain id, last sync) throws on
                 * toLong and makes the whole result null. A missing birthday stays null, a missing
                 * age falls back to 0, and a missing avatar flag to false.
                 */
                fun fromAccountData(account: Account, am: AccountManager): UserData? {
                    return try {
                        UserData(
                            am.getUserData(account, KEY_ID).toLong(),
                            am.getUserData(account, KEY_USERNAME),
                            am.getUserData(account, KEY_DOMAIN_NAME),
                            am.getUserData(account, KEY_DOMAIN_ID).toLong(),
                            am.getUserData(account, KEY_FORENAME),
                            am.getUserData(account, KEY_SURNAME),
                            am.getUserData(account, KEY_AVATAR_URL),
                            am.getUserData(account, KEY_AVATAR_DIRTY)?.toBoolean() ?: false,
                            am.getUserData(account, KEY_LAST_SYNC).toLong(),
                            Privacy(
                                am.getUserData(account, KEY_IS_NAME_ACCEPTED).toBoolean(),
                                am.getUserData(account, KEY_IS_AGE_ACCEPTED).toBoolean(),
                                am.getUserData(account, KEY_IS_GENDER_ACCEPTED).toBoolean(),
                                am.getUserData(account, KEY_IS_LOCATION_ACCEPTED).toBoolean()
                            ),
                            am.getUserData(account, KEY_GENDER),
                            am.getUserData(account, KEY_LANGUAGE),
                            am.getUserData(account, KEY_BIRTHDAY)?.toLongOrNull(),
                            try {
                                am.getUserData(account, KEY_AGE).toInt()
                            } catch (e: Exception) {
                                0
                            },
                            am.getUserData(account, KEY_MAIL_PLUS)?.takeIf { it == "mail_plus" },

                            )
                    } catch (e: Exception) {
                        // account data is missing or corrupted
                        null
                    }
                }

                /**
                 * birthday is in seconds and is multiplied by 1000 for Date. The result is the
                 * current YEAR field minus the birth YEAR field.
                 */
                fun getAge(birthday: Long): Int {
                    return try {
                        val dob = Calendar.getInstance()
                        dob.time = Date(1000 * birthday)
                        val today = Calendar.getInstance()
                        today[Calendar.YEAR] - dob[Calendar.YEAR]
                    } catch (e: Exception) {
                        0
                    }
                }

                /**
                 * Each account name gets its own path under the app's filesDir. This only builds
                 * the path; the file is neither created nor read here.
                 */
                fun avatarFile(context: Context, account: Account): File {
                    return context.filesDir.resolve("avatar-" + account.name)
                }

                /**
                 * The MEN code, or an already stored "m", maps to "m"; every other value maps to
                 * "f".
                 */
                fun getGender(gender: String): String {
                    // "m" maps to itself and "f" maps to "f", so applying this again to a value
                    // read back from the account leaves it unchanged.
                    return if (gender.equals(MEN) || gender == "m") "m" else "f"
                }


                fun isMailPlusAccount(activeTransaction: Any?): String {
                    return if (activeTransaction != null) "mail_plus" else "0"
                }

            }
        }
        // The constructor order is name, age, gender, location, and fromAccountData passes values
        // positionally in that order. applyTo writes by key, so its differing order is harmless.
        data class Privacy(
            val isNameAccepted: Boolean,
            val isAgeAccepted: Boolean,
            val isGenderAccepted: Boolean,
            val isLocationAccepted: Boolean
        )

        data class AvatarUpload(val image: String)

        // These are the keys that applyTo writes and fromAccountData reads. Renaming id, domain_id
        // or last_sync makes fromAccountData return null for existing accounts until applyTo runs
        // again.
        const val KEY_ID = "id"
        const val KEY_USERNAME = "username"
        const val KEY_DOMAIN_NAME = "domain_name"
        const val KEY_DOMAIN_ID = "domain_id"
        const val KEY_FORENAME = "forename"
        const val KEY_SURNAME = "surname"
        const val KEY_AVATAR_URL = "avatar_url"
        const val KEY_AVATAR_DIRTY = "avatar_dirty"
        const val KEY_LAST_SYNC = "last_sync"
        const val KEY_IS_LOCATION_ACCEPTED = "is_location_accepted"
        const val KEY_IS_NAME_ACCEPTED = "is_name_accepted"
        const val KEY_IS_AGE_ACCEPTED = "is_age_accepted"
        const val KEY_IS_GENDER_ACCEPTED = "is_gender_accepted"
        const val KEY_GENDER = "gender"
        const val KEY_LANGUAGE = "language"
        const val KEY_BIRTHDAY = "birthday"
        const val KEY_AGE = "age"
        const val KEY_MAIL_PLUS = "mail_plus"

        // This is the gender value that getGender maps to "m".
        const val MEN = "1"

    }
}
