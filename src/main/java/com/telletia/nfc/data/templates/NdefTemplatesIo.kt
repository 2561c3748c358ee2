/*
 * Converts lists of NDEF templates to and from JSON and CSV text. parse trims the input and
 * chooses the format by its first character: '[' or '{' goes to the JSON decoder, and anything
 * else goes to fromCsv. toCsv writes a header row and then one row per record, while fromCsv
 * tokenizes the text with parseCsvRows and treats the first row as the header. No state is kept
 * apart from the shared Json instance.
 */
package com.telletia.nfc.data.templates

import com.telletia.nfc.data.remote.NdefRecordDto
import com.telletia.nfc.data.remote.NdefTemplateDto
import com.telletia.nfc.data.remote.NdefTemplateFileDto
import kotlinx.serialization.json.Json

/**
 * 模板导入 / 导出。
 * - JSON：{"templates":[{id,name,description,order,records:[...]}]}。
 *   导出统一用 {"templates":[...]} 包装；导入兼容该包装 与 裸数组 [...]。
 * - CSV：一行一条记录。列：name,description,recordType,data,mediaType,lang,encoding。
 *   同一 name 的多行归为同一模板（导出时 description 仅首行写出，导入时取首个非空值）；recordType 为空的行视为「空模板」占位。
 */
object NdefTemplatesIo {

    /**
     * Uses the same Json instance as Templates, so import and export share its settings.
     */
    private val json: Json = Templates.json

    /** 记录可导出字段的固定列顺序。 */
    private val REC_FIELDS = listOf("recordType", "data", "mediaType", "lang", "encoding")

    // ────────────── JSON ──────────────

    fun toJson(list: List<NdefTemplateDto>): String =
        json.encodeToString(NdefTemplateFileDto.serializer(), NdefTemplateFileDto(templates = list))

    fun parse(text: String): List<NdefTemplateDto> {
        val t = text.trim()
        if (t.isEmpty()) return emptyList()
        // Any other first character, such as the start of a CSV header, is parsed as CSV.
        // Malformed JSON makes decodeFromString throw.
        return when (t.first()) {
            '[', '{' -> {
                // For example, [{...}] becomes {"templates":[{...}]}, so a bare array and the
                // wrapped form both decode through NdefTemplateFileDto.
                val wrapped = if (t.first() == '[') "{\"templates\":$t}" else t
                json.decodeFromString(NdefTemplateFileDto.serializer(), wrapped).templates
            }
            else -> fromCsv(t)
        }
    }

    // ────────────── CSV ──────────────

    private fun recVal(r: NdefRecordDto, col: String): String? = when (col) {
        "recordType" -> r.recordType
        "data" -> r.data
        "mediaType" -> r.mediaType
        "lang" -> r.lang
        "encoding" -> r.encoding
        else -> null
    }

    /** 单元格转义：含逗号 / 双引号 / 换行时用双引号包裹并成对转义内部 "。 */
    private fun esc(v: String?): String {
        // A null value becomes an empty cell, and fromCsv reads a blank cell back as null.
        if (v == null) return ""
        return if (v.contains('"') || v.contains(',') || v.contains('\n')) {
            "\"" + v.replace("\"", "\"\"") + "\""
        } else v
    }

    fun toCsv(list: List<NdefTemplateDto>): String {
        val cols = listOf("name", "description") + REC_FIELDS
        val sb = StringBuilder(cols.joinToString(",") { esc(it) }).append("\n")
        for (t in list) {
            // A template with no records still gets one row with empty record columns, so fromCsv
            // rebuilds it as a template with no records.
            if (t.records.isEmpty()) {
                sb.append(cols.joinToString(",") { c ->
                    esc(when (c) { "name" -> t.name; "description" -> t.description ?: ""; else -> "" })
                }).append("\n")
                continue
            }
            t.records.forEachIndexed { i, r ->
                val cells = cols.map { c ->
                    when (c) {
                        "name" -> t.name
                        "description" -> if (i == 0) t.description ?: "" else ""
                        else -> recVal(r, c) ?: ""
                    }
                }
                sb.append(cells.joinToString(",") { esc(it) }).append("\n")
            }
        }
        return sb.toString()
    }

    /** 将 CSV 文本解析为二维逐行字符串表（支持引号内逗号 / 换行 / 成对双引号）。 */
    private fun parseCsvRows(text: String): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val cur = StringBuilder()
        var q = false
        // Converts CRLF and lone CR to \n, so only \n ends a row.
        val s = text.replace("\r\n", "\n").replace("\r", "\n")
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (q) {
                when {
                    // Inside quotes, a doubled quote adds one literal quote and skips the second
                    // one. For example, "a""b" gives a"b.
                    c == '"' && i + 1 < s.length && s[i + 1] == '"' -> { cur.append('"'); i++ }
                    // A quote that is not doubled closes the quoted part. Later characters still
                    // go into the same cell.
                    c == '"' -> q = false
                    else -> cur.append(c)
                }
            } else {
                when (c) {
                    '"' -> q = true
                    ',' -> { row.add(cur.toString()); cur.setLength(0) }
                    '\n' -> { row.add(cur.toString()); rows.add(row); row = ArrayList(); cur.setLength(0) }
                    else -> cur.append(c)
                }
            }
            i++
        }
        // Adds the last row when the text does not end with a newline.
        if (cur.isNotEmpty() || row.isNotEmpty()) { row.add(cur.toString()); rows.add(row) }
        // Drops rows whose cells are all blank, such as empty lines or ",,,".
        return rows.filter { r -> r.any { it.trim().isNotEmpty() } }
    }

    /** 把 CSV 文本解析为模板列表：同名多行归为一个模板的 records，description 取首行非空值。 */
    fun fromCsv(text: String): List<NdefTemplateDto> {
        fun cell(header: List<String>, r: List<String>, col: String): String {
            // Columns are found by header name, so their order and any extra columns do not
            // matter. A short row gives "" for the missing cells.
            val idx = header.indexOf(col)
            return if (idx in r.indices) r[idx].trim() else ""
        }

        val rows = parseCsvRows(text)
        if (rows.isEmpty()) return emptyList()
        val header = rows[0].map { it.trim() }
        // name is the only required column. A CSV with only a header returns an empty list.
        if (header.indexOf("name") < 0) throw IllegalArgumentException("CSV 需包含 name 列")

        val byName = LinkedHashMap<String, MutableList<NdefRecordDto>>()
        val descByName = LinkedHashMap<String, String>()
        for (r in rows.drop(1)) {
            // Rows with a blank name are grouped under one default name.
            val name = cell(header, r, "name").ifBlank { "未命名模板" }
            // The group is created before recordType is checked, so a row with an empty recordType
            // still produces a template.
            val recs = byName.getOrPut(name) { mutableListOf() }
            if (descByName[name].isNullOrBlank() && cell(header, r, "description").isNotBlank())
                descByName[name] = cell(header, r, "description")
            val rt = cell(header, r, "recordType")
            if (rt.isNotBlank()) {
                recs.add(NdefRecordDto(
                    recordType = rt,
                    data = cell(header, r, "data").ifBlank { null },
                    mediaType = cell(header, r, "mediaType").ifBlank { null },
                    lang = cell(header, r, "lang").ifBlank { null },
                    encoding = cell(header, r, "encoding").ifBlank { null },
                ))
            }
        }
        // LinkedHashMap keeps templates in the order their names first appear.
        return byName.map { (name, recs) ->
            NdefTemplateDto(name = name, description = descByName[name], records = recs)
        }
    }
}
