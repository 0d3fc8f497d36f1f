/*
 * Renders the scrollable body of a pickup-code dialog that works in two modes: adding codes from
 * pasted SMS text, or viewing (and optionally editing) one saved code. All form data lives in
 * caller-owned MutableState objects passed into AddPickupCodeDialogBody, so pasting, parsing and
 * typing write into that shared state, and the composable re-reads it on recomposition. Pasted
 * text goes through parseSmsContent into the parsed fields, and into multipleCodes when several
 * codes are found. The header button then hands either that list or one built PickupCode to the
 * caller's callbacks. Each save path first clears isVisible and then runs the callback in a
 * MainScope coroutine, while undo hands isVisible and onDismiss to UndoCompletion instead.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.usecase.SMSParserUseCase
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every value comes from the caller, and the MutableState parameters
 * are shared with it, so writes made here are seen by the caller and the reverse. The flags choose
 * the layout: isViewMode picks add versus view, canEdit with isEditing allows editing in view
 * mode, and isReadOnly picks display rows over input fields. repository and smsParser may be null
 * and are only passed on to other functions.
 */
class AddPickupCodeDialogBody(
    private val isViewMode: Boolean, private val isProMember: Boolean, private val remainingSmsCount: Int?,
    private val isCompleted: Boolean, private val completedAtText: String, private val addedAtText: String,
    private val clipboardManager: ClipboardManager, private val shouldLockNewCodes: Boolean, private val isReadOnly: Boolean,
    private val existingPickupCode: PickupCode?, private val repository: PickupCodeRepositoryImpl?, private val context: Context,
    private val onDismiss: () -> Unit, private val onConfirmMultiple: (List<PickupCode>) -> Unit,
    private val onConfirm: (PickupCode) -> Unit, private val canEdit: Boolean,
    private val isEditing: MutableState<Boolean>, private val isVisible: MutableState<Boolean>,
    private val parsedCode: MutableState<String>, private val multipleCodes: MutableState<List<PickupCode>>,
    private val parsedCourier: MutableState<String>, private val parsedAddress: MutableState<String>,
    private val parsedPhone: MutableState<String>, private val parsedLink: MutableState<String>,
    private val parsedTrackingNumber: MutableState<String>, private val smsContent: MutableState<String>,
    private val parsedStation: MutableState<String>, private val smsParser: SMSParserUseCase?
) {
    /**
     * Declared as operator invoke, so an instance is rendered by calling it, as in
     * AddPickupCodeDialogBody(...)(). It must run inside a composition because it calls
     * composables and remember.
     */
    @Composable
    operator fun invoke() {
        // padding comes before verticalScroll, so the 20.dp inset stays fixed around the scrolling
        // area instead of scrolling away with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header row with the close button at the start and, depending on mode, a confirm,
            // edit or save button at the end. SpaceBetween pushes the two to opposite edges; with
            // only the close button shown, it sits at the start.
            Row(
                modifier = Modifier.fillMaxWidth().height(32.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Closing is delegated to dismissWithAnimation with the shared visibility flag and
                // callback, rather than calling onDismiss directly.
                IconButton(
                    onClick = { dismissWithAnimation(isVisible, onDismiss) },
                    modifier = Modifier.size(32.dp),
                ) {
                    // In view mode the icon is a white 20.dp glyph labelled "close"; in add mode
                    // it is 32.dp with the default tint and labelled "cancel".
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = if (isViewMode) "关闭" else "取消",
                        tint = if (isViewMode) Color.White else Color.Unspecified,
                        modifier = Modifier.size(if (isViewMode) 20.dp else 32.dp),
                    )
                }
                if (!isViewMode) {
                    // A code of only spaces counts as empty, so "  " keeps the confirm button
                    // disabled; confirmNewCodes repeats the same blank check.
                    val canParse = parsedCode.value.isNotBlank()
                    IconButton(
                        onClick = { confirmNewCodes() },
                        modifier = Modifier.size(32.dp),
                        enabled = canParse,
                    ) {
                        ParseIconContent(parsedCode)
                    }
                } else if (canEdit) {
                    // isEditing is shared state: tapping edit sets it to true, which recomposes
                    // this row into the save button. Nothing in this class sets it back to false.
                    if (!isEditing.value) {
                        IconButton(
                            onClick = { isEditing.value = true },
                            modifier = Modifier.size(32.dp),
                        ) {
                            EditIconContent()
                        }
                    } else {
                        // Same rule as in add mode: saving is allowed only with a non-blank code.
                        val canSave = parsedCode.value.isNotBlank()
                        // Builds the edited record by copying the existing one, so any field not
                        // set here keeps its saved value. Text fields are trimmed, and optional
                        // ones become null when empty: a tracking number of " " trims to "" and is
                        // stored as null. originalSMS is checked for blank but not trimmed. If
                        // existingPickupCode is null, the click does nothing.
                        IconButton(
                            onClick = {
                                existingPickupCode?.let { existing ->
                                    val updatedCode = existing.copy(
                                        code = parsedCode.value.trim(),
                                        location = parsedAddress.value.trim(),
                                        signature = parsedStation.value.trim().ifBlank { null },
                                        courier = parsedCourier.value.trim(),
                                        phoneNumber = parsedPhone.value.trim(),
                                        trackingNumber = parsedTrackingNumber.value.trim().ifBlank { null },
                                        shortLink = parsedLink.value.trim().ifBlank { null },
                                        originalSMS = smsContent.value.ifBlank { null },
                                    )
                                    // The dialog is marked hidden inside the click handler itself,
                                    // before onConfirm runs in the launched coroutine.
                                    isVisible.value = false
                                    // MainScope dispatches on the main thread, so
                                    // ConfirmSingleCode starts after this click handler has
                                    // returned.
                                    MainScope().launch { ConfirmSingleCode(onConfirm, updatedCode) }
                                }
                            },
                            modifier = Modifier.size(32.dp),
                            enabled = canSave,
                        ) {
                            SaveIconContent(parsedCode)
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The quota card appears only in add mode, for non-pro users, and only when the
            // remaining count is known; a null count hides it.
            if (!isViewMode && !isProMember && remainingSmsCount != null) {
                // Counts of 5 or less, including zero and negatives, use the error colour. For
                // example, 3 is shown in the error colour and 6 in primary.
                val quotaColor = when {
                    remainingSmsCount <= 0 -> MaterialTheme.colorScheme.error
                    remainingSmsCount <= 5 -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.primary
                }
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
                    ),
                ) {
                    // remainingSmsCount is smart-cast to a non-null Int here because the enclosing
                    // if checked it against null.
                    RemainingSmsContent(color = quotaColor, remainingCount = remainingSmsCount)
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
            // Only view mode shows the status banner, built from the completed flag and the
            // preformatted date texts.
            if (isViewMode) {
                PickupStatusBanner(
                    statusText = if (isCompleted) "已完成取件" else "待取包裹",
                    detailText = when {
                        // A completed code shows its completion time and a pending one its added
                        // time. If the matching text is empty the detail is "", so a completed
                        // code with no completedAtText gets no detail line text.
                        isCompleted && completedAtText.isNotEmpty() -> "完成于 $completedAtText"
                        !isCompleted && addedAtText.isNotEmpty() -> "添加于 $addedAtText"
                        else -> ""
                    },
                    isCompleted = isCompleted,
                )
                Spacer(modifier = Modifier.height(20.dp))
            }
            SectionHeader(icon = Icons.Default.Sms, title = "短信内容")
            // Only the SMS card's colours differ between view and add mode; its layout stays the
            // same.
            val smsCardBorder = if (isViewMode) Color(0xFFE5E5EA) else Color(0xFFE5E5E5)
            val smsCardBackground = if (isViewMode) Color(0xFFF5F6FA) else Color.White
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = smsCardBackground,
                border = BorderStroke(1.dp, smsCardBorder),
            ) {
                // SmsContentPanel receives the same state objects that the input section below
                // reads, so any value it writes appears in those fields.
                SmsContentPanel(
                    isViewMode = isViewMode, shouldLockNewCodes = shouldLockNewCodes, smsContent = smsContent,
                    smsParser = smsParser, parsedCode = parsedCode, parsedCourier = parsedCourier,
                    parsedStation = parsedStation, parsedAddress = parsedAddress,
                    parsedTrackingNumber = parsedTrackingNumber, parsedPhone = parsedPhone,
                    parsedLink = parsedLink, multipleCodes = multipleCodes
                )
            }
            // The paste button exists only in add mode.
            if (!isViewMode) {
                Spacer(modifier = Modifier.height(12.dp))
                // The surface is clickable without a ripple (indication = null). Its interaction
                // source is remembered so it survives recomposition.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                val pastedText = clipboardManager.getText()?.text
                                if (!pastedText.isNullOrBlank()) {
                                    // Clipboard text that is null, empty or only whitespace is
                                    // ignored, so a tap with nothing useful copied leaves the SMS
                                    // and fields untouched. Otherwise the SMS text is replaced
                                    // first and then parsed, so the card and the parsed fields
                                    // come from the same text.
                                    smsContent.value = pastedText
                                    // The pasted string is passed directly, together with every
                                    // target state, rather than being read back from smsContent.
                                    parseSmsContent(
                                        smsParser, shouldLockNewCodes, parsedCode, parsedCourier, parsedStation,
                                        parsedAddress, parsedTrackingNumber, parsedPhone, parsedLink,
                                        multipleCodes, pastedText
                                    )
                                }
                            }
                        ),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.Black,
                ) {
                    PasteIconContent()
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
            SectionHeader(icon = Icons.Default.Inbox, title = "取件信息")
            val fieldTextColor = if (isReadOnly) Color(0xFF8E8E93) else Color(0xFF007AFF)
            val inputFieldBorder = BorderStroke(1.dp, Color(0xFFE5E5E5))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The choice between display rows and input fields rests on isReadOnly alone,
                // independent of isViewMode and isEditing.
                if (isReadOnly) {
                    // Blank values show a placeholder text instead of an empty value. The
                    // tracking-number and link rows are instead hidden entirely when blank.
                    val displayValue: (String) -> String = { it.ifBlank { "未填写" } }
                    InfoDisplayRow(icon = Icons.Outlined.QrCode, title = "取件码", value = displayValue(parsedCode.value), valueFontWeight = FontWeight.SemiBold)
                    InfoDisplayRow(icon = Icons.Outlined.LocalShipping, title = "快递公司", value = displayValue(parsedCourier.value))
                    InfoDisplayRow(icon = Icons.Default.Storefront, title = "驿站名称", value = displayValue(parsedStation.value))
                    InfoDisplayRow(icon = Icons.Default.Place, title = "驿站地址", value = displayValue(parsedAddress.value), valueFontWeight = FontWeight.Normal, maxLines = 2)
                    if (parsedTrackingNumber.value.isNotBlank()) {
                        InfoDisplayRow(icon = Icons.Default.ConfirmationNumber, title = "物流单号", value = parsedTrackingNumber.value)
                    }
                    InfoDisplayRow(icon = Icons.Default.Phone, title = "联系电话", value = displayValue(parsedPhone.value))
                    if (parsedLink.value.isNotBlank()) {
                        // The click lambda is remembered per context, but it reads
                        // parsedLink.value at click time, so it opens the current link even after
                        // the text changes.
                        val openUrl = remember(context) {
                            {
                                val normalizedUrl = parsedLink.value.trim()
                                if (normalizedUrl.isNotBlank()) {
                                    val targetUrl = if (normalizedUrl.startsWith("http://") || normalizedUrl.startsWith("https://")) {
                                        normalizedUrl
                                    } else {
                                        "https://$normalizedUrl"
                                    }
                                    val intent = Intent(Intent.ACTION_VIEW).apply {
                                        data = Uri.parse(targetUrl)
                                        // NEW_TASK is required when startActivity is called from a
                                        // Context that is not an Activity.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                    // startActivity throws when no app can handle the URI. The
                                    // exception is logged, and the tap then has no visible effect.
                                    try {
                                        context.startActivity(intent)
                                    } catch (e: Exception) {
                                        Log.e("InfoDisplayRow", "打开链接失败: ${e.message}", e)
                                    }
                                }
                            }
                        }
                        InfoDisplayRow(icon = Icons.Default.Link, title = "短链接", value = parsedLink.value, valueFontWeight = FontWeight.Normal, maxLines = 1, valueTextColor = Color(0xFF007AFF), onClick = openUrl)
                    }
                    // Each date row appears only when its preformatted text is non-empty; the
                    // pickup date also requires isCompleted.
                    if (addedAtText.isNotEmpty()) {
                        InfoDisplayRow(icon = Icons.Default.Event, title = "添加日期", value = addedAtText, valueFontWeight = FontWeight.Normal)
                    }
                    if (isCompleted && completedAtText.isNotEmpty()) {
                        InfoDisplayRow(icon = Icons.Default.EventAvailable, title = "取件日期", value = completedAtText, valueFontWeight = FontWeight.Normal)
                    }
                } else {
                    // Each input writes straight back to its shared state on every change, with no
                    // trimming. Trimming happens only when an edited code is saved.
                    SimpleInputField(value = parsedCode.value, onValueChange = { parsedCode.value = it }, label = "取件码", icon = Icons.Outlined.QrCode, labelColor = fieldTextColor, backgroundColor = Color.White, border = inputFieldBorder, fontWeight = FontWeight.SemiBold)
                    SimpleInputField(value = parsedCourier.value, onValueChange = { parsedCourier.value = it }, label = "快递公司", icon = Icons.Outlined.LocalShipping, labelColor = fieldTextColor, backgroundColor = Color.White, border = inputFieldBorder)
                    SimpleInputField(value = parsedStation.value, onValueChange = { parsedStation.value = it }, label = "驿站名称", icon = Icons.Default.Storefront, labelColor = fieldTextColor, backgroundColor = Color.White, border = inputFieldBorder)
                    SimpleInputField(value = parsedAddress.value, onValueChange = { parsedAddress.value = it }, label = "驿站地址", icon = Icons.Default.Place, labelColor = fieldTextColor, backgroundColor = Color.White, border = inputFieldBorder)
                    SimpleInputField(value = parsedTrackingNumber.value, onValueChange = { parsedTrackingNumber.value = it }, label = "物流单号", icon = Icons.Default.ConfirmationNumber, labelColor = fieldTextColor, backgroundColor = Color.White, border = inputFieldBorder)
                    SimpleInputField(value = parsedPhone.value, onValueChange = { parsedPhone.value = it }, label = "联系电话", icon = Icons.Default.Phone, labelColor = fieldTextColor, backgroundColor = Color.White, border = inputFieldBorder)
                    SimpleInputField(value = parsedLink.value, onValueChange = { parsedLink.value = it }, label = "短链接", icon = Icons.Default.Link, labelColor = fieldTextColor, backgroundColor = Color.White, border = inputFieldBorder)
                }
            }
            // Uses the saved record's isCompleted rather than the isCompleted parameter, so the
            // undo button follows the stored code. existingPickupCode is smart-cast to non-null
            // inside this block.
            if (isViewMode && existingPickupCode != null && existingPickupCode.isCompleted) {
                Spacer(modifier = Modifier.height(16.dp))
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {
                                MainScope().launch {
                                    // UndoCompletion receives isVisible and onDismiss, so it is
                                    // responsible for closing the dialog after updating the
                                    // repository.
                                    UndoCompletion(repository, existingPickupCode, context, isVisible, onDismiss)
                                }
                            }
                        ),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.Black,
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The undo button reuses the paste icon, with a label meaning "cancel
                        // completed status".
                        Icon(imageVector = Icons.Default.ContentPaste, contentDescription = "取消完成状态", tint = Color.White, modifier = Modifier.size(20.dp))
                        Text(text = "取消完成状态", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                    }
                }
            }
        }
    }

    // Saves either all parsed codes or a single new code built from the input fields.
    private fun confirmNewCodes() {
        // Both paths require a non-blank code, so a blank code makes the call a no-op.
        if (parsedCode.value.isNotBlank()) {
            // A non-empty multipleCodes list takes precedence: all parsed codes are confirmed
            // together, and the single-code fields are not used even if they were edited.
            if (multipleCodes.value.isNotEmpty()) {
                isVisible.value = false
                // As in the single path, the dialog is hidden first; the shared list and the lock
                // flag are then handed to ConfirmMultipleCodes.
                MainScope().launch { ConfirmMultipleCodes(onConfirmMultiple, multipleCodes, shouldLockNewCodes) }
            } else {
                // The id is the current time in milliseconds as a string, and the fourth argument
                // is a separate read of the same clock. Values are taken untrimmed: a courier of "
                // " becomes "", while blank optional fields become null. requiresProToView copies
                // shouldLockNewCodes, so new codes follow the caller's lock setting.
                val newCode = PickupCode(
                    System.currentTimeMillis().toString(),
                    parsedCode.value,
                    parsedCourier.value.ifBlank { "" },
                    System.currentTimeMillis(),
                    false,
                    parsedAddress.value,
                    parsedPhone.value,
                    shortLink = parsedLink.value.ifBlank { null },
                    trackingNumber = parsedTrackingNumber.value.ifBlank { null },
                    originalSMS = smsContent.value.ifBlank { null },
                    signature = parsedStation.value.ifBlank { null },
                    requiresProToView = shouldLockNewCodes,
                )
                isVisible.value = false
                // Same hand-off as the edit save: the hidden flag is set first, then onConfirm is
                // reached through a MainScope coroutine.
                MainScope().launch { ConfirmSingleCode(onConfirm, newCode) }
            }
        }
    }
}
