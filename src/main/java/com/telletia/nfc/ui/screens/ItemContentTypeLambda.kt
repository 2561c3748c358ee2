package com.telletia.nfc.ui.screens

/** contentType 适配器 */
internal class ItemContentTypeLambda(private val ct: (Any) -> Any?, private val list: List<Any>) : (Int) -> Any? { override fun invoke(index: Int) = ct(list[index]) }
