/*
 * Adapts ImportedContactDao to dirty-flag operations. `addDirty` inserts a row with dirty true,
 * `findDirty` asks for ids whose flag is true, and `unDirty` sets the flag to false.
 */
package lv.inbox.v2.sync.contacts.data

class ImportedContactRepository(private val dao: ImportedContactDao) {

    fun addDirty(account: String, importedId: Long) {
        dao.addNew(ImportedContact(
            account = account,
            importedId = importedId,
            dirty = true
        ))
    }

    fun findDirty(account: String): List<Long> = dao.findDirty(account, true)

    fun unDirty(account: String, importedId: Long) {
        dao.updateDirty(account, importedId, false)
    }
}
