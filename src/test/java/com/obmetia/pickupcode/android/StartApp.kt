package com.obmetia.pickupcode.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start: mvn -B test -Dtest=StartApp [-Dstartapp.seconds=N]. Starts the stub server, plays the
 * phone delivering two pickup SMS, launches the manifest's launcher activity, keeps it on screen N seconds,
 * prints the UI tree and writes target/screenshots/main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Advances the main looper and also lets real time pass, so network and IO threads make
     * progress. For example, 2.0 seconds is about 20 rounds of 100 ms.
     */
    private fun idle(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) { // main looper running in real time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    @Test
    fun start() {
        StubServer.ensureStarted()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        listOf(
            "【菜鸟驿站】您的中通包裹已到幸福小区东门菜鸟驿站，请凭取件码 6-3-2041 及时取件。",
            "【丰巢】您的顺丰快递已存入丰巢快递柜，取件码 58213746，请于今日内取件。",
        ).forEach { app.sendBroadcast(SmsPdu.smsReceivedIntent("10690000", it)) }
        // Lets the receiver finish storing both codes before the activity reads the list.
        idle(2.0)
        // Uses the manifest's launcher entry; this fails at once if the manifest has none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            idle(System.getProperty("startapp.seconds", "3").toDouble())
            println("=== ${app.javaClass.name} / ${intent.component?.className} ===")
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = 30)) // the screen and any dialog or sheet over it
            scenario.onActivity { activity ->
                val decor = activity.window.decorView
                // @Config sets 360x640 dp at xhdpi (2x), so the decor view is about 720x1280 px.
                val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bmp))
                // -Dstartapp.out overrides the output directory.
                val f = File(System.getProperty("startapp.out", "target/screenshots"), "main.png")
                // Creates the directory on the first run; compress would fail to open the file
                // without it.
                f.parentFile.mkdirs()
                f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: $f (${bmp.width}x${bmp.height})")
            }
        }
    }
}
