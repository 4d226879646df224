/*
 * Callers loop with hasNext and then next, and must close the reader when done because it is a
 * Closeable.
 */
package alravik.reader

import java.io.Closeable

/**
 * Reads the records of a journal one after another.
 */
interface Reader : Closeable {
    fun next(): ReadResult

    fun hasNext(): Boolean

    override fun close()

    fun size(): Long
}
