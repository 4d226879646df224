/*
 * Room entity for imported_contact rows. A unique index allows one row per account and importedId
 * pair, and a second index on account and dirty serves lookups by flag.
 */
package lv.inbox.v2.sync.contacts.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "imported_contact",
    indices = [
        Index( unique = true, value =  ["account", "importedId"] ),
        Index( unique = false, value =  ["account", "dirty"] )
    ]
)
data class ImportedContact(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    val _id: Int? = null,

    @ColumnInfo(name = "account")
    val account: String,

    @ColumnInfo(name = "importedId")
    val importedId: Long,

    @ColumnInfo(name = "dirty")
    val dirty: Boolean
)
