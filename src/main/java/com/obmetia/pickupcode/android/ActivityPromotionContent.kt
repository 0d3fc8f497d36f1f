/*
 * Builds the activity-promotion screen for a navigation host driven by a shared currentScreen
 * string, turning each screen event into writes to shared navigation state. Back and Pro-granted
 * events return to "settings", and a login request routes to "login" after storing a return
 * destination. Link submission goes to PromotionSubmitter, which reads the same currentUser state
 * as the screen. Every navigation handler sets the isNavigatingForward direction flag together
 * with the screen change.
 */
package com.obmetia.pickupcode.android

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.presentation.ui.screen.ActivityPromotionScreen
import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionViewModel

class ActivityPromotionContent(
    private val currentScreen: MutableState<String>,
    private val currentUser: State<User?>,
    private val apiManager: ApiManager,
    private val subscriptionViewModel: SubscriptionViewModel,
    private val loginReturnDestination: MutableState<String>,
    private val settingsFromBottomTab: MutableState<Boolean>,
    private val context: Context,
    private val isNavigatingForward: MutableState<Boolean>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Users who are not WeChat-bound are passed as null, matching the check PromotionSubmitter
        // applies when a link is submitted.
        val user = currentUser.value?.takeIf { it.isWeChatBound() }
        ActivityPromotionScreen(
            onBackClick = remember(currentScreen) {
                {
                    // False marks this as a backward move.
                    isNavigatingForward.value = false
                    currentScreen.value = "settings"
                }
            },
            user = user,
            onSubmitLink = remember(currentUser, apiManager, subscriptionViewModel) {
                // The submitter keeps the State rather than a User, so it checks the user as it is
                // when a link is submitted.
                PromotionSubmitter(apiManager, currentUser, subscriptionViewModel)
            },
            onRequireLogin = remember(loginReturnDestination, currentScreen) {
                {
                    isNavigatingForward.value = true
                    // The login flow is given "activity_promotion" so it can come back to this
                    // screen.
                    loginReturnDestination.value = "activity_promotion"
                    currentScreen.value = "login"
                }
            },
            onProGranted = remember(settingsFromBottomTab, currentScreen, context) {
                { message: String ->
                    settingsFromBottomTab.value = true
                    isNavigatingForward.value = false
                    currentScreen.value = "settings"
                    // The message comes from the screen callback and is shown only after
                    // navigation has switched to settings.
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}
