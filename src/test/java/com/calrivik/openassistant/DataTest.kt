/*
 * Checks MessageDao on its own against a Room database that is reopened for each test. It covers
 * createdAt order, filtering by conversation, REPLACE on a repeated id, and the image list's round
 * trip through Converters.
 */
package com.calrivik.openassistant

import com.calrivik.openassistant.data.Message
import com.calrivik.openassistant.data.MessageDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataTest {
    /**
     * JUnit builds a new instance for each test, so this initializer resets the database before
     * every test.
     */
    private val messageDao = run {
        resetDatabase()
        MessageDatabase.getDatabase(RuntimeEnvironment.getApplication()).messageDao()
    }

    private fun texts(conversationId: Long) =
        runBlocking { messageDao.getMessagesForConversation(conversationId).first().map { it.textContent } }

    @Test
    fun messagesComeBackAloneInTheOrderMadeAndAnInsertWithTheSameIdReplaces() = runBlocking {
        messageDao.insertMessage(Message(conversationId = 1, role = "user", textContent = "a", imageUrls = listOf("QUJD")))
        messageDao.insertMessage(Message(conversationId = 2, role = "user", textContent = "other"))
        // A placeholder's random id may be below the ids of older messages.
        val placeholder = Message(-7, 1, "assistant", "", imageUrls = emptyList(), toolCalls = emptyList())
        // The copy below keeps this createdAt, so "b" sorts before "c" even though it is written
        // after it.
        messageDao.insertMessage(placeholder)
        messageDao.insertMessage(Message(conversationId = 1, role = "tool", textContent = "c"))
        messageDao.insertMessage(placeholder.copy(textContent = "b"))

        // The rows were made in the order a, placeholder, c, so createdAt gives a, b, c;
        // conversation 2's "other" is left out.
        assertEquals(listOf("a", "b", "c"), texts(1))
        // The list column comes back intact through Converters' JSON text.
        assertEquals(listOf("QUJD"), messageDao.getMessagesForConversation(1).first()[0].imageUrls)
    }

    @Test
    fun deletingOneConversationsMessagesLeavesAnothers() = runBlocking {
        messageDao.insertMessage(Message(conversationId = 1, role = "user", textContent = "a"))
        messageDao.insertMessage(Message(conversationId = 2, role = "user", textContent = "b"))
        messageDao.deleteMessagesForConversation(1)

        assertEquals(emptyList<String>(), texts(1))
        assertEquals(listOf("b"), texts(2))
    }
}
