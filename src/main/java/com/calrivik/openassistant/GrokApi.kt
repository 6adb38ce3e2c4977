package com.calrivik.openassistant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * A client of the Grok chat-completions API. The system property grok.api.url points it at another
 * server than xAI's.
 */
class GrokApi(private val apiKey: String) {
    private val baseUrl: String = System.getProperty("grok.api.url", "https://api.x.ai/v1")

    /** The API answered with the HTTP error status errorNum. */
    class GrokException(val errorNum: Int, message: String) : Exception(message)

    /**
     * Posts the request and emits each streamed chunk until "[DONE]". An error status throws
     * GrokException; a failure with no status goes to onError and ends the stream.
     */
    fun getGrokCompletionStream(request: GrokRequest, onError: (String) -> Unit): Flow<GrokStreamResponse> = flow {
        try {
            val connection = URL("$baseUrl/chat/completions").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.outputStream.use { it.write(grokJson.encodeToString(request).toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw GrokException(connection.responseCode, connection.responseMessage ?: "")
            }
            connection.inputStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    if (data == "[DONE]") break
                    emit(grokJson.decodeFromString<GrokStreamResponse>(data))
                }
            }
        } catch (e: IOException) {
            onError(e.toString())
        } catch (e: SerializationException) {
            onError(e.toString())
        }
    }.flowOn(Dispatchers.IO)
}

/** Defaults, such as an image's detail, are sent; absent values are left out. */
internal val grokJson = Json {
    encodeDefaults = true
    explicitNulls = false
    ignoreUnknownKeys = true
}

@Serializable
data class GrokRequest(
    val messages: List<GrokMessage>,
    val model: String,
    val stream: Boolean,
    val temperature: Double,
    val tools: JsonArray
)

@Serializable
data class GrokMessage(
    val role: String,
    val content: List<ContentPart>,
    @SerialName("tool_calls") val toolCalls: List<ToolCall>? = null,
    @SerialName("tool_call_id") val toolCallId: String? = null
)

/** A part of a message's content, tagged by "type". */
@Serializable
sealed interface ContentPart

@Serializable
@SerialName("text")
data class TextContent(val text: String) : ContentPart

@Serializable
data class ToolCall(val id: String, val function: FunctionCall, val type: String = "function")

/** arguments is a JSON object, as a string. */
@Serializable
data class FunctionCall(val name: String, val arguments: String)

@Serializable
data class GrokStreamResponse(val choices: List<GrokChoice>)

@Serializable
data class GrokChoice(val delta: GrokDelta)

@Serializable
data class GrokDelta(
    val content: String? = null,
    @SerialName("tool_calls") val toolCalls: List<ToolCall>? = null
)
