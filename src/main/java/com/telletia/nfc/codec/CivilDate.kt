/*
 * Converts proleptic Gregorian dates to and from a signed day count where 1970-01-01 is day 0. It
 * splits time into 146097-day eras of 400 years and counts each year from March, so the leap day
 * falls at the end of the year.
 */
package com.telletia.nfc.codec

/**
 * 公历日期 ↔ 自 1970-01-01 起的天数。
 * 本对象不做日期合法性校验（对外不可见）。
 */
internal object CivilDate {
    fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
        // January and February belong to the previous March-based year. For example, 2000-02-29 is
        // computed with y = 1999 and day-of-year 365.
        val y = if (m <= 2) y0 - 1 else y0
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = (y - era * 400).toLong()
        val doy = ((153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1).toLong()
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        // Subtracting 719468 makes 1970-01-01 return 0. Tracing it: era 4 gives 584388, and doe
        // gives 135080.
        return era.toLong() * 146097 + doe - 719468
    }

    fun civilFromDays(z0: Long): Triple<Int, Int, Int> {
        val z = z0 + 719468
        val era = (if (z >= 0) z else z - 146096) / 146097
        val doe = z - era * 146097
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val y = yoe + era * 400
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = (doy - (153 * mp + 2) / 5 + 1).toInt()
        val m = if (mp < 10) mp + 3 else mp - 9
        return Triple((y + if (m <= 2) 1 else 0).toInt(), m.toInt(), d)
    }
}
