/*
 * Pairs one record's data with the file offset just past it.
 */
package alravik.reader

import alravik.offset.Current

data class ReadResult(val offset: Current, val data: ByteArray)
