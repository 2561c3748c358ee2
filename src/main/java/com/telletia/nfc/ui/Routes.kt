/*
 * Fixed route strings that navigation uses to name each screen, kept as compile-time constants.
 */
package com.telletia.nfc.ui

/** Navigation routes. */
object Routes {
    const val HOME = "home"
    const val READ = "read"
    const val WRITE = "write"
    const val RECORDS = "records"
    const val HELP = "help"
    const val ADVANCED = "advanced"
    const val CHIP_INFO = "chip_info"
    const val GENERAL_WRITE = "general_write"
    const val CLASSIC = "classic_sectors"
}
