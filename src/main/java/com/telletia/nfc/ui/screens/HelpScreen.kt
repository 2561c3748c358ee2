package com.telletia.nfc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telletia.nfc.BuildConfig
import com.telletia.nfc.data.ServiceLocator
import com.telletia.nfc.ui.MainViewModel

private val STEPS = listOf(
    "读取：点「读取标签」，把标签贴近手机背面，即显示芯片、UID、记录与锁状态。",
    "写入：在「录入 / 写入」选择品牌、型号并填写信息，点「写入标签」后贴卡；填写价格需先登录。",
    "校验：写入后在读取页点「校验上次写入」，再贴同一张标签。",
    "通用写卡：添加文本、网址等记录，可保存为记录模板，或勾选追加保留原有内容。",
    "同步：记录先存本机，联网后自动上传；也可在「本地记录」点「立即同步」。",
    "锁定、密码与格式化不可逆或会清空数据，操作前请确认。",
)

/** 使用说明与设置：操作步骤、深色主题、当前后端与版本。 */
@Composable
fun HelpScreen(viewModel: MainViewModel, navController: NavHostController) {
    val ui by viewModel.ui.collectAsState()
    Column(
        Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        InfoCard("使用说明") {
            STEPS.forEachIndexed { i, s -> Text("${i + 1}. $s", style = MaterialTheme.typography.bodyMedium) }
        }
        InfoCard("设置") {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("深色主题", modifier = Modifier.weight(1f))
                Switch(checked = ui.darkTheme, onCheckedChange = { viewModel.setDarkTheme(it) })
            }
            InfoLine("当前后端", ServiceLocator.baseUrl)
            InfoLine("版本", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        }
        OutlinedButton(onClick = { navController.popBackStack() }, modifier = Modifier.fillMaxWidth()) { Text("返回") }
    }
}
