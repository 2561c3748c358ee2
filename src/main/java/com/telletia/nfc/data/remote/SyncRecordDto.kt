/*
 * Holds one record as a kotlinx.serialization data class, where only clientRecordId is required
 * and every other field is nullable with a default of null.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/**
 * When decoding, any absent optional key falls back to null, while a missing clientRecordId makes
 * decoding throw; the date and updatedAt fields stay plain strings and are not parsed here.
 */
@Serializable
data class SyncRecordDto(
    val clientRecordId: String,
    val tagUid: String? = null,
    val chipType: String? = null,
    val brandCode: String? = null,
    val typeCode: String? = null,
    val seriesCode: String? = null,
    val modelCode: String? = null,
    val installerCode: String? = null,
    val manufacturerCode: String? = null,
    val styleCode: String? = null,
    val serialNumber: String? = null,
    val suffix: String? = null,
    val power: String? = null,
    val productionDate: String? = null,
    val factoryOutDate: String? = null,
    val installDate: String? = null,
    val installLocation: String? = null,
    val warrantyMonths: Int? = null,
    val dealerName: String? = null,
    val endUserName: String? = null,
    val notes: String? = null,
    val priceEncBase64: String? = null,
    val payloadCfrBase64: String? = null,
    val updatedAt: String? = null,
    val deviceId: String? = null
)
