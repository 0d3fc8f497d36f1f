/*
 * Renders one read-only row: a small icon and a label at the start, then the value taking the
 * remaining width, aligned to the end and cut with an ellipsis. InfoDisplayRow builds an
 * InfoDisplayRowContent from its arguments and invokes it at once, so the class holds settings for
 * a single composition only. Passing onClick both makes the row clickable and underlines the
 * value; without it the row is plain text.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null onClick leaves the row without a click handler; a null valueFontWeight or
 * valueTextDecoration lets Text use its defaults.
 */
internal class InfoDisplayRowContent(
    private val onClick: (() -> Unit)?,
    private val icon: ImageVector,
    private val label: String,
    private val value: String,
    private val valueColor: Color,
    private val valueFontWeight: FontWeight?,
    private val valueTextDecoration: TextDecoration?,
    private val maxLines: Int
) {
    @Composable
    operator fun invoke() {
        // clickable comes after padding, so the tappable area is the row inside its 16dp/8dp
        // padding, not the padding itself.
        val rowModifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .let { modifier ->
                    if (onClick != null) modifier.clickable(onClick = onClick) else modifier
                }
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label also serves as the icon's content description, and the icon and label
            // share one fixed tint.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF8E8E93),
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = label,
                color = Color(0xFF8E8E93),
                fontSize = 13.sp,
            )
            // weight(1f) gives the value all the width left after the icon, the label and the two
            // spacers, and TextAlign.End keeps it at the right; with maxLines = 1, a long value
            // stays on one line ending in an ellipsis.
            Spacer(modifier = Modifier.width(12.dp))
            // Blank values show a "not filled in" placeholder
            Text(
                text = value.ifBlank { "未填写" },
                modifier = Modifier.weight(1f),
                color = valueColor,
                fontSize = 15.sp,
                fontWeight = valueFontWeight,
                textDecoration = valueTextDecoration,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = maxLines,
            )
        }
    }
}

/**
 * Read-only row of the view mode, drawn by [InfoDisplayRowContent]; a clickable value (the short
 * link) is underlined.
 */
@Composable
internal fun InfoDisplayRow(
    icon: ImageVector,
    title: String,
    value: String,
    valueFontWeight: FontWeight = FontWeight.Medium,
    maxLines: Int = 1,
    valueTextColor: Color = Color(0xFF1C1C1E),
    onClick: (() -> Unit)? = null,
) = InfoDisplayRowContent(
    onClick = onClick,
    icon = icon,
    label = title,
    value = value,
    valueColor = valueTextColor,
    valueFontWeight = valueFontWeight,
    valueTextDecoration = if (onClick != null) TextDecoration.Underline else null,
    maxLines = maxLines,
)()
