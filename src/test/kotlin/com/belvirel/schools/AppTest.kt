package com.belvirel.schools

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolApi
import com.belvirel.schools.data.SchoolController
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SchoolService

/** A fresh stand-in school service on 127.0.0.1, the app pointed at it, then MainActivity launched as a person would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val service = SchoolService()

    @get:Rule(order = 0) val serviceRule = object : ExternalResource() {
        override fun before() {
            // Robolectric runs no androidx.startup provider, so WorkManager gets its test initialisation here.
            WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
            // AndroidViewModelFactory keeps the first test's Application in a static: each test's controller gets its own.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            // FileProvider keeps the first test's cache directory as its root in a static: each test maps its own files.
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            service.start(0); SchoolApi.base = service.base
        }
        override fun after() = service.stop()
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    val c: SchoolController get() = ViewModelProvider(rule.activity)[SchoolController::class.java]

    fun waitFor(condition: () -> Boolean) = try { rule.waitUntil(15_000) { condition() } } catch (e: Throwable) { throw AssertionError("page=${c.page} busy=${c.busy} user=${c.user} error=${c.error}", e) }

    /** Signs in through the welcome and login screens and waits until the app has left them. */
    fun signIn(identifier: String, password: String) {
        rule.onNodeWithText("Entrar a mi cuenta").performScrollTo().performClick()
        rule.onNodeWithTag("login_identifier").performTextInput(identifier)
        rule.onNodeWithTag("login_password").performTextInput(password)
        rule.onNodeWithTag("login_submit").performScrollTo().performClick()
        waitFor { !c.busy && (c.user != null || c.error != null) }
        rule.waitForIdle()
    }

    /** Opens a page as the bottom bar or a menu row would, and waits for its data. */
    internal fun open(page: Page) {
        rule.runOnUiThread { c.navigate(page) }
        waitFor { !c.busy }
        rule.waitForIdle()
    }

    /** What the stand-in holds, read through the service's own HTTP API as the given account. */
    fun read(path: String, identifier: String, password: String): Any = runBlocking {
        val api = SchoolApi()
        api.token = (api.request("/v1/auth/login", "POST", JSONObject().put("identifier", identifier).put("password", password)) as JSONObject).getString("token")
        api.request(path)
    }

    companion object {
        const val ARBOLEDA = "10000000-0000-4000-8000-000000000001"
        const val MOONBELLY = "10000000-0000-4000-8000-000000000002"
        const val ADMIN = "direccion@arboleda.example"
        const val ADMIN_PASSWORD = "Arboleda-Admin-2026"
        const val STAFF = "lucia.trevino@arboleda.example"
        const val STAFF_PASSWORD = "Docente-Lucia-2026"
        const val PARENT = "laura.garza@correo.example"
        const val PARENT_PASSWORD = "Familia-Garza-2026"
        const val STUDENT = "mateo.garza@arboleda.example"
        const val STUDENT_PASSWORD = "Alumno-Mateo-2026"
        const val VIEWER = "consulta@arboleda.example"
        const val VIEWER_PASSWORD = "Consulta-Arboleda-2026"
        const val COORDINATOR = "coordinacion@belvirel.example"
        const val COORDINATOR_PASSWORD = "Coordinacion-2026!"
    }
}
