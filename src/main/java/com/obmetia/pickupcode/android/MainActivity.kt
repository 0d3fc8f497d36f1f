/*
 * Wires the data layer and view models by hand in onCreate, then hosts a Compose UI whose screen
 * is picked by a string route held in remembered state. onCreate builds the database, the settings
 * repository, the pickup-code repository and the API manager. It registers initializers for three
 * view models with a ViewModelProvider and hands everything to PickupCodeApp in one
 * AppDependencies holder. PickupCodeApp changes screens by setting the route together with a
 * direction flag that picks the slide animation, and it remembers where login and subscription
 * return to. It reloads state on every resume and whenever the data-updated broadcast arrives.
 */
package com.obmetia.pickupcode.android

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.obmetia.pickupcode.android.data.alipay.AlipayRepository
import com.obmetia.pickupcode.android.data.billing.BillingRepository
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.local.UserDao
import com.obmetia.pickupcode.android.data.network.AlipayApiService
import com.obmetia.pickupcode.android.data.remote.ApiManager
import com.obmetia.pickupcode.android.data.remote.NetworkClient
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.model.SubscriptionState
import com.obmetia.pickupcode.android.domain.usecase.SMSParserUseCase
import com.obmetia.pickupcode.android.presentation.ui.component.ManufacturerPermissionDialog
import com.obmetia.pickupcode.android.presentation.ui.component.UpdateBottomSheet
import com.obmetia.pickupcode.android.presentation.ui.screen.LoginScreen
import com.obmetia.pickupcode.android.presentation.ui.screen.PaymentOrderScreen
import com.obmetia.pickupcode.android.presentation.ui.screen.PickupBottomBar
import com.obmetia.pickupcode.android.presentation.ui.screen.PickupListScreen
import com.obmetia.pickupcode.android.presentation.ui.screen.SettingsScreen
import com.obmetia.pickupcode.android.presentation.viewmodel.SettingsViewModel
import com.obmetia.pickupcode.android.presentation.viewmodel.SubscriptionViewModel
import com.obmetia.pickupcode.android.presentation.viewmodel.VersionCheckViewModel
import com.obmetia.pickupcode.android.util.PermissionManager
import com.obmetia.pickupcode.android.util.SmsUsageManager
import com.obmetia.pickupcode.android.util.WeChatHelper
import kotlinx.coroutines.launch

/**
 * 应用主界面：手动创建仓库与 ViewModel，持有页面导航状态
 */
class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Broadcast action that makes PickupCodeApp reload the list. The receiver is registered
         * with RECEIVER_NOT_EXPORTED, so broadcasts with this action from other apps are not
         * delivered to it.
         */
        const val ACTION_DATA_UPDATED = "com.obmetia.pickupcode.android.DATA_UPDATED"
        /**
         * Route names used as currentScreen values. The other routes (settings, login,
         * payment_order, activity_promotion) are plain string literals inside PickupCodeApp.
         */
        const val ROUTE_HOME = "home"
        const val ROUTE_SUBSCRIPTION = "subscription"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Everything below is built from applicationContext, so none of these objects keeps a
        // reference to this activity.
        val appContext = applicationContext
        val database = DatabaseSingleton.getDatabase(appContext)
        // This one settingsRepository instance is shared by the pickup-code repository, the
        // subscription and settings view models, and PickupCodeApp.
        val settingsRepository = SettingsRepository(appContext, NetworkClient.apiService)
        val repository = PickupCodeRepositoryImpl(database.pickupCodeDao(), settingsRepository)
        val apiManager = ApiManager.getInstance(appContext)
        // An initializer runs only when its view model is first requested from this provider.
        // After a configuration change the provider returns the existing view models, and these
        // initializers do not run again.
        val viewModels = ViewModelProvider(this, viewModelFactory {
            initializer {
                // The subscription view model gets its own BillingRepository, which starts a Play
                // billing connection as soon as it is constructed.
                SubscriptionViewModel(
                    BillingRepository(appContext),
                    settingsRepository,
                    AlipayRepository(appContext),
                    AlipayApiService(),
                    apiManager,
                )
            }
            initializer { SettingsViewModel(settingsRepository, appContext) }
            initializer { VersionCheckViewModel(appContext) }
        })
        // The indexed lookups on viewModels create all three view models here, before any screen
        // is composed.
        val app = AppDependencies(
            repository = repository,
            settingsRepository = settingsRepository,
            userDao = database.userDao(),
            apiManager = apiManager,
            smsParser = SMSParserUseCase(),
            subscriptionViewModel = viewModels[SubscriptionViewModel::class.java],
            settingsViewModel = viewModels[SettingsViewModel::class.java],
            versionCheckViewModel = viewModels[VersionCheckViewModel::class.java],
        )
        Log.d(TAG, "主界面启动")
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // All UI state lives inside PickupCodeApp; the activity only supplies the
                    // theme and a full-size surface.
                    PickupCodeApp(app)
                }
            }
        }
    }
}

/**
 * MainActivity 手动创建的依赖
 */
private class AppDependencies(
    val repository: PickupCodeRepositoryImpl,
    val settingsRepository: SettingsRepository,
    val userDao: UserDao,
    val apiManager: ApiManager,
    val smsParser: SMSParserUseCase,
    val subscriptionViewModel: SubscriptionViewModel,
    val settingsViewModel: SettingsViewModel,
    val versionCheckViewModel: VersionCheckViewModel,
)

/**
 * Root composable. Navigation and screen state are held in remember'd MutableStates, so they
 * survive recomposition but not recreation of the activity.
 */
@Composable
private fun PickupCodeApp(app: AppDependencies) {
    val context = LocalContext.current
    /**
     * Scope of this composition. Reload and permission-check jobs launched from the lifecycle
     * observer and the broadcast receiver are cancelled when the composition leaves.
     */
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // 导航状态
    val currentScreen = remember { mutableStateOf(MainActivity.ROUTE_HOME) }
    /**
     * Read by the AnimatedContent transition: true slides the new screen in from the right, false
     * slides it in from the left.
     */
    val isNavigatingForward = remember { mutableStateOf(true) }
    /**
     * Route that login returns to on dismiss or success. The settings screen sets it before
     * opening login, and the promotion content is also given this state.
     */
    val loginReturnDestination = remember { mutableStateOf("settings") }
    /**
     * Where back from the subscription screen leads. The home screen or the settings screen sets
     * it just before opening subscription.
     */
    val subscriptionReturnDestination = remember { mutableStateOf(MainActivity.ROUTE_HOME) }
    /**
     * Product the payment order screen opens for. The subscription content receives this state,
     * and it starts as yearly.
     */
    val selectedProductType = remember { mutableStateOf("yearly") }
    /**
     * True when settings was opened from the bottom tab. Settings then shows the bottom bar and
     * gets the same flag as fromBottomTab.
     */
    val settingsFromBottomTab = remember { mutableStateOf(false) }

    // 用户与会员状态
    val currentUser = WeChatHelper.currentUser.collectAsState()
    val subscriptionState by app.subscriptionViewModel.subscriptionState.collectAsState()
    /**
     * Any state other than FREE counts as Pro, including FREE_TRIAL.
     */
    val isProMember = subscriptionState != SubscriptionState.FREE
    /**
     * Null means no limit applies (Pro). Otherwise the value is the number of free SMS parses left
     * this month.
     */
    val remainingSmsCount = remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(currentUser.value, isProMember) {
        // Recomputed whenever the user or the Pro status changes. For example, with a limit of 10
        // and smsCountUsed 12, 10 − 12 = −2 is raised to 0. With no logged-in user the used count
        // is taken as 0, so the full limit shows.
        remainingSmsCount.value = if (isProMember) null else {
            (SmsUsageManager.MONTHLY_FREE_LIMIT - (currentUser.value?.smsCountUsed ?: 0)).coerceAtLeast(0)
        }
    }

    // 列表数据与权限
    val cachedPickupCodes = remember { mutableStateOf<List<PickupCode>>(emptyList()) }
    /**
     * Handed to loadCallback together with the cached list; it starts false until a load result is
     * delivered.
     */
    val isDataLoaded = remember { mutableStateOf(false) }
    val hasSMSPermissions = remember { mutableStateOf(false) }
    /**
     * Remembered so that one callback object keeps writing into the same two states across
     * recompositions.
     */
    val loadCallback = remember { PickupCodeLoadCallback(cachedPickupCodes, isDataLoaded) }
    // 首次加载与权限检查由下面的 ON_RESUME 完成（新加入的观察者也会收到启动时的 ON_RESUME）
    val reloadPickupCodes: () -> Unit = {
        scope.launch { loadCallback(loadInitialPickupCodes(app.repository)) }
    }

    // 申请短信权限；结果回来后重新检查
    val smsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // When the permission dialog returns, the grant state is checked again through
        // PermissionManager instead of being read from the result map.
        scope.launch(block = SmsPermissionCheck(context, hasSMSPermissions))
    }
    LaunchedEffect(Unit) {
        // Runs once when the composable enters. It asks only when the permissions are not already
        // granted, and ON_RESUME updates hasSMSPermissions afterwards.
        if (!PermissionManager.hasSMSPermissions(context)) {
            smsPermissionLauncher.launch(PermissionManager.SMS_PERMISSIONS)
        }
    }

    // 厂商权限引导：确认之前每次启动都展示
    val manufacturerGuideConfirmed = remember {
        // Read once from the app_settings preferences on first composition. While the value is
        // false, the manufacturer permission dialog is shown on top of every screen.
        mutableStateOf(
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getBoolean("manufacturer_permission_confirmed", false),
        )
    }

    // 启动时检查版本更新
    val updateState by app.versionCheckViewModel.uiState.collectAsState()
    /**
     * Runs once on entry with the current user id, or null when nobody is logged in.
     */
    LaunchedEffect(Unit) { app.versionCheckViewModel.checkForUpdate(currentUser.value?.id) }

    // 回到前台时刷新权限、订阅与列表
    DisposableEffect(lifecycleOwner) {
        // On every resume: recheck SMS permissions, refresh the subscription from the server,
        // reload the list, and recheck install permission for updates.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch(block = SmsPermissionCheck(context, hasSMSPermissions))
                app.subscriptionViewModel.refreshSubscriptionFromServer()
                reloadPickupCodes()
                app.versionCheckViewModel.refreshInstallPermission()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's disposal result, built with both the owner and the observer. A
        // different lifecycleOwner restarts the effect with a new observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // 短信接收器保存新取件码后发出的广播：重新加载列表
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            // Any broadcast that matches the filter triggers a full reload; the intent's contents
            // are not read.
            override fun onReceive(context: Context?, intent: Intent?) {
                reloadPickupCodes()
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(MainActivity.ACTION_DATA_UPDATED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Unregistered when the context changes or the composable leaves, so the receiver does not
        // outlive this UI.
        onDispose { context.unregisterReceiver(receiver) }
    }

    /**
     * Sets the direction and the route together. Route changes that go through here get the slide
     * direction that matches forward or back.
     */
    fun navigate(route: String, forward: Boolean) {
        isNavigatingForward.value = forward
        currentScreen.value = route
    }

    /**
     * Enabled only away from home, so back on the home screen falls through to the activity's
     * default handling. Payment goes back to subscription and the promotion page to settings.
     * Login and subscription use their stored return routes, and anything else, such as settings,
     * goes home.
     */
    BackHandler(enabled = currentScreen.value != MainActivity.ROUTE_HOME) {
        when (currentScreen.value) {
            "login" -> navigate(loginReturnDestination.value, false)
            MainActivity.ROUTE_SUBSCRIPTION -> navigate(subscriptionReturnDestination.value, false)
            "payment_order" -> navigate(MainActivity.ROUTE_SUBSCRIPTION, false)
            "activity_promotion" -> navigate("settings", false)
            else -> navigate(MainActivity.ROUTE_HOME, false)
        }
    }

    /**
     * Keyed on the route string; the outgoing screen stays composed while the slide plays.
     */
    AnimatedContent(
        targetState = currentScreen.value,
        transitionSpec = {
            if (isNavigatingForward.value) {
                // The lambda argument is the full width: the new screen enters from the right and
                // the old one leaves to the left.
                slideInHorizontally { it } togetherWith slideOutHorizontally { -it }
            } else {
                // Mirror image for going back: the new screen enters from the left and the old one
                // leaves to the right.
                slideInHorizontally { -it } togetherWith slideOutHorizontally { it }
            }
        },
        label = "screen",
    ) { screen ->
        when (screen) {
            // The list screen starts from cachedPickupCodes and writes changes back through
            // onDataUpdate, so the list is still there after navigating away and back.
            MainActivity.ROUTE_HOME -> PickupListScreen(
                initialPickupCodes = cachedPickupCodes.value,
                actualRepository = app.repository,
                onDataUpdate = { codes -> cachedPickupCodes.value = codes },
                isProMember = isProMember,
                onNavigateToSubscription = {
                    subscriptionReturnDestination.value = MainActivity.ROUTE_HOME
                    navigate(MainActivity.ROUTE_SUBSCRIPTION, true)
                },
                onNavigateToSettings = { fromBottomTab ->
                    settingsFromBottomTab.value = fromBottomTab
                    navigate("settings", true)
                },
                currentUser = currentUser,
                remainingSmsCount = remainingSmsCount,
                settingsRepository = app.settingsRepository,
                userDao = app.userDao,
                smsParser = app.smsParser,
                hasSMSPermissions = hasSMSPermissions.value,
                hasPendingUpdate = updateState.updateInfo?.hasUpdate == true,
                onShowUpdateDialog = app.versionCheckViewModel::showUpdateDialog,
            )
            "settings" -> Scaffold(
                bottomBar = {
                    if (settingsFromBottomTab.value) {
                        // Tab 1 is settings. Choosing tab 0 goes home; any other choice does
                        // nothing.
                        PickupBottomBar(selectedTab = 1, onSelect = { if (it == 0) navigate(MainActivity.ROUTE_HOME, false) })
                    }
                },
            ) { padding -> Box(Modifier.padding(padding)) { SettingsScreen(
                viewModel = app.settingsViewModel,
                isProUser = isProMember,
                onNavigateToSubscription = {
                    subscriptionReturnDestination.value = "settings"
                    navigate(MainActivity.ROUTE_SUBSCRIPTION, true)
                },
                versionName = remember { versionName(context) },
                currentUser = currentUser.value,
                onNavigateToLogin = {
                    loginReturnDestination.value = "settings"
                    navigate("login", true)
                },
                onNavigateToActivityPromotion = { navigate("activity_promotion", true) },
                onLogout = { WeChatHelper.logout() },
                fromBottomTab = settingsFromBottomTab.value,
                onBack = { navigate(MainActivity.ROUTE_HOME, false) },
            ) } }
            // The subscription and promotion pages are objects built from the shared states and
            // invoked inside with(...). They are given currentScreen and isNavigatingForward
            // themselves rather than the navigate function.
            MainActivity.ROUTE_SUBSCRIPTION -> with(
                SubscriptionContent(
                    currentScreen, app.settingsRepository, app.subscriptionViewModel, context, isNavigatingForward,
                    subscriptionReturnDestination, selectedProductType,
                ),
            ) { invoke() }
            "payment_order" -> PaymentOrderScreen(
                productType = selectedProductType.value,
                onBack = { navigate(MainActivity.ROUTE_SUBSCRIPTION, false) },
                viewModel = app.subscriptionViewModel,
                activity = context as? Activity,
            )
            "activity_promotion" -> with(
                ActivityPromotionContent(
                    currentScreen, currentUser, app.apiManager, app.subscriptionViewModel, loginReturnDestination,
                    settingsFromBottomTab, context, isNavigatingForward,
                ),
            ) { invoke() }
            "login" -> LoginScreen(
                onDismiss = { navigate(loginReturnDestination.value, false) },
                onLoginSuccess = { navigate(loginReturnDestination.value, false) },
            )
        }
    }

    /**
     * onDismiss does nothing, so the dialog stays until onComplete sets the remembered flag and
     * hides it.
     */
    ManufacturerPermissionDialog(
        visible = !manufacturerGuideConfirmed.value,
        onDismiss = {},
        onComplete = { manufacturerGuideConfirmed.value = true },
    )

    // 更新弹窗盖在各页面之上
    val updater = app.versionCheckViewModel
    /**
     * Visibility comes from updateState.showUpdateDialog. Each button action is forwarded to the
     * matching method of the version-check view model.
     */
    UpdateBottomSheet(
        updateState.showUpdateDialog, updateState, updater::dismissUpdateDialog, updater::startUpdateDownload,
        updater::retryDownload, updater::retryInstall, updater::openInstallPermissionSettings,
    )
}

/** 设置页显示的版本号 */
private fun versionName(context: Context): String =
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "1.0.0"
