/*
 * Asks MapiService to delete the named folder under the view model's account name and returns that
 * call's result.
 */
package lv.inbox.v2.folders

import lv.inbox.v2.rest.MapiService
import lv.inbox.v2.rest.UserAuthentication

internal suspend fun deleteFolderCall(service: MapiService,
                            auth: UserAuthentication,
                            model: FolderViewModel,
                            folderFullName: String) = service.deleteFolder(model.account.name, folderFullName)
