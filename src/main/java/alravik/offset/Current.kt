/*
 * Wraps a single long position that Offset implementations commit and return.
 */
package alravik.offset

data class Current(val pos: Long)
