/*
 * Carries a flat set of optional template values to and from a serialized form, where every field
 * may be absent and warrantyMonths is the only number.
 */
package com.telletia.nfc.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding input that omits a key gives null for it instead of
 * failing, and callers must null-check each field.
 */
@Serializable
data class TemplateFieldsDto(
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
)
