/*
 * Runs the app's single screen: it shows the navigation graph under a title bar and passes every
 * NFC tag Android delivers to the shared view model. Tags arrive in two ways: through the intent
 * that started the activity, and through foreground dispatch while the activity is resumed.
 * Foreground dispatch is turned on in onResume and off in onPause, so tags are only captured while
 * this screen is in front.
 */
package com.telletia.nfc

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.telletia.nfc.ui.AppNavHost
import com.telletia.nfc.ui.MainViewModel
import com.telletia.nfc.ui.theme.ClearFlowTheme

// 页面标题。
private val TITLES = mapOf(
    "home" to "ClearFLOW NFC",
    "write" to "录入 / 写入产品",
    "read" to "读取标签",
    "records" to "本地记录",
    "advanced" to "高级功能（底层）",
    "help" to "使用说明与设置",
    "general_write" to "通用写卡",
    "chip_info" to "标签型号与参数"
)

/**
 * The single activity: hosts the navigation graph under a title bar, and hands every tag that
 * Android delivers (foreground dispatch while resumed, or the launching intent) to the view model.
 */
class MainActivity : ComponentActivity() {
    // One view model owns all UI state; the composable tree and the NFC callbacks both talk to
    // this same instance.
    private val viewModel: MainViewModel by viewModels()
    private var nfcAdapter: NfcAdapter? = null

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays null when the device reports no adapter or the lookup throws, and every later NFC
        // call checks for that null.
        nfcAdapter = runCatching { NfcAdapter.getDefaultAdapter(this) }.getOrNull()
        setContent {
            val ui by viewModel.ui.collectAsState()
            val navController = rememberNavController()
            val entry by navController.currentBackStackEntryAsState()
            ClearFlowTheme(darkTheme = ui.darkTheme) {
                // The title comes from the current route, and a null entry counts as "home". A
                // route missing from TITLES gets an empty title, not a crash.
                Scaffold(topBar = { TopAppBar(title = { Text(TITLES[entry?.destination?.route ?: "home"] ?: "") }) }) { padding ->
                    AppNavHost(navController, viewModel, Modifier.padding(padding))
                }
            }
        }
        if (savedInstanceState == null) {
            // Background checks run once per start, not on every configuration change.
            viewModel.checkForUpdate()
            viewModel.checkBroadcast()
            viewModel.refreshCatalog()
            // The launching intent is handled only on first creation, so a rotation does not
            // deliver the same tag a second time.
            handleTag(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        val adapter = nfcAdapter
        // Presence and enabled state are re-reported on every resume, so a user who switches NFC
        // on in system settings and comes back sees the new state.
        viewModel.setNfcState(adapter != null, adapter?.isEnabled == true)
        if (adapter != null) {
            // SINGLE_TOP sends a scanned tag to onNewIntent on this instance instead of starting a
            // new activity. FLAG_MUTABLE lets the system add the tag extras to the intent.
            val pending = PendingIntent.getActivity(
                this, 0,
                Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE,
            )
            // Null filters and tech lists mean every tag type is sent to this activity while it is
            // in front.
            runCatching { adapter.enableForegroundDispatch(this, pending, null, null) }
        }
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch may only be active while the activity is resumed, so it is released
        // here to match onResume.
        runCatching { nfcAdapter?.disableForegroundDispatch(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleTag(intent)
    }

    @Suppress("DEPRECATION")
    private fun handleTag(intent: Intent?) {
        // An intent without a tag extra, such as a normal launch, is silently ignored.
        val tag = intent?.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return
        viewModel.onTagDiscovered(tag)
    }
}
