/*
 * Checks that a TimePickerPreference attached to a screen of a PreferenceManager writes its value
 * as an int into the default shared preferences and shows it as hours and minutes in its summary.
 */
package lv.inbox.mailapp.activity.settings

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TimePickerPreferenceTest {

    /** Quiet time is kept as int minutes since midnight, the form Prefs.getQuietTime reads. */
    @Test
    fun quietTimeIsStoredAsMinutesSinceMidnight() {
        val context = RuntimeEnvironment.getApplication()
        val manager = PreferenceManager(context)
        val screen = manager.createPreferenceScreen(context)
        val preference = TimePickerPreference(context, null)
        preference.key = "quiet_time_starts_androidx"
        // Adding it to the screen binds it to the manager, so setMinutes can persist under this
        // key.
        screen.addPreference(preference)

        // 22 * 60 + 30 = 1350 minutes, read back below as 1350 and shown as "22:30"; the -1
        // default makes an unwritten key fail.
        preference.setMinutes(22 * 60 + 30)

        assertEquals(1350, PreferenceManager.getDefaultSharedPreferences(context).getInt("quiet_time_starts_androidx", -1))
        assertEquals("22:30", preference.summary)
    }
}
