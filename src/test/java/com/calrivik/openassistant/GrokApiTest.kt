/*
 * Runs GrokApi against ScriptedServer without Android and checks the request it sends, including
 * the Authorization header and the JSON body built from Message.toGrokMessage. It also checks how
 * streamed chunks are parsed, and how an HTTP error status and a failed connection reach the
 * caller.
 */
package com.calrivik.openassistant

import com.calrivik.openassistant.data.Message
import com.calrivik.openassistant.data.Tools
import com.calrivik.openassistant.data.toGrokMessage
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.fail
import org.junit.Test

class GrokApiTest {
    /**
     * The URL is set before GrokApi is constructed, because it reads the URL then; by default
     * onError fails the test. toList collects the whole stream, so runBlocking returns only after
     * [DONE] or a failure.
     */
    private fun stream(url: String, messages: List<Message>, onError: (String) -> Unit = { fail(it) }): List<GrokStreamResponse> {
        System.setProperty("grok.api.url", url)
        val request = GrokRequest(messages.map { it.toGrokMessage() }, "grok-4-fast-reasoning", true, 0.7, Tools.API_TOOLS)
        return runBlocking { GrokApi("k").getGrokCompletionStream(request, onError).toList() }
    }

    @Test
    fun theRequestCarriesTheKeyTextAndImagePartsToolsToolCallsAndToolCallIds() = ScriptedServer(200 to sse("""{"content": "ok"}""")).use { server ->
        val call = ToolCall("c1", FunctionCall("open_url", """{"url": "u"}"""))
        val replies = stream(server.url, listOf(
            Message(conversationId = 1, role = "user", textContent = "look", imageUrls = listOf("QUJD")),
            Message(conversationId = 1, role = "assistant", textContent = "", toolCalls = listOf(call)),
            Message(conversationId = 1, role = "tool", textContent = "Opened u", toolCallId = "c1"),
        ))

        // sse gives one chunk and then [DONE], which yields exactly one response.
        assertEquals("ok", replies.single().choices.first().delta.content)
        assertEquals("Bearer k", server.authorizations.single())
        val sent = Json.parseToJsonElement(server.bodies.single()).jsonObject
        // The tool-calling assistant message keeps an empty text part, and the image goes as a
        // data URL with the default detail that grokJson encodes. tool_calls and tool_call_id
        // appear only where they are set, since explicitNulls is false.
        assertEquals(Json.parseToJsonElement("""[
            {"role": "user", "content": [{"type": "text", "text": "look"},
                {"type": "image_url", "image_url": {"url": "data:image/jpeg;base64,QUJD", "detail": "high"}}]},
            {"role": "assistant", "content": [{"type": "text", "text": ""}],
                "tool_calls": [{"id": "c1", "function": {"name": "open_url", "arguments": "{\"url\": \"u\"}"}, "type": "function"}]},
            {"role": "tool", "content": [{"type": "text", "text": "Opened u"}], "tool_call_id": "c1"}]"""), sent["messages"])
        assertEquals(Tools.API_TOOLS, sent["tools"])
    }

    @Test
    fun anErrorStatusReachesTheCallerAndAFailureWithoutOneGoesToOnError() {
        val hello = listOf(Message(conversationId = 1, role = "user", textContent = "hello"))
        // A 500 status throws GrokException out of the flow instead of calling onError.
        ScriptedServer(500 to "").use { server ->
            assertEquals(500, assertThrows(GrokApi.GrokException::class.java) { stream(server.url, hello) }.errorNum)
        }

        // The server is already stopped, so connecting to its URL fails: onError is called once
        // and nothing is emitted.
        val closed = ScriptedServer().use { it.url }
        val errors = mutableListOf<String>()
        assertEquals(emptyList<GrokStreamResponse>(), stream(closed, hello) { errors += it })
        assertEquals(1, errors.size)
    }
}
