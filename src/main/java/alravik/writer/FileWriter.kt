package alravik.writer

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class FileWriter(path: File) : Writer {
    /**
     * Append mode keeps existing file content.
     */
    private val fos = FileOutputStream(path, true)
    private val c = fos.channel

    override fun write(data: ByteBuffer) {
        // Buffer arrives in fill mode; flip exposes the filled bytes for writing.
        data.flip()
        c.write(data)
    }

    override fun flush() {
        c.force(true)
        /* explicit fsync */
        fos.fd.sync()
    }

    override fun close() {
        c.close()
        fos.close()
    }

    @Throws(IOException::class)
    fun size() = c.size()
}
