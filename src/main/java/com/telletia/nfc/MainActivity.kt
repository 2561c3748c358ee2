package com.telletia.nfc

// 页面标题。
private val TITLES = mapOf(
    "home" to "ClearFLOW NFC",
    "write" to "录入 / 写入产品",
    "read" to "读取标签",
    "records" to "本地记录",
    "advanced" to "高级功能（底层）",
    "help" to "使用说明与设置",
    "general_write" to "通用写卡",
    "chip_info" to "标签型号与参数"
)
