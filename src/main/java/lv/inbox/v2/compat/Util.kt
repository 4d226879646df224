/*
 * Runs a blocking callback on the IO dispatcher and hands its result back to the suspended caller.
 */
package lv.inbox.v2.compat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Util {
    suspend fun <A> runIO(callback: () -> A): A {
        return withContext(Dispatchers.IO) {
            callback()
        }
    }
}
