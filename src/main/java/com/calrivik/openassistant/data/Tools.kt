package com.calrivik.openassistant.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** What a tool did: llmResponse goes back to the model, userResponse is shown to the user. */
class ToolResult(val llmResponse: String, val userResponse: String)

/** The tools that the model may call. */
object Tools {
    val API_TOOLS = Json.parseToJsonElement(
        """[{"type": "function", "function": {"name": "open_url", "description": "Opens a link on the user's device",
            "parameters": {"type": "object", "properties": {"url": {"type": "string"}}, "required": ["url"]}}}]"""
    ).jsonArray

    /** The action of the tool with this name, or null when there is none. */
    fun getToolAction(name: String): ((Map<String, JsonElement>, Context) -> ToolResult)? = when (name) {
        "open_url" -> ::openUrl
        else -> null
    }

    private fun openUrl(arguments: Map<String, JsonElement>, context: Context): ToolResult {
        val url = arguments.getValue("url").jsonPrimitive.content
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        return ToolResult("Opened $url on the user's device.", "Opened $url")
    }
}
