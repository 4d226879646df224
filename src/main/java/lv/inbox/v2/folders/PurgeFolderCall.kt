package lv.inbox.v2.folders

import lv.inbox.v2.rest.MapiService
import lv.inbox.v2.rest.UserAuthentication

/**
 * Asks MapiService to purge the named folder under the view model's account name; the overload
 * taking an Activity calls it from mapiCall.
 */
internal suspend fun purgeFolderCall(service: MapiService,
                           auth: UserAuthentication,
                           model: FolderViewModel,
                           folderFullName: String) = service.purgeFolder(model.account.name, folderFullName)
