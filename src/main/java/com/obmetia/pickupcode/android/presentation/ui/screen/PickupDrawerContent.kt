package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drawer content composable with close action.
 */
internal class PickupDrawerContent(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val hasPendingUpdate: Boolean,
    private val onShowUpdateDialog: () -> Unit,
) {
    /** Renders the drawer content; its close action closes the drawer in [scope]. */
    @Composable
    operator fun invoke() {
        // The close action launches in the supplied scope because closing the drawer suspends for
        // its animation and cannot run inside the click callback.
        DrawerContent(
            onClose = {
                scope.launch {
                    drawerState.close()
                }
            },
            hasPendingUpdate = hasPendingUpdate,
            onShowUpdateDialog = onShowUpdateDialog,
        )
    }
}
