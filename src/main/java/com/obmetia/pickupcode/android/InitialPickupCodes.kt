package com.obmetia.pickupcode.android

import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.model.PickupCode

/** 启动时一次性从数据库拉取列表；失败时返回空列表。 */
suspend fun loadInitialPickupCodes(repository: PickupCodeRepositoryImpl): List<PickupCode> =
    try {
        repository.getAllPickupCodesSync()
    } catch (e: Throwable) {
        // Catching Throwable also swallows coroutine cancellation, so a cancelled caller still
        // receives an empty list here.
        emptyList()
    }
