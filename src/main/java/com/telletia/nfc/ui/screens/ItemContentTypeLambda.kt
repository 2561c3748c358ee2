package com.telletia.nfc.ui.screens

/** contentType 适配器 */
internal class ItemContentTypeLambda(private val ct: Function1<Any, Any?>, private val list: List<Any>) : Function1<Int, Any?> { override fun invoke(p0: Int) = ct(list[p0]) }
