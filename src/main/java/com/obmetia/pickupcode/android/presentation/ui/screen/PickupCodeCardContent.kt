/*
 * Renders one pickup code as a padded PickupCodeCard. It decides whether the card is locked behind
 * Pro and supplies the card's click handlers. The view action is a ViewPickupCodeAction built from
 * the lock state and the shared selection and dialog states.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obmetia.pickupcode.android.domain.model.PickupCode

@Composable
private fun AnimatedVisibilityScope.PickupCodeCardContent(
    isProMember: Boolean,
    pickupCode: PickupCode,
    onNavigateToSubscription: () -> Unit,
    selectedPickupCode: MutableState<PickupCode?>,
    showViewDialog: MutableState<Boolean>
) {
    // Locked only when the user is not Pro and the code requires Pro. A Pro member sees every code
    // unlocked.
    val requiresPro = !isProMember && pickupCode.requiresProToView
    // Remembered once, so the pickup click passes the same emptyClickAction reference on every
    // recomposition.
    val onDismiss = remember { ::emptyClickAction }
    // Recreated whenever the lock state, the upgrade callback or the code changes
    val onViewCode = remember(requiresPro, onNavigateToSubscription, pickupCode) {
        ViewPickupCodeAction(
            requiresProLock = requiresPro,
            onNavigateToSubscription = onNavigateToSubscription,
            pickupCode = pickupCode,
            selectedPickupCode = selectedPickupCode,
            showViewDialog = showViewDialog
        )
    }
    PickupCodeCard(
        pickupCode = pickupCode,
        onPickupClick = onDismiss,
        onViewClick = onViewCode,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        requiresProLock = requiresPro,
        onNavigateToSubscription = onNavigateToSubscription
    )
}
