/*
 * Turns a ClearFlowRecord into labelled Chinese text lines in FIELDS order, builds copies with
 * chosen fields nulled, and sizes the rendered text. render walks FIELDS, uses valueOf to fetch
 * each trimmed value, and passes dictionary-category fields to the caller's labelOf. estimateBytes
 * adds a fixed 8 bytes to the UTF-8 length.
 */
package com.telletia.nfc.codec

/**
 * Renders the record as a human-readable Chinese plain-text block (no price), builds cleared copies
 * of a record, and estimates the byte size of the text payload.
 */
object PlainTextRenderer {
    // (key, Chinese label, dictionary category or null for non-dictionary)
    val FIELDS: List<Triple<String, String, String?>> = listOf(
        Triple("brandCode", "品牌", "BRAND"),
        Triple("typeCode", "类型", "TYPE"),
        Triple("seriesCode", "系列", "SERIES"),
        Triple("modelCode", "型号", "MODEL"),
        Triple("installerCode", "安装方", "INSTALLER"),
        Triple("manufacturerCode", "厂家", "MANUFACTURER"),
        Triple("styleCode", "款型", "STYLE"),
        Triple("serialNumber", "序列号", null),
        Triple("suffix", "尾缀", null),
        Triple("power", "供电", null),
        Triple("productionDate", "生产日期", null),
        Triple("factoryOutDate", "交付日期", null),
        Triple("installDate", "安装日期", null),
        Triple("installLocation", "安装位置", null),
        Triple("warrantyMonths", "保修(月)", null),
        Triple("dealerName", "经销商", null),
        Triple("endUserName", "最终用户", null),
        Triple("notes", "备注", null),
    )

    /** Trimmed raw value for a field key (null when absent/blank). */
    fun valueOf(record: ClearFlowRecord, key: String): String? {
        // A key that none of these branches match yields null. Such a key produces no line.
        val v: String? = when (key) {
            "brandCode" -> record.brandCode
            "typeCode" -> record.typeCode
            "seriesCode" -> record.seriesCode
            "modelCode" -> record.modelCode
            "installerCode" -> record.installerCode
            "manufacturerCode" -> record.manufacturerCode
            "styleCode" -> record.styleCode
            "serialNumber" -> record.serialNumber
            "suffix" -> record.suffix
            "power" -> record.power
            "productionDate" -> record.productionDate
            "factoryOutDate" -> record.factoryOutDate
            "installDate" -> record.installDate
            "installLocation" -> record.installLocation
            "warrantyMonths" -> record.warrantyMonths?.toString()
            "dealerName" -> record.dealerName
            "endUserName" -> record.endUserName
            "notes" -> record.notes
            else -> null
        }
        // Whitespace-only values count as absent, so "  " gives null and " A1 " gives "A1".
        // warrantyMonths is stringified first, so 0 gives "0".
        return v?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Build the text payload. `labelOf(category, code)` resolves a dictionary code to its display label;
     * null include = all fields.
     */
    fun render(
        record: ClearFlowRecord,
        labelOf: (category: String, code: String) -> String,
        include: Set<String>? = null,
    ): String {
        // The loop iterates FIELDS rather than include. Output order therefore ignores the set's
        // order, and include keys missing from FIELDS have no effect.
        val lines = FIELDS.mapNotNull { (key, name, cat) ->
            if (include != null && key !in include) return@mapNotNull null
            // An absent or blank value drops the line before labelOf is ever called.
            val raw = valueOf(record, key) ?: return@mapNotNull null
            // Only fields with a category go through labelOf, which receives the trimmed code.
            // Fields without a category show the trimmed value itself.
            val disp = cat?.let { labelOf(it, raw) } ?: raw
            // A blank label also suppresses the line. The separator is a full-width colon, as in
            // 品牌：X.
            if (disp.isBlank()) null else "$name：$disp"
        }
        // The lines are joined with single newlines and no trailing one. If no field qualifies,
        // the result is an empty string.
        return lines.joinToString("\n")
    }

    /** Copy of a record with the given field keys blanked out. */
    fun cleared(record: ClearFlowRecord, keys: Set<String>): ClearFlowRecord {
        // An empty key set returns the same instance, not a copy.
        if (keys.isEmpty()) return record
        // Keys not listed here are ignored. Properties that this call does not name keep their
        // values from record.
        return record.copy(
            brandCode = if ("brandCode" in keys) null else record.brandCode,
            typeCode = if ("typeCode" in keys) null else record.typeCode,
            seriesCode = if ("seriesCode" in keys) null else record.seriesCode,
            modelCode = if ("modelCode" in keys) null else record.modelCode,
            installerCode = if ("installerCode" in keys) null else record.installerCode,
            manufacturerCode = if ("manufacturerCode" in keys) null else record.manufacturerCode,
            styleCode = if ("styleCode" in keys) null else record.styleCode,
            serialNumber = if ("serialNumber" in keys) null else record.serialNumber,
            suffix = if ("suffix" in keys) null else record.suffix,
            power = if ("power" in keys) null else record.power,
            productionDate = if ("productionDate" in keys) null else record.productionDate,
            factoryOutDate = if ("factoryOutDate" in keys) null else record.factoryOutDate,
            installDate = if ("installDate" in keys) null else record.installDate,
            installLocation = if ("installLocation" in keys) null else record.installLocation,
            warrantyMonths = if ("warrantyMonths" in keys) null else record.warrantyMonths,
            dealerName = if ("dealerName" in keys) null else record.dealerName,
            endUserName = if ("endUserName" in keys) null else record.endUserName,
            notes = if ("notes" in keys) null else record.notes,
        )
    }

    /** Byte budget of the text payload: UTF-8 size plus 3 + 5 bytes of record overhead. */
    fun estimateBytes(text: String): Int {
        // This counts encoded bytes, not characters. For example, 品牌：A is 3+3+3+1 = 10 bytes.
        val utf8 = text.toByteArray(Charsets.UTF_8).size
        // The 10-byte example above estimates to 18.
        return utf8 + 3 + 5
    }
}
