/*
 * Builds the home list of pickup codes as one stateful composable that owns all screen state and
 * passes it to helper composables and handler objects. A local copy of the codes is seeded from
 * initialPickupCodes, and the tab, filter and sort are applied to it again on every recomposition.
 * Writes made here (reload, add, edit) replace that copy and report the new list through
 * onDataUpdate; the delete and bulk-pickup helpers receive the same copy and callback. Add, view,
 * delete and bulk-pickup dialogs are drawn over the whole screen from boolean flags that the list
 * and header set.
 */
package com.obmetia.pickupcode.android.presentation.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.local.UserDao
import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.domain.usecase.SMSParserUseCase
import com.obmetia.pickupcode.android.util.SmsUsageManager
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** 示范卡片：还没有收到真实短信时展示 */
private val DemoPickupCode = PickupCode(
    id = "demo",
    code = "8-2-1024",
    courier = "菜鸟驿站",
    location = "幸福小区东门菜鸟驿站",
    signature = "菜鸟驿站",
)

/**
 * 首页：待取 / 已取两个标签（点击或滑动切换），排序与筛选，取件、全部取件与删除已取，侧边栏
 */
@Composable
fun PickupListScreen(
    initialPickupCodes: List<PickupCode>,
    actualRepository: PickupCodeRepositoryImpl,
    onDataUpdate: ((List<PickupCode>) -> Unit)?,
    isProMember: Boolean,
    onNavigateToSubscription: () -> Unit,
    onNavigateToSettings: (Boolean) -> Unit,
    currentUser: State<User?>,
    remainingSmsCount: MutableState<Int?>,
    settingsRepository: SettingsRepository,
    userDao: UserDao,
    smsParser: SMSParserUseCase,
    hasSMSPermissions: Boolean,
    hasPendingUpdate: Boolean,
    onShowUpdateDialog: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wraps the nullable callback so that helpers always get a plain function. When onDataUpdate
    // is null, reporting a new list does nothing and only the local copy changes.
    val dataUpdate: (List<PickupCode>) -> Unit = { codes -> onDataUpdate?.invoke(codes) }

    // Local, writable copy of the codes. Reloads and adds write here so the list changes at once,
    // and the effect below overwrites it whenever the caller passes a different initial list.
    val pickupCodes = remember { mutableStateOf(initialPickupCodes) }
    LaunchedEffect(initialPickupCodes) { pickupCodes.value = initialPickupCodes }

    // Package tab index: 0 is the pending tab and 1 is the completed tab. Most filters and
    // branches below compare against these two values.
    val selectedPackageTab = remember { mutableIntStateOf(0) }
    val selectedBottomTab = remember { mutableStateOf(0) }
    val showFilters = remember { mutableStateOf(false) }
    val selectedSignature = remember { mutableStateOf(FILTER_ALL) }
    val selectedTimeFilter = remember { mutableStateOf(FILTER_ALL) }
    val sortMode = remember { mutableStateOf(PickupSortMode.TIME) }

    // Ids of cards that are being removed. The same set is shared by the pending list items, the
    // completed list items and the bulk-pickup button.
    val removingCardIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val toastMessage = remember { mutableStateOf("") }
    val showCustomToast = remember { mutableStateOf(false) }
    // Click time and click count are shared by every card and the demo card, so they are tracked
    // for the screen as a whole rather than per card.
    val lastGlobalClickTime = remember { mutableStateOf(0L) }
    val globalClickCount = remember { mutableStateOf(0) }
    val selectedPickupCode = remember { mutableStateOf<PickupCode?>(null) }
    val showViewDialog = remember { mutableStateOf(false) }
    val showBulkPickupDialog = remember { mutableStateOf(false) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    val showAddDialog = remember { mutableStateOf(false) }
    val gradientBottomPx = remember { mutableStateOf(0f) }
    val forceTopBarVisible = remember { mutableStateOf(false) }
    // The demo card's completed state lives only in remembered state and is not saved to settings.
    val isDemoCardCompleted = remember { mutableStateOf(false) }
    val demoCompletedTimestamp = remember { mutableLongStateOf(0L) }
    // Starts as true so that showDemo below stays false, and the demo card stays hidden, until the
    // stored flag has been read.
    val hasRealSmsData = settingsRepository.hasRealSmsData.collectAsState(initial = true)
    // Both quick-entry settings start empty. QuickEntryRow shows no chips for a value outside its
    // lists, so the row appears only after the stored choice arrives.
    val qrCodeDisplayMode = settingsRepository.qrCodeDisplayMode.collectAsState(initial = "")
    val scanMode = settingsRepository.scanMode.collectAsState(initial = "")

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val listState = rememberLazyListState()
    // Gesture distance in pixels for the swipe handler, taken from the current density. For
    // example, at a density of 2.75, 80 dp is 220 px.
    val swipeThresholdPx = with(LocalDensity.current) { 80.dp.toPx() }

    // 滚动时顶部栏的显示
    LaunchedEffect(listState) {
        // Folds the scroll position into one number that grows as the list scrolls down. For
        // example, item 2 at offset 350 px gives 200350, which stays ordered as long as offsets
        // remain below 100,000 px.
        snapshotFlow { listState.firstVisibleItemIndex * 100_000L + listState.firstVisibleItemScrollOffset }
            .collect(ScrollPositionCollector(listState, Ref.LongRef(), forceTopBarVisible))
    }
    // A second collector watches only whether a scroll is in progress. Both collectors share the
    // forceTopBarVisible flag that the filter header's visibility reads.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect(TopBarVisibilityCollector(forceTopBarVisible))
    }

    // Each call sets the text, shows the overlay and starts its own hide coroutine, so quick
    // repeated calls each schedule a hide.
    val showToast: (String) -> Unit = { message ->
        toastMessage.value = message
        showCustomToast.value = true
        scope.launch { hideCustomToastAfterDelay(showCustomToast) }
    }

    // Keeps the codes whose completion state matches the tab: pending codes for tab 0 and
    // completed codes for tab 1.
    val tabCodes = pickupCodes.value.filter { it.isCompleted == (selectedPackageTab.intValue == 1) }
    // Filters by signature and time first and then sorts. visibleCodes is what the list draws, and
    // tabCodes tells an empty tab apart from one whose filters removed everything.
    val visibleCodes = sortPickupCodes(
        filterPickupCodes(tabCodes, selectedSignature.value, selectedTimeFilter.value),
        sortMode.value,
    )
    // Tab clicks go through this handler, which receives the tab, bottom-tab and filter states,
    // instead of writing the index directly.
    val onTabSelected = PackageTabSelectionHandler(
        selectedPackageTab, selectedBottomTab, showFilters, selectedSignature, selectedTimeFilter,
    )

    Box(modifier = Modifier.fillMaxSize()) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            drawerContent = { PickupDrawerContent(scope, drawerState, hasPendingUpdate, onShowUpdateDialog)() },
        ) {
            Scaffold(
                topBar = {
                    Column(modifier = Modifier.background(Color.White)) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(4.dp)) {
                            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                                Icon(Icons.Filled.Menu, contentDescription = "菜单")
                            }
                            Text("取件码", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            IconButton(onClick = { showAddDialog.value = true }) {
                                Icon(Icons.Filled.Add, contentDescription = "添加取件码")
                            }
                        }
                        QuickEntryRow(qrCodeDisplayMode.value, scanMode.value)
                        // Each tab's count is taken over all codes, so it ignores the current
                        // signature and time filters.
                        TabRow(selectedTabIndex = selectedPackageTab.intValue, containerColor = Color.White) {
                            listOf("待取", "已取").forEachIndexed { index, title ->
                                val count = pickupCodes.value.count { it.isCompleted == (index == 1) }
                                Tab(
                                    selected = selectedPackageTab.intValue == index,
                                    onClick = { onTabSelected(index) },
                                    text = { Text("$title ($count)") },
                                )
                            }
                        }
                        // Shows the filter header while the first item is at the top, or while the
                        // scroll collectors force it visible.
                        AnimatedVisibility(visible = listState.firstVisibleItemIndex == 0 || forceTopBarVisible.value) {
                            // The signature choices come from the current tab's codes only, before
                            // the filters are applied.
                            PickupListFilterHeader(
                                gradientBottomPx,
                                availableSignatures(tabCodes),
                                { signature: String -> selectedSignature.value = signature },
                                { showBulkPickupDialog.value = true },
                                sortMode,
                                selectedSignature,
                                selectedPackageTab,
                                selectedTimeFilter,
                                showFilters,
                                showDeleteConfirmDialog,
                            )
                        }
                    }
                },
                bottomBar = { PickupBottomBar(selectedTab = 0, onSelect = { if (it == 1) onNavigateToSettings(true) }) },
            ) { padding ->
                Box(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .background(Color(0xFFF5F6F8))
                        .pointerInput(selectedPackageTab.intValue) {
                            // This modifier is keyed on the selected tab, so the gesture block and
                            // its handler restart whenever the tab changes.
                            PickupListSwipeHandler(
                                drawerState, swipeThresholdPx, onNavigateToSettings, selectedBottomTab,
                                selectedPackageTab, showFilters, selectedSignature, selectedTimeFilter,
                            ).invoke(this)
                        },
                ) {
                    LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                        // The demo card appears only when no real SMS data is stored and there are
                        // no codes at all. Its completed flag then picks the tab: it shows under
                        // the pending tab until it is marked done, and under the completed tab
                        // afterwards.
                        val showDemo = !hasRealSmsData.value && pickupCodes.value.isEmpty() &&
                            isDemoCardCompleted.value == (selectedPackageTab.intValue == 1)
                        if (showDemo) {
                            item(key = "demo") {
                                DemoPickupCardItem(
                                    DemoPickupCode, scope, showToast, isDemoCardCompleted, demoCompletedTimestamp,
                                    lastGlobalClickTime, globalClickCount, toastMessage, showCustomToast,
                                )
                            }
                        }
                        // The pending tab is one flat list keyed by code id, which lets items be
                        // animated and removed by key.
                        if (selectedPackageTab.intValue == 0) {
                            items(visibleCodes.size, key = { visibleCodes[it].id }) { index ->
                                PickupCodeListItem(
                                    visibleCodes, removingCardIds, isProMember, onNavigateToSubscription, scope,
                                    actualRepository, context, dataUpdate, lastGlobalClickTime, globalClickCount,
                                    toastMessage, showCustomToast, pickupCodes, selectedPickupCode, showViewDialog,
                                ).invoke(this, index)
                            }
                        } else {
                            // Time sort groups completed codes by completion date. Any other sort
                            // uses one section with an empty date, so no header row is emitted.
                            val sections = if (sortMode.value == PickupSortMode.TIME) {
                                groupByCompletionDate(visibleCodes)
                            } else {
                                listOf("" to visibleCodes)
                            }
                            sections.forEach { (date, codes) ->
                                if (date.isNotEmpty()) {
                                    // The date_ prefix keeps header keys apart from the code-id
                                    // keys in the same list.
                                    item(key = "date_$date") { with(DateSectionItem(date, codes)) { Content() } }
                                }
                                items(codes.size, key = { codes[it].id }) { index ->
                                    PickupCodeNestedItem(
                                        codes, removingCardIds, isProMember, onNavigateToSubscription,
                                        selectedPickupCode, showViewDialog,
                                    ).invoke(this, index)
                                }
                            }
                        }
                        // The message is chosen in order. If the tab has codes that the filters
                        // removed, that is reported first. Otherwise the pending tab asks for SMS
                        // permission when it is missing, and only then says the tab is empty.
                        if (visibleCodes.isEmpty() && !showDemo) {
                            item(key = "empty") {
                                Text(
                                    text = when {
                                        tabCodes.isNotEmpty() -> "没有符合筛选条件的包裹"
                                        selectedPackageTab.intValue == 0 && !hasSMSPermissions -> "开启短信权限后，收到的取件码会显示在这里"
                                        selectedPackageTab.intValue == 0 -> "暂无待取包裹"
                                        else -> "暂无已取包裹"
                                    },
                                    color = Color.Gray,
                                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                                )
                            }
                        }
                    }
                    // The toast overlay is drawn above the list at the bottom of the body; the
                    // coroutine started by showToast clears the flag to hide it.
                    if (showCustomToast.value) {
                        Text(
                            text = toastMessage.value,
                            color = Color.White,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 32.dp)
                                .background(Color(0xCC000000), RoundedCornerShape(20.dp))
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                        )
                    }
                }
            }
        }

        // Confirming deletion goes to a helper that gets the repository, the shared list copy and
        // the toast state.
        if (showDeleteConfirmDialog.value) {
            AlertDialog(
                onDismissRequest = { showDeleteConfirmDialog.value = false },
                title = { Text("删除已取包裹") },
                text = { DeleteCompletedDialogText(pickupCodes) },
                confirmButton = {
                    DeleteCompletedConfirmButton(
                        scope, actualRepository, context, dataUpdate, pickupCodes, toastMessage, showCustomToast,
                        showDeleteConfirmDialog,
                    )
                },
                dismissButton = { DeleteCompletedDialogCancelButton(showDeleteConfirmDialog) },
            )
        }

        // One dialog serves both adding and viewing or editing. The add flag wins when both flags
        // are set, and existing is null only in the add case.
        if (showAddDialog.value || (showViewDialog.value && selectedPickupCode.value != null)) {
            val existing = if (showAddDialog.value) null else selectedPickupCode.value
            val closeDialog = {
                showAddDialog.value = false
                showViewDialog.value = false
            }
            // Back closes the dialog by clearing both flags, without running the reload that
            // onDismiss performs.
            BackHandler(onBack = closeDialog)
            // New codes are locked for non-PRO users whose remaining count is zero or less. A null
            // count is treated as MONTHLY_FREE_LIMIT, so it locks only if that limit is itself
            // zero or less.
            AddPickupCodeDialog(
                onDismiss = {
                    closeDialog()
                    // 撤销取件等在弹窗内完成的修改：从数据库重新加载
                    scope.launch {
                        // Dismissing reloads all codes from the repository, because changes made
                        // inside the dialog are already stored but are not yet in the local copy.
                        val codes = actualRepository.getAllPickupCodesSync()
                        pickupCodes.value = codes
                        dataUpdate(codes)
                    }
                },
                onConfirm = { code ->
                    closeDialog()
                    scope.launch {
                        // The existing value was captured when the dialog was shown. Null means a
                        // new code goes through the add path with the quota state; otherwise the
                        // code is updated in place.
                        if (existing == null) {
                            addPickupCode(
                                context, settingsRepository, userDao, actualRepository, code, dataUpdate, currentUser,
                                remainingSmsCount, pickupCodes,
                            )
                        } else {
                            updatePickupCodeAndRefresh(actualRepository, code, context, dataUpdate, pickupCodes)
                        }
                    }
                },
                onConfirmMultiple = { codes ->
                    closeDialog()
                    scope.launch {
                        // Several codes parsed at once take a separate path, with the same quota
                        // and user state as a single add.
                        addPickupCodes(
                            codes, context, settingsRepository, userDao, dataUpdate, currentUser, remainingSmsCount,
                            actualRepository, pickupCodes,
                        )
                    }
                },
                existingPickupCode = existing,
                isProMember = isProMember,
                remainingSmsCount = remainingSmsCount.value,
                shouldLockNewCodes = !isProMember &&
                    (remainingSmsCount.value ?: SmsUsageManager.MONTHLY_FREE_LIMIT) <= 0,
                repository = actualRepository,
                smsParser = smsParser,
            )
        }

        // The message counts every pending code, including ones hidden by the current filters.
        if (showBulkPickupDialog.value) {
            AlertDialog(
                onDismissRequest = { showBulkPickupDialog.value = false },
                title = { Text("全部取件") },
                text = { Text("确认将全部 ${pickupCodes.value.count { !it.isCompleted }} 个待取包裹标记为已取？") },
                confirmButton = {
                    BulkPickupConfirmButton(
                        scope, actualRepository, dataUpdate, selectedPackageTab, pickupCodes, removingCardIds,
                        selectedBottomTab, showFilters, selectedSignature, selectedTimeFilter, toastMessage,
                        showCustomToast, showBulkPickupDialog,
                    )
                },
                dismissButton = { BulkPickupDialogCancelButton(showBulkPickupDialog) },
            )
        }
    }
}

/** 底部导航：包裹(0) / 设置(1) */
@Composable
fun PickupBottomBar(selectedTab: Int, onSelect: (Int) -> Unit) {
    // Index 0 is packages and index 1 is settings. The list screen always passes 0 and reacts only
    // to index 1, by calling onNavigateToSettings(true).
    NavigationBar(containerColor = Color.White) {
        listOf(Icons.Filled.Inventory2 to "包裹", Icons.Filled.Settings to "设置").forEachIndexed { index, (icon, label) ->
            NavigationBarItem(
                selected = selectedTab == index,
                onClick = { onSelect(index) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}
