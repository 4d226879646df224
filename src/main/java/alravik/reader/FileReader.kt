/*
 * Reads records in sequence from a file, starting at a given byte offset and reporting the running
 * offset after each record.
 */
package alravik.reader

import java.io.File
import alravik.Record
import alravik.offset.Current

class FileReader(file: File, private var offset : Long) : Reader {

    private val input = file.inputStream()
    private val channel = input.channel

    init {
        // Skipping moves the position shared with channel, so the first record is read from
        // offset.
        input.skip(offset)
    }

    override fun next() : ReadResult {
        val (consumed, record) = Record.fromChannel(channel)
        offset += consumed
        return ReadResult(Current(offset), record.data)
    }

    override fun hasNext(): Boolean = input.available() > 0

    override fun close() = input.close()

    override fun size(): Long = channel.size()

}
