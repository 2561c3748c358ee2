/*
 * Decrypts a price ciphertext and shows it, setting the parsing flag for the duration of the call.
 */
package com.telletia.nfc.ui

internal suspend fun MainViewModel.decryptLastPriceTask(ct: String) {
    _ui.value = _ui.value.copy(parsing = true, error = null)
    authRepo.decryptPrice(ct)
        .onSuccess { p ->
            val s = listOfNotNull(
                p.salePrice?.let { "销售价 ¥%.2f".format(it / 100.0) },
                p.finalPrice?.let { "成交价 ¥%.2f".format(it / 100.0) },
            ).joinToString("  ")
            // Prices are divided by 100, so 12345 shows as ¥123.45. Null prices are dropped, and
            // if both are null the no-price text shows.
            _ui.value = _ui.value.copy(parsing = false, decryptedPrice = if (s.isEmpty()) "（无价格）" else s)
        }
        .onFailure { e ->
            _ui.value = _ui.value.copy(parsing = false, error = "解密失败（需 ADMIN/MANAGER 登录）：${e.message}")
        }
}
