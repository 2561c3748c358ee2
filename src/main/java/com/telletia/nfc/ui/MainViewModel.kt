package com.telletia.nfc.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telletia.nfc.data.AuthRepository
import com.telletia.nfc.data.EventRepository
import com.telletia.nfc.data.RecordRepository
import com.telletia.nfc.nfc.ChipType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the UI state and drives the auth and sync actions.
 */
class MainViewModel(
    private val authRepo: AuthRepository,
    private val recordRepo: RecordRepository,
    private val eventRepo: EventRepository,
    private val _ui: MutableStateFlow<NfcUiState>
) : ViewModel() {

    /**
     * A successful result with loggedIn false means the account awaits approval, so no email or
     * price access is set.
     */
    fun register(email: String, password: String, displayName: String) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(busy = true, error = null)
            authRepo.register(email, password, displayName)
                .onSuccess { loggedIn ->
                    _ui.value = if (loggedIn) {
                        // Copies from the current value, so fields changed since launch are kept.
                        _ui.value.copy(
                            busy = false,
                            currentEmail = authRepo.currentEmail,
                            canViewPrices = authRepo.canViewPrices,
                            isAdmin = false,
                            info = "已注册并登录：${authRepo.currentEmail}",
                        )
                    } else {
                        _ui.value.copy(
                            busy = false,
                            isAdmin = false,
                            info = "注册成功，账号待管理员审批，通过后即可登录",
                        )
                    }
                }
                .onFailure { _ui.value = _ui.value.copy(busy = false, error = "注册失败：${it.message}") }
        }
    }

    /**
     * Sets no busy flag, so other actions are not blocked while syncing.
     */
    fun syncNow() {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(error = null, info = "正在同步…")
            val result = recordRepo.syncNow()
            // Event sync runs regardless of the record sync result; its errors are swallowed.
            runCatching { eventRepo.syncNow() }
            // Only the record sync result decides the message; an event sync failure never reaches
            // the UI.
            result
                .onSuccess { n ->
                    _ui.value = _ui.value.copy(
                        error = null,
                        info = "已同步 $n 条记录",
                    )
                }
                .onFailure {
                    // Info is replaced too, so the progress message does not stay beside the
                    // error.
                    _ui.value = _ui.value.copy(
                        info = "同步失败",
                        error = "同步失败：${syncFailureReason(it)}",
                    )
                }
        }
    }
}

/**
 * No else branch, so a new capability will not compile until it is mapped here.
 */
internal fun ChipType.satisfies(cap: ChipCapability): Boolean = when (cap) {
    ChipCapability.NTAG_LOW_LEVEL -> supportsNtagLowLevel
    ChipCapability.PASSWORD_AUTH -> supportsPasswordAuth
    ChipCapability.COUNTER -> supportsCounter
    ChipCapability.MIRROR -> supportsMirror
    ChipCapability.SECTOR_IO -> supportsSectorIo
}

/**
 * Null means the op needs no special chip capability. The when has no else branch, so every new
 * PendingOp subtype must be listed here.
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
