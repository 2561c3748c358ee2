package com.telletia.nfc.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A single editable record row backed by Compose state. */
class RecRow(type: String, value: String, media: String = "text/plain") {
    /**
     * Each field is separate Compose state, so editing one recomposes only what reads that field.
     * Constructor arguments only seed the initial values.
     */
    var type by mutableStateOf(type)
    var value by mutableStateOf(value)
    var media by mutableStateOf(media)   // MIME media type
}
