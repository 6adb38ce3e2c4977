package com.calrivik.openassistant.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.calrivik.openassistant.GrokMessage
import com.calrivik.openassistant.ImageUrl
import com.calrivik.openassistant.ImageUrlContent
import com.calrivik.openassistant.TextContent
import com.calrivik.openassistant.ToolCall

/**
 * A message of a conversation. An insert with an id that is stored already replaces that row, and
 * createdAt, which copy keeps, gives the order of the conversation.
 */
@Entity
data class Message(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val conversationId: Long,
    val role: String,
    val textContent: String,
    /** What the user is shown instead of textContent, for a tool result. */
    val userResponse: String? = null,
    /** Base64 JPEGs. */
    val imageUrls: List<String> = emptyList(),
    /** The id of the tool call that a "tool" message answers. */
    val toolCallId: String? = null,
    val toolCalls: List<ToolCall> = emptyList(),
    val createdAt: Long = nextCreationTime()
)

private var lastCreationTime = 0L

/** Microseconds of wall time, raised where needed so that messages made in one instant keep their order. */
@Synchronized
private fun nextCreationTime(): Long {
    lastCreationTime = maxOf(System.currentTimeMillis() * 1000, lastCreationTime + 1)
    return lastCreationTime
}

fun Message.toGrokMessage() = GrokMessage(
    role = role,
    content = listOf(TextContent(textContent)) +
        imageUrls.map { ImageUrlContent(ImageUrl("data:image/jpeg;base64,$it")) },
    toolCalls = toolCalls.ifEmpty { null },
    toolCallId = toolCallId
)
