package com.telletia.nfc.nfc

/**
 * Coarse chip family. NTAG chips support the NTAG-specific low-level commands;
 * MIFARE Classic is handled as NDEF-only.
 */
enum class ChipFamily { NTAG, MIFARE_CLASSIC }
