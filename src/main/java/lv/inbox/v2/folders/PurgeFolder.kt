/*
 * Purges a folder: the outbox goes through model.purgeOutbox, and any other folder through the
 * MapiService overload run inside model.mapiCall.
 */
package lv.inbox.v2.folders

import android.app.Activity

import lv.inbox.v2.folders.data.FolderOps

internal suspend fun purgeFolderCall(folderFullName: String,
                       model: FolderViewModel,
                       activity: Activity): Any? =
        if (FolderOps.isOutbox(folderFullName)) model.purgeOutbox() else model.mapiCall(activity) { service, auth ->
            purgeFolderCall(service, auth, model, folderFullName)
        }
