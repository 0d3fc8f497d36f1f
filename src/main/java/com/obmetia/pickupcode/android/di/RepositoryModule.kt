/*
 * Hilt module in the singleton component that answers PickupCodeRepository requests with
 * PickupCodeRepositoryImpl.
 */
package com.obmetia.pickupcode.android.di

import com.obmetia.pickupcode.android.data.repository.PickupCodeRepositoryImpl
import com.obmetia.pickupcode.android.domain.repository.PickupCodeRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Repository 数据仓库模块
 * 提供数据仓库实现
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {
    
    @Binds
    @Singleton
    abstract fun bindPickupCodeRepository(
        pickupCodeRepositoryImpl: PickupCodeRepositoryImpl
    ): PickupCodeRepository
}
