/*
 * Journal constants; segment appends the offset, so segment(5) is "journal.5".
 */
package alravik

const val JournalFilePrefix = "journal."
const val intSize = 4
const val longSize = 8

fun segment(offset: Int): String = JournalFilePrefix + offset
