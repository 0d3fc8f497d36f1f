/*
 * Builds the add/view pickup-code dialog and its pieces. AddPickupCodeDialog owns the three
 * animation values and every field state and passes them, with the callbacks, to
 * AddPickupCodeDialogContent. In add mode the SMS panel rewrites the parsed fields on every change
 * through parseSmsContent. In view mode the fields start from the existing code and stay read-only
 * until isEditing is set. Opening switches isVisible to true after the first composition so the
 * fade and scale play in, and dismissWithAnimation plays them back out before calling the dismiss
 * callback.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import android.util.Log
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.usecase.SMSParserUseCase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "AddPickupCodeDialog"

// 进场/退场动画时长
private const val DIALOG_ANIMATION_MILLIS = 200

// 解析器在快递短信里找不到取件码时返回的占位取件码
private const val NO_PICKUP_CODE = "无取件码"

/**
 * Add / view dialog for pickup codes. Without [existingPickupCode] it adds codes parsed from a
 * pasted SMS; with one it shows that code (view mode), lets it be edited when [canEdit], and offers
 * to undo a completed pickup. The dialog only hides itself after a confirm: the caller's
 * [onConfirm] / [onConfirmMultiple] store the codes and close it.
 */
@Composable
fun AddPickupCodeDialog(
    onDismiss: () -> Unit,
    onConfirm: (PickupCode) -> Unit,
    onConfirmMultiple: ((List<PickupCode>) -> Unit)?,
    existingPickupCode: PickupCode? = null,
    isViewMode: Boolean = existingPickupCode != null,
    canEdit: Boolean = true,
    isProMember: Boolean,
    remainingSmsCount: Int?,
    shouldLockNewCodes: Boolean,
    repository: PickupCodeRepositoryImpl?,
    smsParser: SMSParserUseCase?,
) {
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // 先隐藏再显示，打开时也有动画
    val isVisible = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { isVisible.value = true }
    // From hidden to shown the backdrop alpha goes 0 → 0.5, the scale 0.9 → 1 and the content
    // alpha 0 → 1, each over DIALOG_ANIMATION_MILLIS. Setting isVisible back to false runs them in
    // reverse.
    val backgroundAlpha = animateFloatAsState(
        targetValue = if (isVisible.value) 0.5f else 0f,
        animationSpec = tween(DIALOG_ANIMATION_MILLIS),
        label = "backgroundAlpha",
    )
    val scale = animateFloatAsState(
        targetValue = if (isVisible.value) 1f else 0.9f,
        animationSpec = tween(DIALOG_ANIMATION_MILLIS),
        label = "scale",
    )
    val alpha = animateFloatAsState(
        targetValue = if (isVisible.value) 1f else 0f,
        animationSpec = tween(DIALOG_ANIMATION_MILLIS),
        label = "alpha",
    )
    // Remembered without a key, so it is not reset when existingPickupCode changes, unlike the
    // field states below.
    val isEditing = remember { mutableStateOf(false) }
    // 查看模式下各字段以已有取件码填充
    val parsedCode = remember(existingPickupCode) { mutableStateOf(existingPickupCode?.code.orEmpty()) }
    // Each field state is keyed on existingPickupCode, so passing a different code resets it. In
    // add mode every field starts empty.
    val parsedCourier = remember(existingPickupCode) { mutableStateOf(existingPickupCode?.courier.orEmpty()) }
    val parsedStation = remember(existingPickupCode) { mutableStateOf(existingPickupCode?.signature.orEmpty()) }
    val parsedAddress = remember(existingPickupCode) { mutableStateOf(existingPickupCode?.location.orEmpty()) }
    val parsedTrackingNumber = remember(existingPickupCode) { mutableStateOf(existingPickupCode?.trackingNumber.orEmpty()) }
    val parsedPhone = remember(existingPickupCode) { mutableStateOf(existingPickupCode?.phoneNumber.orEmpty()) }
    val parsedLink = remember(existingPickupCode) { mutableStateOf(existingPickupCode?.shortLink.orEmpty()) }
    val smsContent = remember(existingPickupCode) { mutableStateOf(existingPickupCode?.originalSMS.orEmpty()) }
    // Filled only when one paste yields more than one code; it stays empty for zero or one.
    val multipleCodes = remember { mutableStateOf(emptyList<PickupCode>()) }
    // Remembered so that the formatter is created once. It formats to the minute in the device's
    // default locale.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    // dateAdded and dateCompleted are epoch milliseconds. No existing code, or no completion time,
    // gives an empty string.
    val addedAtText = existingPickupCode?.let { dateFormat.format(Date(it.dateAdded)) }.orEmpty()
    val completedAtText = existingPickupCode?.dateCompleted?.let { dateFormat.format(Date(it)) }.orEmpty()
    // isReadOnly is true only in view mode before edit is pressed. A null onConfirmMultiple
    // becomes a no-op, so the content always gets a callback.
    AddPickupCodeDialogContent(
        onDismiss = onDismiss,
        backgroundAlpha = backgroundAlpha,
        isVisible = isVisible,
        scale = scale,
        alpha = alpha,
        isViewMode = isViewMode,
        isProMember = isProMember,
        remainingSmsCount = remainingSmsCount,
        isCompleted = existingPickupCode?.isCompleted == true,
        completedAtText = completedAtText,
        addedAtText = addedAtText,
        clipboardManager = clipboardManager,
        shouldLockNewCodes = shouldLockNewCodes,
        isReadOnly = isViewMode && !isEditing.value,
        existingPickupCode = existingPickupCode,
        repository = repository,
        context = context,
        onConfirmMultiple = onConfirmMultiple ?: {},
        onConfirm = onConfirm,
        canEdit = canEdit,
        isEditing = isEditing,
        parsedCode = parsedCode,
        multipleCodes = multipleCodes,
        parsedCourier = parsedCourier,
        parsedAddress = parsedAddress,
        parsedPhone = parsedPhone,
        parsedLink = parsedLink,
        parsedTrackingNumber = parsedTrackingNumber,
        smsContent = smsContent,
        parsedStation = parsedStation,
        smsParser = smsParser,
    )
}

/**
 * Starts the exit animation, then calls [onDismiss] once it has played.
 */
internal fun dismissWithAnimation(isVisible: MutableState<Boolean>, onDismiss: () -> Unit) {
    // Setting isVisible to false starts the reverse animations. onDismiss is delayed by the same
    // DIALOG_ANIMATION_MILLIS, so the caller removes the dialog only after they have played.
    isVisible.value = false
    // MainScope runs on the main thread and is not tied to the composition, so the delayed
    // onDismiss still runs if the dialog leaves composition first.
    MainScope().launch {
        delay(DIALOG_ANIMATION_MILLIS.toLong())
        onDismiss()
    }
}

/**
 * Parses [text] with [smsParser]: one code fills the fields; several codes also go to
 * [multipleCodes] (the code field lists them all); no code clears the fields.
 */
internal fun parseSmsContent(
    smsParser: SMSParserUseCase?,
    shouldLockNewCodes: Boolean,
    parsedCode: MutableState<String>,
    parsedCourier: MutableState<String>,
    parsedStation: MutableState<String>,
    parsedAddress: MutableState<String>,
    parsedTrackingNumber: MutableState<String>,
    parsedPhone: MutableState<String>,
    parsedLink: MutableState<String>,
    multipleCodes: MutableState<List<PickupCode>>,
    text: String,
) {
    // A null parser gives an empty list. Placeholder entries are dropped, so a courier SMS without
    // a code counts as no code. For example, three parsed entries, one of them the placeholder,
    // leave two.
    val codes = smsParser?.parseMultipleSMS(text).orEmpty().filter { it.code != NO_PICKUP_CODE }
    Log.d(TAG, "解析到 ${codes.size} 个取件码")
    // 同一条短信的取件码共用快递、驿站、电话和链接，取第一条即可
    val first = codes.firstOrNull()
    // Example: codes A1 and B2 give "A1, B2". No codes give an empty string, and since first is
    // then null every other field is cleared too.
    parsedCode.value = codes.joinToString(", ") { it.code }
    parsedCourier.value = first?.courier.orEmpty()
    parsedStation.value = first?.signature.orEmpty()
    parsedAddress.value = first?.location.orEmpty()
    parsedTrackingNumber.value = first?.trackingNumber.orEmpty()
    parsedPhone.value = first?.phoneNumber.orEmpty()
    parsedLink.value = first?.shortLink.orEmpty()
    // With one code only the fields carry it. shouldLockNewCodes is applied here only to copies in
    // the multi-code list.
    multipleCodes.value = if (codes.size > 1) {
        codes.map { if (shouldLockNewCodes) it.copy(requiresProToView = true) else it }
    } else {
        emptyList()
    }
}

/**
 * The SMS text: read-only in view mode, otherwise an input that is parsed on every change, with a
 * line on what was found.
 */
@Composable
internal fun SmsContentPanel(
    isViewMode: Boolean,
    shouldLockNewCodes: Boolean,
    smsContent: MutableState<String>,
    smsParser: SMSParserUseCase?,
    parsedCode: MutableState<String>,
    parsedCourier: MutableState<String>,
    parsedStation: MutableState<String>,
    parsedAddress: MutableState<String>,
    parsedTrackingNumber: MutableState<String>,
    parsedPhone: MutableState<String>,
    parsedLink: MutableState<String>,
    multipleCodes: MutableState<List<PickupCode>>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (isViewMode) {
            // Read-only text in view mode, with a fallback line when the stored SMS is blank.
            Text(text = smsContent.value.ifBlank { "无短信内容" }, fontSize = 14.sp, color = Color(0xFF3A3A3C))
        } else {
            // Every edit stores the text and parses it again in full. The parsed fields always
            // follow the current text, and values typed into them are overwritten by the next
            // change.
            BasicTextField(
                value = smsContent.value,
                onValueChange = { text ->
                    smsContent.value = text
                    parseSmsContent(
                        smsParser, shouldLockNewCodes, parsedCode, parsedCourier, parsedStation,
                        parsedAddress, parsedTrackingNumber, parsedPhone, parsedLink, multipleCodes, text
                    )
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                textStyle = TextStyle(fontSize = 14.sp, color = Color(0xFF1C1C1E)),
                decorationBox = { innerTextField ->
                    if (smsContent.value.isEmpty()) {
                        // The hint shows only while the text is empty and is drawn under the
                        // input.
                        Text(text = "粘贴或输入快递短信", fontSize = 14.sp, color = Color(0xFFB0B0B0))
                    }
                    innerTextField()
                },
            )
            // The multi-code count wins. The orange hint needs non-blank text with no parsed code,
            // and a single parsed code shows no line.
            when {
                multipleCodes.value.isNotEmpty() -> Text(
                    text = "识别到 ${multipleCodes.value.size} 个取件码",
                    fontSize = 13.sp,
                    color = Color(0xFF34C759),
                )
                smsContent.value.isNotBlank() && parsedCode.value.isBlank() -> Text(
                    text = "未识别到取件码，请手动填写",
                    fontSize = 13.sp,
                    color = Color(0xFFFF9500),
                )
            }
        }
    }
}

/**
 * An editable field row laid out like [InfoDisplayRowContent].
 */
@Composable
internal fun SimpleInputField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    labelColor: Color,
    backgroundColor: Color,
    border: BorderStroke,
    fontWeight: FontWeight = FontWeight.Normal,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = backgroundColor,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(16.dp), tint = labelColor)
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = label, color = labelColor, fontSize = 13.sp)
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the input the width left after the icon and label; its text is
            // right-aligned.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(
                    fontSize = 15.sp,
                    fontWeight = fontWeight,
                    color = Color(0xFF1C1C1E),
                    textAlign = TextAlign.End,
                ),
            )
        }
    }
}

/**
 * Count of free SMS parses left this month (non-Pro users).
 */
@Composable
internal fun RemainingSmsContent(color: Color, remainingCount: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "本月剩余免费次数", fontSize = 14.sp, color = Color(0xFF3A3A3C))
        // The number is shown as given; the caller passes the already-clamped remaining count.
        Text(text = "$remainingCount 次", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = color)
    }
}

/**
 * View mode's status line: pending or picked up, with the matching date.
 */
@Composable
internal fun PickupStatusBanner(statusText: String, detailText: String, isCompleted: Boolean) {
    // Green when picked up, orange when pending. The background is the same colour at 12% alpha.
    val accent = if (isCompleted) Color(0xFF34C759) else Color(0xFFFF9500)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = accent.copy(alpha = 0.12f),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (isCompleted) Icons.Default.CheckCircle else Icons.Default.Schedule,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = accent,
            )
            Column {
                Text(text = statusText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = accent)
                // The date line is left out when detailText is empty.
                if (detailText.isNotEmpty()) {
                    Text(text = detailText, fontSize = 13.sp, color = Color(0xFF8E8E93))
                }
            }
        }
    }
}

/**
 * Title above a section of the dialog.
 */
@Composable
internal fun SectionHeader(icon: ImageVector, title: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon size 18 dp with a grey tint, followed by the title in semibold.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color(0xFF8E8E93))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1C1C1E))
    }
}

/**
 * Header icon of the view mode's edit button.
 */
@Composable
internal fun EditIconContent() {
    // Blue 20 dp pencil icon; its content description is the edit label.
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = "编辑",
        modifier = Modifier.size(20.dp),
        tint = Color(0xFF007AFF),
    )
}

/**
 * Content of the black paste button.
 */
@Composable
internal fun PasteIconContent() {
    // White icon and label centred on the black button background that the caller supplies.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = Icons.Default.ContentPaste, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
        Text(text = "粘贴短信", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
    }
}
