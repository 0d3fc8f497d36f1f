/*
 * Runs ReminderWorker directly through TestListenableWorkerBuilder, calling doWork twice on the
 * same instance. On an empty database it succeeds and posts nothing. After two pending codes are
 * inserted, it posts exactly one summary notification whose text gives the count. setUp clears the
 * DataStore preferences first, so each test starts with none stored.
 */
package com.obmetia.pickupcode.android.worker

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.dataStore
import com.obmetia.pickupcode.android.awaitOnMainLooper
import com.obmetia.pickupcode.android.resetAppState
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderWorkerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The clear is a suspending edit, so it runs through awaitOnMainLooper and completes
        // before the test body starts.
        awaitOnMainLooper { app.dataStore.edit { it.clear() } }
    }

    @After
    fun tearDown() = resetAppState()

    @Test
    fun summaryIsPostedOnlyWhenCodesArePending() = runBlocking {
        // Without the notification permission the summary could not be posted, and the second
        // check would fail for that reason alone.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The same worker is run twice; doWork is a suspending call made directly inside
        // runBlocking.
        val worker = TestListenableWorkerBuilder<ReminderWorker>(app).build()

        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertTrue(notifications.allNotifications.isEmpty())

        DatabaseSingleton.getDatabase(app).pickupCodeDao().insertPickupCodes(listOf(
            PickupCode(code = "1-2-3001", courier = "中通"),
            PickupCode(code = "8-4-1102", courier = "圆通"),
        ))
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // "android.text" is the key for the notification's main text; single() also requires
        // exactly one notification.
        val text = notifications.allNotifications.single().extras.getString("android.text")
        // Passing text as the message shows the actual notification text if the assertion fails.
        assertTrue(text, text!!.contains("2 件未取快递"))
    }
}
