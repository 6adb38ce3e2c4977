/*
 * A Room row for a conversation; leaving id at 0 lets Room generate one on insert.
 */
package com.calrivik.openassistant.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Conversation(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String
)
