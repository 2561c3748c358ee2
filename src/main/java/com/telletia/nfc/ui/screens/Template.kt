package com.telletia.nfc.ui.screens

/** A labelled record template for writing. */
data class Template(
    val label: String,
    val type: String,         // UI row type
    val prefix: String,       // pre-filled value
    val media: String = "",   // MIME type, empty if none
)
