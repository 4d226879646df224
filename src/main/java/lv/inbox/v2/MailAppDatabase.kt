package lv.inbox.v2

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import lv.inbox.v2.folders.data.Folder
import lv.inbox.v2.folders.data.FolderDao
import lv.inbox.v2.promotion.data.PromotionListDao
import lv.inbox.v2.promotion.data.PromotionListResponse
import lv.inbox.v2.promotion.data.PromotionRoomTypeConverter
import lv.inbox.v2.sync.contacts.data.ImportedContact
import lv.inbox.v2.sync.contacts.data.ImportedContactDao

/**
 * Any change to these entities needs a version bump. With destructive fallback, a schema change
 * drops folders, imported contacts and promotions instead of migrating them.
 */
@Database(
    entities = [
        Folder::class,
        ImportedContact::class,
        PromotionListResponse::class,
    ],
    version = 4,
)
/**
 * These converters apply to every entity and DAO in this database.
 */
@TypeConverters(PromotionRoomTypeConverter::class,)

abstract class MailAppDatabase : RoomDatabase() {

    abstract fun folderDao(): FolderDao
    abstract fun importedContactDao(): ImportedContactDao
    abstract fun promotionListDao(): PromotionListDao

    companion object {
        // Singleton prevents multiple instances of database opening at the
        // same time.
        @Volatile
        private var INSTANCE: MailAppDatabase? = null

        fun getDatabase(context: Context): MailAppDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the singleton from holding an Activity.
                // A thread that waited on the lock takes the instance built meanwhile.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    MailAppDatabase::class.java,
                    "mailapp_v2",
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
