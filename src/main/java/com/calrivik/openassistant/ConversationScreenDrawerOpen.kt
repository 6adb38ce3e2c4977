/*
 * Opens the drawer, suspending until it finishes; call it from a coroutine.
 */
package com.calrivik.openassistant

import androidx.compose.material3.DrawerState

suspend fun openConversationScreenDrawer(drawerState: DrawerState) {
    drawerState.open()
}
