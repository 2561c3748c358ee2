/*
 * Defines a MainViewModel extension that reads a URI as UTF-8 text in a coroutine, parses catalog
 * items, imports them via catalogRepo, refreshes _catalog and posts a status or error to _ui.
 */
package com.telletia.nfc.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.telletia.nfc.data.CatalogCsv
import kotlinx.coroutines.launch

/**
 * 读取目录 CSV 文本，导入本地目录，并更新选项缓存与状态提示。
 * 读取失败/空文件/解析失败 → 显示错误提示。
 */
fun MainViewModel.importCatalogFromUriTask(uri: Uri) {
    viewModelScope.launch {
        // A missing stream or any thrown exception becomes null text, which the blank check below
        // catches.
        val text = runCatching {
            getApplication<Application>().contentResolver.openInputStream(uri)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
        }.getOrNull()
        if (text.isNullOrBlank()) {
            _ui.value = _ui.value.copy(error = "无法读取目录文件")
            return@launch
        }
        val items = runCatching { CatalogCsv.parse(text) }.getOrDefault(emptyList())
        if (items.isEmpty()) {
            _ui.value =
                _ui.value.copy(error = "目录文件为空或格式不符（需 field,code,label,parentCode,sortOrder）")
            return@launch
        }
        val version = catalogRepo.importLocal(items)
        // Options are read only after importLocal returns, so _catalog includes the imported
        // items.
        _catalog.value = catalogRepo.options()
        _ui.value = _ui.value.copy(status = "已离线导入目录（版本 $version，共 ${items.size} 项）", error = null)
    }
}
