package com.telletia.nfc

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Log in, register and log out through the login dialog. */
class AccountJobTest : AppTestBase() {
    private fun inDialog(text: String, button: Boolean = false) =
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog()) and (if (button) hasClickAction() else hasSetTextAction()))

    private fun fill(email: String, password: String) {
        inDialog("邮箱").performTextInput(email)
        inDialog("密码").performTextInput(password)
    }

    @Test
    fun loginWithWrongThenRightPasswordThenLogout() {
        click("登录")
        fill("admin@clearflow.test", "nope")
        inDialog("登录", button = true).performClick()
        waitUntil { ui.error != null }
        assertTrue(ui.error!!.startsWith("登录失败"))
        assertTrue(ui.showLoginDialog)

        vm.login("Admin@ClearFlow.test ", "admin-pass")
        waitForText("已登录：admin@clearflow.test")
        assertFalse(ui.showLoginDialog)
        assertTrue(ui.canViewPrices)

        click("退出登录")
        waitForText("未登录")
        assertFalse(ui.canViewPrices)
    }

    @Test
    fun registerInvitedLogsInAndOtherAwaitsApproval() {
        click("登录")
        inDialog("没有账号？注册", button = true).performClick()
        fill("invited@clearflow.test", "pw-1")
        inDialog("注册", button = true).performClick()
        waitUntil { ui.loggedInEmail != null || ui.error != null }
        assertEquals("invited@clearflow.test", ui.loggedInEmail)
        assertEquals("已注册并登录：invited@clearflow.test", ui.status)

        vm.logout()
        vm.register("someone@clearflow.test", "pw-2", "某人")
        waitUntil { ui.status.startsWith("注册成功") || ui.error != null }
        assertEquals("注册成功，账号待管理员审批，通过后即可登录", ui.status)
        assertEquals(null, ui.loggedInEmail)
        vm.register("someone@clearflow.test", "pw-2", null)
        waitUntil { ui.error != null }
        assertTrue(ui.error!!.startsWith("注册失败"))
    }
}
