package com.telletia.nfc.ui

import com.telletia.nfc.codec.RecordCrypto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.parsePriceOfflineState(b64: String, pricePassword: String) {
    _ui.value = _ui.value.copy(
        errorMessage = null,
        priceParsing = true,
    )

    // Decoding runs on the IO dispatcher; a null result covers both a wrong password and a tag
    // with no price.
    val price: RecordCrypto.PriceData? = withContext(Dispatchers.IO) {
        decodePrice(
            priceB64 = b64,
            pricePassword = pricePassword,
        )
    }

    // Reads _ui.value again after suspending, so changes made meanwhile are kept.
    _ui.value = if (price != null) {
        _ui.value.copy(
            priceParsing = false,
            priceRecord = price,
            statusMessage = "✓ 已离线解出价格",
        )
    } else {
        _ui.value.copy(
            priceParsing = false,
            errorMessage = "价格解密失败：价格密码错误或此标签无价格",
        )
    }
}
