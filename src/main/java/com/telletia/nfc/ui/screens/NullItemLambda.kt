package com.telletia.nfc.ui.screens

/** 生成代码中的占位 lambda 单例 */
internal object NullItemLambda : (Any) -> Nothing? { override fun invoke(item: Any) = null }
