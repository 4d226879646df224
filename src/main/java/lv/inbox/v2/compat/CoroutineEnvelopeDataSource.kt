/*
 * Exposes an EnvelopeDataSource to coroutine code. Each method except deleteByRowids is a suspend
 * function that passes one data-source call to Util.runIO and returns its result unchanged. The
 * wrapped source in ds is shared by all calls, and the Factory lets callers obtain an instance
 * from a folder name. deleteByRowids is the only method with its own logic: it combines single-row
 * deletes and then sends one change notification.
 */
package lv.inbox.v2.compat

import android.database.Cursor
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource
import lv.inbox.mailapp.rest.model.Envelope
import lv.inbox.mailapp.rest.model.EnvelopeKey

class CoroutineEnvelopeDataSource(val ds: EnvelopeDataSource) {

    interface Factory {
        fun create(folder: String): CoroutineEnvelopeDataSource
    }

    suspend fun deleteMessageByFolder(folder: String): Int =
        Util.runIO { ds.deleteMessageByFolder(folder) }

    suspend fun getAllMsguidsInFolder(folder: String): LongArray =
        Util.runIO { ds.getAllMsguidsInFolder(folder) }

    suspend fun getAllUnreadEnvelopeKeysInFolder(folder: String): Array<out EnvelopeKey?> =
        Util.runIO { ds.getAllUnreadEnvelopeKeysInFolder(folder) }

    suspend fun getEnvelopeKeysByRowIds(rowIds: LongArray): Array<out EnvelopeKey?> =
        Util.runIO { ds.getEnvelopeKeysByRowIds(rowIds) }

    suspend fun getEnvelopesByRowIds(rowIds: LongArray): Array<out Envelope?> =
        Util.runIO { ds.getEnvelopesByRowIds(rowIds) }

    suspend fun deleteRowById(id: Long): Int = Util.runIO { ds.deleteRowById(id) }

    /**
     * Deletes one id at a time in array order, each in its own runIO call through deleteRowById,
     * and adds up the returned counts.
     */
    suspend fun deleteByRowids(rowIds: LongArray): Int {
        val deleted = rowIds.map { deleteRowById(it) }.sum()
        // The notification is sent once for the whole batch, and only when at least one row was
        // removed. For ids [5, 6, 7] where only 5 and 7 exist, the counts are 1+0+1, so 2 is
        // returned and one notification fires. An empty array returns 0 and sends no notification.
        if (deleted > 0) ds.notifyChange()
        return deleted
    }

    suspend fun addFlag(rowIds: LongArray, flag: Int): Int =
        Util.runIO { ds.addFlag(rowIds, flag) }

    suspend fun setEnvelopeState(ids: LongArray, state: Int): Int =
        Util.runIO { ds.setEnvelopeState(ids, state) }
    /**
     * Single-id overload of the array form above, passed straight to the matching data-source
     * method.
     */
    suspend fun setEnvelopeState(id: Long, state: Int): Int =
        Util.runIO { ds.setEnvelopeState(id, state) }

    suspend fun idsForState(folder: String, state: Int): LongArray =
        Util.runIO { ds.idsForState(folder, state) }

    suspend fun removeFlag(rowIds: LongArray, flag: Int): Int =
        Util.runIO { ds.removeFlag(rowIds, flag) }

    suspend fun getMsgUidsByRowIds(rowIds: LongArray): LongArray =
        Util.runIO { ds.getMsgUidsByRowIds(rowIds) }

    suspend fun deleteByMsgUids(folder: String, msguids: LongArray): Int =
        Util.runIO { ds.deleteByMsgUids(folder, msguids) }

    suspend fun getEmptyMsgUids(folder: String, limit: Int): LongArray =
        Util.runIO { ds.getEmptyMsgUids(folder, limit) }

    suspend fun getEnvelopeByRowId(id: Long): Envelope =
        Util.runIO { ds.getEnvelopeByRowId(id) }

    suspend fun getSingleEnvelopeCursor(id: Long): Cursor =
        Util.runIO { ds.getSingleEnvelopeCursor(id) }

    suspend fun getCursorForRowIds(rowIds: LongArray, flag: Int): Cursor =
        Util.runIO { ds.getCursorForRowIds(rowIds, flag) }

    /**
     * A null query is passed through unchanged, so how null is treated is left to the data source.
     */
    suspend fun getCursorForEnvelopesByFolderFlagAndQuery(
        folder: String,
        flag: Int,
        query: String?
    ): Cursor =
        Util.runIO { ds.getCursorForEnvelopesByFolderFlagAndQuery(folder, flag, query) }
}
