package com.obmetia.pickupcode.android.presentation.viewmodel

/**
 * UI状态数据类
 */
data class PickupListUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val successMessage: String? = null
)
