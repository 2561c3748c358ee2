package com.telletia.nfc

import android.app.Application
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.telletia.nfc.data.ServiceLocator
import com.telletia.nfc.data.SettingsStore
import com.telletia.nfc.data.local.AppDatabase
import com.telletia.nfc.data.local.TagRecordEntity
import kotlinx.coroutines.runBlocking
import com.telletia.nfc.stubs.BackendStub
import com.telletia.nfc.ui.MainViewModel
import com.telletia.nfc.ui.NfcUiState
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * Starts MainActivity as the launcher would, against a fresh backend stand-in, from a clean app
 * state: the process-wide ServiceLocator and database instance are reset between tests.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val backend = BackendStub()
    val compose = createAndroidComposeRule<MainActivity>()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Settings the app sees at start, after the backend URL: by default the stand-in's update and broadcasts were already seen. */
    open fun beforeStart(settings: SettingsStore) {
        settings.lastDismissedUpdateCode = 250
        settings.seenBroadcastIds = setOf("b-1", "b-2")
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ServiceLocator::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
            AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            // The default view-model factory keeps the first test's Application process-wide.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            app.getSharedPreferences("clearflow-fallback", 0).edit().clear().commit()
            app.deleteDatabase("clearflow-nfc.db")
            ShadowNfcAdapter.setNfcHardwareExists(true)
            shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
            val settings = SettingsStore(app)
            settings.baseUrlOverride = backend.start()
            beforeStart(settings)
        }
        override fun after() = backend.stop()
    }).around(compose)

    val vm: MainViewModel get() = ViewModelProvider(compose.activity)[MainViewModel::class.java]
    val ui: NfcUiState get() = vm.ui.value

    /** Hands [tag] to the activity as Android does when a tag is tapped. */
    fun tap(tag: Tag) {
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
                compose.activity, Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag),
            )
        }
    }

    /** Waits for [condition], running the main looper meanwhile: compose's own wait does not, and the app's coroutines resume there. */
    fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) =
        try { compose.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() } } catch (e: Throwable) { System.err.println("UI at timeout: $ui"); throw e }

    fun waitForText(text: String, timeoutMs: Long = 30_000) =
        waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the armed operation to finish on the tapped tag (or fail). */
    fun tapAndWait(tag: Tag) {
        val tick = ui.opTick
        tap(tag)
        waitUntil { ui.opTick > tick }
        compose.waitForIdle()
    }

    fun click(text: String, substring: Boolean = false) {
        waitUntil { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onNodeWithText(text, substring = substring)
        runCatching { node.performScrollTo() }      // not every screen scrolls
        node.performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /** The local records as the database holds them, newest first. */
    fun storedRecords(): List<TagRecordEntity> {
        // Read without a Room flow: a flow's invalidation observer, set up and torn down from the
        // test thread, stalls the app's own database work.
        val db = AppDatabase.get(app)
        val ids = db.query("SELECT clientRecordId FROM tag_record ORDER BY updatedAt DESC", null).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0)) }
        }
        return runBlocking { ids.mapNotNull { db.tagRecordDao().byId(it) } }
    }

    fun login(email: String, password: String) {
        vm.login(email, password)
        waitUntil { ui.loggedInEmail == email || ui.error != null }
    }
}
