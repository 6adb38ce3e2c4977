/*
 * Renders one conversation as a navigation drawer entry, highlighted when its id matches the
 * active conversation. Tapping it sets that conversation as active and then closes the drawer
 * inside a coroutine.
 */
package com.calrivik.openassistant

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.calrivik.openassistant.data.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ConversationScreenDrawerItem(
    private val items: List<Conversation>,
    private val coroutineScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val activeConversation: MutableState<Conversation?>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val conv = items[index]
        // Compares by id, not by instance. With no active conversation, no entry is selected.
        val isSelected = activeConversation.value?.id == conv.id
        // Caches the click lambda per conversation, scope and drawer state, so recomposition
        // reuses it.
        val onClick = remember(conv, coroutineScope, drawerState) {
            {
                coroutineScope.launch {
                    activeConversation.value = conv
                    // close() is suspending, so it runs in the launched coroutine. The selection
                    // is already updated when the drawer starts closing.
                    drawerState.close()
                }
                // Makes the lambda return Unit instead of the launched Job.
                Unit
            }
        }

        NavigationDrawerItem(
            label = {
                Text(
                    text = conv.title,
                    maxLines = 1,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            selected = isSelected,
            onClick = onClick
        )
    }
}
