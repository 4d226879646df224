package lv.inbox.v2.sync.contacts.data

class ImportedContactRepository(private val dao: ImportedContactDao) {

    /**
     * Always inserts with dirty set, so the contact is picked up by findDirty.
     */
    fun addDirty(acccount: String, importedId: Long) {
        dao.addNew(ImportedContact(
            account = acccount,
            importedId = importedId,
            dirty = true
        ))
    }

    fun findDirty(acccount: String): List<Long> = dao.findDirty(acccount, true)

    /**
     * Flips the flag instead of deleting the row.
     */
    fun unDirty(acccount: String, importedId: Long) {
        dao.updateDirty(acccount, importedId, false)
    }
}
