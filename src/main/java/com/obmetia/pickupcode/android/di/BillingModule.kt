/*
 * Returns the BillingRepository it is given unchanged and does no construction of its own.
 */
package com.obmetia.pickupcode.android.di

import com.obmetia.pickupcode.android.data.billing.BillingRepository

/**
 * Billing模块依赖注入
 */
object BillingModule {
    
    fun provideBillingRepository(billingRepository: BillingRepository): BillingRepository {
        return billingRepository
    }
}
