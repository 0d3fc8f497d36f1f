/*
 * Checks that PickupCodeRepositoryImpl.syncData deletes completed codes only once they are older
 * than the history retention setting, and never deletes pending ones. It writes into an in-memory
 * database after clearing the stored settings, so the default retention applies first.
 */
package com.obmetia.pickupcode.android.data.repository

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.data.local.AppDatabase
import com.obmetia.pickupcode.android.data.local.SettingsRepository
import com.obmetia.pickupcode.android.data.local.dataStore
import com.obmetia.pickupcode.android.domain.model.PickupCode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickupCodeRepositoryImplTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun syncDataRemovesOnlyPickedUpCodesOlderThanTheRetention() = runBlocking {
        // Clearing the app's DataStore drops any retention an earlier test left behind.
        app.dataStore.edit { it.clear() }
        val settings = SettingsRepository(app)
        val repository = PickupCodeRepositoryImpl(db.pickupCodeDao(), settings)
        // Milliseconds in a day: 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        // old was completed 40 days ago and recent 10 days ago; pending was added 90 days ago and
        // never completed.
        repository.insertPickupCodes(listOf(
            PickupCode(id = "old", code = "1", courier = "中通", isCompleted = true, dateCompleted = now - 40 * day),
            PickupCode(id = "recent", code = "2", courier = "中通", isCompleted = true, dateCompleted = now - 10 * day),
            PickupCode(id = "pending", code = "3", courier = "中通", dateAdded = now - 90 * day),
        ))

        // 默认 "不删除"
        repository.syncData()
        assertEquals(3, repository.getAllPickupCodesSync().size)

        // With 30 days only old (40 > 30) goes. recent (10) stays, and pending stays despite its
        // 90 days because it is not completed; the ids are sorted so storage order does not
        // matter.
        settings.setHistoryRetention("30天")
        repository.syncData()
        assertEquals(listOf("pending", "recent"), repository.getAllPickupCodesSync().map { it.id }.sorted())
    }
}
