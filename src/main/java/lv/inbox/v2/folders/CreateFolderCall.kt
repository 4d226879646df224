/*
 * Asks MapiService to create the named folder under the view model's account name and returns that
 * call's result.
 */
package lv.inbox.v2.folders

import lv.inbox.v2.rest.MapiService
import lv.inbox.v2.rest.UserAuthentication

internal suspend fun createFolderCall(service: MapiService,
                            auth: UserAuthentication,
                            model: FolderViewModel,
                            folderFullName: String) = service.createFolder(model.account.name, folderFullName)
