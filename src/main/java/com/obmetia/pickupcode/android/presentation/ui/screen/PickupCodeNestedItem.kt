/*
 * Renders one pickup code row in the nested list, hiding it with a 300 ms fade once its id enters
 * removingCardIds. The remaining rows' placement is animated over the same duration. Unlike the
 * list item, it takes no repository, coroutine scope, context or toast state. Only the
 * subscription callback, the membership flag and the view-dialog states reach the card.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obmetia.pickupcode.android.domain.model.PickupCode

/**
 * Nested-list item: same hide-on-removal fade as the list item, but shows the selectable card with
 * selection turned off.
 */
internal class PickupCodeNestedItem(
    private val data: List<PickupCode>,
    private val removingCardIds: MutableState<Set<String>>,
    private val isProMember: Boolean,
    private val onNavigateToSubscription: () -> Unit,
    private val selectedPickupCodeState: MutableState<PickupCode?>,
    private val showViewDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so data must be the list the lazy list counts, or
        // the lookup throws.
        val pickupCode = data[index]
        
        // Hiding is only visual: the pickup code stays in data and keeps its slot until the parent
        // updates the list.
        val isVisible = !removingCardIds.value.contains(pickupCode.id)
        
        // animateItem's fades are disabled with null specs, so AnimatedVisibility's fadeOut is the
        // only fade. Placement uses the same 300 ms timing.
        AnimatedVisibility(
            visible = isVisible,
            modifier = with(scope) { Modifier.animateItem(
                fadeInSpec = null,
                fadeOutSpec = null,
                placementSpec = tween(
                    durationMillis = 300,
                    easing = FastOutSlowInEasing
                )
            ) },
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = 300,
                    easing = FastOutSlowInEasing
                ),
                targetAlpha = 0f
            )
        ) {
            // isSelected is always false and selection changes are discarded, so rows in this list
            // never show or change a selection.
            SelectablePickupCodeCard(
                pickupCode = pickupCode,
                onNavigateToSubscription = onNavigateToSubscription,
                isProMember = isProMember,
                isSelectMode = false,
                isSelected = false,
                onSelectionChange = { },
                selectedPickupCodeState = selectedPickupCodeState,
                showViewDialogState = showViewDialogState
            )
        }
    }
}
