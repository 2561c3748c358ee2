package com.telletia.nfc.ui.screens

/** 生成代码中的占位 lambda 单例 */
internal object NullItemLambda : Function1<Any, Nothing?> { override fun invoke(p0: Any) = null }
