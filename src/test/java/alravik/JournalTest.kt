/*
 * Robolectric tests of the journal. Records appended with FileWriter are read back through
 * FileReader and ReaderIterator from a byte offset. The file-backed offsets keep the last
 * committed position across reopening. A changed byte inside a written record makes reading fail.
 * Each test works in its own TemporaryFolder, so no file carries over between tests.
 */
package alravik

import alravik.offset.Current
import alravik.offset.FileOffset
import alravik.offset.Pre26FileOffset
import alravik.reader.FileReader
import alravik.reader.ReaderIterator
import alravik.writer.FileWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class JournalTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A new writer per call; the first test relies on a second writer adding its record after the
     * ones already in the file.
     */
    private fun append(file: java.io.File, vararg lines: String) {
        val writer = FileWriter(file)
        lines.forEach { writer.write(Record.toByteBuffer(Record.wrap(it.toByteArray()))) }
        writer.flush()
        writer.close()
    }

    /**
     * Collects each record as its offset and text. The offset is the position just after the
     * record, which is why the last one equals the file length.
     */
    private fun readFrom(file: java.io.File, offset: Long): List<Pair<Long, String>> {
        val reader = FileReader(file, offset)
        val out = ArrayList<Pair<Long, String>>()
        ReaderIterator(reader).forEachRemaining { out.add(it.offset.pos to String(it.data)) }
        reader.close()
        return out
    }

    @Test
    fun recordsAreReadBackInOrderFromACommittedOffset() {
        val journal = tmp.newFile(segment(0))
        append(journal, "first", "second")
        append(journal, "third")

        val all = readFrom(journal, 0)
        assertEquals(listOf("first", "second", "third"), all.map { it.second })
        assertEquals(journal.length(), all.last().first)

        val offset = FileOffset.new(tmp.root.resolve("offset"))
        assertEquals(0L, offset.current().pos)
        // Committing the end of the first record and reopening the offset from its file resumes
        // there, so only the two later records come back.
        offset.commit(Current(all[0].first))
        val resumed = readFrom(journal, FileOffset.new(tmp.root.resolve("offset")).current().pos)
        assertEquals(listOf("second", "third"), resumed.map { it.second })
    }

    @Test
    fun pre26OffsetStartsAtZeroAndKeepsTheLastCommit() {
        val offset = Pre26FileOffset(tmp.root.resolve("pre26"))
        assertEquals(0L, offset.current().pos)
        offset.commit(Current(42))
        // The later commit wins although its position is smaller, so the offset keeps the last
        // value, not the largest.
        offset.commit(Current(7))
        assertEquals(7L, offset.current().pos)
    }

    @Test
    fun corruptedRecordIsRefused() {
        val journal = tmp.newFile("journal.1")
        append(journal, "payload")
        // Overwrites the final byte of the only record, so next() must throw instead of returning
        // altered data.
        RandomAccessFile(journal, "rw").use { it.seek(journal.length() - 1); it.write('X'.code) }
        val reader = FileReader(journal, 0)
        assertThrows(RuntimeException::class.java) { reader.next() }
        reader.close()
    }
}
