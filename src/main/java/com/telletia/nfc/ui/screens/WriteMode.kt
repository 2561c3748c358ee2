package com.telletia.nfc.ui.screens

/** Write-time mode. */
enum class WriteMode { DEFAULT, ENCRYPTED, PLAINTEXT }
