/*
 * A ContentPart whose serial name is "image_url", holding one ImageUrl under its "image_url"
 * field.
 */
package com.calrivik.openassistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("image_url")
data class ImageUrlContent(
    @SerialName("image_url") val imageUrl: ImageUrl
) : ContentPart
