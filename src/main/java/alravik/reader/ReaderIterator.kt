/*
 * Adapts a Reader to Kotlin's Iterator, delegating both calls straight to it.
 */
package alravik.reader

class ReaderIterator(private val reader: Reader) : Iterator<ReadResult> {
    override fun hasNext(): Boolean = reader.hasNext()

    override fun next(): ReadResult = reader.next()

}
