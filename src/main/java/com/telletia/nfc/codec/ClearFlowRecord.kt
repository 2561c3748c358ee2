/*
 * Holds one tag record as a flat serializable value with identity, product codes, install details
 * and prices, all optional except clientRecordId.
 */
package com.telletia.nfc.codec

import kotlinx.serialization.Serializable

/**
 * Decoding fails if clientRecordId is missing, while any other absent field becomes null;
 * kotlinx.serialization omits those null defaults when encoding unless set to encode defaults.
 */
@Serializable
data class ClearFlowRecord(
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

    val salePrice: Int? = null,
    val finalPrice: Int? = null,
    val currency: String? = null
)
