/*
 * Holds one tag record as an immutable value, so any change goes through copy and equality
 * compares every field.
 */
package com.telletia.nfc.data.local

/**
 * Only styleCode has a default; every other field must be passed, and only clientRecordId,
 * updatedAt and synced are non-null.
 */
data class TagRecordEntity(
    val clientRecordId: String,
    val tagUid: String?,
    val chipType: String?,
    val brandCode: String?,
    val typeCode: String?,
    val seriesCode: String?,
    val modelCode: String?,
    val installerCode: String?,
    val manufacturerCode: String?,
    val styleCode: String? = null,
    val serialNumber: String?,
    val suffix: String?,
    val power: String?,
    val productionDate: String?,
    val factoryOutDate: String?,
    val installDate: String?,
    val installLocation: String?,
    val warrantyMonths: Int?,
    val dealerName: String?,
    val endUserName: String?,
    val notes: String?,
    val priceEncBase64: String?,
    val payloadCfrBase64: String?,
    val updatedAt: Long,
    val synced: Boolean
)
