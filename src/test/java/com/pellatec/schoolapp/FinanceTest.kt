/*
 * End-to-end checks of the finance sheets through the real activity. Collecting a payment lowers
 * the shown due and prints a receipt. An amount above the due is refused and changes nothing. An
 * account without API access sees the reason and gets no form.
 */
package com.pellatec.schoolapp

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FinanceTest : PortalTest() {
    @Test
    fun collectedFeesGivePrintedReceiptsAndLowerTheDue() {
        login("admin", "admin123")
        // One pass per module, each expecting a receipt page that matches its regex. "\\?" leaves
        // a literal question mark and "\\d+" matches any receipt number.
        mapOf("Fee Collection" to "print_receipt.php\\?id=\\d+&db=2026-27",
            "Admission Fee" to "print_receipt1.php\\?id=\\d+&history=0",
            "Bus Fee" to "print_bus_receipt.php\\?id=\\d+&db=2026-27").forEach { (module, page) ->
            open(module, "Ravi Kumar")
            val due = valueOf("S1").toInt()
            save("S1", "1")
            waitFor("Collected 1 payment(s).")
            rule.onNodeWithText("Print").performScrollTo().performClick()
            // Fires onPageFinished by hand so that WebPageScreen's auto print runs, and returns
            // the URL that was loaded.
            val url = finishPageLoad()
            assertTrue(url, url.matches(Regex("https://portal.school.example/$page")))
            // removeLast takes the newest recorded job, so each pass checks its own print.
            assertEquals("Fee Receipt", RecordingPrintManager.jobs.removeLast())
            rule.onNodeWithContentDescription("Back").performClick()
            waitFor("Ravi Kumar")
            // After going back, the sheet must show a due one lower than before the payment of 1.
            assertEquals(due - 1, valueOf("S1").toInt())
            rule.onNodeWithContentDescription("Back").performClick()
        }
    }

    @Test
    fun amountAboveTheDueIsRefusedAndChangesNothing() {
        login("clerk", "clerk123")
        open("Fee Collection", "Divya Rao")
        val due = valueOf("S4")
        save("S4", "99999")
        waitFor("The amount for Divya Rao must be a whole number from 1 to $due.")
        rule.onNodeWithContentDescription("Back").performClick()
        open("Fee Collection", "Divya Rao")
        // Reopening the module loads the sheet again, so an unchanged due shows that the refused
        // save stored nothing.
        assertEquals(due, valueOf("S4"))
    }

    @Test
    fun withoutAnApiTokenTheScreenSaysWhyAndLoadsNothing() {
        login("office", "office123")
        waitFor("Finance API is unavailable: API access is not enabled for this account.")
        openModule("Fee Collection")
        // With no sheet loaded, ApiSheetScreen stops before its rows, so no Save button exists.
        rule.onNodeWithText("Save").assertDoesNotExist()
        waitFor("API access is not enabled for this account.")
    }
}
