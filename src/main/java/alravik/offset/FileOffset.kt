/*
 * Persists one position as a long at the start of a file, through a seekable channel opened once
 * and kept for the object's life. `commit` overwrites the bytes from position 0. `current` reads
 * them back and treats an empty file as position 0. The companion's `new` picks this class on API
 * 26 and above, else Pre26FileOffset.
 */
package alravik.offset

import android.os.Build

import androidx.annotation.RequiresApi

import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

import alravik.longSize

@RequiresApi(Build.VERSION_CODES.O)
class FileOffset(file: File) : Offset {

    val openOpts =
        arrayOf(StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)

    /**
     * Runs before the channel property below, since initializers and init blocks run in
     * declaration order.
     */
    init {
        if (!file.exists() || file.length() == 0L) {
            file.createNewFile()
        }
    }

    private val channel: SeekableByteChannel = Files.newByteChannel(Paths.get(file.path), *openOpts)

    override fun commit(offset: Current) {
        // Seeks to 0 because reads and writes on the shared channel move its position.
        channel.position(0)
        val buf = ByteBuffer.allocate(longSize)
        buf.putLong(offset.pos)
        buf.flip()
        channel.write(buf)
    }

    override fun current(): Current {
        return if (channel.size() == 0L) {
            Current(0)
        } else {
            val buf = ByteBuffer.allocate(longSize)
            channel.position(0)
            channel.read(buf)
            buf.flip()
            Current(buf.long)
        }
    }

    companion object {
        fun new(file: File): Offset {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Pre26FileOffset(
                    file
                )
            } else {
                FileOffset(
                    file
                )
            }
        }
    }

}
