/*
 * Expires the contact data source, then empties the folder cache by passing a clear-all lambda to
 * Util.runIO.
 */
package lv.inbox.v2.folders

import lv.inbox.mailapp.util.SimpleCache
import lv.inbox.v2.compat.CoroutineContactDataSource
import lv.inbox.v2.compat.Util

internal suspend fun clearCacheCall(contactDB: CoroutineContactDataSource,
                            folderCache: SimpleCache) {
    contactDB.expire()
    Util.runIO(ClearCacheLambda(folderCache))
}
