/*
 * Turns notifications for one folder on or off through NotificationService, using the device id
 * from AndroidUtils.getId(activity).
 */
package lv.inbox.v2.folders

import android.app.Activity

import lv.inbox.mailapp.util.AndroidUtils
import lv.inbox.v2.rest.NotificationService
import lv.inbox.v2.rest.UserAuthentication

internal suspend fun enableNotificationsCall(  service: NotificationService,
                            auth: UserAuthentication,
                            enable: Boolean,
                            activity: Activity,
                            folderFullName: String) = if (!enable) {
    // Disabling adds the folder to the blacklist in a BlacklistRequest; enabling calls
    // blacklistUnlistFolder with the bare folder name.
    service.addToNotificationBlacklist(AndroidUtils.getId(activity),
            NotificationService.Companion.BlacklistRequest(folderFullName))
} else {
    service.blacklistUnlistFolder(AndroidUtils.getId(activity), folderFullName)
}
