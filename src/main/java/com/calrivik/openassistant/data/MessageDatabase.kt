/*
 * Declares the Room database of Conversation and Message rows, with Converters for Message's list
 * columns, and hands out one shared instance through double-checked locking.
 */
package com.calrivik.openassistant.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.calrivik.openassistant.data.dao.ConversationDao
import com.calrivik.openassistant.data.dao.MessageDao

@Database(entities = [Conversation::class, Message::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class MessageDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun conversationDao(): ConversationDao

    companion object {
        /**
         * Volatile, so a thread that sees instance set also sees the finished database; the second
         * null check inside synchronized keeps two racing callers from building two.
         */
        @Volatile
        private var instance: MessageDatabase? = null

        /** One instance per process, kept in a file, so that it outlives the activity. */
        fun getDatabase(context: Context): MessageDatabase = instance ?: synchronized(this) {
            // The application context is kept rather than the caller's, so the process-wide
            // instance holds no activity.
            instance ?: Room.databaseBuilder(context.applicationContext, MessageDatabase::class.java, "messages.db")
                .build().also { instance = it }
        }
    }
}
