/*
 * Shows a removable chip for one picked image. The image is decoded from its content URI and
 * remembered for this composition slot. If the image can't be opened or decoded, nothing is drawn.
 * The close icon drops that URI from the shared selection, and the list recomposes without it.
 */
package com.calrivik.openassistant

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ConversationScreenImageItem(
    private val items: List<Uri>,
    private val context: Context,
    private val selectedImageUris: MutableState<List<Uri>>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val uri = items[index]
        // Has no remember keys, so the decode runs once and its result is kept across
        // recompositions.
        val bitmap = remember {
            // A null stream from the resolver gives a null bitmap. use closes the stream after
            // decoding.
            context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            }
        }
        // lastPathSegment can be null. The label then shows empty text.
        val label = uri.lastPathSegment

        // Only images that could be decoded get a chip
        if (bitmap != null) {
            // Tapping the chip itself does nothing; only the trailing icon removes the image.
            InputChip(
                selected = false,
                onClick = {},
                label = { Text(label ?: "") },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            selectedImageUris.value = selectedImageUris.value - uri
                        }
                    ) {
                        Icon(
                            Icons.Default.Close,
                            "Remove Image"
                        )
                    }
                }
            )
        }
    }
}
