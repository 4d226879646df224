/*
 * Suspending wrapper that runs the contact source's expire on the IO dispatcher.
 */
package lv.inbox.v2.compat

import lv.inbox.mailapp.dal.contact.ContactDataSource

class CoroutineContactDataSource(val ds: ContactDataSource) {

    suspend fun expire() {
        return Util.runIO {
            ds.expire()
        }
    }
}
