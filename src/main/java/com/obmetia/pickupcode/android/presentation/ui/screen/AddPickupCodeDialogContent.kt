/*
 * Draws a full-screen dimmed backdrop with a centred white card that holds the pickup code dialog.
 * Tapping the backdrop starts the animated dismiss through dismissWithAnimation, and taps on the
 * card itself are swallowed. The card's scale and alpha, and the backdrop alpha, are read from
 * State objects during composition, so whatever animates those values outside this function drives
 * the card's appearance. All form state arrives as caller-owned MutableState and is handed on to
 * AddPickupCodeDialogBody. That call returns a value that is invoked at once with no arguments,
 * producing the card's content.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.usecase.SMSParserUseCase

/**
 * Apart from the remembered click handler and interaction source, this function keeps no state of
 * its own. It only reads the animation values and forwards the caller's MutableState objects,
 * which the body reads and writes.
 */
@Composable
internal fun AddPickupCodeDialogContent(
    onDismiss: () -> Unit,
    backgroundAlpha: State<Float>,
    isVisible: MutableState<Boolean>,
    scale: State<Float>,
    alpha: State<Float>,
    isViewMode: Boolean,
    isProMember: Boolean,
    remainingSmsCount: Int?,
    isCompleted: Boolean,
    completedAtText: String,
    addedAtText: String,
    clipboardManager: ClipboardManager,
    shouldLockNewCodes: Boolean,
    isReadOnly: Boolean,
    existingPickupCode: PickupCode?,
    repository: PickupCodeRepositoryImpl?,
    context: Context,
    onConfirmMultiple: (List<PickupCode>) -> Unit,
    onConfirm: (PickupCode) -> Unit,
    canEdit: Boolean,
    isEditing: MutableState<Boolean>,
    parsedCode: MutableState<String>,
    multipleCodes: MutableState<List<PickupCode>>,
    parsedCourier: MutableState<String>,
    parsedAddress: MutableState<String>,
    parsedPhone: MutableState<String>,
    parsedLink: MutableState<String>,
    parsedTrackingNumber: MutableState<String>,
    smsContent: MutableState<String>,
    parsedStation: MutableState<String>,
    smsParser: SMSParserUseCase?
) {
    // Keyed on onDismiss, so recompositions reuse the same lambda instance, and a new one is built
    // only when the caller passes a different onDismiss.
    val dismissOnBackdropClick = remember(onDismiss) {
        {
            // Both the visibility flag and the callback are handed over, so any hiding and closing
            // follows what dismissWithAnimation does rather than calling onDismiss directly here.
            dismissWithAnimation(
                isVisible = isVisible,
                onDismiss = onDismiss
            )
        }
    }
    // Backdrop darkness follows backgroundAlpha, so it fades in step with the card
    // animation.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = backgroundAlpha.value))
            .clickable(onClick = dismissOnBackdropClick),
        contentAlignment = Alignment.Center
    ) {
        // Remembered so the card's click handler keeps one interaction source across
        // recompositions; with indication set to null, a tap on the card shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        // The card fills the width less 20dp on each side and 90% of the height, and scale and
        // alpha apply to that padded box around its centre. For example, on a 400dp-wide screen
        // the card lays out at 360dp and, at scale 0.8, draws 288dp wide.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .padding(horizontal = 20.dp)
                .scale(scale.value)
                .alpha(alpha.value)
                // Consumes clicks so they don't reach the dismissing backdrop.
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {}
                ),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 24.dp
        ) {
            // Arguments are positional, so their order must match the callee's parameter list
            // exactly; isVisible moves after isEditing here.
            AddPickupCodeDialogBody(
                isViewMode,
                isProMember,
                remainingSmsCount,
                isCompleted,
                completedAtText,
                addedAtText,
                clipboardManager,
                shouldLockNewCodes,
                isReadOnly,
                existingPickupCode,
                repository,
                context,
                onDismiss,
                onConfirmMultiple,
                onConfirm,
                canEdit,
                isEditing,
                isVisible,
                parsedCode,
                multipleCodes,
                parsedCourier,
                parsedAddress,
                parsedPhone,
                parsedLink,
                parsedTrackingNumber,
                smsContent,
                parsedStation,
                smsParser
            )()
        }
    }
}
