/*
 * Appends buffers to a file and forces them to disk on flush.
 */
package alravik.writer

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class FileWriter(path: File) : Writer {
    private val fos = FileOutputStream(path, true)
    private val channel = fos.channel

    override fun write(data: ByteBuffer) {
        // Callers pass a buffer still in fill mode, and flipping exposes the bytes they put.
        data.flip()
        channel.write(data)
    }

    override fun flush() {
        channel.force(true)
        /* explicit fsync */
        fos.fd.sync()
    }

    override fun close() {
        channel.close()
        fos.close()
    }

    @Throws(IOException::class)
    fun size() = channel.size()
}
