/*
 * Fetches the public templates, publishes them and saves their JSON in settings.
 */
package com.telletia.nfc.ui

import com.telletia.nfc.data.ServiceLocator
import com.telletia.nfc.data.templates.Templates

internal suspend fun MainViewModel.refreshTemplatesState() {
    val resp = runCatching { ServiceLocator.api.templates() }.getOrNull() ?: return
    _publicTemplates.value = resp.templates
    // If serialisation fails, null is stored, while the fetched list stays published.
    val json = runCatching { Templates.toJson(resp.templates) }.getOrNull()
    settings.publicTemplatesJson = json
}
