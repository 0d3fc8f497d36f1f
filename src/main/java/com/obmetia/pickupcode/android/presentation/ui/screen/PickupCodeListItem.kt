/*
 * Renders one pickup code row of a lazy list as a PickupCodeCard, with a fade-out exit and
 * placement animations. The row hides itself as soon as its id appears in removingCardIds. It then
 * fades over 300 ms while neighbouring rows slide into place over the same duration. The class
 * keeps no state of its own. It holds the shared states and callbacks and passes them unchanged to
 * the card, including removingCardIds as removingCardIdsState.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.CoroutineScope

internal class PickupCodeListItem(
    private val data: List<PickupCode>,
    private val removingCardIds: MutableState<Set<String>>,
    private val isProMember: Boolean,
    private val onNavigateToSubscription: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val repository: PickupCodeRepositoryImpl,
    private val context: Context,
    private val onDataUpdate: (List<PickupCode>) -> Unit,
    private val lastGlobalClickTimeState: MutableState<Long>,
    private val globalClickCountState: MutableState<Int>,
    private val toastMessageState: MutableState<String>,
    private val showCustomToastState: MutableState<Boolean>,
    private val dataState: MutableState<List<PickupCode>>,
    private val selectedPickupCodeState: MutableState<PickupCode?>,
    private val showViewDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is taken from the lazy list, so data must be the same list the lazy list
        // counts. Otherwise data[index] can throw.
        val pickupCode = data[index]
        
        // This value is re-read on each recomposition. Adding an id hides the card without
        // removing the pickup code from data, so the row keeps its slot until data changes.
        val isVisible = !removingCardIds.value.contains(pickupCode.id)
        
        // animateItem's own fades are turned off with null specs, so only AnimatedVisibility's
        // fadeOut runs. Placement uses the same 300 ms easing as the exit, so the slide and the
        // fade finish together.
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
            // Every callback and state reaches the card unchanged, so edits the card makes through
            // them reach the same state the parent screen holds.
            PickupCodeCard(
                pickupCode = pickupCode,
                isProMember = isProMember,
                onNavigateToSubscription = onNavigateToSubscription,
                coroutineScope = coroutineScope,
                repository = repository,
                context = context,
                onDataUpdate = onDataUpdate,
                lastGlobalClickTimeState = lastGlobalClickTimeState,
                globalClickCountState = globalClickCountState,
                toastMessageState = toastMessageState,
                showCustomToastState = showCustomToastState,
                removingCardIdsState = removingCardIds,
                dataState = dataState,
                selectedPickupCodeState = selectedPickupCodeState,
                showViewDialogState = showViewDialogState
            )
        }
    }
}
