/*
 * Builds a promotion screen in Compose: a gradient backdrop behind a transparent Scaffold,
 * scrolling content supplied by ActivityPromotionScreenContent, and a modal dialog for pasting a
 * post link. ActivityPromotionScreen owns every piece of mutable state and hands the same holders
 * to the content, the dialog callbacks and submitPromotionLink, so all three read and write one
 * shared set of values. When the content sets showDialog, the dialog appears. A non-blank trimmed
 * link is submitted in a coroutine tied to this composition. The remaining composables are
 * stateless cards and bullet rows that the content can place; only their arguments change what
 * they show.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.R

import kotlinx.coroutines.launch

/**
 * Bottom stop of the screen gradient; the background brush lists the light colour first, so the
 * screen fades from light at the top to this colour at the bottom.
 */
private val ScreenBackgroundDark = Color(0xFF06B249)

private val ScreenBackgroundLight = Color(0xFF0AD35D)

/**
 * Default text colour for the highlight card and for NumberedBullet when no textColor is given.
 */
private val BodyTextDark = Color(0xFF111111)

/**
 * 活动页：未登录时点击提交去登录；提交结果显示在状态卡片上，服务器开通 Pro 时交给 [onProGranted]
 */
@Composable
fun ActivityPromotionScreen(
    onBackClick: () -> Unit,
    user: User?,
    onSubmitLink: suspend (String) -> PromotionSubmitResult,
    onRequireLogin: () -> Unit = {},
    onProGranted: (String) -> Unit = {},
) {
    // Built on every recomposition rather than remembered; it holds only the two fixed colours, so
    // each rebuild produces the same gradient.
    val backgroundBrush = Brush.verticalGradient(listOf(ScreenBackgroundLight, ScreenBackgroundDark))
    val scrollState = rememberScrollState()
    val snackbarHost = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // All five holders use remember, not rememberSaveable, so they last only while this screen
    // stays in composition.
    val showDialog = remember { mutableStateOf(false) }
    val linkInput = remember { mutableStateOf("") }
    // Null or empty both mean no error: the dialog tests it with isNullOrEmpty, and onLinkChange
    // clears it only when it is non-empty.
    val inputError = remember { mutableStateOf<String?>(null) }
    // Not passed to the content; only the dialog reads it, and submitPromotionLink receives the
    // holder itself.
    val isSubmitting = remember { mutableStateOf(false) }
    val submitResult = remember { mutableStateOf<PromotionSubmitResult?>(null) }

    // The gradient is painted here, under the Scaffold, which is why the Scaffold container and
    // the top bar both use Color.Transparent; an opaque colour on either would hide it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundBrush)
    ) {
        // Scaffold insets for the top bar reach the content through paddingValues, which is passed
        // to the function that ActivityPromotionScreenContent returns.
        Scaffold(
            containerColor = Color.Transparent,
            topBar = {
                CenterAlignedTopAppBar(
                    title = {},
                    navigationIcon = { ActivityPromotionScreenBackButton(onBackClick)() },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = Color.Transparent,
                        titleContentColor = Color.White,
                        navigationIconContentColor = Color.White
                    )
                )
            },
            snackbarHost = { SnackbarHost(hostState = snackbarHost) }
        ) { paddingValues ->
            ActivityPromotionScreenContent(
                scrollState, user, onRequireLogin, scope, snackbarHost, linkInput, inputError, showDialog,
                submitResult,
            )(paddingValues)
        }
    }

    // Composed after the Box, outside the Scaffold, so the dialog's visibility depends only on
    // showDialog and not on scroll position or content layout.
    if (showDialog.value) {
        SubmitLinkDialog(
            linkInput = linkInput.value,
            onLinkChange = {
                linkInput.value = it
                if (inputError.value?.isNotEmpty() == true) {
                    // Typing after a failed submit clears the message at once; if no error is
                    // showing, no state is written.
                    inputError.value = null
                }
            },
            inputError = inputError.value,
            isSubmitting = isSubmitting.value,
            onDismiss = {
                if (!isSubmitting.value) {
                    // The isSubmitting guard matters because onDismissRequest (back press or a tap
                    // outside) still reaches this callback even while the Cancel button is
                    // disabled. Clearing the input and the error here means the next opening
                    // starts blank.
                    showDialog.value = false
                    linkInput.value = ""
                    inputError.value = null
                }
            },
            onSubmit = {
                val trimmed = linkInput.value.trim()
                if (trimmed.isEmpty()) {
                    // Checked after trimming, so whitespace-only input such as "   " becomes ""
                    // and shows this error without launching anything.
                    inputError.value = "请输入笔记链接"
                } else {
                    // The submission runs in the composition-scoped coroutine, so leaving the
                    // screen cancels it.
                    scope.launch {
                        // Receives the trimmed link, not the raw field text, together with the
                        // MutableState holders themselves rather than copies of their current
                        // values.
                        submitPromotionLink(
                            onSubmitLink, trimmed, onProGranted, snackbarHost, isSubmitting, inputError,
                            submitResult, showDialog, linkInput,
                        )
                    }
                }
            }
        )
    }
}

/**
 * Fixed 200dp band with the 260×190dp picture centred in it; contentDescription is null, so
 * accessibility services skip it as decorative.
 */
@Composable
internal fun HeaderIllustration() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp),
        contentAlignment = Alignment.Center
    ) {
        // 猫猫图片
        Image(
            painter = painterResource(id = R.drawable.event_cat),
            contentDescription = null,
            modifier = Modifier
                .width(260.dp)
                .height(190.dp),
            contentScale = ContentScale.Fit
        )
    }
}


/**
 * White, slightly translucent card that summarises the offer; its only interaction is the
 * full-width button, which calls onHighlightClick, leaving the caller to decide what a tap does.
 */
@Composable
internal fun ActivityHighlightCard(
    onHighlightClick: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        color = Color.White.copy(alpha = 0.95f),
        tonalElevation = 6.dp,
        shadowElevation = 12.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "\uD83C\uDF08限时活动",
                color = BodyTextDark,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "\uD83C\uDF89小红书发帖送 Pro",
                color = BodyTextDark,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(20.dp))

            // NumberedBullet is called without colours here, so the circles are black and the text
            // uses BodyTextDark.
            NumberedBullet(index = 1, text = "只要发布小红书笔记，就可获得 7 天 Pro")
            Spacer(modifier = Modifier.height(16.dp))
            NumberedBullet(index = 2, text = "若点赞 ≥ 100 或 浏览量 ≥ 5000，即可获得 永久 Pro")
            Spacer(modifier = Modifier.height(28.dp))
            Button(
                onClick = onHighlightClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Black)
            ) {
                Text("提交")
            }

        }
    }
}

/**
 * Stateless: every value comes from the caller, and all changes go back through onLinkChange,
 * onDismiss and onSubmit. Both buttons are disabled while isSubmitting is true, and the confirm
 * label is delegated to SubmitLinkButtonContent with that same flag.
 */
@Composable
private fun SubmitLinkDialog(
    linkInput: String,
    onLinkChange: (String) -> Unit,
    inputError: String?,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onSubmit, enabled = !isSubmitting) {
                SubmitLinkButtonContent(isSubmitting)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) {
                Text("取消")
            }
        },
        title = { Text("提交笔记链接") },
        text = {
            Column(
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "请粘贴您发布的小红书笔记链接。",
                    color = Color(0xFF333333),
                    fontSize = 14.sp
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Single line with the URI keyboard; isError uses the same isNullOrEmpty test as
                // the message below, so the red outline and the message always appear together.
                OutlinedTextField(
                    value = linkInput,
                    onValueChange = onLinkChange,
                    modifier = Modifier.fillMaxWidth(),
                    isError = !inputError.isNullOrEmpty(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true
                )

                // An empty string counts as no error here, matching how the caller clears the
                // error.
                if (!inputError.isNullOrEmpty()) {

                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = inputError,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp
                    )
                }
            }
        }
    )
}

/**
 * Renders a PromotionSubmitResult: the heading depends only on success, the message is always
 * shown, and the expiry line appears only when expirationDate is neither null nor blank.
 */
@Composable
internal fun SubmissionStatusCard(result: PromotionSubmitResult) {
    Surface(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = Color.White.copy(alpha = 0.9f),
        tonalElevation = 4.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = if (result.success) "提交成功" else "提交状态",
                color = Color(0xFF0E2815),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = result.message,
                color = Color(0xFF10381C),
                fontSize = 14.sp
            )
            if (!result.expirationDate.isNullOrBlank()) {
                // grantedPro picks the wording only when a date exists. With expirationDate "X"
                // and grantedPro true, the line reports Pro just granted until X; with false, it
                // reports the current expiry X. With a blank date, nothing is shown, whatever the
                // value of grantedPro.
                Text(
                    text = if (result.grantedPro) {
                        "7 天 Pro 已开通，到期时间：${result.expirationDate}"
                    } else {
                        "当前 Pro 到期时间：${result.expirationDate}"
                    },
                    color = Color(0xFF10381C),
                    fontSize = 14.sp
                )
            }
        }
    }
}

/**
 * Rounded gradient card listing participation steps, rewards, period and notices. All content is
 * fixed text, so the card takes no parameters.
 */
@Composable
internal fun RulesCard() {
    // clip comes before background and drawBehind in the chain, so both the gradient and the
    // decorative circles are cut to the 36dp rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(36.dp))
            .background(
                brush = Brush.verticalGradient(
                    listOf(
                        Color(0xFF7DE985),
                        Color(0xFF32CD63)
                    )
                )
            )
            .drawBehind {
                // 装饰圆
                drawCircle(
                    color = Color.White.copy(alpha = 0.18f),
                    radius = size.width * 0.5f,
                    center = Offset(size.width * 0.2f, -size.width * 0.1f)
                )
                // Radii and centres are fractions of the card size, so the pattern scales with the
                // card. For a card 300 wide, the first circle has radius 150 centred at (60, -30),
                // partly above the top edge and clipped there; this one has radius 105 centred at
                // x = 255.
                drawCircle(
                    color = Color.White.copy(alpha = 0.12f),
                    radius = size.width * 0.35f,
                    center = Offset(size.width * 0.85f, size.height * 0.15f)
                )
                // drawBehind runs after the background and before the Column, so these translucent
                // circles sit over the gradient but under the text.
                drawCircle(
                    color = Color.White.copy(alpha = 0.10f),
                    radius = size.width * 0.45f,
                    center = Offset(size.width * 0.7f, size.height * 0.95f)
                )
            }
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "规则",
                color = Color(0xFF0E2815),
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold
            )

            Spacer(modifier = Modifier.height(18.dp))
            SectionTitle(text =  "\uD83D\uDCE2 参与方式：")
            Spacer(modifier = Modifier.height(12.dp))
            // Passes a dark circle colour and text colour so the numbered rows match the green
            // card instead of the black defaults used on the white card.
            NumberedBullet(
                index = 1,
                text = "在小红书发布「码上取APP」相关内容，分享使用体验、功能攻略等，形式不限，并@码上取 APP"
                ,circleColor = Color(0xFF0F4F24),
                textColor = Color(0xFF10381C)
            )
            Spacer(modifier = Modifier.height(14.dp))
            NumberedBullet(index = 2, text = "文案中必须包含【码上取APP】并【@码上取APP】",circleColor = Color(0xFF0F4F24),
                textColor = Color(0xFF10381C))

            Spacer(modifier = Modifier.height(22.dp))
            SectionTitle(text = "\uD83C\uDF81 惊喜奖励：")
            Spacer(modifier = Modifier.height(12.dp))
            IconBullet(emoji = "✅", text = "只要发布小红书笔记，就可获得 7 天 Pro")
            Spacer(modifier = Modifier.height(10.dp))
            IconBullet(emoji = "✅", text = "若点赞 ≥ 100 或 浏览量 ≥ 5000，即可获得 永久 Pro")

            Spacer(modifier = Modifier.height(22.dp))
            SectionTitle(text = "⏰ 活动时间：")
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "即日起至2025年12月31日",
                color = Color(0xFF10381C),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )

            Spacer(modifier = Modifier.height(22.dp))
            SectionTitle(text = "⚠️ 温馨提示：")
            Spacer(modifier = Modifier.height(10.dp))
            SimpleBullet(text = "禁止刷赞、刷量等作弊行为")

            Spacer(modifier = Modifier.height(8.dp))
            SimpleBullet(text = "发布后请勿二次编辑")

            Spacer(modifier = Modifier.height(8.dp))
            SimpleBullet(text = "兑换有效期为7天")
            Spacer(modifier = Modifier.height(8.dp))

            SimpleBullet(text = "活动最终解释权归码上取APP所有")
        }
    }
}


/**
 * Shared heading style for each section of the rules card.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = Color(0xFF0E2815),
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun IconBullet(emoji: String, text: String) {
    // Top alignment keeps the emoji beside the first line when the text wraps, and the 2dp top
    // padding nudges it down towards that line.
    Row(verticalAlignment = Alignment.Top) {
        Text(
            text = emoji,
            fontSize = 18.sp,
            modifier = Modifier.padding(top = 2.dp, end = 0.dp)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = text,
            color = Color(0xFF10381C),
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 22.sp
        )
    }
}

@Composable
private fun SimpleBullet(text: String) {
    // The 6dp top padding drops the 6dp dot to roughly the middle of the first 20sp text line, and
    // top alignment keeps it there when the text wraps.
    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .padding(top = 6.dp)
                .size(6.dp)
                .clip(CircleShape)
                .background(Color(0xFF0E2815))
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = text,
            color = Color(0xFF10381C),
            fontSize = 15.sp,
            lineHeight = 20.sp
        )
    }
}

/**
 * Row with a 30dp filled circle showing index and the text beside it; without a weight, the text
 * takes the remaining width and wraps under itself rather than under the circle.
 */
@Composable
private fun NumberedBullet(
    index: Int,
    text: String,
    circleColor: Color = Color.Black,           // 数字圈背景
    textColor: Color = BodyTextDark       // 文案颜色
) {
    Row(verticalAlignment = Alignment.Top) {

        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(circleColor),
            contentAlignment = Alignment.Center
        ) {
            // index is printed as-is with toString, so any Int is accepted; a value with several
            // digits shares the fixed 30dp circle.
            Text(
                text = index.toString(),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        Text(
            text = text,
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 22.sp
        )
    }
}
