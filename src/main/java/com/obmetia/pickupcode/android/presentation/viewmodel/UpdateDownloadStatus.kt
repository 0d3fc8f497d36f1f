/*
 * Stages of an app update from Idle through download and install, plus Failed.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

enum class UpdateDownloadStatus {
    Idle,
    Downloading,
    Downloaded,
    Installing,
    Installed,
    Failed
}
