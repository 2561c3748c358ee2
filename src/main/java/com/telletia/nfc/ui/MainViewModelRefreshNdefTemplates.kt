/*
 * Fetches the public NDEF templates, publishes them and saves their JSON in settings.
 */
package com.telletia.nfc.ui

import com.telletia.nfc.data.ServiceLocator
import com.telletia.nfc.data.templates.NdefTemplatesIo

internal suspend fun MainViewModel.refreshNdefTemplatesState() {
    // A failed fetch returns early and keeps the earlier templates and stored JSON.
    val resp = runCatching { ServiceLocator.api.ndefTemplates() }.getOrNull() ?: return
    _publicNdefTemplates.value = resp.templates
    val json = runCatching { NdefTemplatesIo.toJson(resp.templates) }.getOrNull()
    settings.publicNdefTemplatesJson = json
}
