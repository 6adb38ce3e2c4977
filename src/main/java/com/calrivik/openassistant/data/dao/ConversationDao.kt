/*
 * Room access to conversations: a list ordered by id that Room emits again when the table changes,
 * an insert that returns the new row id, and a delete.
 */
package com.calrivik.openassistant.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.calrivik.openassistant.data.Conversation
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    @Query("SELECT * FROM Conversation ORDER BY id")
    fun getAllConversations(): Flow<List<Conversation>>

    @Insert
    suspend fun insert(conversation: Conversation): Long

    @Delete
    suspend fun delete(conversation: Conversation)
}
