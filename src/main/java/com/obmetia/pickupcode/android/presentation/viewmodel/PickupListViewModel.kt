/*
 * Keeps the state of a pickup-code list screen. Three private MutableStateFlows (status and
 * messages, add-dialog visibility, selected tab) are exposed read-only, and three more StateFlows
 * mirror the use case's pending list, completed list and pending count. Each user action launches
 * a coroutine in viewModelScope, calls the use case and folds its Result into uiState. The result
 * lands as a loading flag plus either an error or a success message. Messages stay in uiState
 * until clearMessages is called. The courier helpers only forward to CourierMapping.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.usecase.ManagePickupCodeUseCase
import com.obmetia.pickupcode.android.util.CourierMapping
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 取件驿站列表界面的ViewModel（Android版本）
 * 管理UI状态和用户交互逻辑
 */
class PickupListViewModel(
    private val managePickupCodeUseCase: ManagePickupCodeUseCase
) : ViewModel() {

    // UI状态
    private val _uiState = MutableStateFlow(PickupListUiState())
    /**
     * Read-only view; only this class writes to _uiState, always through update or copy, so fields
     * not named in a copy keep their previous values.
     */
    val uiState: StateFlow<PickupListUiState> = _uiState.asStateFlow()

    // 添加对话框显示状态
    private val _showAddDialog = MutableStateFlow(false)
    val showAddDialog: StateFlow<Boolean> = _showAddDialog.asStateFlow()

    // 选中的Tab索引
    private val _selectedTab = MutableStateFlow(0)
    /**
     * Any Int is stored as given; there is no range check against the number of tabs.
     */
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()

    // 待取件列表
    val pendingPickupCodes: StateFlow<List<PickupCode>> = managePickupCodeUseCase.getPendingPickupCodes()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Lazily,
            initialValue = emptyList()
        )

    // 已完成列表
    val completedPickupCodes: StateFlow<List<PickupCode>> = managePickupCodeUseCase.getCompletedPickupCodes()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Lazily,
            initialValue = emptyList()
        )

    // 待取件数量
    val pendingCount: StateFlow<Int> = managePickupCodeUseCase.getPendingCount()
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Lazily,
            initialValue = 0
        )

    /**
     * The list and count flows use SharingStarted.Lazily, so they begin collecting at their first
     * subscriber and then run until viewModelScope is cancelled. Their data does not depend on
     * this call.
     */
    init {
        loadPickupCodes()
    }

    /**
     * Tab切换
     */
    fun onTabSelected(tabIndex: Int) {
        _selectedTab.value = tabIndex
    }

    /**
     * 显示添加对话框
     */
    fun showAddDialog() {
        _showAddDialog.value = true
    }

    /**
     * 隐藏添加对话框
     */
    fun hideAddDialog() {
        _showAddDialog.value = false
    }

    /**
     * 添加取件码
     */
    fun addPickupCode(
        code: String,
        courier: String,
        location: String = "",
        phoneNumber: String = "",
        deadline: String = ""
    ) {
        viewModelScope.launch {
            // The old error is cleared before validation, so a stale error does not survive a
            // retry. An earlier successMessage is not cleared here.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            // 验证输入
            val validation = managePickupCodeUseCase.validatePickupCode(code)
            // If the code is invalid, the use case's add is never called, isLoading is reset, and
            // the dialog stays open.
            if (!validation.isValid()) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = validation.getErrorMessage()
                    )
                }
                return@launch
            }

            // 添加取件码
            val result = managePickupCodeUseCase.addPickupCode(code, courier, location, phoneNumber, deadline)
            // Both branches reset isLoading, so the flag set at the start never stays true after
            // the add returns a Result.
            result.fold(
                onSuccess = { pickupCode ->
                    _uiState.update {
                        // The dialog is hidden only on success. On failure it stays open so the
                        // user can correct the input.
                        it.copy(
                            isLoading = false,
                            errorMessage = null,
                            successMessage = "取件码添加成功"
                        )
                    }
                    hideAddDialog()
                },
                onFailure = { error ->
                    _uiState.update {
                        // If error.message is null, the string template inserts the text "null"
                        // after the prefix.
                        it.copy(
                            isLoading = false,
                            errorMessage = "添加失败: ${error.message}"
                        )
                    }
                }
            )
        }
    }

    /**
     * 标记为已完成
     */
    fun markAsCompleted(pickupCode: PickupCode) {
        viewModelScope.launch {
            // Only the id is passed to the use case. Unlike add and deleteAllCompleted, this
            // action does not touch isLoading.
            val result = managePickupCodeUseCase.markAsCompleted(pickupCode.id)
            result.fold(
                onSuccess = {
                    _uiState.update {
                        // errorMessage is left as it was, so an older error can sit beside this
                        // success message until clearMessages runs.
                        it.copy(successMessage = "已标记为完成")
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(errorMessage = "操作失败: ${error.message}")
                    }
                }
            )
        }
    }

    /**
     * 删除取件码
     */
    fun deletePickupCode(pickupCode: PickupCode) {
        viewModelScope.launch {
            val result = managePickupCodeUseCase.deletePickupCode(pickupCode.id)
            result.fold(
                onSuccess = {
                    _uiState.update {
                        it.copy(successMessage = "删除成功")
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(errorMessage = "删除失败: ${error.message}")
                    }
                }
            )
        }
    }

    /**
     * 清空已完成的取件码
     */
    fun deleteAllCompleted() {
        viewModelScope.launch {
            // Unlike addPickupCode, this does not reset errorMessage before the call.
            _uiState.update { it.copy(isLoading = true) }
            val result = managePickupCodeUseCase.deleteAllCompleted()
            result.fold(
                onSuccess = {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            successMessage = "已清空完成的取件码"
                        )
                    }
                },
                onFailure = { error ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = "清空失败: ${error.message}"
                        )
                    }
                }
            )
        }
    }

    /**
     * 清除消息
     */
    fun clearMessages() {
        // Both messages are cleared together, whichever one was shown.
        _uiState.update {
            it.copy(errorMessage = null, successMessage = null)
        }
    }

    /**
     * 获取快递公司显示名称
     */
    fun getCourierDisplayName(courierCode: String): String {
        // This simply forwards to CourierMapping.
        return CourierMapping.getCourierDisplayName(courierCode)
    }

    /**
     * 获取所有支持的快递公司选项
     */
    fun getAllCourierOptions(): List<Pair<String, String>> {
        // Each entry is a pair of code and display name, in the order getAllCourierCodes returns
        // the codes. For example, code "X" becomes the pair ("X", its display name).
        return CourierMapping.getAllCourierCodes().map { code ->
            code to CourierMapping.getCourierDisplayName(code)
        }
    }

    /**
     * 加载数据
     */
    private fun loadPickupCodes() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            // There is no suspending call between the two updates, so isLoading turns true and
            // then false within the same coroutine. The lists themselves arrive through the
            // stateIn flows.
            try {
                // 数据已通过Flow自动加载
                _uiState.update { it.copy(isLoading = false) }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = "加载数据失败: ${e.message}"
                    )
                }
            }
        }
    }
}
