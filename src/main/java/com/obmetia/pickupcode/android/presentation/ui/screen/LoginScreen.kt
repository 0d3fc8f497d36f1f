/*
 * Renders a login screen whose only sign-in path is a WeChat login request, gated on agreement to
 * the terms. A tap on the login card or the terms button runs at once when agreement is set.
 * Otherwise the action is stored in pendingAction and replayed only if the user confirms the
 * agreement dialog. Login outcomes arrive through the WeChatHelper.loginState and currentUser
 * flows, which effects turn into loading and error state or an onLoginSuccess call. Separately, a
 * typewriter effect keyed on currentIndex types and erases each message behind a cursor dot
 * positioned by text measurement, then advances the index to restart itself.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obmetia.pickupcode.android.R
import com.obmetia.pickupcode.android.util.UmengAnalyticsHelper
import com.obmetia.pickupcode.android.util.WeChatHelper
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Login screen with a WeChat-only entry.
 *
 * @param onLoginStarted Called after the WeChat login request has been sent
 * @param onDismiss Not used by this screen
 * @param onLoginSuccess Called when login is successful or the current user is already bound to WeChat
 * @param onTermsAccepted Called from the terms button once the terms are agreed
 */
@Composable
fun LoginScreen(
    onLoginStarted: () -> Unit = {},
    onDismiss: () -> Unit = {},
    onLoginSuccess: () -> Unit = {},
    onTermsAccepted: () -> Unit = {},
) {
    // Gates both the login card and the terms button; starts false and is set true by the
    // stored-consent effect, the checkbox row or the dialog's confirm button.
    var isAgreedToTerms by remember { mutableStateOf(false) }
    
    // Login State
    var isLoading by remember { mutableStateOf(false) }
    // Null hides the error card and non-null shows it; cleared at the start of each login attempt
    // and on a successful result.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Helper for Agreement Dialog
    var showAgreementDialog by remember { mutableStateOf(false) }
    // Holds the action deferred until the agreement dialog is confirmed; confirm invokes then
    // clears it, while dismiss or cancel only clears it, so a stored action runs at most once.
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }

    // WeChat login results
    val loginResult by WeChatHelper.loginState.collectAsStateWithLifecycle()
    val user by WeChatHelper.currentUser.collectAsStateWithLifecycle()

    // Keyed on the result value, so it reruns each time loginState delivers a different result; a
    // null result leaves loading and error untouched.
    LaunchedEffect(loginResult) {
        val result = loginResult
        if (result != null) {
            if (result.success) {
                isLoading = false
                errorMessage = null
                onLoginSuccess()
            } else {
                isLoading = false
                errorMessage = result.message
            }
        }
    }

    // Calls onLoginSuccess whenever the collected user is one that reports itself bound to WeChat,
    // including a user already present on first composition, whether or not a login was started
    // from this screen.
    LaunchedEffect(user) {
        if (user != null && user!!.isWeChatBound()) {
            onLoginSuccess()
        }
    }
    
    // Local function so it captures the screen's state; the install check runs before the
    // API-support check, and the first failure sets an error and returns before isLoading is set,
    // so the card stays clickable.
    fun handleWeChatLogin() {
        errorMessage = null
        if (!WeChatHelper.isWXAppInstalled()) {
            errorMessage = "请先安装微信客户端"
            return
        }
        if (!WeChatHelper.isWXAppSupportAPI()) {
            errorMessage = "微信版本过低，请升级微信"
            return
        }

        // Set before the request so the card turns gray and ignores taps while in flight; cleared
        // again only by a failed send or by the loginResult effect.
        isLoading = true
        WeChatHelper.clearLoginState()
        
        // When the send reports false, loading is undone and onLoginStarted is not called; on
        // true, the screen waits for loginState to deliver the outcome.
        val started = WeChatHelper.sendWXLoginRequest()
        if (!started) {
             isLoading = false
             errorMessage = "启动微信登录失败，请重试"
             return
        }
        onLoginStarted()
    }

    // Typewriter animation state
    val messages = remember {
        listOf(
            "👋我是小马,你的取件助理",
            "🚀全平台提取取件码",
            "🍑一键打开身份码",
            "🌈灵动岛上显示取件码"
        )
    }
    // Index into messages; the typewriter effect is keyed on it, so the effect's own final
    // assignment is what starts the run for the next message.
    var currentIndex by remember { mutableStateOf(0) }
    var typewriterText by remember { mutableStateOf("") }
    var typewriterCursorVisible by remember { mutableStateOf(true) }
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val typewriterFontSize = 28.sp
    val cursorColor = Color(0xFF00E500)
    val textStyle = remember {
        TextStyle(
            color = Color.Black,
            fontSize = typewriterFontSize,
            fontWeight = FontWeight.Medium,
            lineHeight = typewriterFontSize * 1.2f
        )
    }
    // Converts the 28.sp font size to dp so the round cursor dot is as wide and tall as the font
    // size; recomputed only when density changes.
    val cursorSize = remember(density) { with(density) { typewriterFontSize.toDp() } }
    val textMeasurer = rememberTextMeasurer()
    // Horizontal pixel offset of the cursor dot from the start of the text; snapped and animated
    // only inside the typewriter effect.
    val cursorOffsetState = remember { Animatable(0f) }
    
    val baseDelay = 150L
    val messagePauseDelay = 500L
    // 150 * 0.25 = 37.5, rounded to 38 ms; the 35 ms floor only takes effect once baseDelay falls
    // to 137 ms or less.
    val eraseDelay = (baseDelay * 0.25f).roundToInt().coerceAtLeast(35)

    // Extra pause once a message has been typed up to one of these prefixes
    val pauseAfterByMessage = remember {
        // Keys are whole messages and values are prefixes of them; when the typed text equals one
        // of these prefixes the loop waits an extra messagePauseDelay, and a message without an
        // entry never pauses mid-way.
        mapOf(
            "\uD83D\uDC4B\u6211\u662f\u5C0F\u9A6C,\u4F60\u7684\u53D6\u4EF6\u52A9\u7406" to setOf("\uD83D\uDC4B\u6211\u662f\u5C0F\u9A6C")
        )
    }

    LaunchedEffect(currentIndex) {
        // Measures with the same style as the displayed Text and returns the right edge, in
        // pixels, of the last line; empty text returns 0 without measuring. Using the last line
        // keeps the cursor after the final character if a message wraps.
        fun rightEdgeOf(text: String): Float {
            if (text.isEmpty()) return 0f
            val annotated = AnnotatedString(text)
            val layoutResult = textMeasurer.measure(annotated, style = textStyle)
            val lastLine = layoutResult.lineCount - 1
            return if (lastLine >= 0) layoutResult.getLineRight(lastLine) else 0f
        }

        // Animates linearly from wherever the cursor currently is to the right edge of target;
        // since it suspends until done, its duration sets the pace of typing and erasing.
        suspend fun animateCursorTo(target: String, durationMillis: Int) {
            cursorOffsetState.animateTo(
                targetValue = rightEdgeOf(target),
                animationSpec = tween(durationMillis = durationMillis, easing = LinearEasing)
            )
        }

        val message = messages[currentIndex]
        // Split by code point so emoji stay whole
        val characters = mutableListOf<String>()
        // Reads a full code point and advances by its UTF-16 length, which is 2 for an emoji
        // outside the basic plane; a leading emoji plus "ab" has length 4 but yields 3 entries.
        var index = 0
        while (index < message.length) {
            val cp = message.codePointAt(index)
            characters.add(String(Character.toChars(cp)))
            index += Character.charCount(cp)
        }
        // Messages without an entry get an empty set, so the membership test below never matches
        // for them.
        val pauseTargets = pauseAfterByMessage[message].orEmpty()

        // Reset before typing each message.
        typewriterText = ""
        typewriterCursorVisible = true
        // Resets the cursor to x = 0 without animation before the first character is typed.
        cursorOffsetState.snapTo(0f)

        var displayedText = ""
        characters.forEach { char ->
            cursorOffsetState.snapTo(rightEdgeOf(displayedText))
            val next = displayedText + char
            displayedText = next
            typewriterText = next

            typewriterCursorVisible = true

            // One haptic tick per typed character; the erase loop below has none.
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            animateCursorTo(typewriterText, baseDelay.toInt())

            // Compares the whole typed prefix, not the last character, so the pause fires only at
            // that exact point in the message.
            if (displayedText in pauseTargets) {
                delay(messagePauseDelay)
            }
        }

        // After the last character, the cursor holds at the end of the full message for
        // messagePauseDelay, 500 ms, before erasing begins.
        cursorOffsetState.snapTo(rightEdgeOf(typewriterText))
        typewriterCursorVisible = true
        delay(messagePauseDelay)

        var revealedText = displayedText
        // Erases in reverse code-point order; dropLast(char.length) removes 2 UTF-16 units for a
        // surrogate-pair emoji and 1 otherwise, so the remaining text never ends in half an emoji.
        // The cursor slides back over each character for eraseDelay before the shortened text is
        // shown.
        characters.asReversed().forEach { char ->
            cursorOffsetState.snapTo(rightEdgeOf(revealedText))
            revealedText = if (revealedText.isEmpty()) revealedText else revealedText.dropLast(char.length)
            animateCursorTo(revealedText, eraseDelay)
            typewriterText = revealedText
        }

        cursorOffsetState.snapTo(0f)
        typewriterText = ""
        typewriterCursorVisible = true
        delay(baseDelay)
        // Wraps to 0 after the last message, giving the order 0, 1, 2, 3, 0; it is the effect's
        // last statement, so the restart this key change triggers cuts nothing short.
        currentIndex = (currentIndex + 1) % messages.size
    }

    val context = LocalContext.current
    // Remembered per Activity context and passed to every analytics helper call.
    val applicationContext = remember(context) { context.applicationContext }
    // Keeps the consent-sync effect from writing before stored consent has been read.
    var hasLoadedConsent by remember { mutableStateOf(false) }

    // Runs once when the screen enters composition. With stored consent the checkbox starts
    // checked and the pre-init and init calls run in that order; in either case hasLoadedConsent
    // is set afterwards.
    LaunchedEffect(Unit) {
        if (UmengAnalyticsHelper.hasUserConsent(applicationContext)) {
            isAgreedToTerms = true
            UmengAnalyticsHelper.ensurePreInit(applicationContext)
            UmengAnalyticsHelper.initIfConsented(applicationContext)
        }
        hasLoadedConsent = true
    }

    // Reruns when either key changes; after loading, each checkbox toggle or dialog confirm writes
    // the new value, including false on uncheck, and the first run after loading writes back the
    // value just loaded.
    LaunchedEffect(isAgreedToTerms, hasLoadedConsent) {
        if (hasLoadedConsent) {
            UmengAnalyticsHelper.updateUserConsent(applicationContext, isAgreedToTerms)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(start = 32.dp, top = 0.dp, end = 32.dp, bottom = 48.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))

        // Terms Button at Top Right
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = {
                    // Ask for consent first if the terms are not agreed yet
                    if (isAgreedToTerms) {
                        onTermsAccepted()
                    } else {
                        pendingAction = { onTermsAccepted() }
                        showAgreementDialog = true
                    }
                }
            ) {
                    Text("服务协议", color = Color.Gray)
            }
        }

        // Content
        Spacer(modifier = Modifier.height(72.dp))
        
        // Main Title
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start
        ) {
            // logo image element, app_logo drawable
            Image(
                painter = painterResource(id = R.drawable.app_logo),
                contentDescription = "App Logo",
                modifier = Modifier
                    .size(80.dp)
                    .offset(x = (-12).dp, y = 0.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Read during composition, so each animation frame recomposes this block and the
            // offset lambda below uses the latest value.
            val cursorOffset = cursorOffsetState.value

            // Both children align CenterStart, so the dot's left edge starts at the text start and
            // its x offset equals the measured right edge, while vertically it is centered on the
            // text.
            Box(
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = typewriterText,
                    modifier = Modifier,
                    textAlign = TextAlign.Start,
                    style = textStyle
                )

                if (typewriterCursorVisible) {
                    Box(
                        modifier = Modifier
                            .offset { IntOffset(cursorOffset.roundToInt(), 0) }
                            .size(cursorSize)
                            .clip(CircleShape)
                            .background(cursorColor)
                    )
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
        }

        // Weighted spacer takes all leftover height, pushing the login controls toward the bottom
        // of the screen.
        Spacer(modifier = Modifier.weight(1f))

        // Error message, login button and agreement
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (-32).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // errorMessage is a delegated var and cannot be smart-cast, hence the orEmpty read
            // inside the card.
            if (errorMessage != null) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.Red.copy(alpha = 0.1f)
                    )
                ) {
                    Text(text = errorMessage.orEmpty(), modifier = Modifier.padding(12.dp))
                }
            }

            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Taps while loading do nothing, so a second request cannot start until
                        // isLoading is cleared by a failed send or a result.
                        if (!isLoading) {
                            if (isAgreedToTerms) {
                                handleWeChatLogin()
                            } else {
                                pendingAction = { handleWeChatLogin() }
                                showAgreementDialog = true
                            }
                        }
                    },
                shape = RoundedCornerShape(25.dp),
                colors = CardDefaults.cardColors(
                    containerColor = if (isLoading) Color.Gray else Color(0xFF07C160)
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The spinner replaces the WeChat icon during loading, and the label switches
                    // text at the same time.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Image(
                            painter = painterResource(id = R.drawable.wechat),
                            contentDescription = "WeChat",
                            modifier = Modifier.size(24.dp),
                            colorFilter = ColorFilter.tint(Color.White)
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = if (isLoading) "登录中..." else "微信登录",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))
            
            // Agreement Button
            Row(
                modifier = Modifier
                    .clickable { isAgreedToTerms = !isAgreedToTerms },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The whole row toggles agreement in both directions; unchecking also reaches the
                // consent-sync effect above.
                Icon(
                    imageVector = if (isAgreedToTerms) Icons.Filled.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (isAgreedToTerms) Color(0xFF07C160) else Color.Gray
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Each bracketed label below has its own click handler that opens an external
                // document through this handler.
                val uriHandler = LocalUriHandler.current
                Text(text = "登录即表示您同意", color = Color.Gray, fontSize = 12.sp)
                Text(
                    text = "《用户协议》",
                    color = Color.Blue,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        uriHandler.openUri("https://legal.example/user-agreement")
                    }
                )
                Text(text = "和", color = Color.Gray, fontSize = 12.sp)
                Text(
                    text = "《隐私政策》",
                    color = Color.Blue,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable {
                        uriHandler.openUri("https://legal.example/privacy-policy")
                    }
                )
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
    
    // Agreement Dialog
    if (showAgreementDialog) {
        // Outside taps, back presses and the cancel button all drop the pending action without
        // setting agreement.
        AlertDialog(
            onDismissRequest = { 
                showAgreementDialog = false 
                pendingAction = null
            },
            modifier = Modifier.padding(vertical = 0.dp),
            title = { Text("服务协议") },
            text = { 
                Row(verticalAlignment = Alignment.CenterVertically) {
                     // Display-only checkbox, fixed unchecked with a null callback so it takes no
                     // input; agreement comes only from the confirm button.
                     Checkbox(checked = false, onCheckedChange = null) 
                     Text("请阅读并同意《用户协议》和《隐私政策》") 
                }
            },
            confirmButton = {
                TextButton(onClick = { 
                    showAgreementDialog = false
                    isAgreedToTerms = true
                    pendingAction?.invoke()
                    pendingAction = null
                }) {
                    // Confirm sets agreement before invoking the pending action, so
                    // handleWeChatLogin or onTermsAccepted then runs with the terms agreed.
                    Text("同意")
                }
            },
            dismissButton = {
                TextButton(onClick = { 
                    showAgreementDialog = false 
                    pendingAction = null
                }) {
                    Text("取消")
                }
            }
        )
    }
}
