package com.calrivik.openassistant

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.calrivik.openassistant.data.MessageDatabase
import com.calrivik.openassistant.ui.theme.OpenAssistantTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The database and DAOs are fetched once per onCreate, outside composition, so
        // recompositions reuse them.
        val database = MessageDatabase.getDatabase(this)
        val dao = database.messageDao()
        val conversationDao = database.conversationDao()
        setContent {
            OpenAssistantTheme {
                val context = LocalContext.current
                val settingsManager = remember { SettingsManager(context) }
                // With no saved key, this falls back to an empty string instead of null.
                var currentApiKey by remember{mutableStateOf(settingsManager.getApiKey() ?: "")}
                // remember keeps one client across recompositions; only onApiKeyChange replaces
                // it.
                var grokApi by remember{mutableStateOf(GrokApi(currentApiKey))}

                ConversationScreen(
                    grokApi = grokApi,
                    conversationDao = conversationDao,
                    messageDao = dao,
                    onApiKeyChange = remember(settingsManager) { { newApiKey: String ->
                        settingsManager.setApiKey(newApiKey)
                        currentApiKey = newApiKey
                        // A new client is assigned so the state change recomposes
                        // ConversationScreen with the new key.
                        grokApi = GrokApi(newApiKey)
                    }}
                )
            }
        }
    }
}
