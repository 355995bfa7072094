/*
 * Signs in as admin and drives the settings, staff and users pages. After each save it reads the
 * stored row back through read with admin credentials, so the check rests on the service and not
 * on the screen. Rejected saves are checked by the service's message appearing twice, and a stale
 * revision by a concurrent edit from another session. The last test draws WelcomeScreen alone and
 * checks its string resources.
 */
package com.belvirel.schools

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolApi
import com.belvirel.schools.data.items
import com.belvirel.schools.data.json
import com.belvirel.schools.ui.MetisSchoolsTheme
import com.belvirel.schools.ui.WelcomeScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** School settings, staff records, users and their access, and the WelcomeScreen. */
class AdminJobsTest : AppTest() {
    /**
     * Ends in a slash so endpoint names are appended directly, as in "${s}settings".
     */
    private val s = "/v1/schools/$ARBOLEDA/"
    /**
     * Id of the staff record edited in the stale-revision test.
     */
    private val andres = "60000000-0000-4000-8000-000000000002"

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Waits for the controller first and composition second, so the screen already shows the
     * result.
     */
    private fun settle() { waitFor { !c.busy }; rule.waitForIdle() }
    /**
     * single throws unless exactly one row has the id.
     */
    private fun row(path: String, id: String) = items(read("$s$path", ADMIN, ADMIN_PASSWORD)).single { it.getString("id") == id }

    /** The service's message, in the form and in the app's error box behind it. */
    private fun shown(message: String) = rule.onAllNodesWithText(message).assertCountEquals(2)

    /** Chooses an option of a RecordForm drop-down. */
    private fun choose(label: String, option: String) { rule.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick(); rule.onNodeWithText(option).performClick() }

    /**
     * A due day of 40 is refused, and the stored due_day stays 10.
     */
    @Test fun settingsAreShownAndEdited() {
        signIn(ADMIN, ADMIN_PASSWORD)
        open(Page.SETTINGS)
        // The school's settings as first shown: monthly amount, due day, grace minutes and school
        // year.
        listOf("$2,500.00", "Día 10", "10 minutos", "2026-2027").forEach { rule.onNodeWithText(it).assertExists() }
        tap("Editar")
        field("Día de vencimiento").performTextReplacement("40")
        tap("Guardar"); settle()
        shown("El día de vencimiento debe estar entre 1 y 28")
        assertEquals(10, (read("${s}settings", ADMIN, ADMIN_PASSWORD) as JSONObject).getInt("due_day"))
        // 2750.5 MXN is stored as 275050 cents, 2750.50 × 100, and shown as "$2,750.50".
        field("Mensualidad en MXN").performTextReplacement("2750.5")
        field("Día de vencimiento").performTextReplacement("15")
        field("Hora de entrada").performTextReplacement("07:45")
        field("Tolerancia en minutos").performTextReplacement("5")
        field("Ciclo escolar").performTextReplacement("2027-2028")
        tap("Guardar"); settle()
        val stored = read("${s}settings", ADMIN, ADMIN_PASSWORD) as JSONObject
        // The Long for cents and the Ints for the rest match the getLong and getInt values
        // exactly; 275050 as an Int would not equal a Long.
        assertEquals(listOf<Any>(275050L, 15, "07:45", 5, "2027-2028"), listOf(stored.getLong("monthly_cents"), stored.getInt("due_day"), stored.getString("entry_time"), stored.getInt("grace_minutes"), stored.getString("school_year")))
        listOf("$2,750.50", "Día 15", "07:45", "5 minutos", "2027-2028").forEach { rule.onNodeWithText(it).assertExists() }
    }

    /**
     * The photo comes back as a file: URI, not a FileProvider one.
     */
    @Test fun staffRecordIsAddedWithItsPhoto() {
        signIn(ADMIN, ADMIN_PASSWORD)
        open(Page.STAFF)
        rule.onNodeWithText("Lucía Treviño Garza").assertExists()
        tap("Agregar")
        field("Nombre completo").performTextReplacement("Rosa Elena Quiroga")
        field("Puesto · opcional").performTextReplacement("Psicóloga escolar")
        tap("Galería")
        val photo = File(rule.activity.cacheDir, "rosa.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo))) }
        rule.onNodeWithContentDescription("Foto seleccionada").assertExists()
        tap("Guardar"); settle()
        val rosa = items(read("${s}employees", ADMIN, ADMIN_PASSWORD)).single { it.getString("full_name") == "Rosa Elena Quiroga" }
        assertEquals("Psicóloga escolar", rosa.getString("position"))
        // The stored file's owner_id must be the new employee's id.
        assertEquals(rosa.getString("id"), service.data.file(rosa.getString("photo_id"))!!.getString("owner_id"))
        rule.onNodeWithText("Expediente y foto guardados").assertExists()
        // Scrolling to the new record fails if the list lacks it.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Rosa Elena Quiroga"))
    }

    /**
     * Another session saves the record with revision 1 while the form is open. The form's save is
     * then refused and the stored position keeps the other value; after cancel and refresh the
     * form holds the current revision and the save goes through. The starting revision 1 and two
     * accepted saves give the expected 3.
     */
    @Test fun staffEditIsRefusedOnAStaleRevisionThenSaved() {
        signIn(ADMIN, ADMIN_PASSWORD)
        open(Page.STAFF)
        tap("Andrés Salinas Ruiz")
        // Someone else saves the record while this form is open.
        runBlocking {
            val api = SchoolApi()
            api.token = (api.request("/v1/auth/login", "POST", json("identifier" to COORDINATOR, "password" to COORDINATOR_PASSWORD)) as JSONObject).getString("token")
            api.request("${s}employees/$andres", "PATCH", json("position" to "Docente de Segundo B", "revision" to 1))
        }
        field("Puesto · opcional").performTextReplacement("Coordinador de primaria")
        tap("Guardar"); settle()
        shown("Alguien más cambió este registro. Recarga para ver la versión actual.")
        assertEquals("Docente de Segundo B", row("employees", andres).getString("position"))
        tap("Cancelar")
        rule.onNodeWithContentDescription("Actualizar").performClick(); settle()
        tap("Andrés Salinas Ruiz")
        field("Puesto · opcional").performTextReplacement("Coordinador de primaria")
        tap("Guardar"); settle()
        assertEquals(listOf<Any>("Coordinador de primaria", 3), row("employees", andres).let { listOf(it.getString("position"), it.getInt("revision")) })
        rule.onNodeWithText("Coordinador de primaria").assertExists()
    }

    /**
     * The invite with role Familia stores "parent" as the first role and links the chosen
     * guardian's id.
     */
    @Test fun usersAreInvitedAndTheirAccessChanged() {
        signIn(ADMIN, ADMIN_PASSWORD)
        open(Page.USERS)
        tap("Invitar")
        field("Nombre completo").performTextReplacement("Jorge Garza")
        field("Nombre de usuario").performTextReplacement("jorge.garza")
        field("Correo").performTextReplacement("jorge.garza@correo.example")
        choose("Rol", "Familia")
        choose("Tutor vinculado · solo familias", "Jorge Garza Leal")
        tap("Guardar"); settle()
        val jorge = items(read("${s}users", ADMIN, ADMIN_PASSWORD)).single { it.getString("username") == "jorge.garza" }
        assertEquals(listOf("parent", "40000000-0000-4000-8000-000000000002"), listOf(jorge.getJSONArray("roles").getString(0), jorge.getString("guardian_id")))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("@jorge.garza · Familia"))
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Lucía Treviño Garza"))
        // The role and access changes are stored as "admin" and "retired", and the row's subtitle
        // shows the new role label.
        tap("Lucía Treviño Garza")
        choose("Rol", "Administración")
        choose("Acceso", "Retirado")
        tap("Guardar"); settle()
        val lucia = items(read("${s}users", ADMIN, ADMIN_PASSWORD)).single { it.getString("username") == "lucia.trevino" }
        assertEquals(listOf("admin", "retired"), listOf(lucia.getJSONArray("roles").getString(0), lucia.getString("status")))
        rule.onNodeWithText("@lucia.trevino · Administración").assertExists()
    }

    @Test fun welcomeScreenRendersItsStrings() {
        // Nothing in the app shows WelcomeScreen (the WELCOME page is AuthScreen's); it is drawn here as its preview draws it.
        rule.runOnUiThread { rule.activity.setContent { MetisSchoolsTheme { WelcomeScreen() } } }
        // Each string is looked up through the activity and scrolled to; performScrollTo fails if
        // no node, or more than one, shows it.
        listOf(R.string.brand_metis, R.string.brand_schools, R.string.welcome_eyebrow, R.string.welcome_title, R.string.welcome_description, R.string.feature_schools,
            R.string.feature_children, R.string.feature_community, R.string.invitation_title, R.string.invitation_description, R.string.footer)
            .forEach { rule.onNodeWithText(rule.activity.getString(it)).performScrollTo() }
        // AuthScreen's sign-in button is absent, so the strings above were drawn by WelcomeScreen
        // itself.
        rule.onNodeWithText("Entrar a mi cuenta").assertDoesNotExist()
    }
}
