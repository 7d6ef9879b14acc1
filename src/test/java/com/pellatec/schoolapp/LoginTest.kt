package com.pellatec.schoolapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun emptyFieldsAreRefused() {
        assertEquals("School Management", rule.activity.getString(R.string.app_name))
        rule.onNodeWithText("Login").performClick()
        rule.onNodeWithText("Please enter username and password.").assertExists()
    }
}
