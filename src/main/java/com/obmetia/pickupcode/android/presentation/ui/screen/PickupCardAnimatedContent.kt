/*
 * Draws one pickup code card and builds its two tap handlers from shared MutableState holders
 * passed in by the caller. A pickup tap either sends a locked user to the subscription screen, or,
 * for an uncompleted code, bumps a click counter that drives a toast, puts the card's id in
 * removingCardIds for 500 ms, and launches markCardCompleted. A view tap goes through
 * ViewPickupCodeAction. Cards built with the same holders share one counter, toast and removal
 * set, so rapid pickups across cards are tallied together.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Pickups made within this window are counted together in the toast
private const val CLICK_COUNT_RESET_MS = 300_000L

/**
 * Holds one card's inputs; it keeps no state of its own beyond the holders it forwards to the
 * handlers.
 */
internal class PickupCardAnimatedContent(
    private val isProMember: Boolean,
    private val pickupCode: PickupCode,
    private val onNavigateToSubscription: () -> Unit,
    private val scope: CoroutineScope,
    private val actualRepository: PickupCodeRepositoryImpl,
    private val context: Context,
    private val onDataUpdate: (List<PickupCode>) -> Unit,
    private val lastGlobalClickTime: MutableState<Long>,
    private val globalClickCount: MutableState<Int>,
    private val toastMessage: MutableState<String>,
    private val showCustomToast: MutableState<Boolean>,
    private val removingCardIds: MutableState<Set<String>>,
    private val pickupCodes: MutableState<List<PickupCode>>,
    private val selectedPickupCode: MutableState<PickupCode?>,
    private val showViewDialog: MutableState<Boolean>
) {

    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Pro members are never locked; others are locked only on codes flagged requiresProToView.
        val requiresProLock = !isProMember && pickupCode.requiresProToView

        // The handler is rebuilt only when a key changes; the MutableState holders are not keys,
        // so it keeps the holders seen at its first build.
        val onPickupClick = remember(
            requiresProLock,
            onNavigateToSubscription,
            pickupCode,
            scope,
            actualRepository,
            context,
            onDataUpdate
        ) {
            PickupCodeActionHandler(
                requiresProLock = requiresProLock,
                onNavigateToSubscription = onNavigateToSubscription,
                pickupCode = pickupCode,
                scope = scope,
                lastGlobalClickTime = lastGlobalClickTime,
                globalClickCount = globalClickCount,
                toastMessage = toastMessage,
                showCustomToast = showCustomToast,
                removingCardIds = removingCardIds,
                actualRepository = actualRepository,
                context = context,
                onDataUpdate = onDataUpdate,
                pickupCodes = pickupCodes
            )
        }

        val onViewClick = remember(requiresProLock, onNavigateToSubscription, pickupCode) {
            ViewPickupCodeAction(requiresProLock, onNavigateToSubscription, pickupCode, selectedPickupCode, showViewDialog)
        }

        PickupCodeCard(
            pickupCode = pickupCode,
            onPickupClick = onPickupClick,
            onViewClick = onViewClick,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            requiresProLock = requiresProLock,
            onNavigateToSubscription = onNavigateToSubscription
        )
    }
}

/**
 * The pickup tap as a () -> Unit, so it can be passed straight to the card's click parameter.
 */
internal class PickupCodeActionHandler(
    private val requiresProLock: Boolean,
    private val onNavigateToSubscription: () -> Unit,
    private val pickupCode: PickupCode,
    private val scope: CoroutineScope,
    private val lastGlobalClickTime: MutableState<Long>,
    private val globalClickCount: MutableState<Int>,
    private val toastMessage: MutableState<String>,
    private val showCustomToast: MutableState<Boolean>,
    private val removingCardIds: MutableState<Set<String>>,
    private val actualRepository: PickupCodeRepositoryImpl,
    private val context: Context,
    private val onDataUpdate: (List<PickupCode>) -> Unit,
    private val pickupCodes: MutableState<List<PickupCode>>
) : () -> Unit {
    override fun invoke() {
        if (requiresProLock) {
            onNavigateToSubscription()
            return
        }

        // Taps on completed codes do nothing.
        if (!pickupCode.isCompleted) {
            val currentTime = System.currentTimeMillis()
            // Continues the count inside the window or restarts it: last tap 60000 ms ago with
            // count 2 gives 3, while a gap over 300000 ms, or a stored time of 0L after a reset,
            // gives 1.
            val clickCount = (if (currentTime - lastGlobalClickTime.value > CLICK_COUNT_RESET_MS) 0 else globalClickCount.value) + 1
            globalClickCount.value = clickCount
            lastGlobalClickTime.value = currentTime

            // The first tap shows the base text; later ones append the count, such as +3.
            toastMessage.value = if (clickCount == 1) "\u5df2\u53d6\u4ef6" else "\u5df2\u53d6\u4ef6+$clickCount"
            showCustomToast.value = true
            scope.launch {
                delay(2000L)
                showCustomToast.value = false
            }

            // The id leaves the set again 500 ms later in the launch below, independent of how
            // long the repository update takes.
            removingCardIds.value = removingCardIds.value + pickupCode.id
            // Marks the code completed in the repository, refreshes the widgets, and hands the
            // updated list to both the local state and the callback.
            scope.launch {
                markCardCompleted(actualRepository, pickupCode, context, onDataUpdate, pickupCodes)
            }
            scope.launch {
                delay(500L)
                removingCardIds.value = removingCardIds.value - pickupCode.id
            }

            // Reset the counter unless another pickup happened in the meantime
            scope.launch {
                delay(CLICK_COUNT_RESET_MS)
                // A later tap would have overwritten the timestamp and scheduled its own reset, so
                // only the newest tap's timer clears the counter.
                if (lastGlobalClickTime.value == currentTime) {
                    globalClickCount.value = 0
                    lastGlobalClickTime.value = 0L
                }
            }
        }
    }
}
