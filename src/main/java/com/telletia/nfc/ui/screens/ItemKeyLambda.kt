package com.telletia.nfc.ui.screens

/** itemKey 适配器 */
internal class ItemKeyLambda(private val key: (Any) -> Any, private val list: List<Any>) : (Int) -> Any { override fun invoke(index: Int) = key(list[index]) }
