/*
 * An admin's sign-in must open the school's home page showing its name, and any `c.error` becomes
 * the failure message.
 */
package com.belvirel.schools

import androidx.compose.ui.test.onNodeWithText
import com.belvirel.schools.data.Page
import org.junit.Assert.assertEquals
import org.junit.Test

class SignInTest : AppTest() {
    @Test fun adminOpensTheSchoolHome() {
        signIn(ADMIN, ADMIN_PASSWORD)
        assertEquals(c.error, Page.HOME, c.page)
        rule.onNodeWithText("Colegio Arboleda").assertExists()
    }
}
