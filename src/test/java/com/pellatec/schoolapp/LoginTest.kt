/*
 * Checks the login flow against the running portal: the empty-field and wrong-password messages,
 * and the dashboard for accounts with and without the fee-dues card. It also checks the web
 * dashboards other roles land on, a web module card opening its page, and that a revoked API token
 * is refused.
 */
package com.pellatec.schoolapp

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : PortalTest() {
    @Test
    fun emptyFieldsAreRefused() {
        assertEquals("School Management", rule.activity.getString(R.string.app_name))
        rule.onNodeWithText("Login").performClick()
        rule.onNodeWithText("Please enter username and password.").assertExists()
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        login("admin", "wrong")
        waitFor("Invalid username or password.")
    }

    @Test
    fun adminReachesTheDashboardWithTheSessionCookieAndLogsOut() {
        login("admin", "admin123")
        waitFor("Welcome, Asha Menon")
        rule.onNodeWithText("Manage Fee Dues").assertExists()
        // The session cookie must be in the WebView cookie store so that portal pages opened later
        // share the login.
        val cookies = android.webkit.CookieManager.getInstance().getCookie("https://portal.school.example/")
        assertTrue(cookies, cookies.contains("PHPSESSID="))
        rule.onNodeWithText("Log out").performClick()
        rule.onNodeWithText("Username").assertExists()
    }

    @Test
    fun userSeesNoManageFeeDues() {
        login("clerk", "clerk123")
        waitFor("Welcome, Rahul Verma")
        rule.onNodeWithText("Manage Fee Dues").assertDoesNotExist()
    }

    @Test
    fun teacherAndUnknownRolesGetTheirWebDashboards() {
        // Two roles log in one after the other, and Back returns to the login form before the
        // second pass.
        mapOf("teacher" to "teacher_dashboard.php", "librarian" to "user_dashboard.php").forEach { (name, page) ->
            login(name, name + "123")
            rule.waitUntil(20_000) { webView() != null }
            assertEquals("https://portal.school.example/$page", shadowWebView().lastLoadedUrl)
            rule.onNodeWithContentDescription("Back").performClick()
        }
    }

    @Test
    fun webPageCardOpensItsPortalPage() {
        login("clerk", "clerk123")
        waitFor("Welcome")
        openModule("Notice Board")
        assertEquals("https://portal.school.example/notice_board.php", shadowWebView().lastLoadedUrl)
    }

    @Test
    fun revokedTokensAreRefused() {
        // Calls private MainActivity methods by reflection, taking the first declared method with
        // the given name. An overload with the same name could be picked instead.
        fun call(name: String, vararg args: Any?) = MainActivity::class.java.declaredMethods
            .first { it.name == name }.apply { isAccessible = true }.invoke(rule.activity, *args)
        val token = call("loginApiToken", "admin", "admin123") as String
        call("revokeApiToken", token)
        // Reflection wraps whatever the method throws in an InvocationTargetException, so the
        // check reads the message of its cause.
        val refused = assertThrows(InvocationTargetException::class.java) {
            call("requestFinanceApi", token, "GET", "finance/fee.php", null)
        }
        assertTrue(refused.cause!!.message!!.contains("revoked"))
    }
}
