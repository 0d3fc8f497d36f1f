package com.obmetia.pickupcode.android

import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.CancellationException

/** 启动时一次性从数据库拉取列表；失败时返回空列表。 */
suspend fun loadInitialPickupCodes(repository: PickupCodeRepositoryImpl): List<PickupCode> =
    try {
        repository.getAllPickupCodesSync()
    } catch (e: Throwable) {
        // Cancellation is passed on, so a cancelled caller does not go on with an empty list.
        if (e is CancellationException) throw e
        emptyList()
    }
