package com.telletia.nfc.ui.screens

/**
 * One block to write: its number, its current content as hex, whether it is a
 * sector trailer, and the sector key to use.
 */
data class WriteTarget(
    val block: Int,
    val currentHex: String,      // current block content as hex
    val isTrailer: Boolean,      // true = sector trailer, false = data block
    val sectorKeyHex: String?,   // sector key as hex, or null
)
