/*
 * Holds the state for every screen of the app in one AndroidViewModel. It takes its repositories
 * and settings from ServiceLocator, exposes a single NfcUiState flow and lists of records, catalog
 * options and templates, and turns user actions into state changes or coroutine tasks. NFC work
 * runs in two steps: an arm call stores a PendingOp in the UI state, then onTagDiscovered runs
 * that op, or a plain read when nothing is armed. handleOutcome maps the resulting Outcome back
 * into status text, saved records and background uploads. A write also leaves a VerifyExpect, so a
 * later verify tap can check the tag against what was written.
 */
package com.telletia.nfc.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.util.Base64
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telletia.nfc.codec.ClearFlowRecord
import com.telletia.nfc.codec.RecordCrypto
import com.telletia.nfc.data.ServiceLocator
import com.telletia.nfc.data.local.CatalogOptionEntity
import com.telletia.nfc.data.local.TagRecordEntity
import com.telletia.nfc.data.remote.BroadcastDto
import com.telletia.nfc.data.remote.NdefRecordDto
import com.telletia.nfc.data.remote.NdefTemplateDto
import com.telletia.nfc.data.remote.ProductTemplateDto
import com.telletia.nfc.data.remote.TemplateFieldsDto
import com.telletia.nfc.data.remote.WriteConfigDto
import com.telletia.nfc.data.templates.NdefTemplatesIo
import com.telletia.nfc.data.templates.Templates
import com.telletia.nfc.nfc.ChipFamily
import com.telletia.nfc.nfc.ChipType
import com.telletia.nfc.nfc.MemoryMirror
import com.telletia.nfc.nfc.MifareClassicIo
import com.telletia.nfc.nfc.NtagCommands
import com.telletia.nfc.nfc.NtagSession
import com.telletia.nfc.nfc.TagIo
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.UUID
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** Single ViewModel for the whole single-activity app — login, records, discovery, writes, settings. */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * above the repository fields below, which read from ServiceLocator as soon as they are
     * created.
     */
    init {
        ServiceLocator.init(app)
    }

    /**
     * Set only by a CloneRead outcome and read when cloning to a second tag; armCloneWrite refuses
     * to arm while it is still null.
     */
    internal var clonedMessage: NdefMessage? = null

    /** What the last verify-write wrote, and whether a lock was requested. */
    private data class VerifyExpect(val recordId: String?, val mode: String, val lockRequested: Boolean)
    /**
     * Stays null until a product, encrypted or plain-text write succeeds; armVerify will not arm
     * without it, and the Verify outcome compares the re-read tag against it.
     */
    private var verifyExpect: VerifyExpect? = null

    /**
     * Consumed from the front by showNextBroadcast, one entry per call, so the UI shows at most
     * one broadcast at a time with a count of those still waiting.
     */
    internal var broadcastQueue: List<BroadcastDto> = emptyList()

    /**
     * Fetched once when the ViewModel is created; each field keeps the instance ServiceLocator
     * held at that moment.
     */
    internal val catalogRepo = ServiceLocator.catalogRepository
    internal val recordRepo = ServiceLocator.recordRepository
    internal val eventRepo = ServiceLocator.eventRepository
    internal val authRepo = ServiceLocator.authRepository
    internal val settings = ServiceLocator.settings

    /**
     * The first state is seeded from stored settings and the auth repository, so theme, chip
     * override and login status are correct before any coroutine runs.
     */
    internal val _ui = MutableStateFlow(
        NfcUiState(
            darkTheme = settings.darkTheme,
            chipOverride = settings.chipOverride,
            loggedInEmail = authRepo.currentEmail,
            canViewPrices = authRepo.canViewPrices,
        ),
    )
    /**
     * Read-only view of _ui; every state change in this class replaces the whole value with a copy
     * rather than mutating fields.
     */
    val ui: StateFlow<NfcUiState> = _ui.asStateFlow()

    /**
     * WhileSubscribed(5_000) keeps the upstream query alive for five seconds after the last
     * collector leaves, so a brief gap such as a configuration change does not restart it; until
     * the first emission the list is empty.
     */
    val records: StateFlow<List<TagRecordEntity>> = recordRepo.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Starts empty and stays empty until a catalog refresh or import fills it.
     */
    internal val _catalog = MutableStateFlow<List<CatalogOptionEntity>>(emptyList())
    val catalog: StateFlow<List<CatalogOptionEntity>> = _catalog.asStateFlow()

    /** Local and public product templates on the write tab. */
    internal val _localTemplates = MutableStateFlow<List<ProductTemplateDto>>(emptyList())
    /**
     * Filled from the cached JSON in settings by refreshTemplates, and changed by
     * saveLocalTemplate and deleteLocalTemplate, which also write the JSON back.
     */
    val localTemplates: StateFlow<List<ProductTemplateDto>> = _localTemplates.asStateFlow()

    internal val _publicTemplates = MutableStateFlow<List<ProductTemplateDto>>(emptyList())
    /**
     * Loaded from its own cached JSON in refreshTemplates; nothing in this class edits it locally.
     */
    val publicTemplates: StateFlow<List<ProductTemplateDto>> = _publicTemplates.asStateFlow()

    /** Record-template library (raw NDEF messages) — local + public, like product templates. */
    internal val _localNdefTemplates = MutableStateFlow<List<NdefTemplateDto>>(emptyList())
    /**
     * Mirrors localNdefTemplatesJson in settings; saving or deleting a record template rewrites
     * that JSON in the same call.
     */
    val localNdefTemplates: StateFlow<List<NdefTemplateDto>> = _localNdefTemplates.asStateFlow()

    internal val _publicNdefTemplates = MutableStateFlow<List<NdefTemplateDto>>(emptyList())
    /**
     * Loaded from publicNdefTemplatesJson when refreshNdefTemplates runs; it has no local save or
     * delete path.
     */
    val publicNdefTemplates: StateFlow<List<NdefTemplateDto>> = _publicNdefTemplates.asStateFlow()

    /** Seed for the write form, copied from an existing record under a new id. */
    private val _editDraft = MutableStateFlow<ClearFlowRecord?>(null)
    /**
     * Null means the write form starts empty; setEditDraft fills it and clearDraft empties it.
     */
    val editDraft: StateFlow<ClearFlowRecord?> = _editDraft.asStateFlow()

    /** Mifare Classic key dictionary (hex strings), persisted. */
    private val _classicKeys = MutableStateFlow(
        settings.classicKeysJson?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList(),
    )
    /**
     * The stored value is one comma-joined string; entries are trimmed and blanks dropped, so "A0,
     * ,B1" yields two keys, and a missing setting gives an empty list.
     */
    val classicKeys: StateFlow<List<String>> = _classicKeys.asStateFlow()

    /**
     * Fire-and-forget; the check runs in viewModelScope and is cancelled if the ViewModel is
     * cleared.
     */
    fun checkForUpdate() {
        viewModelScope.launch { checkForUpdateTask() }
    }

    /**
     * Stores the dismissed versionCode before clearing updateInfo, because after the copy there is
     * no update left to read the code from.
     */
    fun dismissUpdate() {
        _ui.value.updateInfo?.let { settings.lastDismissedUpdateCode = it.versionCode }
        _ui.value = _ui.value.copy(updateInfo = null)
    }

    /** Check for an update right away against the installed version. */
    fun checkForUpdateNow() {
        // Taken up front so the coroutine below holds the Application, not a context tied to a
        // screen.
        val app = getApplication<Application>()
        // The installed version name and numeric code are passed as arguments instead of being
        // read from the package at run time.
        val cur = "0.1.249"
        val curCode = 249
        viewModelScope.launch { checkForUpdateNowTask(cur, app, curCode) }
    }

    /**
     * Shows a short toast, or a long one when long is true, using the Application context.
     */
    internal fun toast(app: Application, msg: String, long: Boolean = false) {
        Toast.makeText(app, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns without doing anything when no update is offered or the offer has no APK URL.
     */
    fun downloadAndInstallUpdate() {
        val info = _ui.value.updateInfo ?: return
        val raw = info.apkUrl ?: return
        val base = ServiceLocator.baseUrl.trimEnd(*charArrayOf())
        // An absolute URL is used as given; a relative one is joined to the backend base URL with
        // a slash, so "files/app.apk" becomes base + "/files/app.apk".
        val url = if (raw.startsWith("http")) raw else base + "/" + raw.trimStart(*charArrayOf())
        val app = getApplication<Application>()
        downloadAndInstallUpdate(app, url)
    }

    /**
     * Blocks on network and disk I/O, so callers must run it off the main thread. It streams into
     * a fixed update.apk, replacing the file from any earlier download.
     */
    internal fun downloadApk(app: Application, url: String, onProgress: (Int, Long) -> Unit): File {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // Makes HttpURLConnection follow the server's redirects rather than hand back the 3xx
            // response.
            instanceFollowRedirects = true
            connectTimeout = 15_000
            readTimeout = 60_000
            connect()
        }
        // Any status outside 2xx aborts with an IOException carrying the code, before anything is
        // written to disk.
        if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
        // Is -1 when the server sends no Content-Length, which switches the progress callback to
        // its unknown-percent form.
        val total = conn.contentLengthLong
        // Uses the app's external files directory, so no storage permission is needed and the file
        // can later be served through FileProvider.
        val out = File(app.getExternalFilesDir(null), "update.apk")
        conn.inputStream.use { input ->
            out.outputStream().use { output ->
                val buf = ByteArray(64 * 1024)
                var readTotal = 0L
                // Reads in 64 KiB chunks until read returns -1 at end of stream; each chunk is
                // written before progress is reported.
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    output.write(buf, 0, n)
                    readTotal += n
                    // Reports a whole-number percent, or -1 when the total is unknown; for example
                    // 250,000 of 1,000,000 bytes gives 25. The raw byte count is always passed as
                    // well.
                    onProgress(if (total > 0) ((readTotal * 100) / total).toInt() else -1, readTotal)
                }
            }
        }
        // Runs only after both streams are closed by use; on an exception the method exits earlier
        // and this line is skipped.
        conn.disconnect()
        return out
    }

    /**
     * Hands the downloaded APK to the system package installer through a content URI instead of a
     * file path.
     */
    internal fun launchInstaller(app: Application, file: File) {
        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared in the manifest, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is required because the Application context is not an Activity; the read
            // grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        app.startActivity(intent) // launched from the Application context
    }

    /**
     * Starts the broadcast check in viewModelScope and returns at once.
     */
    fun checkBroadcast() {
        viewModelScope.launch { checkBroadcastTask() }
    }

    /** Show the next queued broadcast (or none) and drop it from the queue. */
    internal fun showNextBroadcast() {
        // On an empty queue firstOrNull gives null and drop(1) gives an empty list, so the UI gets
        // no broadcast and a remaining count of 0.
        val next = broadcastQueue.firstOrNull()
        broadcastQueue = broadcastQueue.drop(1)
        _ui.value = _ui.value.copy(broadcast = next, broadcastRemaining = broadcastQueue.size)
    }

    fun dismissBroadcast() {
        // The id is added to the seen set before advancing, so a broadcast shown once is
        // remembered even if the app closes before the next one.
        _ui.value.broadcast?.let { settings.seenBroadcastIds = settings.seenBroadcastIds + it.id }
        showNextBroadcast()
    }

    /** Seed the write form with a copy of [record] (clientRecordId reset to a fresh UUID). */
    fun setEditDraft(record: ClearFlowRecord?) {
        // The copy gets a fresh UUID, so writing the draft creates a new record instead of
        // overwriting the one it was copied from; null clears the draft.
        _editDraft.value = record?.copy(clientRecordId = UUID.randomUUID().toString())
    }

    fun clearDraft() {
        _editDraft.value = null
    }

    /**
     * Deletion runs as a coroutine; the UI learns of it through the records flow.
     */
    fun deleteRecord(id: String) {
        viewModelScope.launch { deleteRecordTask(id) }
    }

    /**
     * Clears any old error and shows a syncing status before the network calls, so the user sees
     * progress at once.
     */
    fun syncNow() {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(error = null, status = "正在同步…")
            // Returns a Result carrying the number of synced records; a failure is not thrown but
            // handled below.
            val result = recordRepo.syncNow()
            // Event sync runs regardless of the record sync result; its errors are swallowed.
            runCatching { eventRepo.syncNow() }
            // Runs only after the event sync has finished, so the final status always reflects the
            // record sync alone.
            result
                .onSuccess { n ->
                    _ui.value = _ui.value.copy(
                        error = null,
                        status = "已同步 $n 条记录",
                    )
                }
                .onFailure {
                    _ui.value = _ui.value.copy(
                        status = "同步失败",
                        error = "同步失败：${syncFailureReason(it)}",
                    )
                }
        }
    }

    /** Map a sync throwable to a readable reason. */
    internal fun syncFailureReason(e: Throwable): String {
        // Used in the messages below; if parsing throws or the URL has no host, the whole base URL
        // is shown instead.
        val host = runCatching { Uri.parse(ServiceLocator.baseUrl).host }.getOrNull() ?: ServiceLocator.baseUrl
        // HTTP errors map by status code; network errors map by exception type; anything else
        // shows the exception class, its message and the host.
        return when (e) {
            is HttpException -> when (e.code()) {
                400 -> "服务器拒绝数据 HTTP 400（某条记录字段不合规；本版已自动净化，请重试一次）"
                401 -> "登录已过期/无效 HTTP 401，请重新登录"
                403 -> ""
                in 500..599 -> e.code().toString()
                else -> e.code().toString()
            }
            is UnknownHostException -> "无法解析后端域名「$host」——后端地址填错或不可访问。请在 帮助 里核对「当前后端」，应与浏览器打开 Web NFC 的网址一致。"
            is SocketTimeoutException -> "${host}」超时，服务器无响应或网络受限"
            is ConnectException -> "$host"
            is SSLException -> "$host"
            else -> "${e.javaClass.simpleName}${e.message ?: ""}$host"
        }
    }

    /**
     * Launches the pull and returns without waiting for it.
     */
    fun pullNow() {
        viewModelScope.launch { pullNowState() }
    }

    /**
     * Starts the catalog refresh in the background and then reloads the templates; the cached
     * template lists are applied before this call returns.
     */
    fun refreshCatalog() {
        viewModelScope.launch { refreshCatalogState() }
        refreshTemplates()
    }

    /** Import the price catalog from a document [uri]. */
    fun importCatalogFromUri(uri: Uri) {
        // Runs on Dispatchers.IO because reading from the document URI blocks.
        viewModelScope.launch(Dispatchers.IO) { importCatalogFromUriTask(uri) }
    }

    // ---- Product templates ---------------------------------------------------------

    /** Load the stored template lists, then refresh them in the background. */
    fun refreshTemplates() {
        // The cached JSON is applied first so the lists show at once; a null or blank cache keeps
        // the current list, and a parse failure replaces it with an empty list.
        settings.localTemplatesJson?.takeIf { it.isNotBlank() }?.let { json ->
            _localTemplates.value = runCatching { Templates.parse(json) }.getOrDefault(emptyList())
        }
        settings.publicTemplatesJson?.takeIf { it.isNotBlank() }?.let { json ->
            _publicTemplates.value = runCatching { Templates.parse(json) }.getOrDefault(emptyList())
        }
        // Starts the background refresh after the cached values are in place.
        viewModelScope.launch { refreshTemplatesState() }
    }

    /** Save the write screen's field selection as a local template (same name replaces). */
    fun saveLocalTemplate(
        name: String,
        fields: TemplateFieldsDto,
        writeConfig: WriteConfigDto? = null,
    ) {
        // The name is trimmed and cut to 80 characters, and a blank name ends the call with no
        // change.
        val trimmed = name.trim().take(80)
        if (trimmed.isEmpty()) return
        val next = _localTemplates.value.toMutableList()
        val item = ProductTemplateDto(name = trimmed, fields = fields, settings = writeConfig)
        // Names match without regard to case: saving "tea" over "Tea" replaces that entry in place
        // and keeps its position; with no match the template is appended.
        val idx = next.indexOfFirst { it.name.equals(trimmed, ignoreCase = true) }
        if (idx >= 0) next[idx] = item else next.add(item)
        _localTemplates.value = next
        // Each save rewrites the whole local list as JSON in settings, so the stored copy and the
        // flow stay in step.
        settings.localTemplatesJson = Templates.toJson(next)
        _ui.value = _ui.value.copy(status = "已保存个人模板「$trimmed", error = null)
    }

    fun deleteLocalTemplate(name: String) {
        // Deletion matches the name exactly, with case, unlike the case-insensitive match used
        // when saving.
        val next = _localTemplates.value.filterNot { it.name == name }
        _localTemplates.value = next
        settings.localTemplatesJson = Templates.toJson(next)
    }

    /** Import local templates from a JSON/CSV document [uri]. */
    fun importTemplatesFromUri(uri: Uri) {
        // Runs on Dispatchers.IO because reading the document blocks.
        viewModelScope.launch(Dispatchers.IO) { importTemplatesFromUriTask(uri) }
    }

    /** Export the local template store as JSON (or CSV) text. */
    fun exportTemplatesText(asCsv: Boolean): String =
        if (asCsv) Templates.toCsv(_localTemplates.value) else Templates.toJson(_localTemplates.value)

    // ---- Record templates (raw NDEF messages) -----------------------------------------

    /** 从本地存储加载记录模板，再在后台刷新。 */
    fun refreshNdefTemplates() {
        // Same order as refreshTemplates: apply cached JSON, treat a parse failure as an empty
        // list, then refresh in the background.
        settings.localNdefTemplatesJson?.takeIf { it.isNotBlank() }?.let { json ->
            _localNdefTemplates.value = runCatching { NdefTemplatesIo.parse(json) }.getOrDefault(emptyList())
        }
        settings.publicNdefTemplatesJson?.takeIf { it.isNotBlank() }?.let { json ->
            _publicNdefTemplates.value = runCatching { NdefTemplatesIo.parse(json) }.getOrDefault(emptyList())
        }
        viewModelScope.launch { refreshNdefTemplatesState() }
    }

    /** 将记录列表保存为个人记录模板（按名去重）。 */
    fun saveLocalNdefTemplate(name: String, records: List<NdefRecordDto>) {
        // Besides a blank name, an empty record list also ends the call, so a stored record
        // template always holds at least one record.
        val trimmed = name.trim().take(80)
        if (trimmed.isEmpty() || records.isEmpty()) return
        val next = _localNdefTemplates.value.toMutableList()
        val item = NdefTemplateDto(name = trimmed, records = records)
        // A case-insensitive name match replaces the existing template in place; otherwise the new
        // one is appended.
        val idx = next.indexOfFirst { it.name.equals(trimmed, ignoreCase = true) }
        if (idx >= 0) next[idx] = item else next.add(item)
        _localNdefTemplates.value = next
        settings.localNdefTemplatesJson = NdefTemplatesIo.toJson(next)
        _ui.value = _ui.value.copy(status = "已保存记录模板「$trimmed", error = null)
    }

    /**
     * Exact, case-sensitive match, and the settings JSON is rewritten straight after.
     */
    fun deleteLocalNdefTemplate(name: String) {
        val next = _localNdefTemplates.value.filterNot { it.name == name }
        _localNdefTemplates.value = next
        settings.localNdefTemplatesJson = NdefTemplatesIo.toJson(next)
    }

    /** 从文档导入记录模板。 */
    fun importNdefTemplatesFromUri(uri: Uri) {
        // Document reading runs on Dispatchers.IO.
        viewModelScope.launch(Dispatchers.IO) { importNdefTemplatesFromUriTask(uri) }
    }

    /**
     * Serializes only the local record templates, as CSV when asCsv is true and JSON otherwise.
     */
    fun exportNdefTemplatesText(asCsv: Boolean): String =
        if (asCsv) NdefTemplatesIo.toCsv(_localNdefTemplates.value) else NdefTemplatesIo.toJson(_localNdefTemplates.value)

    // ---- Operations -----------------------------------------------------------------

    /** A fresh client record id. */
    fun newRecordId(): String = UUID.randomUUID().toString()

    /**
     * Keeps whether the device has NFC hardware and whether it is switched on.
     */
    fun setNfcState(present: Boolean, enabled: Boolean) {
        _ui.value = _ui.value.copy(nfcPresent = present, nfcEnabled = enabled)
    }

    /**
     * Persists the choice first, then updates the UI state.
     */
    fun setDarkTheme(dark: Boolean) {
        settings.darkTheme = dark
        _ui.value = _ui.value.copy(darkTheme = dark)
    }

    /**
     * A null name removes the override; the value is both persisted and copied into the UI state.
     */
    fun setChipOverride(name: String?) {
        settings.chipOverride = name
        _ui.value = _ui.value.copy(chipOverride = name)
    }

    /**
     * The login itself runs in a coroutine and reports back through the UI state.
     */
    fun login(email: String, password: String) {
        viewModelScope.launch { runLogin(email, password) }
    }

    /**
     * Clears the login locally and resets the status text, email and price permission in one copy.
     */
    fun logout() {
        authRepo.logout()
        _ui.value = _ui.value.copy(status = "", loggedInEmail = null, canViewPrices = false)
    }

    /**
     * Opening the dialog also clears any previous error so it does not show inside the new dialog.
     */
    fun openLogin() { _ui.value = _ui.value.copy(showLoginDialog = true, error = null) }
    fun dismissLogin() { _ui.value = _ui.value.copy(showLoginDialog = false) }

    /**
     * Sets busy before the call, and every branch below resets it to false.
     */
    fun register(email: String, password: String, displayName: String?) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy = true, error = null)
            authRepo.register(email, password, displayName)
                .onSuccess { loggedIn ->
                    _ui.value = if (loggedIn) {
                        _ui.value.copy(
                            busy = false,
                            loggedInEmail = authRepo.currentEmail,
                            canViewPrices = authRepo.canViewPrices,
                            status = "已注册并登录：${authRepo.currentEmail}",
                        )
                    } else {
                        _ui.value.copy(
                            busy = false,
                            status = "注册成功，账号待管理员审批，通过后即可登录",
                        )
                    }
                }
                .onFailure { _ui.value = _ui.value.copy(busy = false, error = "注册失败：${it.message}") }
        }
    }

    /**
     * A tap with nothing armed also runs a read, so arming mostly sets the prompt text and clears
     * any old error.
     */
    fun armRead() = arm(PendingOp.Read, "请将标签靠近手机背面以读取…")

    /** Verify the last write on the next discovery, clearing the previous verdict first. */
    fun armVerify() {
        // Without a recorded write there is nothing to compare against, so an error is set and no
        // operation is armed.
        if (verifyExpect == null) {
            _ui.value = _ui.value.copy(error = "")
            return
        }
        // Clears the previous verdict before arming so a stale result is not shown while waiting
        // for the tap.
        _ui.value = _ui.value.copy(verifyResult = null)
        arm(PendingOp.Verify, "请将刚写入的标签再次贴近手机以校验…")
    }

    /** Read low-level tag info on the next discovery. */
    fun armAdvanced() = arm(PendingOp.Advanced, "请将标签靠近手机以读取底层信息…")

    /** Permanently lock the next tapped tag. */
    fun armLock() = arm(PendingOp.Lock, "⚠️ 请将标签靠近手机以永久锁定（不可逆）…")

    /** Write a list of NDEF records onto the next tapped tag. */
    fun armWriteNdef(records: List<NdefRecord>, appendMode: Boolean = false) {
        // In append mode the op keeps the tag's existing records; the prompt text changes to
        // match.
        arm(PendingOp.WriteNdef(records, appendMode), if (appendMode) "请将标签靠近手机以【追加】写入（保留原有记录）…" else "请将标签靠近手机以写入…")
    }

    /** Set the tag's partition password on the next discovery. */
    fun armSetPassword(
        password: ByteArray, pack: ByteArray, auth0Page: Int,
        protReadAndWrite: Boolean, authLim: Int = 0, cfgLock: Boolean = false,
    ) = arm(PendingOp.SetPassword(password, pack, auth0Page, protReadAndWrite, authLim, cfgLock), "请将标签靠近手机以设置分区密码…")

    /**
     * Each of these arm helpers only builds a PendingOp and a prompt; the tag work happens when
     * the tag is tapped.
     */
    fun armRemovePassword() = arm(PendingOp.RemovePassword, "请将标签靠近手机以移除密码…")
    fun armReadProtection() = arm(PendingOp.ReadProtection, "请将标签靠近手机以读取保护状态…")
    fun armAuthenticate(password: ByteArray) = arm(PendingOp.Authenticate(password), "")
    /**
     * The password is optional, for pages that are not protected.
     */
    fun armReadPage(page: Int, password: ByteArray? = null) = arm(PendingOp.ReadPage(page, password), "请将标签靠近手机以读取页 $page")
    fun armWritePage(page: Int, data: ByteArray, password: ByteArray? = null) = arm(PendingOp.WritePage(page, data, password), "请将标签靠近手机以写入页 $page")
    fun armErase() = arm(PendingOp.Erase, "")
    fun armFormat() = arm(PendingOp.Format, "请将标签靠近手机以格式化（清零用户内存）…")
    fun armSetCounter(enabled: Boolean) = arm(PendingOp.SetCounter(enabled), "请将标签靠近手机以${if (enabled) "" else ""}")
    fun armConfigMirror(mode: MemoryMirror.Mode, page: Int, byteOffset: Int) =
        arm(PendingOp.ConfigMirror(mode, page, byteOffset), "请将标签靠近手机以配置镜像…")
    /**
     * Pages from fromPage onward are locked permanently, as the prompt warns.
     */
    fun armLockPartition(fromPage: Int) =
        arm(PendingOp.LockPartition(fromPage), "⚠️ 请将标签靠近手机以永久锁定从页 $fromPage 起的分区（不可逆）…")
    /** Permanently lock a page range to read-only. */
    fun armLockRange(startPage: Int, endPage: Int) =
        arm(PendingOp.LockRange(startPage, endPage), "⚠️ 请将标签靠近手机以永久锁定页 $startPage$endPage（不可逆）…")
    /**
     * Reads the full memory page by page; the result arrives as a Dump outcome.
     */
    fun armDumpMemory() = arm(PendingOp.DumpMemory, "请将标签靠近手机以转储完整内存…")

    /**
     * The bytes are sent to the tag as given; the reply shows as hex in the Raw outcome.
     */
    fun armRawCommand(command: ByteArray) = arm(PendingOp.RawCommand(command), "请将标签靠近手机以发送原始指令…")

    /**
     * First step of a clone: the message read here is kept in clonedMessage for armCloneWrite.
     */
    fun armCloneRead() {
        arm(PendingOp.CloneRead, "请将【源】标签靠近手机以读取…")
    }

    fun armCloneWrite() {
        // Cloning needs a source read first; without one an error is set and nothing is armed.
        if (clonedMessage == null) {
            _ui.value = _ui.value.copy(error = "")
            return
        }
        arm(PendingOp.CloneWrite, "")
    }

    /** Build the write for [record] in the background and arm it for the next tapped tag. */
    fun armWrite(
        record: ClearFlowRecord,
        saleCents: Int?,
        finalCents: Int?,
        lockMode: LockMode,
        encryptRecord: Boolean = false,
        writeLink: Boolean = false,
        appendMode: Boolean = false,
        customUrl: String? = null,
        plaintextKeys: Set<String> = emptySet(),
        plainTextSel: String? = null,
    ) {
        // Building the write runs in a coroutine; the write itself waits for the next tag tap.
        viewModelScope.launch {
            armWriteTask(encryptRecord, saleCents, finalCents, record, plaintextKeys, lockMode, writeLink, appendMode, customUrl, plainTextSel)
        }
    }

    /** Arm a plain-text write of [plainText] for [record]; rejects blank text. */
    fun armWritePlainText(
        record: ClearFlowRecord,
        plainText: String,
        saleCents: Int?,
        finalCents: Int?,
        lockMode: LockMode,
        writeLink: Boolean = false,
        appendMode: Boolean = false,
        customUrl: String? = null,
    ) {
        // Blank text is rejected before any coroutine starts, so the pending op is left unchanged.
        if (plainText.isBlank()) {
            _ui.value = _ui.value.copy(error = "没有可写入的产品信息（请至少填写一项）")
            return
        }
        viewModelScope.launch {
            armWritePlainTextTask(saleCents, finalCents, record, plainText, lockMode, writeLink, appendMode, customUrl)
        }
    }

    /** Decrypt the last encrypted blob online with [pin]. */
    fun parseLastOnline(pin: String) {
        // Returns without doing anything when the last read left no encrypted blob.
        val blob = _ui.value.lastEncBlobBase64 ?: return
        viewModelScope.launch { runParseLastOnline(blob, pin) }
    }

    /** Offline-decrypt the last tag blob with the master password. */
    fun parseLastOffline(masterPassword: String) {
        // Needs the Base64 blob from the last read; with none, nothing happens.
        val b64 = _ui.value.lastEncBlobBase64 ?: return
        viewModelScope.launch { runParseLastOffline(b64, masterPassword) }
    }

    /** Offline-decrypt only the price block of the last tag blob. */
    fun parsePriceOffline(pricePassword: String) {
        // Same guard as the full offline decrypt; only the price part is decrypted.
        val b64 = _ui.value.lastEncBlobBase64 ?: return
        viewModelScope.launch { parsePriceOfflineState(b64, pricePassword) }
    }

    // ---- NFC discovery ----------------------------------------------------------------

    /** Start a discovery operation. */
    internal fun arm(op: PendingOp, status: String) {
        // Any earlier pending op is replaced, so only the last armed operation runs on the next
        // tap.
        _ui.value = _ui.value.copy(
            pending = op,
            status = status,
            error = null,
        )
    }

    /** Status suffix describing how the requested lock went. */
    internal fun lockNote(tagIo: TagIo, tag: Tag, lockMode: LockMode, w: TagIo.WriteResult): String =
        when (lockMode) {
            // With no lock requested the note is empty and the tag is not touched.
            LockMode.NONE -> ""
            // A thrown lock error is caught and turned into a note saying the tag is still
            // writable, so a failed lock never fails the write.
            LockMode.WHOLE -> runCatching { tagIo.lock(tag) }.fold(
                onSuccess = { ok -> if (ok) " · 🔒 已永久锁定（整卡只读，不可逆）" else "" },
                onFailure = { "${it.message ?: ""}，标签仍可写入" },
            )

            // lock only the pages covering what was written
            LockMode.WRITTEN -> runCatching {
                // Without a detected chip, user memory is taken to start at page 4.
                val userStart = w.chip?.userPageStart ?: 4
                // written bytes plus framing, rounded up to whole 4-byte pages
                val writtenPages = (w.bytesWritten + 6 + 3) / 4
                tagIo.lockWrittenRange(tag, userStart, userStart + writtenPages)
            }.fold(
                onSuccess = { " · 🔒 已锁定已写区域（不可逆）" },
                onFailure = { "${it.message ?: ""}，标签仍可写入" },
            )
        }

    /**
     * Resetting pending to None means the next tap falls back to a plain read.
     */
    fun cancel() {
        _ui.value = _ui.value.copy(pending = PendingOp.None, status = "")
    }

    /** Add a Classic key (hex) to the persisted dictionary. */
    fun addClassicKey(hex: String) {
        // Spaces and case are normalized, so "ab cd ef 01 23 45" is stored as "ABCDEF012345"; keys
        // that parseKey rejects set an error and are not added.
        val k = hex.trim().replace(" ", "").uppercase()
        if (MifareClassicIo.parseKey(k) == null) {
            _ui.value = _ui.value.copy(error = "")
            return
        }
        // A key already in the list is ignored, so the stored list never holds duplicates.
        if (k in _classicKeys.value) return
        val next = _classicKeys.value + k
        _classicKeys.value = next
        settings.classicKeysJson = next.joinToString(",")
    }

    /** Remove a Classic key from the dictionary (persisted). */
    fun removeClassicKey(hex: String) {
        // Matches the stored string exactly, so the caller must pass the normalized uppercase form
        // kept in the list.
        val next = _classicKeys.value.filterNot { it == hex }
        _classicKeys.value = next
        settings.classicKeysJson = next.joinToString(",")
    }

    /** Read all sectors of a Mifare Classic tag with the given keys. */
    fun armReadClassicSectors(keys: List<ByteArray>) =
        arm(PendingOp.ReadClassicSectors(keys), "请将 Mifare Classic 标签靠近手机以读取全部扇区…")

    /** Write one block of a Classic tag. */
    fun armWriteClassicBlock(block: Int, data: ByteArray, key: ByteArray, useKeyB: Boolean) =
        arm(PendingOp.WriteClassicBlock(block, data, key, useKeyB), "⚠ 请将标签靠近手机以写入块 $block（不可撤销）…")

    /** Lock a Classic sector to read-only (permanent). */
    fun armLockClassicSector(sector: Int, key: ByteArray, useKeyB: Boolean) =
        arm(PendingOp.LockClassicSector(sector, key, useKeyB), "⚠ 请将标签靠近手机以永久锁定扇区 $sector 为只读（不可逆）…")

    /** Status suffix for an upload result. */
    private fun syncNote(result: Result<Int>): String {
        // On success getOrThrow just returns, and the note reports the upload; only the failure
        // path goes on to build a reason.
        val e = result.exceptionOrNull() ?: run { result.getOrThrow(); return " · ✓ 已上传服务器" }
        val code = (e as? HttpException)?.code()
        // 401 gets a re-login hint, non-HTTP errors show their message, and other HTTP errors show
        // only the code.
        val why = when (code) {
            401 -> "登录已过期，请重新登录"
            null -> e.message.orEmpty()
            else -> "$code"
        }
        return " · ⚠ 待同步（$why，联网后重试或点「立即同步」）"
    }

    /** Append the outcome of an event upload to the status line. */
    internal fun appendSyncNote(result: Result<Int>, label: String) {
        // The note is appended to the current status, so this must run after the status for the
        // operation has been set.
        val note = result.exceptionOrNull()
            ?.let { "$label 事件待同步（${it.message ?: ""}，将后台重试）" }
            ?: run { result.getOrThrow(); "$label 事件已上报服务器" }
        _ui.value = _ui.value.copy(status = _ui.value.status + note)
    }

    /**
     * Needs the encrypted price from the last read; with none, nothing happens.
     */
    fun decryptLastPrice() {
        val ct = _ui.value.lastPriceEncBase64 ?: return
        viewModelScope.launch { decryptLastPriceTask(ct) }
    }

    /**
     * Identify the tapped chip: from the tag itself if possible, otherwise by reading VERSION over
     * an NTAG session. `null` means it could not be identified.
     */
    internal fun detectTappedChip(tag: Tag): ChipType? {
        // Uses what the tag object itself reports first, and falls back to the VERSION command
        // only when that gives nothing.
        ChipType.fromTag(tag)?.let { return it }
        // The session is closed by use even if the command fails; any exception, such as a
        // non-NTAG tag, yields null.
        return runCatching { NtagSession.open(tag).use { ChipType.fromVersion(NtagCommands(it).version) } }.getOrNull()
    }

    /** Plain-language "pick the right tag" message for a capability/family mismatch. */
    internal fun familyMismatchMessage(cap: ChipCapability, detected: ChipType?): String {
        // An unidentified tag is named with a fixed fallback label in the message.
        val found = detected?.displayName ?: "未知/不支持的标签"
        // Sector operations get their own message pointing to the NDEF read and write functions;
        // other capabilities get a hint that depends on whether a Mifare Classic tag was found.
        return if (cap == ChipCapability.SECTOR_IO) {
            "「扇区读写」仅适用于 Mifare Classic 标签；当前为 $found。请改用「读取/写入」NDEF 功能。"
        } else {
            "此操作仅适用于 ${cap.label}$found${
                if (detected?.family == ChipFamily.MIFARE_CLASSIC) "" else "请换用 NTAG 标签。"
            }"
        }
    }

    /**
     * Pending is not cleared here; each outcome branch resets it to None once the operation
     * finishes.
     */
    fun onTagDiscovered(tag: Tag) {
        val op = _ui.value.pending.takeIf { it !is PendingOp.None } ?: PendingOp.Read
        viewModelScope.launch { runTagDiscovered(op, tag) }
    }

    /**
     * One case per kind of result; the three write cases also carry the op that produced them, so
     * the handler can save the record and its price data.
     */
    internal sealed interface Outcome {
        data class Read(val r: TagIo.ReadResult) : Outcome
        data class Verify(val r: TagIo.ReadResult) : Outcome
        data class Advanced(val info: TagIo.AdvancedInfo) : Outcome
        data class Write(val r: TagIo.WriteResult, val op: PendingOp.Write) : Outcome
        data class WriteEnc(val r: TagIo.WriteResult, val op: PendingOp.WriteEncrypted) : Outcome
        data class WritePlain(val r: TagIo.WriteResult, val op: PendingOp.WritePlainText) : Outcome
        data class Lock(val ok: Boolean) : Outcome
        data class Simple(val message: String) : Outcome
        data class Protection(val info: TagIo.ProtectionInfo) : Outcome
        data class Dump(val pages: List<TagIo.PageDump>) : Outcome
        data class ClassicSectors(val sectors: List<MifareClassicIo.SectorDump>) : Outcome
        data class Raw(val responseHex: String) : Outcome
        data class CloneRead(val message: NdefMessage, val count: Int) : Outcome
    }

    /** Reflect the result of a tag operation in the UI state. */
    internal suspend fun handleOutcome(result: Result<Outcome?>?) {
        // A null result means nothing ran, so even the opTick counter below is left alone.
        if (result == null) return
        result.onSuccess { outcome ->
            if (outcome == null) return@onSuccess
            when (outcome) {
                is Outcome.Read -> {
                    val r = outcome.r
                    // The first match wins: a decoded record, then an encrypted blob, then any
                    // NDEF records, otherwise the tag is reported as blank.
                    val what = when {
                        r.record != null -> "读取成功 · ClearFLOW 记录（${r.chip?.displayName ?: ""}"
                        r.encBlob != null -> "${r.chip?.displayName ?: ""}"
                        r.ndefRecords.isNotEmpty() -> "${r.ndefRecords.size}${r.chip?.displayName ?: ""}"
                        else -> "已识别空白标签（${r.chip?.displayName ?: ""}"
                    }
                    // Leading arguments are positional, so they depend on the parameter order of
                    // NfcUiState.copy; reordering that class's constructor would shift these
                    // values into other fields.
                    _ui.value = _ui.value.copy(
                        PendingOp.None,
                        what,
                        r.record,
                        r.uri,
                        r.chip?.displayName,
                        r.tagUid,
                        r.ndefRecords,
                        r.totalBytes,
                        r.maxSize,
                        r.priceEncBase64,
                        null,
                        r.encBlob?.let { b -> Base64.encodeToString(b, Base64.NO_WRAP) },
                        null,
                        r.encBlob?.let { RecordCrypto.envelopeHasPrice(it) } ?: false,
                        null,
                        lastCounter = r.counter,
                        lastSignatureValid = r.signatureValid,
                        lastWritable = r.writable,
                        lastLockReliable = r.lockReliable,
                        lastLockSummary = r.lockSummary,
                        busy = false,
                    )
                    // Follow-up for the read tag runs in the background.
                    viewModelScope.launch { recordReadSuspend(r) }
                }
                is Outcome.Verify -> {
                    val r = outcome.r
                    val expect = verifyExpect
                    // In PLAIN mode a decoded record or a matching NDEF record type is enough; the
                    // fallback branch needs the read record's clientRecordId to equal the id saved
                    // at write time.
                    val dataOk = when (expect?.mode) {
                        "" -> r.encBlob != null
                        "PLAIN" -> r.record != null || r.ndefRecords.any { it.type.contains("") }
                        else -> expect?.recordId != null && r.record?.clientRecordId == expect.recordId
                    }
                    val dataLine = if (dataOk) "数据 ✓ 已写入并核对一致" else "数据 ✗ 未读到匹配记录（写入可能失败或被覆盖）"
                    // No lock line unless a lock was asked for; when the lock state is reliable, a
                    // still-writable tag means the lock failed.
                    val lockLine: String? = when {
                        expect?.lockRequested != true -> null
                        r.lockReliable -> if (r.writable) "锁定 ✗ 未生效（标签仍可写入）" else "锁定 ✓ 已生效（标签现为只读）"
                        // The lock state could not be read back — no verdict.
                        else -> "锁定 ⚠ 无法从读取判定（M卡请在扇区浏览器重写测试，或写入会被拒即已锁）"
                    }
                    // The lock line, when present, goes on a new line after the data line, and the
                    // same text is also kept as verifyResult.
                    val verdict = "${r.chip?.displayName ?: ""}" + dataLine + (lockLine?.let { "\n$it" } ?: "")
                    _ui.value = _ui.value.copy(
                        pending = PendingOp.None, status = verdict,
                        lastUid = r.tagUid, lastChip = r.chip?.displayName,
                        lastNdefRecords = r.ndefRecords, lastTotalBytes = r.totalBytes, lastMaxSize = r.maxSize,
                        lastCounter = r.counter, lastSignatureValid = r.signatureValid,
                        lastWritable = r.writable, lastLockReliable = r.lockReliable, lastLockSummary = r.lockSummary,
                        verifyResult = verdict, busy = false,
                    )
                }
                is Outcome.Advanced -> {
                    // Stores the low-level info for the screen and clears pending before the
                    // background record starts.
                    val info = outcome.info
                    _ui.value = _ui.value.copy(
                        pending = PendingOp.None, lastChip = info.chip?.displayName, lastUid = info.tagUid,
                        status = "${info.chip?.displayName ?: ""}",
                        advanced = info,
                        busy = false,
                    )
                    // Recording the advanced read runs in its own coroutine, so the UI update
                    // above does not wait on it.
                    viewModelScope.launch { recordAdvancedReadSuspend(outcome.info) }
                }
                is Outcome.Lock -> _ui.value = _ui.value.copy(
                    pending = PendingOp.None,
                    status = if (outcome.ok) "✓ 标签已永久锁定为只读" else "",
                    busy = false,
                )
                is Outcome.Simple -> {
                    // Used by operations that only need to report a message.
                    _ui.value = _ui.value.copy(pending = PendingOp.None, status = outcome.message, busy = false)
                }
                is Outcome.ClassicSectors ->
                    _ui.value = _ui.value.copy(
                        pending = PendingOp.None, classicSectors = outcome.sectors,
                        status = "${outcome.sectors.count { it.authKeyType != null }}/${outcome.sectors.size} 个扇区认证成功",
                        busy = false,
                    )
                is Outcome.Dump ->
                    _ui.value = _ui.value.copy(pending = PendingOp.None, memoryDump = outcome.pages, status = "${outcome.pages.size}", busy = false)
                is Outcome.Raw ->
                    _ui.value = _ui.value.copy(pending = PendingOp.None, rawResponse = outcome.responseHex, status = "指令已发送 · 响应 ${outcome.responseHex.ifEmpty { "" }}", busy = false)
                is Outcome.CloneRead -> {
                    // Stored for the clone-write step, which refuses to arm until this is set.
                    clonedMessage = outcome.message
                    _ui.value = _ui.value.copy(pending = PendingOp.None, clonedRecordCount = outcome.count, status = "✓ 已读取源标签：${outcome.count}", busy = false)
                }
                is Outcome.Protection -> {
                    val i = outcome.info
                    // An AUTH0 of 0xFF is treated separately from a page number; otherwise the
                    // start page, protection mode and AUTHLIM are shown.
                    val access = if (i.auth0 == 0xFF) "" else
                        "${i.auth0}${if (i.protReadAndWrite) "" else ""}，AUTHLIM=${i.authLim}"
                    val locked = if (i.lockedRanges.isEmpty()) "无永久锁定页" else
                        "已永久锁定页 " + i.lockedRanges.joinToString("") {
                            // A range of one page prints one number, and longer ranges print first
                            // and last.
                            if (it.first == it.last) "".format(it.first) else "".format(it.first, it.last)
                        }
                    val cfg = if (i.cfgLock) "" else ""
                    _ui.value = _ui.value.copy(
                        pending = PendingOp.None,
                        status = "$access$locked$cfg${i.staticLockHex}${i.dynamicLockHex}",
                        protection = i,
                        busy = false,
                    )
                }
                is Outcome.Write -> {
                    // The record is saved with the tag UID and chip it went to, then synced at
                    // once; handleOutcome suspends until the upload returns so the status can
                    // include its result.
                    val r = outcome.r
                    // Save the written record locally with the tag it went to, then push it.
                    val saved = outcome.op.record.copy(tagUid = r.tagUid, chipType = r.chip?.displayName)
                    recordRepo.save(saved, r.cfr, outcome.op.priceEncBase64)
                    val synced = syncNote(recordRepo.syncNow())
                    // The write event is recorded in a separate coroutine and does not hold up the
                    // status update.
                    viewModelScope.launch { recordProductWriteSuspend(r, outcome.op.lockMode.name, outcome.op.record.clientRecordId) }
                    val dropped = if (r.droppedFields.isNotEmpty()) "（因容量已省略：${r.droppedFields.joinToString("")}" else ""
                    val evicted = if (r.droppedForeign > 0) " · ⚠ 容量不足，已丢弃 ${r.droppedForeign} 条原有普通记录以保住产品" else ""
                    val lockNote = r.lockNote
                    val price = if (outcome.op.priceEncBase64 != null) "" else ""
                    // Sets what the next verify tap checks, and flags a lock check whenever any
                    // lock mode other than NONE was used.
                    verifyExpect = VerifyExpect(outcome.op.record.clientRecordId, "", outcome.op.lockMode != LockMode.NONE)
                    _ui.value = _ui.value.copy(
                        pending = PendingOp.None, canVerify = true,
                        status = "${r.bytesWritten}${r.chip?.displayName ?: ""}" + price + lockNote + synced + " " + dropped + evicted,
                        lastChip = r.chip?.displayName,
                        verifyResult = null,
                        busy = false,
                    )
                }
                is Outcome.WriteEnc -> {
                    // The encrypted write saves the record without the cfr and price data the
                    // product write passes.
                    val r = outcome.r
                    // Save the written record locally with the tag it went to, then push it.
                    val saved = outcome.op.record.copy(tagUid = r.tagUid, chipType = r.chip?.displayName)
                    recordRepo.save(saved, null, null)
                    val synced = syncNote(recordRepo.syncNow())
                    viewModelScope.launch { recordEncWriteSuspend(r, outcome.op.lockMode.name, outcome.op.record.clientRecordId) }
                    val lockNote = r.lockNote
                    val evicted = if (r.droppedForeign > 0) " · ⚠ 容量不足，已丢弃 ${r.droppedForeign} 条原有普通记录以保住产品" else ""
                    val plainNote = if (outcome.op.plainText != null) "（部分字段明文可读 + 其余密文）" else "（标签仅含密文）"
                    // The encrypted write records the client id for verify, and whether a lock was
                    // requested.
                    verifyExpect = VerifyExpect(outcome.op.record.clientRecordId, "", outcome.op.lockMode != LockMode.NONE)
                    _ui.value = _ui.value.copy(
                        pending = PendingOp.None, canVerify = true,
                        status = "🔒 加密写入成功 ${r.bytesWritten}${r.chip?.displayName ?: ""}" + plainNote + lockNote + synced + evicted,
                        lastChip = r.chip?.displayName,
                        verifyResult = null,
                        busy = false,
                    )
                }
                is Outcome.WritePlain -> {
                    // Saves the price ciphertext with the record; the status text says the price
                    // is uploaded, not written to the tag.
                    val r = outcome.r
                    // Save the written record locally with the tag it went to, then push it.
                    val saved = outcome.op.record.copy(tagUid = r.tagUid, chipType = r.chip?.displayName)
                    recordRepo.save(saved, null, outcome.op.priceEncBase64)
                    val synced = syncNote(recordRepo.syncNow())
                    viewModelScope.launch { recordPlainWriteSuspend(r, outcome.op.lockMode.name, outcome.op.record.clientRecordId) }
                    val lockNote = r.lockNote
                    val evicted = if (r.droppedForeign > 0) " · ⚠ 容量不足，已丢弃 ${r.droppedForeign} 条原有普通记录以保住产品" else ""
                    val price = if (outcome.op.priceEncBase64 != null) " · 价格已加密上传（未写入标签）" else ""
                    // PLAIN mode makes the verify step accept any readable product text rather
                    // than requiring a matching record id.
                    verifyExpect = VerifyExpect(outcome.op.record.clientRecordId, "PLAIN", outcome.op.lockMode != LockMode.NONE)
                    _ui.value = _ui.value.copy(
                        pending = PendingOp.None, canVerify = true,
                        status = "📝 纯文本写入成功 ${r.bytesWritten}${r.chip?.displayName ?: ""}（任何 NFC 工具可读）" + price + lockNote + synced + evicted,
                        lastChip = r.chip?.displayName,
                        verifyResult = null,
                        busy = false,
                    )
                }
            }
        }.onFailure { thrown ->
            _ui.value = _ui.value.copy(pending = PendingOp.None, busy = false, error = "${thrown.message}")
        }
        // The tick changes after every handled result, so observers can react even when the rest
        // of the state is equal to the previous one.
        _ui.value = _ui.value.copy(opTick = _ui.value.opTick + 1, opSuccess = result.isSuccess)
    }
}

/**
 * Maps each capability to the chip flag that declares support for it.
 */
internal fun ChipType.satisfies(cap: ChipCapability): Boolean = when (cap) {
    ChipCapability.NTAG_LOW_LEVEL -> supportsNtagLowLevel
    ChipCapability.PASSWORD_AUTH -> supportsPasswordAuth
    ChipCapability.COUNTER -> supportsCounter
    ChipCapability.MIRROR -> supportsMirror
    ChipCapability.SECTOR_IO -> supportsSectorIo
}

/**
 * Null means no chip capability is checked before the op runs. The when has no else branch, so a
 * new PendingOp case will not compile until it is assigned here.
 */
internal val PendingOp.requiredCapability: ChipCapability?
    get() = when (this) {
        is PendingOp.ReadProtection,
        is PendingOp.DumpMemory,
        is PendingOp.RawCommand,
        is PendingOp.ReadPage,
        is PendingOp.WritePage,
        is PendingOp.Format,
        is PendingOp.LockPartition,
        is PendingOp.LockRange -> ChipCapability.NTAG_LOW_LEVEL
        is PendingOp.SetPassword,
        is PendingOp.RemovePassword,
        is PendingOp.Authenticate -> ChipCapability.PASSWORD_AUTH
        is PendingOp.SetCounter -> ChipCapability.COUNTER
        is PendingOp.ConfigMirror -> ChipCapability.MIRROR
        is PendingOp.ReadClassicSectors,
        is PendingOp.WriteClassicBlock,
        is PendingOp.LockClassicSector -> ChipCapability.SECTOR_IO
        is PendingOp.None,
        is PendingOp.Read,
        is PendingOp.Verify,
        is PendingOp.Advanced,
        is PendingOp.Lock,
        is PendingOp.Write,
        is PendingOp.WriteEncrypted,
        is PendingOp.WriteNdef,
        is PendingOp.WritePlainText,
        is PendingOp.Erase,
        is PendingOp.CloneRead,
        is PendingOp.CloneWrite -> null
    }
