/*
 * Lays out the promotion screen's scrolling body: an illustration, the highlight card, the rules
 * card and, once a submission result exists, a status card. Every piece of mutable state is passed
 * in by the caller and shared with it, so writes here are seen by whatever else holds those
 * states. A click on the highlight card either sends a logged-out user to login with a snackbar
 * prompt, or resets the link input and error and opens the submit dialog.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obmetia.pickupcode.android.domain.model.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActivityPromotionScreenContent(
    private val scrollState: ScrollState,
    private val currentUser: User?,
    private val onRequireLogin: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val linkInput: MutableState<String>,
    private val inputError: MutableState<String?>,
    private val showSubmitDialog: MutableState<Boolean>,
    private val lastResult: MutableState<PromotionSubmitResult?>
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // innerPadding is applied before verticalScroll, so the scaffold insets stay fixed. The
        // side and bottom padding comes after it, so that padding scrolls with the content.
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxWidth()
                .verticalScroll(scrollState)
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(32.dp))
            HeaderIllustration()

            Spacer(modifier = Modifier.height(24.dp))
            ActivityHighlightCard(
                onHighlightClick = remember(currentUser, onRequireLogin, coroutineScope) {
                    {
                        // Submitting a link requires a logged-in user
                        if (currentUser == null) {
                            onRequireLogin()
                            // showSnackbar suspends until the snackbar is dismissed, so it has to
                            // run in a coroutine rather than directly in the click handler.
                            coroutineScope.launch {
                                snackbarHostState.showSnackbar("请先登录后再提交链接")
                            }
                        } else {
                            // Clearing the input and error before opening means the dialog always
                            // starts empty, even after an earlier failed attempt.
                            linkInput.value = ""
                            inputError.value = null
                            showSubmitDialog.value = true
                        }
                    }
                }
            )

            Spacer(modifier = Modifier.height(24.dp))
            RulesCard()

            // Reading the state during composition subscribes this layout to it, so the status
            // card appears or changes as soon as a submission stores a result.
            val latestResult = lastResult.value
            if (latestResult != null) {
                Spacer(modifier = Modifier.height(24.dp))
                SubmissionStatusCard(latestResult)
            }
        }
    }
}
