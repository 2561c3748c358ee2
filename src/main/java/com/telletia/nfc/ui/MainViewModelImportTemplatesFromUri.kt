/*
 * Defines a MainViewModel extension that reads a URI as UTF-8 text in a coroutine, parses product
 * templates with Templates.parse, merges them into _localTemplates and persists the result as JSON
 * in settings.
 */
package com.telletia.nfc.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.telletia.nfc.data.templates.Templates
import kotlinx.coroutines.launch

/**
 * 导入产品模板文件（JSON 或 CSV）。解析后按名称（不区分大小写）合并到本地列表并持久化。
 * 失败/空文件 → 显示错误提示。
 */
fun MainViewModel.importTemplatesFromUriTask(uri: Uri) {
    viewModelScope.launch {
        val text = runCatching {
            getApplication<Application>().contentResolver.openInputStream(uri)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        }.getOrNull()
        if (text.isNullOrBlank()) {
            _ui.value = _ui.value.copy(error = "无法读取模板文件")
            return@launch
        }
        // A parse exception becomes an empty list and takes the same error path as an empty file.
        val parsed = runCatching { Templates.parse(text) }.getOrDefault(emptyList())
        if (parsed.isEmpty()) {
            _ui.value = _ui.value.copy(error = "模板文件为空或格式不符（支持 JSON / CSV）")
            return@launch
        }
        val merged = _localTemplates.value.toMutableList()
        for (t in parsed) {
            val i = merged.indexOfFirst { it.name.equals(t.name, true) }
            if (i >= 0) merged[i] = t else merged.add(t)
        }
        // Both the in-memory list and the saved JSON hold the full merged list, not only the
        // imported entries.
        _localTemplates.value = merged
        settings.localTemplatesJson = Templates.toJson(merged)
        _ui.value = _ui.value.copy(status = "已导入 ${parsed.size} 个产品模板", error = null)
    }
}
