/*
 * End-to-end tests of schools, home, the school menu, student records and consultation access,
 * driven through `MainActivity`. Private helpers with the same names as the shared ones take
 * precedence inside this class and behave differently. `shown` here returns a Boolean without
 * scrolling. `choose` neither scrolls nor waits. `menu` asserts the page after settling. `tap`
 * first waits for `c.message` to clear, so a snackbar cannot cover its target. `answer`, `pick`
 * and `opened` stand in for the system side of started activities: they take intents off
 * Robolectric's started-activity queues and feed back results or read the URI handed out. `admin`
 * and `bytes` reach the service directly to check stored files.
 */
package com.belvirel.schools

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.SchoolApi
import com.belvirel.schools.data.items
import com.belvirel.schools.data.string
import com.belvirel.schools.ui.day
import com.belvirel.schools.ui.money
import java.io.File
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Schools, home, consultation, the school menu, students and their records, from MainActivity against the stand-in. */
class SchoolRecordJobsTest : AppTest() {
    /**
     * Ends with a slash so endpoint names can be appended directly.
     */
    private val s = "/v1/schools/$ARBOLEDA/"
    /**
     * Collects every node whose test tag starts with "nav_" and joins each node's Text into one
     * string. The list follows tree order, which the tests compare as the bar's left-to-right
     * labels. A tagged node without Text throws.
     */
    private fun bar() = rule.onAllNodes(SemanticsMatcher("bar") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("nav_") == true })
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
    /**
     * Unlike the shared `choose`, this neither scrolls the choice into view nor waits for `c.busy`
     * afterward.
     */
    private fun choose(label: String, choice: String) { field(label).performClick(); rule.onNode(hasText(choice) and hasAnyAncestor(isPopup())).performClick() }
    private fun settle(until: () -> Boolean = { true }) { waitFor { !c.busy && until() }; rule.waitForIdle() }
    /** Lets the snackbar of the last message go, as a person waits for it before tapping what it covers. */
    private fun quiet() { waitFor { c.message == null }; rule.waitForIdle() }
    /**
     * The scroll attempt is ignored for text outside a scrollable. `onNodeWithText` fails if the
     * text appears more than once.
     */
    private fun tap(text: String) { quiet(); rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick(); settle() }
    /**
     * Needs exactly one scrollable on screen, and throws if the text is not found in it.
     */
    private fun scroll(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    /**
     * True when scrolling to the text fails. It is also true when there is no single scrollable to
     * search.
     */
    private fun absent(text: String) = runCatching { scroll(text) }.isFailure
    /**
     * Counts only nodes already composed, including any in dialogs, and never scrolls.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun menu(title: String, page: Page) {
        // Scrolling inside the "school_menu" container first, then matching only its descendants,
        // keeps the same title elsewhere on the page from being clicked.
        rule.onNodeWithTag("nav_SCHOOL").performClick(); settle(); rule.onNodeWithTag("school_menu").performScrollToNode(hasText(title))
        rule.onNode(hasText(title) and hasAnyAncestor(hasTestTag("school_menu"))).performScrollTo().performClick(); settle(); assertEquals(page, c.page)
    }
    /**
     * Logout runs on the UI thread. `quiet` lets its message disappear before the sign-in form is
     * used.
     */
    private fun signOutAndIn(who: String, password: String) { rule.runOnUiThread { c.logout() }; settle { c.page == Page.WELCOME }; quiet(); signIn(who, password) }

    /** Answers the picker or camera MainActivity started, as the system would. */
    private fun answer(expected: String, result: Intent) {
        // Takes the request started for a result. It also discards the next plain started
        // activity, so a later `opened()` does not pick up the picker or camera intent.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult; shadowOf(rule.activity).nextStartedActivity
        // The action is checked before answering, so a wrong kind of request fails here rather
        // than receiving a result.
        assertEquals(expected, asked.intent.action)
        // Delivers RESULT_OK with the given data on the UI thread, as the system would after the
        // user finished.
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, result) }
    }

    /** A picked file, offered through a content URI. */
    private fun pick(name: String, bytes: ByteArray) {
        // `getUriForFile` throws `IllegalArgumentException` when the authority or the "picked"
        // directory is not one the app's FileProvider serves.
        val file = File(rule.activity.cacheDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // The app receives a content URI rather than a file path, as a real picker gives.
        answer(Intent.ACTION_GET_CONTENT, Intent().setData(FileProvider.getUriForFile(rule.activity, "com.belvirel.schools.files", file)))
    }

    /**
     * Each call logs in anew with the admin credentials and returns a client holding that token,
     * independent of the UI session.
     */
    private fun admin() = runBlocking { SchoolApi().apply { token = (request("/v1/auth/login", "POST", JSONObject().put("identifier", ADMIN).put("password", ADMIN_PASSWORD)) as JSONObject).getString("token") } }
    /** The bytes the stand-in keeps for a file. */
    private fun bytes(id: String) = runBlocking { admin().bytes("/v1/files/$id") }

    /** The file MainActivity.openFile handed to a viewer: its ACTION_VIEW intent and the bytes behind its URI. */
    private fun opened(): Pair<Intent, ByteArray> {
        // Waits until the app has started some activity, then takes it off the queue.
        waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Reads back through the content resolver the bytes the viewer would get from the URI. A
        // null URI or stream fails the test.
        return intent to rule.activity.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() }
    }

    @Test fun aCoordinatorPicksASchoolAndSwitchesFromTheTopBarAndTheProfile() {
        signIn(COORDINATOR, COORDINATOR_PASSWORD)
        // A coordinator with more than one school lands on the school list rather than a home
        // page.
        assertEquals(Page.SCHOOLS, c.page)
        items(read("/v1/me/schools", COORDINATOR, COORDINATOR_PASSWORD)).forEach { rule.onNodeWithText(it.string("display_name")).assertExists() }
        tap("Colegio Arboleda")
        assertEquals(Page.HOME to ARBOLEDA, c.page to c.schoolId)
        assertEquals(listOf("Inicio", "Agenda", "Mensajes", "Asistencia", "Más"), bar())
        rule.onNodeWithContentDescription("Cambiar escuela").performClick(); settle()
        // The top-bar switch returns to the list and clears the selected school.
        assertEquals(Page.SCHOOLS to "", c.page to c.schoolId)
        tap("Moonbelly")
        rule.onNodeWithText("Hoy en Moonbelly").assertExists()
        assertEquals(listOf("Inicio", "Alumnos", "Diario", "Escuela", "Cuenta"), bar())
        rule.onNodeWithTag("nav_SCHOOL").performClick(); settle()
        tap("Aprendizaje en Sunfield")
        assertEquals(Page.ACADEMY, c.page)
        rule.onNodeWithTag("nav_PROFILE").performClick(); settle()
        // The profile button sits low in the page, so it is scrolled to before the tap.
        scroll("Cambiar escuela"); tap("Cambiar escuela")
        assertEquals(Page.SCHOOLS to "", c.page to c.schoolId)
    }

    @Test fun theAdminHomeAndMenuOpenEachSection() {
        signIn(ADMIN, ADMIN_PASSWORD)
        val dashboard = read("${s}dashboard", ADMIN, ADMIN_PASSWORD) as JSONObject
        listOf("Hola, Mónica.", "Los detalles de tu escuela, a la vista.").forEach { rule.onNodeWithText(it).assertExists() }
        // The dashboard's student count, as text, must appear somewhere on the home page.
        assertTrue(shown(dashboard.optInt("students").toString()) && shown("Recogidas"))
        items(read("${s}groups", ADMIN, ADMIN_PASSWORD)).take(3).forEach { scroll(it.string("name")) }
        val tuition = items(read("${s}tuition?month=${c.selectedMonth}", ADMIN, ADMIN_PASSWORD))
        // The tuition figure is the larger of the summed balances and the summed overdue amounts.
        // For example, rows summing to 900000 balance cents and 400000 overdue cents show
        // `money(900000)`.
        scroll("Mensualidades"); scroll(money(maxOf(tuition.sumOf { it.optLong("balance_cents") }, tuition.sumOf { it.optLong("overdue_cents") })))
        items(read("${s}activity", ADMIN, ADMIN_PASSWORD)).take(3).forEach { scroll(it.string("summary")) }
        // Outside consultation access a month change is refused.
        val month = c.selectedMonth
        // An admin outside consultation access cannot change the month. The call is ignored, and
        // the next line checks that.
        rule.runOnUiThread { c.consultationMonth("2020-01") }
        assertEquals(month, c.selectedMonth)
        // `menu` asserts each page after opening it, so every entry is checked to open its own
        // section.
        mapOf("Alumnos" to Page.STUDENTS, "Diario" to Page.ACTIVITY, "Mi cuenta" to Page.PROFILE, "Grupos" to Page.GROUPS, "Asistencia" to Page.ATTENDANCE,
            "Puntualidad" to Page.PUNCTUALITY, "Mensualidades" to Page.TUITION, "Solicitudes" to Page.CHANGES, "Personal" to Page.STAFF, "Usuarios" to Page.USERS,
            "Configuración" to Page.SETTINGS).forEach { (title, page) -> menu(title, page) }
    }

    @Test fun anAdminSearchesAddsAndEditsStudentsWithPhotosAndDocuments() {
        signIn(ADMIN, ADMIN_PASSWORD)
        menu("Alumnos", Page.STUDENTS)
        // The count in the header must equal the number of rows the service returns.
        rule.onNodeWithText("${items(read("${s}students", ADMIN, ADMIN_PASSWORD)).size} expedientes en tu escuela.").assertExists()
        rule.onNodeWithTag("student_search").performTextInput("garza")
        listOf("Mateo Garza Treviño", "Sofía Garza Treviño", "Regina Lozano Garza").forEach { scroll(it) }
        assertTrue(!shown("Diego Martínez Peña"))
        rule.onNodeWithTag("student_search").performTextReplacement("arb-2022-044")
        scroll("Diego Martínez Peña"); assertTrue(!shown("Mateo Garza Treviño"))
        rule.onNodeWithTag("student_search").performTextReplacement("")
        // After the search is cleared, the list is scrolled back to its first item so "Agregar"
        // near the top is composed.
        rule.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        // A new student with a photo from the gallery: the fields are saved, then the photo goes to files under the new record.
        rule.onNodeWithText("Agregar").performClick()
        field("Nombre completo").performTextInput("Julieta Sepúlveda Rangel")
        field("Matrícula").performTextInput("ARB-2026-101")
        choose("Género", "Femenino")
        // Arbitrary short bytes, compared byte for byte once they are stored.
        val photo = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        field("Galería").performScrollTo().performClick(); pick("julieta.png", photo)
        field("Guardar").performScrollTo().performClick(); settle()
        // `first` throws if no student with the typed enrollment number was saved.
        val added = items(read("${s}students", ADMIN, ADMIN_PASSWORD)).first { it.string("enrollment_number") == "ARB-2026-101" }
        // The "Femenino" choice is stored as "female".
        assertEquals("Julieta Sepúlveda Rangel" to "female", added.string("full_name") to added.string("gender"))
        assertArrayEquals(photo, bytes(added.string("photo_id")))
        // Editing a record with a camera picture.
        val mateoId = "30000000-0000-4000-8000-000000000001"
        scroll("Mateo Garza Treviño"); tap("Mateo Garza Treviño")
        tap("Editar expediente")
        field("Alergias · opcional").performTextReplacement("Polen")
        field("Cámara").performScrollTo().performClick()
        // The camera is answered with a small bitmap in the "data" extra, the thumbnail form
        // IMAGE_CAPTURE returns.
        answer("android.media.action.IMAGE_CAPTURE", Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
        field("Guardar").performScrollTo().performClick(); settle()
        val mateo = read("${s}students/$mateoId", ADMIN, ADMIN_PASSWORD) as JSONObject
        // After one edit, the revision reads "2" and a photo id is present.
        assertEquals(listOf("Polen", "2", true), listOf(mateo.string("allergies"), mateo.string("revision"), mateo.string("photo_id").isNotBlank()))
        // "Corregir foto" replaces the photo; "Adjuntar" adds a document, which opens from the record.
        tap("Corregir foto"); pick("mateo.png", photo); settle()
        val corrected = (read("${s}students/$mateoId", ADMIN, ADMIN_PASSWORD) as JSONObject).string("photo_id")
        // Correcting the photo must store a new file id holding the picked bytes.
        assertTrue(corrected != mateo.string("photo_id")); assertArrayEquals(photo, bytes(corrected))
        scroll("Adjuntar"); tap("Adjuntar"); pick("informe.txt", "Informe de lectura".toByteArray()); settle()
        // The record is refreshed so the new attachment is listed before it is opened.
        rule.onNodeWithContentDescription("Actualizar").performClick(); settle()
        // Only the clickable node with the file name is tapped, not other text that matches.
        scroll("informe.txt"); rule.onNode(hasText("informe.txt") and hasClickAction()).performClick()
        // A ".txt" file must open as "text/plain" with its exact content.
        assertEquals("text/plain" to "Informe de lectura", opened().let { (intent, bytes) -> intent.type to String(bytes) })
    }

    @Test fun aParentReadsTheWholeRecordAndAsksACorrectionThatStaffReview() {
        // Sofía's last month goes unpaid and this month's $1,500.00 left falls due at its end: the home card owes both.
        val month = YearMonth.from(service.data.today(ARBOLEDA))
        service.data.payments.removeIf { it.string("id") == "b0000000-0000-4000-8000-000000000002" }
        service.data.charges.single { it.string("student_id") == "30000000-0000-4000-8000-000000000002" && it.string("period") == month.toString() }.put("due_on", month.atEndOfMonth().toString())
        signIn(PARENT, PARENT_PASSWORD)
        rule.onNodeWithText("Hola, Laura.").assertExists()
        listOf("Mateo Garza Treviño", "Sofía Garza Treviño", "Mensualidades", "Adeudo vencido", "$4,000.00").forEach { scroll(it) }
        rule.onNodeWithTag("nav_SCHOOL").performClick(); settle()
        // The parent's menu lists the children and tuition but not punctuality or staff. `absent`
        // relies on scrolling failing.
        assertTrue(shown("Mis hijos") && !absent("Mensualidades") && absent("Puntualidad") && absent("Personal"))
        menu("Mis hijos", Page.STUDENTS); tap("Mateo Garza Treviño")
        val id = "30000000-0000-4000-8000-000000000001"
        val mateo = read("${s}students/$id", PARENT, PARENT_PASSWORD) as JSONObject
        // Age is the whole years from birth to `c.today`. A day before the birthday, the count has
        // not yet risen.
        val age = Period.between(LocalDate.parse(mateo.string("birth_date")), LocalDate.parse(c.today)).years
        // The text is the assertion message, so a failure names what was missing.
        listOf("ARB-2022-031", "$age años", "O+", day(mateo.string("birth_date")), "Masculino", "Primero B").forEach { assertTrue(it, shown(it)) }
        items(mateo.getJSONArray("guardians")).forEach { scroll(it.string("full_name")); scroll(it.string("email")) }
        listOf("En caso de emergencia", "Rosa Treviño", "Sofía Garza Treviño · Hermano/a", "Regina Lozano Garza · Primo/a").forEach(::scroll)
        items(read("${s}students/$id/notes", PARENT, PARENT_PASSWORD)).forEach { scroll(it.string("body")) }
        // The first attendance row from the last 90 days up to `c.today` must be shown.
        scroll(day(items(read("${s}attendance?student_id=$id&from=${LocalDate.parse(c.today).minusDays(90)}&to=${c.today}", PARENT, PARENT_PASSWORD)).first().string("date")))
        // Each tuition row of the selected month must show its period label, balance and due date.
        items(read("${s}tuition?month=${c.selectedMonth}&student_id=$id", PARENT, PARENT_PASSWORD)).forEach { listOf("Colegiatura · ${it.string("period")}", money(it.optLong("balance_cents")), day(it.string("due_on"))).forEach(::scroll) }
        items(read("${s}payments?student_id=$id", PARENT, PARENT_PASSWORD)).forEach { scroll(it.string("amount")) }
        scroll("Solicitud de corrección")
        scroll("constancia-vacunacion.txt"); tap("constancia-vacunacion.txt")
        // The document opens with exactly the text it holds, line breaks included.
        assertEquals("Constancia de vacunación\nMateo Garza Treviño\nEsquema completo para su edad.\n", String(opened().second))
        // The correction request goes to the stand-in and shows in the record's change log at once.
        scroll("Solicitar corrección"); tap("Solicitar corrección")
        choose("Dato a corregir", "Medicamentos")
        field("Dato correcto").performTextInput("Antihistamínico en primavera")
        field("Motivo de la solicitud").performTextInput("Lo indicó su pediatra.")
        field("Guardar").performScrollTo().performClick(); settle()
        // The "Medicamentos" choice is stored with field name "medications".
        val asked = items(read("${s}changes?student_id=$id", PARENT, PARENT_PASSWORD)).first { it.string("field_name") == "medications" }
        assertEquals("pending", asked.string("status"))
        // The change log now holds two correction requests: the new one and the older one rejected
        // below.
        assertEquals(2, c.changes.count { it.string("action") == "Solicitud de corrección" })
        // Staff approve it (the record changes) and reject the older one, whose reason is required.
        signOutAndIn(STAFF, STAFF_PASSWORD)
        // Staff cannot see tuition.
        assertTrue(absent("Mensualidades"))
        menu("Solicitudes", Page.CHANGES)
        tap("Antihistamínico en primavera")
        field("Explicación para la familia").performTextInput("Confirmado con la receta.")
        field("Guardar").performScrollTo().performClick(); settle()
        // Approval writes the proposed value into the student's record.
        assertEquals("Antihistamínico en primavera", (read("${s}students/$id", STAFF, STAFF_PASSWORD) as JSONObject).string("medications"))
        scroll("Aprobada")
        scroll("Penicilina"); tap("Penicilina")
        choose("Decisión", "Rechazar solicitud")
        field("Guardar").performScrollTo().performClick()
        // Rejecting without an explanation is refused, and the dialog shows that message.
        field("Completa explicación para la familia").assertExists()
        field("Explicación para la familia").performTextInput("Falta el estudio de alergias.")
        field("Guardar").performScrollTo().performClick(); settle()
        // The older request, found by its proposed value, is now "rejected".
        assertEquals("rejected", items(read("${s}changes", STAFF, STAFF_PASSWORD)).first { it.string("proposed_value") == "Penicilina" }.string("status"))
        scroll("Falta el estudio de alergias.")
    }

    @Test fun staffOpenANoteWithItsFileCorrectItOnceAndAddANote() {
        signIn(STAFF, STAFF_PASSWORD)
        menu("Alumnos", Page.STUDENTS); scroll("Sofía Garza Treviño"); tap("Sofía Garza Treviño")
        val id = "30000000-0000-4000-8000-000000000002"
        // The note is picked by id so the later correction can be matched against it.
        val note = items(read("${s}students/$id/notes", STAFF, STAFF_PASSWORD)).first { it.string("id") == "70000000-0000-4000-8000-000000000001" }
        scroll(note.string("body")); tap(note.string("body"))
        listOf("Ficha de seguimiento", "Lucía Treviño Garza", "dibujo-familia.png").forEach { rule.onNodeWithText(it).assertExists() }
        tap("dibujo-familia.png")
        val (intent, png) = opened()
        // The opened bytes must equal the stored file's bytes.
        assertEquals("image/png", intent.type); assertArrayEquals(bytes("f0000000-0000-4000-8000-000000000005"), png)
        tap("Crear corrección")
        field("Texto corregido").performTextReplacement("Sofía compartió su dibujo de la familia y presentó a sus abuelos.")
        field("Guardar").performScrollTo().performClick(); settle()
        // A correction is a separate note that points to the original through `revision_of`.
        val correction = items(read("${s}students/$id/notes", STAFF, STAFF_PASSWORD)).first { it.string("revision_of") == note.string("id") }
        assertEquals("Sofía compartió su dibujo de la familia y presentó a sus abuelos.", correction.string("body"))
        scroll(correction.string("body"))
        // A second correction of the same note is refused with the service's message.
        scroll(note.string("body")); tap(note.string("body")); tap("Crear corrección")
        field("Guardar").performScrollTo().performClick(); settle()
        // A second correction of the same note is refused, and the dialog shows the service's
        // message.
        field("Esa novedad ya tiene una corrección").assertExists()
        field("Cancelar").performScrollTo().performClick(); rule.waitForIdle()
        // Scroll back to the top so "Nueva novedad" can be found.
        rule.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        scroll("Nueva novedad"); tap("Nueva novedad")
        field("¿Qué pasó?").performTextInput("Sofía ayudó a repartir los materiales.")
        field("Guardar").performScrollTo().performClick(); settle()
        // This relies on the newest note being first in the list.
        assertEquals("Sofía ayudó a repartir los materiales.", items(read("${s}students/$id/notes", STAFF, STAFF_PASSWORD)).first().string("body"))
        scroll("Sofía ayudó a repartir los materiales.")
    }

    @Test fun theViewerSeesTheSummaryAndTuitionByMonthOnly() {
        signIn(VIEWER, VIEWER_PASSWORD)
        // The viewer's bar holds three entries only.
        assertEquals(listOf("Resumen", "Mensualidades", "Cuenta"), bar())
        rule.onNodeWithText("El colegio, a un vistazo").assertExists()
        rule.onNodeWithText("Colegio Arboleda · ${c.today}").assertExists()
        scroll("Alumnado activo"); assertTrue(shown((read("${s}dashboard", VIEWER, VIEWER_PASSWORD) as JSONObject).optInt("students").toString()))
        rule.runOnUiThread { c.navigate(Page.STUDENTS) }
        // Navigating to students is ignored for the viewer, who stays on the home page.
        assertEquals(Page.HOME, c.page)
        // The service refuses too. If the read succeeded, `exceptionOrNull` would be null, and the
        // `!!` would fail the test.
        assertTrue(runCatching { read("${s}students", VIEWER, VIEWER_PASSWORD) }.exceptionOrNull()?.message!!.contains("consulta"))
        rule.onNodeWithTag("nav_TUITION").performClick(); settle()
        // Four strings from the consultation totals: the charge count and the billed, paid and
        // pending amounts.
        fun totals(month: String) = (read("${s}consultation/tuition?month=$month", VIEWER, VIEWER_PASSWORD) as JSONObject).let { t ->
            listOf(t.optInt("charges").toString(), money(t.optLong("billed_cents")), money(t.optLong("paid_cents")), money(t.optLong("pending_cents"))) }
        val month = YearMonth.parse(c.selectedMonth)
        totals(month.toString()).forEach { scroll(it) }
        // "‹" steps back one month, and the totals must follow.
        scroll("‹"); rule.onNodeWithText("‹").performClick(); settle()
        assertEquals(month.minusMonths(1).toString(), c.selectedMonth)
        totals(c.selectedMonth).forEach { scroll(it) }
        // Months outside 2000-2099 or 01-12, or not written yyyy-MM, leave the month as it is.
        listOf("1999-12", "2100-01", "2026-00", "2026-13", "2026-1").forEach { rule.runOnUiThread { c.consultationMonth(it) } }
        // None of the malformed months changed the selection.
        assertEquals(month.minusMonths(1).toString(), c.selectedMonth)
        rule.runOnUiThread { c.consultationMonth("2000-01") }; settle()
        // A month with no charges is accepted and reports zero.
        assertEquals(0, c.consultation.optInt("charges"))
        rule.onNodeWithTag("nav_PROFILE").performClick(); settle()
        rule.onNodeWithText("Usuario: consulta").assertExists()
        tap("Cerrar sesión")
        assertEquals(Page.WELCOME, c.page)
    }

    @Test fun theLearningRosterReadsEveryPageOfStudents() {
        val api = admin()
        // 150 students are posted through the API, so the roster has to span more than one page.
        runBlocking { repeat(150) { api.request("${s}students", "POST", JSONObject().put("full_name", "Alumno de prueba $it").put("enrollment_number", "PAG-$it")) } }
        signIn(ADMIN, ADMIN_PASSWORD)
        rule.onNodeWithTag("nav_COMMUNICATIONS").performClick(); settle()
        // Pages of 100 (offset 0, then 100) until the total of 157: every student once.
        assertTrue(c.rosterAt > 0)
        // The total of 157 is the 150 posted here plus seven already on the service. The set drops
        // duplicates, so a page read twice would lower the count.
        assertEquals(157, c.students.map { it.string("id") }.toSet().size)
    }
}
