/*
 * Serializes tag record entities either to CSV, with a header row and one row per record, or to a
 * JSON array that carries only six fields per record. CSV cells pass through escape, and JSON
 * string values pass through jsonStr.
 */
package com.telletia.nfc.export

import com.telletia.nfc.data.local.TagRecordEntity

/**
 * CSV / JSON serializers for tag records.
 */
object Exporter {

    /**
     * The column order must match the row list built in toCsv, so adding or removing a field means
     * editing both lists in step.
     */
    private val HEADERS = listOf(
        "clientRecordId", "tagUid",
        "chipType", "brandCode", "typeCode", "seriesCode", "modelCode",
        "installerCode", "manufacturerCode", "styleCode", "serialNumber",
        "suffix", "power", "productionDate", "factoryOutDate", "installDate",
        "installLocation", "warrantyMonths", "dealerName", "endUserName",
        "notes", "synced",
    )

    fun toCsv(records: List<TagRecordEntity>): String {
        val sb = StringBuilder(HEADERS.joinToString(",")).append("\n")
        for (r in records) {
            val row = listOf(
                r.clientRecordId, r.tagUid,
                r.chipType, r.brandCode, r.typeCode, r.seriesCode, r.modelCode,
                r.installerCode, r.manufacturerCode, r.styleCode, r.serialNumber,
                r.suffix, r.power, r.productionDate, r.factoryOutDate, r.installDate,
                r.installLocation, r.warrantyMonths, r.dealerName, r.endUserName,
                r.notes, r.synced,
            )
            // A null value becomes an empty cell, and a note such as a,b is written as "a,b".
            sb.append(row.joinToString(",") { escape(it) }).append("\n")
        }
        return sb.toString()
    }

    /**
     * Each record becomes one object, records are joined by commas, and an empty list yields [];
     * synced is written as a bare literal, not a string.
     */
    fun toJson(records: List<TagRecordEntity>): String =
        records.joinToString(",", "[", "]") { r ->
            """{"clientRecordId":"${r.clientRecordId}","serialNumber":${jsonStr(r.serialNumber)},""" +
                """"modelCode":${jsonStr(r.modelCode)},"tagUid":${jsonStr(r.tagUid)},""" +
                """"chipType":${jsonStr(r.chipType)},"synced":${r.synced}}"""
        }

    private fun escape(v: Any?): String {
        if (v == null) return ""
        val s = v.toString()
        // Only cells containing a comma, double quote or newline are wrapped in quotes, with inner
        // quotes doubled, so he"x becomes "he""x".
        return if (s.any { it == ',' || it == '"' || it == '\n' }) {
            "\"" + s.replace("\"", "\"\"") + "\""
        } else s
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled
     * again; a"b becomes "a\"b", and null becomes the JSON literal null.
     */
    private fun jsonStr(v: String?): String =
        if (v == null) "null" else "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
