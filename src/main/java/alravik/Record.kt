/*
 * Frames byte payloads as length-prefixed, CRC32-checked records. `wrap` builds a record from raw
 * bytes. `toByteBuffer` lays it out as int length, long checksum, then payload. `fromChannel`
 * reads that same layout back and checks the checksum, so writer and reader must keep this field
 * order in step.
 */
package alravik

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.zip.CRC32

data class Record internal constructor(val length: Int, val checksum: Long, val data: ByteArray) {
    companion object {

        // Reads one record: int length, long crc32, then the payload; returns bytes consumed and the record
        fun fromChannel(channel: FileChannel): Pair<Long, Record> {
            val lenBuff = ByteBuffer.allocate(intSize)
            channel.read(lenBuff)
            lenBuff.flip()
            val length = lenBuff.int

            // Checksum and payload come in one read whose size is set by the length just read. For
            // example, length 10 asks for longSize + 10 bytes.
            val crcBuff = ByteBuffer.allocate(longSize + length)
            channel.read(crcBuff)
            crcBuff.flip()

            val crc32 = crcBuff.long
            val data = ByteArray(length)
            crcBuff.get(data, 0, length)
            if (checksum(data) != crc32) {
                throw RuntimeException("crc32 mismatch, corrupted data")
            } else {

                // The consumed count covers header and payload, e.g. length 10 gives intSize +
                // longSize + 10, so a caller can advance its file position by it.
                return Pair(
                    (intSize + longSize + length).toLong(),
                    Record(length, crc32, data)
                )
            }
        }

        fun checksum(data: ByteArray): Long {
            val crc = CRC32()
            crc.update(data)
            return crc.value
        }

        fun toByteBuffer(record: Record): ByteBuffer {
            val writebuf = ByteBuffer.allocate(longSize + intSize + record.length)
            writebuf
                .putInt(record.length)
                .putLong(record.checksum)
                .put(record.data)
            // Position is left after the written bytes, so a caller must flip or rewind before
            // writing the buffer out.
            return writebuf
        }

        fun wrap(data: ByteArray): Record = Record(data.size, checksum(data), data)
    }
}
