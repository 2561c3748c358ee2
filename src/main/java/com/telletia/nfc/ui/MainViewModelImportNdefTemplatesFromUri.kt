/*
 * Defines a MainViewModel extension that reads a URI as UTF-8 text in a coroutine, parses NDEF
 * record templates, merges them into _localNdefTemplates and saves the merged list as JSON in
 * settings.
 */
package com.telletia.nfc.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.telletia.nfc.data.templates.NdefTemplatesIo
import kotlinx.coroutines.launch

/**
 * 导入记录模板文件（JSON 或 CSV）。按名称（不区分大小写）合并到本地列表并持久化。
 */
fun MainViewModel.importNdefTemplatesFromUriTask(uri: Uri) {
    viewModelScope.launch {
        val text = runCatching {
            getApplication<Application>().contentResolver.openInputStream(uri)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        }.getOrNull()
        if (text.isNullOrBlank()) {
            _ui.value = _ui.value.copy(error = "无法读取模板文件")
            return@launch
        }
        val parsed = runCatching { NdefTemplatesIo.parse(text) }.getOrDefault(emptyList())
        if (parsed.isEmpty()) {
            _ui.value = _ui.value.copy(error = "模板文件为空或格式不符（支持 JSON / CSV）")
            return@launch
        }
        val merged = _localNdefTemplates.value.toMutableList()
        for (t in parsed) {
            // An imported "Url" replaces an existing "URL" at its index, and new names are
            // appended; if the file repeats a name, the later entry wins.
            val i = merged.indexOfFirst { it.name.equals(t.name, true) }
            if (i >= 0) merged[i] = t else merged.add(t)
        }
        _localNdefTemplates.value = merged
        settings.localNdefTemplatesJson = NdefTemplatesIo.toJson(merged)
        // The count is parsed.size, so it includes entries that replaced existing templates.
        _ui.value = _ui.value.copy(status = "已导入 ${parsed.size} 个记录模板", error = null)
    }
}
