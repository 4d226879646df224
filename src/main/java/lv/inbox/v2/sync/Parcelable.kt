/*
 * Lets WorkManager Data carry Parcelable and Serializable objects by storing them as byte arrays.
 * A Parcelable is read back by unmarshalling those bytes and invoking the type's CREATOR through
 * reflection.
 */
package lv.inbox.v2.sync

import android.os.Parcel
import android.os.Parcelable
import androidx.work.Data
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import java.io.Serializable

fun Data.Builder.putParcelable (key: String, parcelable: Parcelable): Data.Builder {
    val parcel: Parcel = Parcel.obtain()

    try {
        parcelable.writeToParcel(parcel, 0)
        // The bytes are copied out by marshall before the finally block recycles the parcel.
        putByteArray(key, parcel.marshall())
    } finally {
        parcel.recycle()
    }

    return this
}

fun Data.Builder.putParcelableList(key: String, list: List<Parcelable>): Data.Builder {
    for ((inc, parcelable) in list.withIndex()) {
        // No count is stored. For example, key "acct" with two items produces entries "acct0" and
        // "acct1".
        putParcelable("$key$inc", parcelable)
    }

    return this
}

fun Data.Builder.putSerializable (key: String, serializable: Serializable): Data.Builder {
    ByteArrayOutputStream().use { outputStream ->
        ObjectOutputStream(outputStream).use {
            it.writeObject(serializable)
            it.flush()
        }
        putByteArray(key, outputStream.toByteArray())
    }

    return this
}

inline fun <reified T : Parcelable> Data.getParcelable(key: String): T? {
    val parcel: Parcel = Parcel.obtain()

    try {
        val bytes = this.getByteArray(key) ?: return null
        parcel.unmarshall(bytes, 0, bytes.size)
        // unmarshall leaves the position at the end, so without this reset createFromParcel would
        // read past the data.
        parcel.setDataPosition(0)

        // No class name is stored with the bytes, so the caller must name the same T that was
        // written. getField throws if T lacks a public static CREATOR.
        val creatorField = T::class.java.getField("CREATOR")
        @Suppress("UNCHECKED_CAST")
        val creator = creatorField.get(null) as Parcelable.Creator<T>
        return creator.createFromParcel(parcel)
    } finally {
        parcel.recycle()
    }
}
