/*
 * Turns Message's list columns into JSON text for Room and back, so each encoder must pair with
 * the decoder of the same type for a stored list to read back.
 */
package com.calrivik.openassistant.data

import androidx.room.TypeConverter
import com.calrivik.openassistant.ToolCall
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Message's lists, stored as JSON text. */
class Converters {
    @TypeConverter
    fun fromStrings(value: List<String>): String = Json.encodeToString(value)

    @TypeConverter
    fun toStrings(value: String): List<String> = Json.decodeFromString(value)

    /**
     * The plain Json here omits a ToolCall's type when it equals its "function" default, and
     * decoding restores that default, so the round trip keeps it.
     */
    @TypeConverter
    fun fromToolCalls(value: List<ToolCall>): String = Json.encodeToString(value)

    @TypeConverter
    fun toToolCalls(value: String): List<ToolCall> = Json.decodeFromString(value)
}
