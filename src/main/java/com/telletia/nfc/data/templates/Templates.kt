/*
 * Converts lists of product templates to and from text, either as JSON or as CSV. Export goes
 * through toJson, which wraps the list in a TemplateFileDto, or through toCsv, which writes a
 * header row and then one row per template. Import goes through parse, which picks JSON or CSV by
 * the first non-whitespace character and hands CSV to fromCsv. CSV columns are fixed by
 * FIELD_ORDER on export, but on import they are looked up by header name, so their order may
 * differ.
 */
package com.telletia.nfc.data.templates

import com.telletia.nfc.data.remote.ProductTemplateDto
import com.telletia.nfc.data.remote.TemplateFieldsDto
import com.telletia.nfc.data.remote.TemplateFileDto
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 模板文件导入/导出 —— JSON 与 CSV 双格式支持。
 *
 * 导入：按首字符自动判别 JSON / CSV，免格式选择。
 * CSV（RFC4180 风格转义）：
 *   首行表头 name, description, brandCode, typeCode, seriesCode, modelCode, ...
 *   — 一行一个模板，字段列与 [TemplateFieldsDto] 同名。
 */
object Templates {

    /**
     * Unknown keys in imported JSON are skipped instead of failing, and on export properties still
     * holding their default values are omitted.
     */
    val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        prettyPrint = true
    }

    // ---- JSON ----

    fun toJson(list: List<ProductTemplateDto>): String =
        json.encodeToString(TemplateFileDto(templates = list))

    /** 自动判别：'[' → JSON 数组，'{' → JSON 对象，其它按 CSV 解析。 */
    fun parse(text: String): List<ProductTemplateDto> {
        // Surrounding whitespace is trimmed first so the format check sees the real first
        // character, and blank input yields an empty list rather than a parse error.
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        return when (t.first()) {
            '[' -> json.decodeFromString(ListSerializer(ProductTemplateDto.serializer()), t)
            '{' -> json.decodeFromString(TemplateFileDto.serializer(), t).templates
            else -> fromCsv(t)
        }
    }

    // ---- CSV ----

    val FIELD_ORDER = listOf(
        "brandCode", "typeCode", "seriesCode", "modelCode", "installerCode",
        "manufacturerCode", "styleCode", "serialNumber", "suffix", "power",
        "productionDate", "factoryOutDate", "installDate", "installLocation",
        "warrantyMonths", "dealerName", "endUserName", "notes",
    )

    /**
     * Maps a CSV column name to the matching field; warrantyMonths is the one number and is
     * rendered as text, and an unknown name gives null.
     */
    private fun fieldValue(f: TemplateFieldsDto, col: String): String? = when (col) {
        "brandCode" -> f.brandCode; "typeCode" -> f.typeCode; "seriesCode" -> f.seriesCode
        "modelCode" -> f.modelCode; "installerCode" -> f.installerCode
        "manufacturerCode" -> f.manufacturerCode; "styleCode" -> f.styleCode
        "serialNumber" -> f.serialNumber; "suffix" -> f.suffix; "power" -> f.power
        "productionDate" -> f.productionDate; "factoryOutDate" -> f.factoryOutDate
        "installDate" -> f.installDate; "installLocation" -> f.installLocation
        "warrantyMonths" -> f.warrantyMonths?.toString(); "dealerName" -> f.dealerName
        "endUserName" -> f.endUserName; "notes" -> f.notes
        else -> null
    }

    /**
     * A null value becomes an empty cell; a value holding a quote, comma or newline is wrapped in
     * quotes with inner quotes doubled, so a"b,c becomes "a""b,c".
     */
    private fun esc(v: String?): String {
        if (v == null) return ""
        return if (v.contains('"') || v.contains(',') || v.contains('\n'))
            "\"" + v.replace("\"", "\"\"") + "\"" else v
    }

    fun toCsv(list: List<ProductTemplateDto>): String {
        val cols = listOf("name", "description") + FIELD_ORDER
        val sb = StringBuilder(cols.joinToString(",") { esc(it) }).append("\n")
        list.forEach { t ->
            val cells = cols.map { c ->
                when (c) {
                    "name" -> t.name; "description" -> t.description ?: ""
                    else -> fieldValue(t.fields, c) ?: ""
                }
            }
            // Every row, including the last, ends with a newline.
            sb.append(cells.joinToString(",") { esc(it) }).append("\n")
        }
        return sb.toString()
    }

    /** CSV 解析（RFC4180 转义，支持引号内逗号/换行/双重引号）。 */
    fun fromCsv(text: String): List<ProductTemplateDto> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cur = StringBuilder()
        var q = false
        var i = 0
        // Line endings are unified so that only '\n' ends a row in the loop below.
        val s = text.replace("\r\n", "\n").replace("\r", "\n")
        while (i < s.length) {
            val c = s[i]
            when {
                q -> when {
                    // Inside quotes a doubled quote yields one literal quote, and the extra i++
                    // skips its second half.
                    c == '"' && i + 1 < s.length && s[i + 1] == '"' -> { cur.append('"'); i++ }
                    c == '"' -> q = false
                    else -> cur.append(c)
                }
                // A quote opens quoted mode wherever it appears in a cell, and any text already in
                // the cell is kept.
                c == '"' -> q = true
                c == ',' -> { row.add(cur.toString()); cur.setLength(0) }
                c == '\n' -> { row.add(cur.toString()); rows.add(row); row = mutableListOf(); cur.setLength(0) }
                else -> cur.append(c)
            }
            i++
        }
        // Flushes the last row when the text does not end with a newline.
        if (cur.isNotEmpty() || row.isNotEmpty()) { row.add(cur.toString()); rows.add(row) }
        // Drops rows whose cells are all blank, such as blank lines, before the header is chosen.
        rows.removeAll { it.all { cell -> cell.isBlank() } }
        if (rows.isEmpty()) return emptyList()
        val header = rows[0].map { it.trim() }
        val nameIdx = header.indexOf("name")
        // Throws IllegalArgumentException when no header cell is exactly "name" after trimming.
        require(nameIdx >= 0) { "CSV 需包含 name 列" }

        return rows.drop(1).map { r ->
            fun cell(col: String): String = header.indexOf(col).let { if (it in r.indices) r[it].trim() else "" }
            // A blank name gets a default, other blank cells become null, and warrantyMonths must
            // be a plain integer: "12" gives 12, while "12m" gives null.
            ProductTemplateDto(
                name = cell("name").ifBlank { "未命名模板" },
                description = cell("description").ifBlank { null },
                fields = TemplateFieldsDto(
                    brandCode = cell("brandCode").ifBlank { null },
                    typeCode = cell("typeCode").ifBlank { null },
                    seriesCode = cell("seriesCode").ifBlank { null },
                    modelCode = cell("modelCode").ifBlank { null },
                    installerCode = cell("installerCode").ifBlank { null },
                    manufacturerCode = cell("manufacturerCode").ifBlank { null },
                    styleCode = cell("styleCode").ifBlank { null },
                    serialNumber = cell("serialNumber").ifBlank { null },
                    suffix = cell("suffix").ifBlank { null },
                    power = cell("power").ifBlank { null },
                    productionDate = cell("productionDate").ifBlank { null },
                    factoryOutDate = cell("factoryOutDate").ifBlank { null },
                    installDate = cell("installDate").ifBlank { null },
                    installLocation = cell("installLocation").ifBlank { null },
                    warrantyMonths = cell("warrantyMonths").toIntOrNull(),
                    dealerName = cell("dealerName").ifBlank { null },
                    endUserName = cell("endUserName").ifBlank { null },
                    notes = cell("notes").ifBlank { null },
                ),
            )
        }
    }
}
