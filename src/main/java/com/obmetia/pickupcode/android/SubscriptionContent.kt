/*
 * Builds the subscription screen and turns its two events into navigation. Back returns to
 * whatever subscriptionReturnDestination holds, and choosing a product stores its type and moves
 * forward to "payment_order". The screen also gets the settings repository, the view model and the
 * context as an Activity.
 */
package com.obmetia.pickupcode.android

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.presentation.ui.screen.SubscriptionScreen
import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionViewModel

class SubscriptionContent(
    private val currentScreen: MutableState<String>,
    private val settingsRepository: SettingsRepository,
    private val subscriptionViewModel: SubscriptionViewModel,
    private val context: Context,
    private val isNavigatingForward: MutableState<Boolean>,
    private val subscriptionReturnDestination: MutableState<String>,
    private val selectedProductType: MutableState<String>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        SubscriptionScreen(
            remember(currentScreen) {
                {
                    isNavigatingForward.value = false
                    // The destination is read when back is pressed, so a change made after this
                    // screen opened is still followed.
                    currentScreen.value = subscriptionReturnDestination.value
                }
            },
            remember(currentScreen) {
                { productType: String ->
                    selectedProductType.value = productType
                    // The product type is stored before switching screens, so it is already set
                    // when "payment_order" is shown.
                    isNavigatingForward.value = true
                    currentScreen.value = "payment_order"
                }
            },
            settingsRepository,
            subscriptionViewModel,
            context as? Activity
        )
    }
}
