package com.obmetia.pickupcode.android.presentation.ui.screen

/**
 * 版本比较数据类
 */
internal data class FeatureRow(
    val name: String,
    val freeVersion: Any,
    val proVersion: Any
)
