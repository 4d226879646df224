/*
 * A no-argument function object that empties the given SimpleCache when invoked.
 */
package lv.inbox.v2.folders

import lv.inbox.mailapp.util.SimpleCache

class ClearCacheLambda(private val cache: SimpleCache) : () -> Unit {
    override fun invoke() {
        cache.clearAll()
    }
}
