/*
 * Suspending entry point for sending from the conversation screen. It hands all screen state, both
 * data access objects, the API client and the context unchanged to conversationScreenSend, adding
 * no logic of its own.
 */
package com.calrivik.openassistant

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.calrivik.openassistant.data.Conversation
import com.calrivik.openassistant.data.Message
import com.calrivik.openassistant.data.dao.ConversationDao
import com.calrivik.openassistant.data.dao.MessageDao
import kotlinx.coroutines.CoroutineScope

suspend fun sendConversationScreenAction(
    selectedImageUris: MutableState<List<Uri>>,
    coroutineScope: CoroutineScope,
    userInput: MutableState<String>,
    activeConversation: MutableState<Conversation?>,
    conversationDao: ConversationDao,
    conversations: MutableState<List<Conversation>>,
    context: Context,
    grokApi: GrokApi,
    isThinking: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    messageDao: MessageDao,
    showApiKeyDialog: MutableState<Boolean>,
) {
    // Named arguments matter here: isThinking and showApiKeyDialog share the type
    // MutableState<Boolean>, so a positional swap would still compile.
    conversationScreenSend(
        selectedImageUris = selectedImageUris,
        coroutineScope = coroutineScope,
        userInput = userInput,
        activeConversation = activeConversation,
        conversationDao = conversationDao,
        conversations = conversations,
        context = context,
        grokApi = grokApi,
        isThinking = isThinking,
        messages = messages,
        messageDao = messageDao,
        showApiKeyDialog = showApiKeyDialog,
    )
}
