/*
 * Drives the app's screens as different portal users against the seeded portal data. One test
 * checks that a saved mark survives a reload and that a rejected mark leaves it unchanged. One
 * test prints a fee receipt and posts a fee payment from the student portal. One test opens every
 * dashboard screen for the admin and parent roles.
 */
package com.pellatec.schoolapp

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class SchoolTest : PortalTest() {
    @Test
    fun savedMarksShowOnReloadAndAMarkOver100ChangesNothing() {
        login("clerk", "clerk123")
        open("Marks Entry", "Arjun Singh")
        // The mark is random from 0 to 100, so the reloaded value most likely comes from this
        // save. The portal rejects the whole save of 120, so the second reload must still show
        // this mark.
        val mark = (0..100).random().toString()
        save("S3", mark)
        waitFor("Saved 1 value(s).")
        reload()
        assertEquals(mark, valueOf("S3"))
        save("S3", "120")
        waitFor("Marks for Arjun Singh must be a whole number from 0 to 100.")
        reload()
        assertEquals(mark, valueOf("S3"))
    }

    @Test
    fun studentPortalPrintsReceiptsAndPaysDues() {
        login("ravi", "ravi123")
        open("Student Fees", "Fee Portal")
        rule.onAllNodesWithText("Receipt").onFirst().performClick()
        assertEquals("https://portal.school.example/print_fee_receipt_online.php?id=1", finishPageLoad())
        assertEquals(listOf("Fee Receipt"), RecordingPrintManager.jobs)
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("Fee Portal")
        // The seed data already has receipts for April and May for S1, so the first Pay button is
        // for June. Class 5 tuition is 800 + 100 × 5 = 1300.
        rule.onAllNodesWithText("Pay").onFirst().performClick()
        rule.onNodeWithText("Amount: 1300").assertExists()
        rule.onNodeWithText("Pay now").performClick()
        val (url, form) = shadowWebView().posted!!
        assertEquals("https://portal.school.example/pay_fee_online.php", url)
        // The form fields are compared as a set, so their order in the posted body does not
        // matter.
        assertEquals(setOf("student_id=S1", "month=June", "amount=1300"), form.split("&").toSet())
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("Fee Portal")
    }

    @Test
    fun everySchoolScreenOpensFromTheDashboard() {
        login("admin", "admin123")
        listOf("Class-wise Data", "Fee Structure", "Marks Entry", "Attendance Entry", "Monthly Bus Dues",
            "Roll Number Edit").forEach { title ->
            open(title, "Load")
            rule.onNodeWithText(title).assertExists()
            rule.onNodeWithContentDescription("Back").performClick()
        }
        rule.onNodeWithText("Log out").performClick()
        login("lakshmi", "lakshmi123")
        open("Student Fees", "Fee Portal")
        rule.onNodeWithContentDescription("Back").performClick()
        // Lakshmi's child S2, Meena Iyer, has no bus, so this screen shows only that message.
        open("Student Bus Fees", "Meena Iyer does not use the school bus.")
    }
}
