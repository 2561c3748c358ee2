/*
 * The start command's host: does what Android would do to start the app here, and no more. It
 * starts the backend stand-in, points the app's backend setting at it, launches MainActivity
 * under Robolectric, lets the start-up checks answer, then writes what the home screen shows,
 * its text (target/start/home.txt) and a PNG screenshot (target/start/home.png).
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.telletia.nfc.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.nfc.NfcAdapter
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.telletia.nfc.MainActivity
import com.telletia.nfc.data.SettingsStore
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val backend = BackendStub()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // A phone with NFC switched on.
            ShadowNfcAdapter.setNfcHardwareExists(true)
            shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
            SettingsStore(app).baseUrlOverride = backend.start()
        }
        override fun after() = backend.stop()
    }).around(compose)

    @Test
    fun start() {
        // The start-up checks answer through the backend: the catalog arrives, the update is offered.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("当前 0 项", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        val text = compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE)
        File(out, "home.txt").writeText(text)
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(text)
        println("Home screen written to ${out.absolutePath}/home.txt and home.png")
    }
}
