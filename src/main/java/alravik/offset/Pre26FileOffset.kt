/*
 * Stores the position with plain file streams and opens the file anew on each call. `commit`
 * truncates the file and writes the long's bytes. `current` reads them from offset 0 and returns 0
 * when the file is missing or empty.
 */
package alravik.offset

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer

import alravik.longSize

class Pre26FileOffset(private val file: File) : Offset {
    override fun commit(offset: Current) {
        // Append set to false truncates, so the file holds only the latest value.
        FileOutputStream(file, false).use { fos ->
            val buf = ByteBuffer.allocate(longSize)
            buf.putLong(offset.pos)
            buf.flip()
            fos.write(buf.array())
        }
    }

    override fun current(): Current {
        // Nothing committed yet: unlike FileOffset, nothing creates the file first.
        if (!file.exists()) return Current(0)
        return FileInputStream(file).use { fis ->
            val channel = fis.channel
            if (channel.size() == 0L) {
                Current(0)
            } else {
                val buf = ByteBuffer.allocate(longSize)
                channel.read(buf, 0)
                buf.flip()
                Current(buf.long)
            }
        }
    }
}
