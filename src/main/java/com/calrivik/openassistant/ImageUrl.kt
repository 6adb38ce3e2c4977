/*
 * Serializable image reference: a URL plus a detail level that defaults to "high".
 */
package com.calrivik.openassistant

import kotlinx.serialization.Serializable

@Serializable
data class ImageUrl(
    val url: String,
    val detail: String = "high"
)
