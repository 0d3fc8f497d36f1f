/*
 * A cancellation callback that cancels the wrapped Job whenever it is invoked, whatever the cause.
 */
package com.obmetia.pickupcode.android.presentation.viewmodel

import kotlinx.coroutines.Job

/**
 * 取消句柄，在协程取消时同步取消关联 Job。
 */
internal class JobCancelHandler(
    private val job: Job
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        job.cancel()
    }
}
