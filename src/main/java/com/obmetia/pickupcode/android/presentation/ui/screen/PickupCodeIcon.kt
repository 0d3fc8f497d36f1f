package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.util.CourierIconResolver

/**
 * Renders the courier brand icon for the pickup card logo slot, filling its container with a
 * rounded clip and no tint.
 */
internal class PickupCodeIcon(private val pickupCode: PickupCode) {
    /**
     * Composable, so it must be invoked from composition; it reads nothing but the pickup code
     * given at construction.
     */
    @Composable
    operator fun invoke() {
        // The icon is chosen by the courier string alone, and the same string doubles as the
        // accessibility description.
        val iconRes = CourierIconResolver.resolve(pickupCode.courier)

        Icon(
            painter = painterResource(iconRes),
            contentDescription = pickupCode.courier,
            modifier =
                Modifier
                    .fillMaxSize() // Fill the container
                    .clip(
                        RoundedCornerShape(6.dp),
                    ), // Clip to match container shape (no padding needed)
            tint = Color.Unspecified, // No tint - preserve original colors/transparency
        )
    }
}
