/*
 * Drives MainActivity through Compose test nodes for sign-in, magic-link activation, session
 * restore and sign-out, biometric locking, profile edits, photo upload, background notifications
 * and refused links. Each test checks the result twice: in the screen's controller `c`, and by
 * reading back from the service through a separate SchoolApi session opened with the same
 * credentials. Helpers find text fields by their label, scroll to a text before tapping it, wait
 * for a snackbar to clear, and hand intents to the running activity as the system would. Most
 * tests begin with signIn and move between pages with open.
 */
package com.belvirel.schools

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.belvirel.schools.data.ApiFailure
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolApi
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.SchoolUpdates
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** Account and session jobs from MainActivity against the stand-in, then the controller rules they rest on. */
class AccountJobsTest : AppTest() {
    /**
     * The node must both accept text and show the label, so a field is found by its label and not
     * by some other text with the same words.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    /**
     * Replacement overwrites the whole content, so typing twice into one field keeps only the
     * second value.
     */
    private fun type(label: String, text: String) = field(label).performTextReplacement(text)
    /** Waits for a snackbar's text, then for it to go so that it covers nothing the next step taps. */
    private fun shown(text: String) { waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }; waitFor { c.message == null } }
    /**
     * onNodeWithText fails when more than one node matches, so the texts passed here must be
     * unique on screen.
     */
    private fun click(text: String) {
        // A lazy list composes only the rows near its visible window, so a text that is not yet
        // composed is first brought in by scrolling the first scrollable container to it;
        // performScrollTo then puts the node itself in view.
        if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performScrollTo().performClick()
    }
    /** Waits on a second activity's controller; its coroutines resume only when the main looper runs. */
    private fun waitOn(condition: () -> Boolean) = waitFor { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /** Hands an intent to the running MainActivity as the system does for a singleTop activity. */
    private fun deliver(intent: Intent, first: () -> Unit = {}) {
        // callActivityOnNewIntent and the intent swap must run on the UI thread, as a real
        // onNewIntent does.
        rule.runOnUiThread {
            val launched = rule.activity.intent
            // first runs just before the intent arrives, so a test can start work that the intent
            // must wait behind, as the notification test does with c.refresh().
            first(); InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
            // ActivityScenario knows its activity by the intent that launched it.
            rule.activity.intent = launched
        }
        // waitForIdle lets composition settle, then waitFor holds until the controller is no
        // longer busy, so the load the intent started has finished before the caller asserts.
        rule.waitForIdle(); waitFor { !c.busy }
    }
    /**
     * setClass makes the view intent explicit, so it reaches MainActivity whatever the link's host
     * or path.
     */
    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(rule.activity, MainActivity::class.java)
    /**
     * Logs in on a fresh client and stores the returned token on it, so later calls on this client
     * use that session and not the app's.
     */
    private fun api(identifier: String, password: String) = SchoolApi().apply {
        token = runBlocking { (request("/v1/auth/login", "POST", JSONObject().put("identifier", identifier).put("password", password)) as JSONObject).getString("token") }
    }
    /**
     * Reads the user as the service stores it, independent of what the app has cached.
     */
    private fun me(identifier: String, password: String) = (read("/v1/me", identifier, password) as JSONObject).getJSONObject("user")

    /**
     * The first attempt uses a wrong password, so the page stays LOGIN with the error shown; only
     * the password is then replaced, and the second submit lands on SCHOOLS, where both schools
     * are listed.
     */
    @Test fun signInShowsWrongPasswordThenThePicker() {
        signIn(COORDINATOR, "Coordinacion-2025")
        rule.onNodeWithText("El correo o la contraseña no son correctos").assertExists()
        assertEquals(Page.LOGIN, c.page)
        type("Contraseña", COORDINATOR_PASSWORD)
        rule.onNodeWithTag("login_submit").performScrollTo().performClick()
        waitFor { !c.busy && c.user != null }
        assertEquals(Page.SCHOOLS, c.page)
        rule.onNodeWithText("Colegio Arboleda").assertExists()
        rule.onNodeWithText("Moonbelly").assertExists()
    }

    /**
     * The link is asked for without a password, and shown waits for the neutral confirmation. The
     * last link the service recorded opens ACTIVATE; the first password pair leaves submit
     * disabled and the second enables it. Reading the user back with the new password shows that
     * it was stored by the service.
     */
    @Test fun magicLinkActivatesAnAccountWithoutPassword() {
        click("Entrar a mi cuenta"); click("Entrar con un enlace")
        rule.onNodeWithTag("login_identifier").performTextInput("ana.rios@correo.example")
        rule.onNodeWithTag("login_submit").performClick()
        shown("Si el correo está registrado, te enviamos un enlace para entrar.")
        deliver(link(service.links.last()))
        assertEquals(Page.ACTIVATE, c.page)
        type("Nueva contraseña", "Valentina-1"); type("Confirmar contraseña", "Valentina-1")
        rule.onNodeWithTag("login_submit").assertIsNotEnabled()
        type("Nueva contraseña", "Valentina-Rios-2026"); type("Confirmar contraseña", "Valentina-Rios-2026")
        rule.onNodeWithTag("login_submit").performScrollTo().performClick()
        waitFor { !c.busy && c.page == Page.HOME }
        assertEquals("ana.rios", me("ana.rios@correo.example", "Valentina-Rios-2026").getString("username"))
    }

    /**
     * A second MainActivity reads its own SchoolController and must reach HOME with the same user
     * and school without signing in.
     */
    @Test fun savedSessionRestoresAndSignOutEndsIt() {
        signIn(ADMIN, ADMIN_PASSWORD)
        val token = c.api.token
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var again: SchoolController
            scenario.onActivity { again = ViewModelProvider(it)[SchoolController::class.java] }
            waitOn { again.page == Page.HOME && !again.busy }
            assertEquals(c.userId, again.userId); assertEquals(ARBOLEDA, again.schoolId)
        }
        open(Page.PROFILE)
        click("Cerrar sesión"); rule.onNodeWithText("Salir").performClick()
        waitFor { c.page == Page.WELCOME && !c.busy }
        // The old token must get 401, so the session ended in the service and not only in the app.
        // If the call succeeded, the null exception fails the cast and the test fails.
        assertEquals(401, runCatching { runBlocking { SchoolApi(token).request("/v1/me") } }.exceptionOrNull().let { (it as ApiFailure).status })
        // The viewer signs out through a different control, consultation_logout, and the saved
        // session must still be cleared.
        signIn(VIEWER, VIEWER_PASSWORD)
        rule.onNodeWithTag("nav_PROFILE").performClick(); waitFor { !c.busy }
        rule.onNodeWithTag("consultation_logout").performScrollTo().performClick()
        waitFor { c.page == Page.WELCOME && !c.busy }
        assertNull(c.vault.read())
    }

    @Test fun biometricLockUnlocksOrFallsBackToPassword() {
        signIn(ADMIN, ADMIN_PASSWORD)
        open(Page.PROFILE)
        // The profile has one toggleable node, the biometric switch; ShadowBiometricPrompt then
        // makes the prompt succeed.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(isToggleable())
        rule.onNode(isToggleable()).performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shown("Desbloqueo biométrico activado")
        assertTrue(c.biometricEnabled)
        // Moving to CREATED and back to RESUMED acts like leaving and returning to the app; with
        // biometrics on, that locks the page and clears the user.
        val leave = { rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED); rule.waitForIdle() }
        leave()
        assertEquals(Page.LOCKED, c.page); assertNull(c.user)
        rule.onNodeWithText("Desbloquea para continuar.").assertExists()
        click("Desbloquear")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { c.page == Page.HOME && !c.busy }
        assertEquals(ARBOLEDA, c.schoolId)
        // After a second lock, choosing the password route goes to LOGIN and also empties the
        // vault.
        leave()
        click("Usar contraseña")
        assertEquals(Page.LOGIN, c.page); assertNull(c.vault.read())
    }

    /**
     * The email change needs the current password and is only pending: read back by the new
     * username, the name has changed but the email has not.
     */
    @Test fun profileEditsConfirmsTheNewEmailAndChangesThePassword() {
        signIn(STAFF, STAFF_PASSWORD)
        open(Page.PROFILE)
        click("Datos personales")
        type("Nombre", "Lucía Treviño Ramos"); type("Usuario", "lucia.tr"); type("Correo", "lucia.nueva@arboleda.example")
        type("Contraseña actual · si cambias de correo · opcional", STAFF_PASSWORD)
        click("Guardar")
        shown("Confirma el nuevo correo desde el enlace que recibirás")
        me("lucia.tr", STAFF_PASSWORD).let { assertEquals("Lucía Treviño Ramos", it.getString("display_name")); assertEquals(STAFF, it.getString("email")) }
        click("Contraseña")
        type("Contraseña actual", STAFF_PASSWORD); type("Nueva contraseña", "Docente-Lucia-2027")
        rule.onNodeWithText("Guardar").performClick()
        shown("Tu perfil se actualizó")
        // The last recorded link confirms the email; the app returns to LOGIN, and the new email
        // then works with the new password.
        deliver(link(service.links.last()))
        assertEquals(Page.LOGIN, c.page)
        shown("Confirmamos tu nuevo correo. Entra de nuevo con lucia.nueva@arboleda.example.")
        assertEquals("lucia.nueva@arboleda.example", me("lucia.nueva@arboleda.example", "Docente-Lucia-2027").getString("email"))
    }

    @Test fun profilePhotoFromGalleryAndCamera() {
        signIn(PARENT, PARENT_PASSWORD)
        open(Page.PROFILE)
        val activity = rule.activity
        // An 8×8 PNG written to the cache is what the fake gallery returns, so its bytes can be
        // compared with the uploaded file.
        val file = File(activity.cacheDir, "picked/foto.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Elegir foto")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The URI goes through FileProvider with the app's authority, as a real picker result
        // would.
        rule.runOnUiThread { shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(activity, "com.belvirel.schools.files", file))) }
        waitFor { c.user?.optString("photo_id").orEmpty().isNotEmpty() && !c.busy }
        // Waits for an image described by the user's name, i.e. the avatar, to be composed.
        waitFor { rule.onAllNodesWithContentDescription("Laura Garza Treviño").fetchSemanticsNodes().isNotEmpty() }
        val gallery = me(PARENT, PARENT_PASSWORD).getString("photo_id")
        assertEquals(c.user!!.getString("photo_id"), gallery)
        // The stored file must match the picked bytes exactly.
        assertTrue(file.readBytes().contentEquals(runBlocking { api(PARENT, PARENT_PASSWORD).bytes("/v1/files/$gallery") }))
        click("Tomar foto")
        val shot = shadowOf(activity).nextStartedActivityForResult
        // The camera result carries its Bitmap in the "data" extra; the new photo_id must differ
        // from the gallery one and match the service.
        rule.runOnUiThread { shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))) }
        waitFor { c.user?.optString("photo_id") != gallery && !c.busy }
        assertEquals(c.user!!.getString("photo_id"), me(PARENT, PARENT_PASSWORD).getString("photo_id"))
    }

    @Test fun notificationsPostOnceAndOpenTheirTarget() {
        val app = rule.activity.application
        signIn(PARENT, PARENT_PASSWORD)
        open(Page.PROFILE)
        // The permission is granted before the tap, so enabling notifications succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click("Notificaciones")
        shown("Notificaciones activadas")
        // Exactly one periodic job with this tag is queued.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("metis-schools-updates").get().size)
        val staff = api(STAFF, STAFF_PASSWORD)
        val school = "/v1/schools/$ARBOLEDA/"
        // Another session adds a note for the student and publishes a communication, giving the
        // worker one item of each kind.
        val communication = runBlocking {
            staff.request("${school}students/$MATEO/notes", "POST", JSONObject().put("body", "Hoy leyó su primer cuento completo."))
            val made = staff.request("${school}communications", "POST", JSONObject().put("title", "Festival de primavera").put("body", "El viernes celebramos.")) as JSONObject
            staff.request("${school}communications/${made.getString("id")}/publish", "POST", JSONObject()); made.getString("id")
        }
        val system = app.getSystemService(NotificationManager::class.java)
        val manager = shadowOf(system)
        // Runs the SchoolUpdates worker directly and expects success.
        val run = { assertEquals(ListenableWorker.Result.success(), runBlocking { TestListenableWorkerBuilder<SchoolUpdates>(app).build().doWork() }) }
        run()
        val posted = manager.allNotifications
        assertEquals(listOf("Nueva comunicación de la escuela", "Nueva novedad de Mateo Garza Treviño"), posted.map { it.extras.getString("android.text") }.sorted())
        // After the notifications are cleared, a second run posts nothing, so each item is posted
        // once.
        system.cancelAll(); run()
        assertEquals(0, manager.allNotifications.size)
        // single() fails unless each kind has exactly one notification; the saved intents are what
        // a tap on each would deliver.
        val (note, message) = posted.partition { it.extras.getString("android.text")!!.startsWith("Nueva novedad") }.let { (a, b) -> shadowOf(a.single().contentIntent).savedIntent to shadowOf(b.single().contentIntent).savedIntent }
        // A tap while a load runs waits for it to finish, then opens the communication.
        deliver(message) { c.refresh() }
        assertEquals(Page.COMMUNICATION, c.page)
        assertEquals(communication, c.learning.message?.optString("id"))
        rule.onAllNodesWithText("Festival de primavera").onFirst().assertExists()
        // A tap that starts the app is held until the saved session is restored, then opens the student.
        ActivityScenario.launch<MainActivity>(note).use { scenario ->
            lateinit var cold: SchoolController
            scenario.onActivity { cold = ViewModelProvider(it)[SchoolController::class.java] }
            // The cold-started activity must end on STUDENT for the noted student.
            waitOn { cold.page == Page.STUDENT && !cold.busy }
            assertEquals(MATEO, cold.detail?.getString("id"))
        }
    }

    @Test fun performSignsOutOn401ReturnsToSchoolsOn403AndHoldsWrites() {
        signIn(ADMIN, ADMIN_PASSWORD)
        // A write in flight blocks navigation, and any call made meanwhile is dropped.
        rule.runOnUiThread {
            // saveProfile sets writing within the same UI-thread block, so navigate and logout
            // both arrive while the write is in flight; the page stays HOME and the new name is
            // kept.
            c.saveProfile(JSONObject().put("display_name", "Mónica Leal")); assertTrue(c.writing)
            c.navigate(Page.STUDENTS); c.logout()
        }
        waitFor { !c.busy }
        assertEquals(Page.HOME, c.page); assertEquals("Mónica Leal", c.user?.getString("display_name"))
        // Another session deactivates this user in the school; the next refresh gets refused and
        // returns to SCHOOLS with no school selected.
        runBlocking { api(COORDINATOR, COORDINATOR_PASSWORD).request("/v1/schools/$ARBOLEDA/users/${c.userId}", "PATCH", JSONObject().put("active", false)) }
        rule.onNodeWithContentDescription("Actualizar").performClick()
        waitFor { !c.busy }
        assertEquals(Page.SCHOOLS, c.page); assertNull(c.school)
        rule.onNodeWithText("No tienes acceso a esta escuela").assertExists()
        // Logging the token out in the service makes the next refresh get 401, which clears the
        // user and the vault and shows LOGIN.
        runBlocking { SchoolApi(c.api.token).request("/v1/auth/logout", "POST", JSONObject()) }
        rule.onNodeWithContentDescription("Actualizar").performClick()
        waitFor { !c.busy }
        assertEquals(Page.LOGIN, c.page); assertNull(c.user); assertNull(c.vault.read())
    }

    @Test fun malformedLinksAndNotificationsAreRefused() {
        // Asks for a link directly; the token is the text after "token=" in the last link
        // recorded.
        runBlocking { SchoolApi().request("/v1/auth/magic-link", "POST", JSONObject().put("identifier", PARENT)) }
        val token = service.links.last().substringAfter("token=")
        // Each variant differs from the real link in scheme, host, path or token, or lacks the
        // token.
        listOf("http://campus-service.example/auth/magic?token=$token", "https://other.example/auth/magic?token=$token",
            "https://campus-service.example/auth/other?token=$token", "https://campus-service.example/auth/magic?token=${token.drop(1)}",
            "https://campus-service.example/auth/magic?token=${token.uppercase()}", "https://campus-service.example/auth/magic").forEach {
            deliver(link(it))
            // The URI is the failure message, so a failing case names itself.
            assertEquals(it, Page.WELCOME, c.page); assertNull(c.pendingMagic)
        }
        deliver(link(service.links.last()))
        // The real link signs in, and canResetPassword is set for the password-free session.
        assertEquals(Page.HOME, c.page); assertTrue(c.canResetPassword)
        // A malformed student id is refused with one message; a school the user cannot open gets
        // another, and neither changes the page or leaves a pending notification.
        rule.runOnUiThread { c.notification(ARBOLEDA, "mateo") }
        assertEquals("Este aviso no es válido", c.error)
        rule.runOnUiThread { c.notification(MOONBELLY, MATEO) }
        assertEquals("Tu acceso a esta escuela cambió", c.error)
        assertNull(c.pendingNotification); assertEquals(Page.HOME, c.page)
    }

    companion object {
        /**
         * Student id used by the note and by the notification checks.
         */
        const val MATEO = "30000000-0000-4000-8000-000000000001"
    }
}
