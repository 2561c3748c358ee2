package com.telletia.nfc.data

/**
 * Parses the “catalog” CSV: one vocabulary entry per row (field + code).
 *
 * Columns (5): field, code, label, parentCode, sortOrder(int)
 * Field names: BRAND, TYPE, SERIES, MODEL, INSTALLER,
 *   MANUFACTURER, HINT_SERIAL, HINT_SUFFIX, HINT_ENDUSER, HINT_POWER, HINT_LOCATION, HINT_DEALER,
 *   HINT_NOTES, STYLE
 */
object CatalogCsv {
    // Aliases accepted in the field column, mapped to the standard field names.
    private val FIELD_MAP: Map<String, String> = mapOf(
        "" to "BRAND",
        "" to "TYPE",
        "" to "SERIES",
        "" to "MODEL",
        "" to "INSTALLER",
        "" to "INSTALLER",
        "" to "MANUFACTURER",
        "" to "MANUFACTURER",
        "" to "STYLE",
        "" to "HINT_SERIAL",
        "" to "HINT_SUFFIX",
        "" to "HINT_POWER",
        "" to "HINT_LOCATION",
        "" to "HINT_DEALER",
        "\u6700\u7ec8\u7528\u6237\u5019\u9009" to "HINT_ENDUSER",
        "" to "HINT_NOTES"
    )

    /** Known field names, uppercase. */
    private val FIELDS = setOf("BRAND", "TYPE", "SERIES", "MODEL", "INSTALLER", "MANUFACTURER", "STYLE",
        "HINT_SERIAL", "HINT_SUFFIX", "HINT_POWER", "HINT_LOCATION", "HINT_DEALER", "HINT_ENDUSER", "HINT_NOTES")

    fun parse(text: String): List<ParsedCatalogRow> {
        val lines = text.trimStart(*charArrayOf()).split(Regex("\r?\n")).filter { it.isNotBlank() }
        if (lines.isEmpty()) return emptyList()
        var start = 0
        val h = splitLine(lines[0]).getOrNull(0)?.trim()
        // Skip a header row whose first column holds the column name instead of a vocabulary entry
        if (h.equals("field", ignoreCase = true) || h == "") start = 1
        return buildList {
            for (i in start until lines.size) {
                val c = splitLine(lines[i])
                if (c.size < 3) continue
                val raw = c[0].trim()
                val field = FIELD_MAP[raw] ?: raw.uppercase()
                if (field !in FIELDS) continue
                val code = c[1].trim().ifEmpty { continue }
                val label = c[2].trim().ifEmpty { code }
                val parent = c.getOrNull(3)?.trim()?.ifEmpty { null }
                val sort = c.getOrNull(4)?.trim()?.toIntOrNull() ?: 0
                add(ParsedCatalogRow(field, code, label, parent, sort))
            }
        }
    }

    private fun splitLine(line: String): List<String> {
        val out = mutableListOf<String>(); val b = StringBuilder(); var q = false; var i = 0
        while (i < line.length) { val ch = line[i]
            if (q && ch == '"' && i + 1 < line.length && line[i + 1] == '"') { b.append('"'); i++ }
            else if (ch == '"') { q = !q }
            else if (ch == ',' && !q) { out.add(b.toString()); b.setLength(0) }
            else b.append(ch); i++
        }
        out.add(b.toString()); return out
    }
}
