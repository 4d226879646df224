/*
 * Renames a folder for the view model's account; the new name is always sent under INBOX, so
 * toName "Work" becomes "INBOX/Work".
 */
package lv.inbox.v2.folders

import lv.inbox.mailapp.rest.model.Folder
import lv.inbox.v2.rest.MapiService
import lv.inbox.v2.rest.UserAuthentication

internal suspend fun renameFolderCall(service: MapiService,
                            auth: UserAuthentication,
                            model: FolderViewModel,
                            currentName: String,
                            toName: String) = service.renameFolder(model.account.name, currentName,
            Folder.FolderUpdate("INBOX/$toName"))
