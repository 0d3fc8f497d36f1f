/*
 * Checks the Room DAOs on an in-memory AppDatabase that each test instance builds and closes.
 * Pickup codes are listed newest first, marked completed, counted and cleared, and a stored login
 * session decides the current user until logout. Main-thread queries are allowed so the DAO calls
 * can run inside runBlocking on the test thread.
 */
package com.obmetia.pickupcode.android.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.obmetia.pickupcode.android.domain.model.PickupCode
import com.obmetia.pickupcode.android.domain.model.User
import com.obmetia.pickupcode.android.domain.model.UserSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    /**
     * A new in-memory database per test instance means no rows carry over between tests.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    @Test
    fun pickupCodesAreStoredCompletedAndCleared() = runBlocking {
        val dao = db.pickupCodeDao()
        dao.insertPickupCode(PickupCode(id = "a", code = "1-2-3001", courier = "中通", dateAdded = 1_000))
        dao.insertPickupCode(PickupCode(id = "b", code = "8-4-1102", courier = "圆通", dateAdded = 2_000))
        // b was added at 2000 and a at 1000, so the expected order b, a shows that the list sorts
        // by dateAdded descending.
        assertEquals(listOf("b", "a"), dao.getAllPickupCodesSync().map { it.id })

        // Completing a removes it from the pending list and count, and the completed flow keeps it
        // with the given time 5000.
        dao.markAsCompleted("a", dateCompleted = 5_000)
        assertEquals(listOf("b"), dao.getPendingPickupCodesSync().map { it.id })
        assertEquals(5_000L, dao.getCompletedPickupCodes().first().single().dateCompleted)
        assertEquals(1, dao.getPendingCountSync())

        // Only completed rows go; pending b remains.
        dao.deleteAllCompletedPickupCodes()
        assertEquals(listOf("b"), dao.getAllPickupCodesSync().map { it.id })
    }

    @Test
    fun loginSessionDecidesTheCurrentUser() = runBlocking {
        val dao = db.userDao()
        val user = User(id = "u1", wechatOpenid = "o1", nickname = "小明", headimgurl = "", sex = 1, province = "",
            city = "", country = "", lastLoginTime = 1, createdTime = 1, updatedTime = 1)
        // The user and its session are stored together, and the current user is found through that
        // session.
        dao.loginUser(user, UserSession(userId = "u1", deviceId = "d", appVersion = "1.0", loginTime = 1, lastActiveTime = 1))
        assertEquals("u1", dao.getCurrentLoggedInUser()?.id)
        assertEquals("u1", dao.getUserByOpenid("o1")?.id)

        // No smsCountUsed was given to the User, so one increment must yield 1.
        dao.incrementSmsCount("u1", updatedTime = 2)
        assertEquals(1, dao.getUserById("u1")?.smsCountUsed)

        dao.logoutUser("u1")
        assertNull(dao.getCurrentLoggedInUser())
    }
}
