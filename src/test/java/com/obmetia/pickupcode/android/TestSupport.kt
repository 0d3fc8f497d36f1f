package com.obmetia.pickupcode.android

import com.obmetia.pickupcode.android.data.local.AppDatabase
import com.obmetia.pickupcode.android.data.local.DatabaseSingleton
import com.obmetia.pickupcode.android.data.local.dataStore
import com.obmetia.pickupcode.android.util.WeChatHelper
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The app's singletons outlive a Robolectric test; call from @After so the next test's application
 * starts on a fresh database with nobody logged in. The old database is dropped, not closed: a
 * write that the app started may still be ending after its row is visible to the test.
 */
fun resetAppState() {
    // Finds the field by its type rather than its name and sets it to null on the object itself.
    DatabaseSingleton::class.java.declaredFields.first { it.type == AppDatabase::class.java }
        .apply { isAccessible = true }.set(DatabaseSingleton, null)
    // Settings edits run their change in the caller's context: one still queued on the main looper
    // when Robolectric clears it would never end and would hold every later edit, so let them end.
    awaitOnMainLooper { ApplicationProvider.getApplicationContext<Context>().dataStore.edit { } }
    // Clears the logged-in user held in memory, which the database reset does not touch.
    WeChatHelper._currentUser.value = null
    WeChatHelper._loginState.value = null
}

/**
 * Runs [block] off the main thread while the test thread keeps Robolectric's main looper turning, for
 * app code that switches to Dispatchers.Main (a runBlocking on the main thread would wait forever).
 */
fun <T> awaitOnMainLooper(block: suspend () -> T): T {
    // Runs on IO so that the block never waits on the thread that turns the main looper.
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    while (!result.isCompleted) {
        // Runs queued main-thread work, then sleeps so the IO threads get time.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // The deferred has already completed, so this returns at once or rethrows the block's
    // exception.
    return runBlocking { result.await() }
}

/**
 * Library manifests are not merged, so the app's manifest lacks ComponentActivity, which
 * createComposeRule() launches; register it with Robolectric first (use as the outer rule).
 */
fun registerComponentActivity() = TestRule { base, _ ->
    val context = ApplicationProvider.getApplicationContext<Context>()
    // Skipped if the activity is already registered, so applying the rule again is harmless.
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    // Registers when the rule is applied and returns the inner statement unchanged.
    base
}

/** Polls [condition] while keeping the main looper turning, for work the app does off the main thread. */
fun waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // The condition is checked before the deadline, so a condition that holds is still
        // accepted after the timeout.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
