/*
 * Decrypts price data offline: decodePriceOffline turns Base64 into bytes for RecordCrypto, and
 * parsePriceOfflineState runs it on the IO dispatcher while toggling parsing in _ui.
 */
package com.telletia.nfc.ui

import android.util.Base64
import com.telletia.nfc.codec.RecordCrypto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Helper with no ViewModel state; a null from decryptPriceOffline is passed through unchanged.
 */
internal fun decodePriceOffline(b64: String, pricePassword: String): RecordCrypto.PriceData? =
    RecordCrypto.decryptPriceOffline(Base64.decode(b64, Base64.NO_WRAP), pricePassword)

internal suspend fun MainViewModel.parsePriceOfflineState(b64: String, pricePassword: String) {
    _ui.value = _ui.value.copy(
        error = null,
        parsing = true,
    )

    val price: RecordCrypto.PriceData? = withContext(Dispatchers.IO) {
        decodePriceOffline(
            b64 = b64,
            pricePassword = pricePassword,
        )
    }

    // On null, parsedPrice keeps its earlier value and only error is set.
    _ui.value = if (price != null) {
        _ui.value.copy(
            parsing = false,
            parsedPrice = price,
            status = "✓ 已离线解出价格",
        )
    } else {
        _ui.value.copy(
            parsing = false,
            error = "价格解密失败：价格密码错误或此标签无价格",
        )
    }
}
