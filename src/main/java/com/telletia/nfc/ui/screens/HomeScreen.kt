/*
 * Builds the app's home screen as one scrolling column of feature cards that either navigate to
 * another route, call into MainViewModel, or open a page under the backend base URL in an external
 * viewer. HomeScreen reads the view model's ui and catalog state and passes each section only the
 * values and callbacks it needs, so the small private composables below hold no state of their
 * own. Login, update and broadcast dialogs sit outside the column and appear whenever their field
 * in ui is set. A status card at the end shows the latest error, or else the latest status
 * message.
 */
package com.telletia.nfc.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telletia.nfc.R
import com.telletia.nfc.data.ServiceLocator
import com.telletia.nfc.ui.MainViewModel

@Composable
fun HomeScreen(viewModel: MainViewModel, navController: NavHostController) {
    // Collected as Compose state, so each new ui value recomposes the screen and every section
    // that reads from it.
    val ui by viewModel.ui.collectAsState()
    // Only the catalog's size is used here, to show the item count in the catalog refresh card.
    val catalog by viewModel.catalog.collectAsState()
    val context = LocalContext.current
    // The trailing slash is trimmed so that open() can always add one: a base ending in "api/"
    // becomes "api", and "admin" then joins to "api/admin" rather than "api//admin".
    val base = ServiceLocator.baseUrl.trimEnd('/')
    // The system content picker returns a null Uri when the user backs out without choosing, so
    // the import is only started when a file was actually picked.
    val importCatalog = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.importCatalogFromUri(it) }
    }

    // verticalScroll lets the column grow taller than the screen, and spacedBy puts 8dp between
    // sections, labels and cards alike.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        HeaderCard()
        // Renders nothing when NFC is both present and enabled, so on a ready device the account
        // card follows the header directly.
        NfcStatusSection(ui.nfcPresent, ui.nfcEnabled)
        AccountCard(
            loggedInEmail = ui.loggedInEmail,
            onLogout = viewModel::logout,
            onLogin = viewModel::openLogin
        )
        CoreReadWriteSection(
            onRead = { viewModel.armRead(); navController.navigate("read") },
            onWrite = { navController.navigate("write") },
            onGeneralWrite = { navController.navigate("general_write") }
        )
        RecordsCatalogSection(
            catalogSize = catalog.size,
            onRecords = { navController.navigate("records") },
            onRefresh = viewModel::refreshCatalog,
            onImportCsv = { importCatalog.launch("*/*") }
        )
        CleanupSection(
            onErase = { viewModel.armErase() },
            onFormat = { viewModel.armFormat() }
        )
        BackendHelpSection(
            onAdmin = { open(context, base, "admin") },
            onWebTool = { open(context, base, "tools/nfc.html") },
            onChipInfo = { navController.navigate("chip_info") },
            onHelp = { navController.navigate("help") },
            onCheckUpdate = viewModel::checkForUpdateNow
        )
        AdvancedSection(
            onAdvanced = { navController.navigate("advanced") },
            onClassic = { navController.navigate("classic_sectors") }
        )
        StatusCard(status = ui.status, error = ui.error)
    }

    // Dialogs are declared after the Column, so they draw over the page; their conditions are
    // checked separately, so more than one can be shown at once.
    if (ui.showLoginDialog) {
        // Arguments are positional: the busy flag, the error text, a login callback taking email
        // and password, a register callback that also takes a third value, and the dismiss action.
        LoginDialog(
            ui.busy,
            ui.error,
            { e, p -> viewModel.login(e, p) },
            { e, p, n -> viewModel.register(e, p, n) },
            viewModel::dismissLogin
        )
    }

    // A non-null updateInfo is what opens the update dialog; dismissUpdate is passed in as the way
    // to close it.
    ui.updateInfo?.let { info ->
        UpdateDialog(
            info = info,
            downloading = ui.updateDownloading,
            progress = ui.updateProgress,
            downloadedBytes = ui.updateDownloadedBytes,
            onDownload = viewModel::downloadAndInstallUpdate,
            onDismiss = viewModel::dismissUpdate
        )
    }

    // The broadcast dialog stays up while ui.broadcast is non-null, and it receives the remaining
    // seconds for display.
    ui.broadcast?.let { broadcast ->
        BroadcastDialog(
            broadcast = broadcast,
            remainingSeconds = ui.broadcastRemaining,
            onClose = viewModel::dismissBroadcast
        )
    }
}

/**
 * Joins base and path with one slash and sends an ACTION_VIEW intent, so the system picks an app
 * that can open the address.
 */
private fun open(context: Context, base: String, path: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$base/$path")))
}

// ---- 分组标签 ----
@Composable
private fun SectionLabel(text: String, color: Color) {
    // This padding is added on top of the column's 8dp spacing, which sets each group heading a
    // little apart from the card above it.
    Text(
        text,
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
        style = MaterialTheme.typography.titleSmall,
        color = color
    )
}

// ---- 统一功能卡片（图标 + 标题 + 说明 + 箭头），用于导航类入口 ----
@Composable
private fun FeatureCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    accent: Color,
    onClick: () -> Unit
) {
    // The whole card is the click target, so tapping anywhere on the row runs onClick.
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The icon sits in a 40dp circle filled with the accent colour at 14% alpha, which
            // gives a pale disc behind an icon drawn in the full accent colour.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(accent.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                // contentDescription is null because the icon is decorative; the title text beside
                // it carries the meaning.
                Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(22.dp))
            }
            // weight(1f) gives the text all the width left after the icon and chevron, which keeps
            // the chevron at the trailing edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(title, style = MaterialTheme.typography.bodyLarge)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Icon(
                Icons.Filled.ChevronRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

// ---- 卡片拆分：每个只持有自己需要的状态 ----

@Composable
private fun HeaderCard() {
    // SpaceBetween and the weighted text column push the logo to the trailing edge; at 30dp high
    // and a 3.873 ratio the logo is about 116dp wide.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("标签管理工具台", style = MaterialTheme.typography.titleLarge)
            Text(
                "读取 · 写入 · 锁定 NTAG213/215/216",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Logo 按 3.873:1 的比例显示
        Image(
            painter = painterResource(R.drawable.brand_logo_dark),
            contentDescription = "Maplestone 枫石",
            modifier = Modifier.height(30.dp).aspectRatio(3.873f)
        )
    }
}

@Composable
private fun NfcStatusSection(nfcPresent: Boolean, nfcEnabled: Boolean) {
    val context = LocalContext.current
    // An absent NFC adapter is checked first, so the enabled flag is ignored on devices without
    // NFC.
    if (!nfcPresent) {
        Card(modifier = Modifier.fillMaxWidth()) { Text("当前设备不支持 NFC。", modifier = Modifier.padding(12.dp)) }
    } else if (!nfcEnabled) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("NFC 未开启，请先在系统设置中开启。", color = MaterialTheme.colorScheme.error)
                // Settings.ACTION_NFC_SETTINGS opens the system NFC settings page, where the user
                // can turn NFC on.
                OutlinedButton(onClick = { context.startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }) { Text("打开 NFC 设置") }
            }
        }
    }
}

@Composable
private fun AccountCard(loggedInEmail: String?, onLogout: () -> Unit, onLogin: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null email is treated as logged out; any non-null value is shown after the
            // logged-in prefix.
            Text(
                if (loggedInEmail == null) "未登录" else "已登录：$loggedInEmail",
                style = MaterialTheme.typography.bodyMedium
            )
            // The action button follows the same null check: log out when an email is present, log
            // in otherwise.
            if (loggedInEmail != null) OutlinedButton(onClick = onLogout) { Text("退出登录") }
            else Button(onClick = onLogin) { Text("登录") }
        }
    }
}

@Composable
private fun CoreReadWriteSection(
    onRead: () -> Unit,
    onWrite: () -> Unit,
    onGeneralWrite: () -> Unit
) {
    // Every card in this group uses the primary colour, like the catalog, backend and help groups.
    SectionLabel("读写标签", MaterialTheme.colorScheme.primary)
    FeatureCard(
        title = "读取标签",
        subtitle = "贴卡即读：芯片 / UID / 记录 / 计数器",
        icon = Icons.Filled.Search,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onRead
    )
    FeatureCard(
        title = "录入 / 写入产品信息",
        subtitle = "按目录选择品牌 / 型号，写入 Maplestone 记录",
        icon = Icons.Filled.Edit,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onWrite
    )
    FeatureCard(
        title = "通用写卡",
        subtitle = "文本 / 网址 / Wi-Fi / 名片 等标准 NDEF",
        icon = Icons.Filled.Description,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onGeneralWrite
    )
}

@Composable
private fun RecordsCatalogSection(
    catalogSize: Int,
    onRecords: () -> Unit,
    onRefresh: () -> Unit,
    onImportCsv: () -> Unit
) {
    SectionLabel("记录与目录", MaterialTheme.colorScheme.primary)
    FeatureCard(
        title = "本地记录与导出",
        subtitle = "查看历史、导出 CSV / 同步到后台",
        icon = Icons.Filled.List,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onRecords
    )
    FeatureCard(
        title = "更新目录",
        subtitle = "在线刷新品牌 / 型号库（当前 $catalogSize 项）",
        icon = Icons.Filled.Refresh,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onRefresh
    )
    FeatureCard(
        title = "离线导入 CSV",
        subtitle = "从本地文件导入目录，无网络也可用",
        icon = Icons.Filled.Download,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onImportCsv
    )
}

@Composable
private fun CleanupSection(onErase: () -> Unit, onFormat: () -> Unit) {
    // The cleanup group and the advanced group use the secondary colour, which sets them apart
    // from the primary-coloured groups.
    SectionLabel("标签清理（会覆盖内容）", MaterialTheme.colorScheme.secondary)
    FeatureCard(
        title = "擦除内容",
        subtitle = "清空 NDEF 数据，保留出厂结构",
        icon = Icons.Filled.Delete,
        accent = MaterialTheme.colorScheme.secondary,
        onClick = onErase
    )
    FeatureCard(
        title = "格式化内存",
        subtitle = "重写用户内存为空白页",
        icon = Icons.Filled.DeleteForever,
        accent = MaterialTheme.colorScheme.secondary,
        onClick = onFormat
    )
}

@Composable
private fun BackendHelpSection(
    onAdmin: () -> Unit,
    onWebTool: () -> Unit,
    onChipInfo: () -> Unit,
    onHelp: () -> Unit,
    onCheckUpdate: () -> Unit
) {
    SectionLabel("后台 / 网页 / 帮助", MaterialTheme.colorScheme.primary)
    FeatureCard(
        title = "管理后台",
        subtitle = "用户 / 权限 / 日志 / 数据 / 广播",
        icon = Icons.Filled.Dashboard,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onAdmin
    )
    FeatureCard(
        title = "Web NFC 工具台",
        subtitle = "浏览器端读写，无需安装 App",
        icon = Icons.Filled.Language,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onWebTool
    )
    FeatureCard(
        title = "标签型号参数",
        subtitle = "NTAG213 / 215 / 216 内存与命令速查",
        icon = Icons.Filled.Memory,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onChipInfo
    )
    FeatureCard(
        title = "使用说明",
        subtitle = "操作流程与常见问题",
        icon = Icons.Filled.HelpOutline,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onHelp
    )
    // The subtitle text is fixed and does not come from ui; tapping only calls onCheckUpdate.
    FeatureCard(
        title = "检查更新",
        subtitle = "当前 0.1.249 · 手动检查最新版本",
        icon = Icons.Filled.Download,
        accent = MaterialTheme.colorScheme.primary,
        onClick = onCheckUpdate
    )
}

@Composable
private fun AdvancedSection(onAdvanced: () -> Unit, onClassic: () -> Unit) {
    SectionLabel("高级功能（底层）", MaterialTheme.colorScheme.secondary)
    FeatureCard(
        title = "进入高级功能",
        subtitle = "计数器 / 原厂签名 / 原始内存 / 永久锁定 / 密码保护",
        icon = Icons.Filled.Tune,
        accent = MaterialTheme.colorScheme.secondary,
        onClick = onAdvanced
    )
    // The subtitle warns that trailer blocks can be written as well, which is why this entry sits
    // in the secondary-coloured group.
    FeatureCard(
        title = "Mifare Classic 扇区读写",
        subtitle = "密钥字典认证 · 按扇区/块读取与写入（含尾块，谨慎）",
        icon = Icons.Filled.Memory,
        accent = MaterialTheme.colorScheme.secondary,
        onClick = onClassic
    )
}

@Composable
private fun StatusCard(status: String, error: String?) {
    // Nothing is drawn when the status is empty and there is no error.
    if (status.isEmpty() && error == null) return
    // An error takes priority over the status: with status "Done" and error "Timeout", the card
    // shows "Timeout" on an error-tinted background in the error text colour.
    val isError = error != null
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (isError) MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.35f)
            else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        )
    ) {
        Text(
            error ?: status,
            modifier = Modifier.padding(12.dp),
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
        )
    }
}
