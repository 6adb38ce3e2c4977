/*
 * Drives MainActivity under Robolectric through its Compose semantics tree as a user would, and
 * checks both the screen and the rows in MessageDatabase. Before each test grok.api.url points at
 * Stub's server and the shared database instance is dropped; the tests take the first
 * conversation's id to be 1. launch stores the key through SettingsManager before starting the
 * activity. Replies are expected as "You said: <text> (<n> images)", which waitFor polls for, and
 * ScriptedServer takes over where a test needs a reply of its own.
 */
package com.calrivik.openassistant

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.calrivik.openassistant.data.Message
import com.calrivik.openassistant.data.MessageDatabase
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The app's jobs, through MainActivity under Robolectric, against the stand-in chat server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainLooperToast::class])
class ChatTest {
    /**
     * An empty rule starts no activity itself, so each test can set the key and server first and
     * then launch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The Robolectric application, used for settings, files and the database outside any activity.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun useTheStub() {
        // Set before any launch, because GrokApi reads this property when it is constructed.
        System.setProperty("grok.api.url", Stub.url)
        resetDatabase()
    }

    /**
     * Every scenario launched in this test, so that each one is closed afterwards.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /**
     * Tests pass null to start without a key and "wrong" for a key the server refuses.
     */
    private fun launch(key: String? = Stub.KEY): ActivityScenario<MainActivity> {
        SettingsManager(context).setApiKey(key)
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    /** Closed, so that no coroutine of one test's screen runs on into the next. */
    @After
    fun closeTheScreens() = scenarios.forEach { it.close() }

    /**
     * Types into the field labelled Message and taps Send; the reply arrives later, so callers
     * follow with waitFor.
     */
    private fun send(text: String) {
        compose.onNodeWithText("Message").performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    /**
     * waitUntil polls the semantics tree for up to 10 seconds and throws if no node ever shows the
     * text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the first list the DAO's Flow emits: the rows stored at that moment, in createdAt
     * order.
     */
    private fun stored(conversationId: Long): List<Message> = runBlocking {
        MessageDatabase.getDatabase(context).messageDao().getMessagesForConversation(conversationId).first()
    }

    @Test
    fun startShowsANewEmptyConversation() {
        launch()
        // With nothing stored yet, the title reads New Conversation and the empty-list hint shows.
        compose.onNodeWithText("New Conversation").assertIsDisplayed()
        compose.onNodeWithText("Send a message to start chatting!").assertIsDisplayed()
    }

    @Test
    fun sendByButtonAndKeyboardStreamsTheRepliesIntoTheListAndStoresThem() {
        launch()
        send("hello")
        waitFor("You said: hello (0 images)")
        // The second message goes through the keyboard's IME action instead of the button.
        compose.onNodeWithText("Message").performTextInput("again")
        compose.onNodeWithText("Message").performImeAction()
        waitFor("You said: again (0 images)")

        // The title becomes "Conv #1" after the first exchange; onFirst allows that text to match
        // more than one node.
        compose.onAllNodesWithText("Conv #1").onFirst().assertIsDisplayed()
        // Exactly four rows, each user message followed by its reply, so a streamed reply is
        // stored as one row.
        assertEquals(listOf("hello", "You said: hello (0 images)", "again", "You said: again (0 images)"),
            stored(1).map { it.textContent })
        // The user's messages stand on the other side from the replies.
        val user = compose.onNodeWithText("hello").fetchSemanticsNode().boundsInRoot
        val reply = compose.onNodeWithText("You said: hello (0 images)").fetchSemanticsNode().boundsInRoot
        // Both edges of the user's bubble lie to the right of the reply's edges.
        assertTrue(user.right > reply.right && user.left > reply.left)
    }

    @Test
    fun aBlankMessageIsNotSent() {
        launch()
        // Only spaces: nothing is sent, the empty hint stays, and the Menu button stays absent.
        send("   ")
        compose.waitForIdle()
        compose.onNodeWithText("Send a message to start chatting!").assertIsDisplayed()
        compose.onNodeWithContentDescription("Menu").assertDoesNotExist()
    }

    /**
     * Native graphics let Bitmap encode real PNGs that the app can then read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickedImagesShowAsChipsThatCanBeRemovedAndTheRestGoWithTheMessage() {
        val scenario = launch()
        // Tapping Add image starts a GET_CONTENT request for a result, which the test answers
        // itself below.
        compose.onNodeWithContentDescription("Add image").performClick()
        val uris = listOf("cat.png", "dog.png", "owl.png").map { name ->
            val file = File(context.cacheDir, name)
            // Each file is a real 4x4 PNG, so decoding it as an image succeeds.
            file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            Uri.fromFile(file)
        }
        // One ClipData with three items, the way a picker returns several images.
        val picked = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        scenario.onActivity {
            // Robolectric records the started request instead of showing a picker; receiveResult
            // then delivers the three files as if the user had picked them.
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = picked })
        }
        compose.onNodeWithText("cat.png").assertIsDisplayed()
        // Removes the second of the three chips, dog.png, so the reply counts 2 images and the
        // stored message keeps 2.
        compose.onAllNodesWithContentDescription("Remove Image").assertCountEquals(3)[1].performClick()
        compose.onNodeWithText("dog.png").assertDoesNotExist()

        send("look")
        waitFor("You said: look (2 images)")
        // The images are stored as base64 strings on the user's row, the first one stored.
        assertEquals(2, stored(1)[0].imageUrls.size)
    }

    @Test
    fun aWrongKeyShowsInvalidApiKeyAndNoKeyAsksForOne() {
        // The server refuses "wrong", and the app must toast Invalid API key and open the key
        // dialog.
        launch(key = "wrong")
        send("hello")
        // Toasts are outside the Compose tree, so ShadowToast is polled instead.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Invalid API key" }
        compose.onNodeWithText("Enter API Key").assertIsDisplayed()

        // Cleared, so the check at the end sees only toasts made after this point.
        ShadowToast.reset()
        // Saving with nothing typed and then sending must reopen the dialog without any toast.
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter API Key").assertDoesNotExist()
        send("hello")
        waitFor("Enter API Key")
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aKeySavedInTheDialogIsKeptAndSentAfterTheActivityIsRecreated() {
        // Starts with no key, enters Stub.KEY through the dialog and checks that SettingsManager
        // kept it.
        val scenario = launch(key = null)
        compose.onNodeWithContentDescription("Set API Key").performClick()
        compose.onNodeWithText("API Key").performTextInput(Stub.KEY)
        compose.onNodeWithText("Save").performClick()
        assertEquals(Stub.KEY, SettingsManager(context).getApiKey())

        // recreate destroys and rebuilds the activity, so the key must come from storage, not from
        // screen state.
        scenario.recreate()
        send("hello")
        waitFor("You said: hello (0 images)")
    }

    @Test
    fun theDrawerListsTheStoredConversationsToPickAndDelete() {
        val scenario = launch()
        send("one")
        waitFor("You said: one (0 images)")
        // New Conversation starts a second conversation, which gets the title Conv #2.
        compose.onNodeWithContentDescription("New Conversation").performClick()
        send("two")
        waitFor("You said: two (0 images)")
        compose.onAllNodesWithText("Conv #2").onFirst().assertIsDisplayed()

        // After recreation the drawer still lists both, read back from the database.
        scenario.recreate()
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Conv #2").assertIsDisplayed()
        // Picking Conv #1 loads its messages and must close the drawer.
        compose.onNodeWithText("Conv #1").performClick()
        waitFor("You said: one (0 images)")
        compose.onNodeWithText("Conversations").assertIsNotDisplayed()

        // Deleting the open conversation leaves Conv #2 on screen and removes Conv #1's rows from
        // the database too.
        compose.onNodeWithContentDescription("Delete Conversation").performClick()
        waitFor("You said: two (0 images)")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onAllNodesWithText("Conv #1").assertCountEquals(0)
        assertEquals(emptyList<Message>(), stored(1))
    }

    @Test
    fun aToolCallOpensTheLinkAndTheReplyQuotesItsResult() {
        val scenario = launch()
        // This message makes the server ask for an open_url call; its final reply quotes the
        // llmResponse that the app sent back.
        send("""call open_url {"url": "https://example.org/a"}""")
        waitFor("open_url answered: Opened https://example.org/a on the user's device.")

        // The tool's userResponse is what the user sees for the tool's message.
        compose.onNodeWithText("Opened https://example.org/a").assertIsDisplayed()
        // openUrl's ACTION_VIEW intent carries the URL as its data.
        scenario.onActivity { assertEquals(Uri.parse("https://example.org/a"), shadowOf(it).nextStartedActivity.data) }
        // Across all stored rows there is exactly one tool call, and it names open_url.
        assertEquals(listOf("open_url"), stored(1).flatMap { it.toolCalls }.map { it.function.name })
    }

    @Test
    fun aCallOfAToolWithoutActionIsRecordedAndTheChatGoesOn() {
        // A tool name that has no action in Tools; ScriptedServer answers the first request with
        // this call and the next with a plain "done".
        val toolCall = """{"tool_calls": [{"id": "c1", "function": {"name": "no_such_tool", "arguments": "{}"}}]}"""
        ScriptedServer(200 to sse(toolCall), 200 to sse("""{"content": "done"}""")).use { server ->
            System.setProperty("grok.api.url", server.url)
            val scenario = launch()
            send("go")
            waitFor("done")

            // The user's message, the assistant's tool call and the final reply; no tool row is
            // stored for the missing tool.
            assertEquals(listOf("user", "assistant", "assistant"), stored(1).map { it.role })
            assertEquals("no_such_tool", stored(1)[1].toolCalls.single().function.name)
            // No activity was started, since no action ran.
            scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
        }
    }
}
