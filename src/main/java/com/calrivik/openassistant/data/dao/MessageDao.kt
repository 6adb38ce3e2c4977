/*
 * Room access to one conversation's messages, read in creation order, written by insert-or-replace
 * and cleared as a whole.
 */
package com.calrivik.openassistant.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.calrivik.openassistant.data.Message
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Ordered by createdAt, not id, since ids may be negative or out of order, as DataTest shows;
     * the Flow emits again after each write.
     */
    @Query("SELECT * FROM Message WHERE conversationId = :conversationId ORDER BY createdAt")
    fun getMessagesForConversation(conversationId: Long): Flow<List<Message>>

    /**
     * REPLACE makes an insert with an id already stored overwrite that row, which is how a message
     * is updated in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: Message)

    @Query("DELETE FROM Message WHERE conversationId = :conversationId")
    suspend fun deleteMessagesForConversation(conversationId: Long)
}
