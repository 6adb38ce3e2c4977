/*
 * Single-screen chat client: the activity opens the message database, reads the API key from
 * shared preferences and passes a GrokApi client and both DAOs to ConversationScreen. The screen
 * mirrors the conversation list and the active conversation's messages from database flows into
 * Compose state. The helpers below receive those same MutableState holders, so they can change the
 * UI directly from coroutines. Sending goes from conversationScreenSend into requestResponse,
 * which stores the user message and streams the reply into one assistant row that is rewritten as
 * chunks arrive. It then runs any requested tools and asks again. A conversation is created on
 * first send when none is active, so messages always have one to belong to.
 */
package com.calrivik.openassistant

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.calrivik.openassistant.data.Conversation
import com.calrivik.openassistant.data.Message
import com.calrivik.openassistant.data.MessageDatabase
import com.calrivik.openassistant.data.Tools
import com.calrivik.openassistant.data.dao.ConversationDao
import com.calrivik.openassistant.data.dao.MessageDao
import com.calrivik.openassistant.data.toGrokMessage
import com.calrivik.openassistant.ui.theme.OpenAssistantTheme
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The database and both DAOs are obtained once per onCreate, outside setContent, so every
        // recomposition reuses these same instances.
        val database = MessageDatabase.getDatabase(this)
        val dao = database.messageDao()
        val conversationDao = database.conversationDao()
        setContent {
            OpenAssistantTheme {
                val context = LocalContext.current
                val settingsManager = remember { SettingsManager(context) }
                // With no stored key the client starts with an empty string; a key entered later
                // through the settings dialog reaches onApiKeyChanged.
                var currentApiKey by remember{mutableStateOf(settingsManager.getApiKey() ?: "")}
                // remember keeps one client across recompositions; only onApiKeyChanged replaces
                // it.
                var grokApi by remember{mutableStateOf(GrokApi(currentApiKey))}

                ConversationScreen(
                    grokApi = grokApi,
                    conversationDao = conversationDao,
                    messageDao = dao,
                    onApiKeyChanged = remember(settingsManager) { { newApiKey: String ->
                        settingsManager.setApiKey(newApiKey)
                        // Both are Compose state, so replacing grokApi recomposes
                        // ConversationScreen with the new client; the key is persisted first so it
                        // survives a restart.
                        currentApiKey = newApiKey
                        grokApi = GrokApi(newApiKey)
                    }}
                )
            }
        }
    }
}

/**
 * Each piece of screen state is kept both as its MutableState holder, which is passed to helpers
 * that write it from coroutines, and as a delegated var for reading during composition; both names
 * refer to one state, so a write through either is seen by the other.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(
    grokApi: GrokApi,
    conversationDao: ConversationDao,
    messageDao: MessageDao,
    onApiKeyChanged: (String) -> Unit
) {
    val context = LocalContext.current
    // Coroutines launched on this scope, streaming requests and fire-and-forget inserts included,
    // are cancelled when ConversationScreen leaves composition.
    val scope = rememberCoroutineScope()
    val conversationsState = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    var conversations by conversationsState
    val activeConversationState = remember { mutableStateOf<Conversation?>(null) }
    var activeConversation by activeConversationState
    val messagesState = remember { mutableStateOf<List<Message>>(emptyList()) }
    var messages by messagesState
    val newMessageState = remember { mutableStateOf("") }
    var newMessage by newMessageState
    val isSendingToGrokState = remember { mutableStateOf(false) } // State to track loading status
    var isSendingToGrok by isSendingToGrokState
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val showApiKeyDialogState = remember { mutableStateOf(false) }
    var showApiKeyDialog by showApiKeyDialogState

    val selectedImageUrisState = remember { mutableStateOf<List<Uri>>(emptyList()) }
    var selectedImageUris by selectedImageUrisState
    // GetMultipleContents delivers every picked Uri at once; the new list replaces any earlier
    // selection rather than adding to it, and a cancelled pick yields an empty list.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents() ) {
        selectedImageUris = it
    }

    // Keyed on Unit, this collector starts once and keeps the conversation list in step with the
    // database for as long as the screen is composed.
    LaunchedEffect(Unit) {
        conversationDao.getAllConversations().collect { convList ->
            conversations = convList
        }
    }

    // A change of active conversation cancels the previous collector and starts one for the new
    // id, so messages follows only the current conversation. The !! below is needed because a
    // delegated var cannot be smart-cast after the null check.
    LaunchedEffect(activeConversation) {
        if (activeConversation != null) {
            messageDao.getMessagesForConversation(activeConversation!!.id).collect { msgList ->
                messages = msgList
            }
        } else {
            messages = emptyList()
        }
    }

    val listState = rememberLazyListState()
    // Drops rows whose textContent is blank, such as an assistant row that so far carries only
    // tool calls, and rows of any other conversation. Example: three rows with texts "hi", "" and
    // "ok" give two visible items.
    val visibleMessages by remember(messages, activeConversation) {
        derivedStateOf {
            // With no active conversation, nothing is shown.
            val conversation = activeConversation ?: return@derivedStateOf emptyList<Message>()
            messages.filter {
                it.textContent.isNotBlank() && it.conversationId == conversation.id
            }
        }
    }
    // Keyed on the count, so it reruns when rows are added or removed but not when the streamed
    // row only grows longer. With 0 rows, the index -1 is clamped to 0.
    LaunchedEffect(visibleMessages.size) {
        listState.animateScrollToItem((visibleMessages.size - 1).coerceAtLeast(0)) // Scroll to the bottom when a new message is added
    }

    // Defined once and composed in one of two places below; showMenu is true only inside the
    // navigation drawer, which exists only when at least one conversation is stored.
    val mainContent = @Composable { showMenu: Boolean ->
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(activeConversation?.title ?: "New Conversation") },
                    navigationIcon = {
                        if (showMenu) {
                            IconButton(onClick = { scope.launch { openConversationScreenDrawer(drawerState) } }) {
                                Icon(painterResource(R.drawable.baseline_menu_24), contentDescription = "Menu")
                            }
                        }
                    },
                    actions = {
                        activeConversation?.let { conversation ->
                            IconButton(onClick = { activeConversation = null }) {
                                Icon(painterResource(R.drawable.baseline_add_24), contentDescription = "New Conversation")
                            }
                            // Deletion runs in a coroutine; deleteConversation decides which
                            // conversation, if any, becomes active afterwards.
                            IconButton(onClick = {
                                deleteConversation(scope, messageDao, conversationDao, activeConversationState, conversationsState, conversation)
                            }) {
                                Icon(painterResource(R.drawable.baseline_delete_24), contentDescription = "Delete Conversation")
                            }
                        }
                        IconButton(onClick = { showApiKeyDialog = true }) {
                            Icon(painterResource(R.drawable.baseline_settings_24), contentDescription = "Set API Key")
                        }
                    }
                )
            },
            bottomBar = {
                BottomAppBar {
                    Column(
                        modifier = Modifier
                    ) {
                        OutlinedTextField(
                            value = newMessage,
                            onValueChange = { newMessage = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Message") },
                            leadingIcon = { IconButton(onClick = { launcher.launch("image/*") }) { Icon(painterResource(R.drawable.baseline_add_photo_alternate_24), contentDescription = "Add image") } },
                            trailingIcon = {
                                IconButton(onClick = {
                                    scope.launch {
                                        // The holders are passed, not their values, so the send
                                        // path can clear the input, create a conversation and
                                        // toggle the loading flag from its own coroutine.
                                        sendConversationScreenAction(
                                            selectedImageUrisState,
                                            scope,
                                            newMessageState,
                                            activeConversationState,
                                            conversationDao,
                                            conversationsState,
                                            context,
                                            grokApi,
                                            isSendingToGrokState,
                                            messagesState,
                                            messageDao,
                                            showApiKeyDialogState
                                        )
                                    }
                                }) {
                                    Icon(painterResource(R.drawable.outline_send_24), contentDescription = "Send")
                                }
                            },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                            keyboardActions = KeyboardActions(
                                onSend = {
                                    scope.launch {
                                        sendConversationScreenAction(
                                            selectedImageUrisState,
                                            scope,
                                            newMessageState,
                                            activeConversationState,
                                            conversationDao,
                                            conversationsState,
                                            context,
                                            grokApi,
                                            isSendingToGrokState,
                                            messagesState,
                                            messageDao,
                                            showApiKeyDialogState
                                        )
                                    }
                                }
                            ),
                        )
                    }
                }
            }
        ) { innerPadding: PaddingValues ->
            Column(modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)) {
                // The placeholder gives way to the list as soon as a request starts, so the
                // spinner shows even before any visible row exists.
                if (visibleMessages.isEmpty() && !isSendingToGrok) {
                    Box(
                        // weight leaves the image row below its share of the column.
                        modifier = Modifier.weight(1f).fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Send a message to start chatting!")
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        state = listState
                    ) {
                        // Rows are keyed by message id, so the streamed assistant row keeps its
                        // slot while its text is rewritten.
                        items(visibleMessages, key = { it.id }) { msg ->
                            messageItem(msg)
                        }

                        // While a request runs, the spinner is a trailing item after the last
                        // message.
                        if (isSendingToGrok) {
                            item {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }

                // One item per picked image sits under the messages; the selection stays until the
                // send that uses it returns from requestResponse.
                LazyRow(modifier = Modifier.padding(8.dp)) {
                    items(
                        selectedImageUris.size,
                        contentType = ConversationScreenItemContentType(ConversationScreenNoKey, selectedImageUris)
                    ) { ConversationScreenImageItem(selectedImageUris, context, selectedImageUrisState)(this, it) }
                }
            }
        }
    }

    Box(modifier = Modifier.imePadding()) {
        // With no stored conversations there is nothing to list, so the drawer is left out and
        // mainContent hides the menu button.
        if (conversations.isNotEmpty()) {
            ModalNavigationDrawer(
                drawerContent = {
                    ModalDrawerSheet {
                        Text("Conversations", modifier = Modifier.padding(16.dp))
                        HorizontalDivider()
                        LazyColumn {
                            items(
                                conversations.size,
                                contentType = ConversationScreenDrawerContentType(ConversationScreenNoKey, conversations)
                            ) { ConversationScreenDrawerItem(conversations, scope, drawerState, activeConversationState)(this, it) }
                        }
                    }
                },
                drawerState = drawerState
            ) {
                mainContent(true)
            }
        } else {
            mainContent(false)
        }
    }

    // The dialog opens from the settings action or from requestResponse after a 400 or 401 reply;
    // saving hands the key to onApiKeyChanged and closes it.
    if (showApiKeyDialog) {
        ApiKeyDialog(
            onDismiss = { showApiKeyDialog = false },
            onSave = { newKey ->
                onApiKeyChanged(newKey)
                showApiKeyDialog = false
            }
        )
    }
}

/**
 * The field starts empty each time the dialog opens, because its state is remembered inside the
 * dialog, which leaves composition when closed. Save passes whatever was typed, an empty string
 * included, with no check.
 */
@Composable
fun ApiKeyDialog(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var apiKeyInput by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onSave(apiKeyInput) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Enter API Key") },
        text = {
            OutlinedTextField(
                value = apiKeyInput,
                onValueChange = { apiKeyInput = it },
                label = { Text("API Key") }
            )
        }
    )
}

/**
 * One message of the chat list: the user's on the right, the others on the left. A tool message
 * shows its user-facing text where it has one.
 */
@Composable
fun messageItem(msg: Message) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (msg.role == "user") Alignment.CenterEnd else Alignment.CenterStart
    ) {
        Text(msg.userResponse ?: msg.textContent)
    }
}

/**
 * The insert runs in its own coroutine and the caller does not wait for it, so callers continue
 * before the row is stored.
 */
private fun insertMessage(scope: CoroutineScope, messageDao: MessageDao, message: Message) { scope.launch { messageDao.insertMessage(message) } }

/**
 * Titles count the conversations already listed: with 2 in the list, the new one is "Conv #3". The
 * id returned by insert is copied into the object made active, so later messages reference the
 * stored row.
 */
private suspend fun createNewConversation(conversationDao: ConversationDao, conversations: MutableState<List<Conversation>>, activeConversation: MutableState<Conversation?>) {
    val newConversation = Conversation(title = "Conv #${conversations.value.size + 1}")
    val newConversationId = conversationDao.insert(newConversation)
    activeConversation.value = newConversation.copy(id = newConversationId)
}

/**
 * Whether the conversation is active is read before the deletes, and its messages are removed
 * before the conversation row. The replacement comes from the in-memory list, which may still hold
 * the deleted row, hence the id filter. With no other conversation it becomes null, the
 * new-conversation state.
 */
private fun deleteConversation(scope: CoroutineScope, messageDao: MessageDao, conversationDao: ConversationDao, activeConversation: MutableState<Conversation?>, conversations: MutableState<List<Conversation>>, conversation: Conversation) {
    scope.launch {
        val isActiveConversation = activeConversation.value?.id == conversation.id
        messageDao.deleteMessagesForConversation(conversation.id)
        conversationDao.delete(conversation)
        if (isActiveConversation) {
            activeConversation.value = conversations.value.firstOrNull { it.id != conversation.id }
        }
    }
}

/**
 * Sends the stored conversation plus the optional new user message and streams the reply into the
 * database. Whenever the reply requested tools, it calls itself again with no user message so the
 * model can read the tool results. The loading flag is set on entry and cleared in finally.
 */
private suspend fun requestResponse(
    api: GrokApi,
    context: Context,
    isSendingToGrok: MutableState<Boolean>,
    messages: MutableState<List<Message>>,
    scope: CoroutineScope,
    messageDao: MessageDao,
    activeConversation: MutableState<Conversation?>,
    showApiKeyDialog: MutableState<Boolean>,
    userMessage: Message? = null
) {
    isSendingToGrok.value = true

    // Adding a null userMessage leaves a trailing null that filterNotNull drops: 3 stored rows
    // give 3 request messages on a tool follow-up and 4 on a user send. Blank rows hidden from the
    // screen are still sent.
    val tempMessages = (messages.value + userMessage).filterNotNull()

    // Convert messages to Grok format for the API call
    val grokMsgs = tempMessages.map { it.toGrokMessage() }

    // Prepare the Grok API request
    val grokRequest = GrokRequest(
        messages = grokMsgs,
        model = "grok-4-fast-reasoning",
        stream = true,
        temperature = 0.7,
        // Add tools to the request
        tools = Tools.API_TOOLS
    )

    // The user row is inserted only after it is already in the request, so the request does not
    // wait on the database catching up.
    userMessage?.let {
        insertMessage(scope, messageDao, it)
    }

    // The assistant row gets a random id that every copy below keeps, so each insert during
    // streaming carries the same key as this first empty row. A conversation must be active here;
    // conversationScreenSend creates one before calling.
    var grokStreamedResponse = Message(Random.nextInt(), activeConversation.value!!.id, "assistant", "", imageUrls = emptyList(), toolCalls = emptyList())
    insertMessage(scope, messageDao, grokStreamedResponse)

    var responseText = ""
    var didTool = false

    try {
        // Make the API call
        api.getGrokCompletionStream(grokRequest) { errorMessage ->
            scope.launch {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            }
        }.collect { response ->

            // Extract Grok's response content and append it
            val delta = response.choices.first().delta

            // Each tool call runs as soon as it arrives in the stream. An unknown name gives a
            // null action, so no tool row is stored, yet the call is still appended to the
            // assistant row. Arguments must decode as a JSON object; a decode failure is not a
            // GrokException and propagates out of this function.
            delta.toolCalls?.forEach { tool ->
                didTool = true
                val toolFunction = Tools.getToolAction(tool.function.name)
                val result = toolFunction?.invoke(Json.decodeFromString<Map<String, JsonElement>>(tool.function.arguments), context)
                result?.let {
                    // The tool row stores it.llmResponse, it.userResponse and tool.id, the same id
                    // recorded in the assistant row's toolCalls.
                    insertMessage(scope, messageDao, Message(0, activeConversation.value!!.id, "tool", it.llmResponse, it.userResponse, emptyList(), tool.id))
                }

                grokStreamedResponse = grokStreamedResponse.copy(toolCalls = grokStreamedResponse.toolCalls + tool)
                insertMessage(scope, messageDao, grokStreamedResponse)
            }

            delta.content?.let {
                // Text accumulates in responseText, and the whole row is re-inserted per chunk:
                // chunks "Hel" and "lo" store "Hel" and then "Hello".
                responseText += it
                grokStreamedResponse = grokStreamedResponse.copy(textContent = responseText)
                insertMessage(scope, messageDao, grokStreamedResponse)
            }
        }
    } catch (e: GrokApi.GrokException) {
        // A 400 shows a toast and opens the key dialog, and a 401 opens the dialog without a
        // toast; any other status is rethrown after finally clears the loading flag.
        if(e.errorNum == 400 || e.errorNum == 401) {
            if(e.errorNum == 400) {
                // Handle 400 error, e.g., show a message to the user
                Toast.makeText(context, "Invalid API key", Toast.LENGTH_SHORT).show()
            }
            // Prompt for a new API key
            showApiKeyDialog.value = true
            e.printStackTrace()
        } else {
            throw e
        }
    } finally {
        isSendingToGrok.value = false
    }
    // One more request follows, so the cycle repeats until a reply has no tool calls.
    // messages.value is read afresh after the one-second pause, so tool rows appear in it only if
    // the conversation's flow has delivered them by then.
    if(didTool) {
        delay(1000)
        requestResponse(
            api,
            context,
            isSendingToGrok,
            messages,
            scope,
            messageDao,
            activeConversation,
            showApiKeyDialog,
            null
        )
    }
}

/**
 * Returns early on blank text, so images alone are not sent. Otherwise it makes sure a
 * conversation is active, encodes the picked images, builds the user message and clears the input.
 * It then starts requestResponse in a new coroutine and returns without waiting for the reply.
 */
suspend fun conversationScreenSend(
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
    showApiKeyDialog: MutableState<Boolean>
) {
    if(userInput.value.isBlank()) return

    // Only when nothing is active is a conversation created and made active before the message is
    // built; the send then pauses half a second.
    if(activeConversation.value == null) {
        createNewConversation(conversationDao, conversations, activeConversation)
        delay(500)
    }

    // Convert image URIs to Base64 strings
    val imageUrls = selectedImageUris.value.map {
        // Each image is decoded and re-encoded as JPEG at quality 100, then Base64 encoded with
        // NO_WRAP so the string has no line breaks; the picked file's own format is not kept.
        val image = BitmapFactory.decodeStream(context.contentResolver.openInputStream(it))
        val outputStream = ByteArrayOutputStream()
        image.compress(Bitmap.CompressFormat.JPEG,  100, outputStream)
        Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
    }

    val userMessage = Message(
        conversationId = activeConversation.value!!.id,
        role= "user",
        textContent=userInput.value,
        imageUrls = imageUrls
    )

    // The text field clears now, before the reply arrives, while the picked images stay until
    // requestResponse returns.
    userInput.value = ""

    coroutineScope.launch {
        requestResponse(
            grokApi,
            context,
            isThinking,
            messages,
            coroutineScope,
            messageDao,
            activeConversation,
            showApiKeyDialog,
            userMessage
        )

        selectedImageUris.value = listOf()
    }
}
