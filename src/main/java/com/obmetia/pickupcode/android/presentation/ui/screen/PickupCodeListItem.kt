package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode

/**
 * Renders one pickup code card in a lazy list, hiding it with a fade while its id is in
 * removingCardIds.
 */
internal class PickupCodeListItem(
    private val data: List<PickupCode>,
    private val removingCardIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val isProMember: Boolean,
    private val onNavigateToSubscription: () -> Unit,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val repository: PickupCodeRepositoryImpl,
    private val context: android.content.Context,
    private val onDataUpdate: (List<PickupCode>) -> Unit,
    private val lastGlobalClickTimeState: androidx.compose.runtime.MutableState<Long>,
    private val globalClickCountState: androidx.compose.runtime.MutableState<Int>,
    private val toastMessageState: androidx.compose.runtime.MutableState<String>,
    private val showCustomToastState: androidx.compose.runtime.MutableState<Boolean>,
    private val dataState: androidx.compose.runtime.MutableState<List<PickupCode>>,
    private val selectedPickupCodeState: androidx.compose.runtime.MutableState<PickupCode?>,
    private val showViewDialogState: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pickupCode = data[index]
        
        // An id in removingCardIds hides the card but keeps it in data, so the exit fade can play
        // before the item is dropped.
        val isVisible = !removingCardIds.value.contains(pickupCode.id)
        
        // Item fades are disabled so only AnimatedVisibility fades the card; animateItem still
        // slides neighbours into place over 300 ms.
        AnimatedVisibility(
            visible = isVisible,
            modifier = with(scope) { Modifier.animateItem(
                fadeInSpec = null,
                fadeOutSpec = null,
                placementSpec = androidx.compose.animation.core.tween(
                    durationMillis = 300,
                    easing = androidx.compose.animation.core.FastOutSlowInEasing
                )
            ) },
            exit = fadeOut(
                animationSpec = androidx.compose.animation.core.tween(
                    durationMillis = 300,
                    easing = androidx.compose.animation.core.FastOutSlowInEasing
                ),
                targetAlpha = 0f
            )
        ) {
            // The card receives the shared removal, data and toast states, so its actions can
            // update the whole list.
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
