package com.telletia.nfc.ui

import android.util.Base64
import com.telletia.nfc.codec.RecordCrypto

/**
 * Unlike the record paths, this touches no UI state and returns the nullable result directly.
 */
internal fun decodePriceOffline(b64: String, pricePassword: String): RecordCrypto.PriceData? =
    RecordCrypto.decryptPriceOffline(Base64.decode(b64, Base64.NO_WRAP), pricePassword)
