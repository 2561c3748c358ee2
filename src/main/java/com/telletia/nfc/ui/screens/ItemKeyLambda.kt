package com.telletia.nfc.ui.screens

/** itemKey 适配器 */
internal class ItemKeyLambda(private val key: Function1<Any, Any>, private val list: List<Any>) : Function1<Int, Any> { override fun invoke(p0: Int) = key(list[p0]) }
