/*
 * Helpers that drive the Compose UI, and three tests that use them to work through forms and then
 * check the records the service stored. `shown` finds text on the page outside dialogs and popups,
 * scrolling lists to compose it. `field` targets text inside an open dialog. `choose` picks from a
 * drop-down popup. `save` and `menu` click, then wait for `c.busy` to clear and the UI to go idle.
 * Each test signs in, acts through these helpers, and only then reads JSON from the service with
 * `read` and `items`, so the service checks see what the UI saved.
 */
package com.belvirel.schools

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belvirel.schools.data.Page
import com.belvirel.schools.data.items
import com.belvirel.schools.data.string
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** A text of the page (not of a dialog or menu), scrolled into view; one not composed yet is looked for in the page's lists. */
internal fun AppTest.shown(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    // Excluding dialog and popup descendants keeps a label repeated in an open form or menu from
    // matching the page's copy.
    val onPage = hasText(text, substring) and !hasAnyAncestor(isDialog()) and !hasAnyAncestor(isPopup())
    // Only dialogs are excluded here, so a scrollable popup counts as a list too.
    val lists = rule.onAllNodes(hasScrollToNodeAction() and !hasAnyAncestor(isDialog()))
    // Lazy lists compose only what is visible, so scrolling is tried only when nothing matches
    // yet. Each container that lacks the text throws, and `runCatching` swallows that; the
    // container that holds it brings it into composition.
    if (rule.onAllNodes(onPage).fetchSemanticsNodes().isEmpty()) lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(onPage) } }
    // The interaction is lazy. With no match, `performScrollTo` fails quietly and
    // `assertDoesNotExist` on the result still passes, but `assertExists` fails. With several
    // matches, the first is used.
    return rule.onAllNodes(onPage)[0].also { runCatching { it.performScrollTo() } }
}
/**
 * Matches any dialog text: labels, buttons and validation messages. It does not scroll, and it
 * fails when more than one node matches.
 */
internal fun AppTest.field(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog()))
/** Picks [choice] in the drop-down list named [label] (of a form when [form]). */
internal fun AppTest.choose(label: String, choice: String, form: Boolean = true) {
    (if (form) field(label) else shown(label)).performClick(); rule.onNode(hasText(choice) and hasAnyAncestor(isPopup())).performScrollTo().performClick()
    // The choice is matched only inside the popup, so the same text on the page behind it cannot
    // be clicked. The wait lets any loading the choice starts finish.
    waitFor { !c.busy }; rule.waitForIdle()
}
internal fun AppTest.save() { field("Guardar").performScrollTo().performClick(); waitFor { !c.busy }; rule.waitForIdle() }
/**
 * The title is found with `shown`, so a menu item below the fold is scrolled in first. The wait
 * ends only when both the page has switched and `c.busy` is clear.
 */
internal fun AppTest.menu(title: String, page: Page) {
    rule.onNodeWithTag("nav_SCHOOL").performClick(); waitFor { !c.busy }
    shown(title).performClick(); waitFor { c.page == page && !c.busy }; rule.waitForIdle()
}

/** Groups, the diary and the academy of "moonbelly", each from MainActivity against the stand-in. */
class GroupsDiaryAcademyTest : AppTest() {
    /**
     * Reads under the first school's path with the given credentials. The rows come straight from
     * the service, not from what the screen shows.
     */
    private fun rows(path: String, who: String, password: String) = items(read("/v1/schools/$ARBOLEDA/$path", who, password))

    @Test fun groupsAreListedWithMembersCreatedAndEditedByAnAdmin() {
        signIn(ADMIN, ADMIN_PASSWORD)
        menu("Grupos", Page.GROUPS)
        shown("Primero B").assertExists()
        shown("Nuevo grupo").performClick()
        field("Nombre").performTextInput("Segundo C")
        choose("Docente", "Paola Méndez Ochoa")
        field("Entrada · opcional").performTextInput("08:15")
        save()
        shown("Segundo C").assertExists()
        // `first` throws if the saved group is missing, which fails the test.
        val made = rows("groups", ADMIN, ADMIN_PASSWORD).first { it.string("name") == "Segundo C" }
        // Comparing one pair checks the stored teacher and the optional entry time together, and a
        // failure prints both.
        assertEquals("60000000-0000-4000-8000-000000000003" to "08:15", made.string("teacher_id") to made.string("entry_time"))
        // Members: a group row of the home opens the group with its students; the admin edits it there.
        rule.onNodeWithTag("nav_HOME").performClick(); waitFor { c.page == Page.HOME && !c.busy }
        shown("Kínder 3 A").performClick(); waitFor { c.page == Page.GROUP && !c.busy }
        shown("Integrantes").assertExists()
        // Exactly three students carry this group id, and each must be listed on the group page.
        rows("students", ADMIN, ADMIN_PASSWORD).filter { it.string("group_id") == "50000000-0000-4000-8000-000000000001" }.also { assertEquals(3, it.size) }.forEach { shown(it.string("full_name")).assertExists() }
        // A student who is not among this group's rows must not be listed.
        shown("Mateo Garza Treviño").assertDoesNotExist()
        shown("Editar").performClick()
        field("Nombre").performTextReplacement("Kínder 3 Azul")
        save()
        shown("Kínder 3 Azul").assertExists()
        // The one edit must raise the stored revision to 2. `optLong` gives 0 when the field is
        // missing, which also fails.
        assertEquals(2L, rows("groups", ADMIN, ADMIN_PASSWORD).first { it.string("name") == "Kínder 3 Azul" }.optLong("revision"))
    }

    @Test fun theDiaryListsNotesAndTakesANewOne() {
        signIn(STAFF, STAFF_PASSWORD)
        menu("Diario", Page.ACTIVITY)
        // The list's first row must appear as its "Para … · Registrado por …" line, built from the
        // row's student and author.
        val first = rows("activity", STAFF, STAFF_PASSWORD).first()
        shown("Para ${first.string("student_name")} · Registrado por ${first.string("author_name")}").assertExists()
        shown("Nueva").performClick()
        choose("Alumno", "Diego Martínez Peña")
        field("¿Qué pasó?").performTextInput("Hoy leyó su primer cuento completo.")
        choose("Requiere atención", "Atención importante")
        save()
        shown("Para Diego Martínez Peña · Registrado por Lucía Treviño Garza").assertExists()
        // This relies on the note just saved being the first row the notes path returns.
        val note = rows("students/30000000-0000-4000-8000-000000000004/notes", STAFF, STAFF_PASSWORD).first()
        // Picking "Atención importante" must store `important` as true. `optBoolean` gives false
        // when the key is absent.
        assertEquals("Hoy leyó su primer cuento completo." to true, note.string("body") to note.optBoolean("important"))
    }

    @Test fun theAcademyOfMoonbellyShowsItsTabsGroupsAndEnrollments() {
        signIn(COORDINATOR, COORDINATOR_PASSWORD)
        rule.onNodeWithText("Moonbelly").performClick(); waitFor { c.page == Page.HOME && !c.busy }
        // The cast throws if the response is not a JSON object.
        fun academy(path: String): JSONObject = read("/v1/schools/$MOONBELLY/$path", COORDINATOR, COORDINATOR_PASSWORD) as JSONObject
        // The course name is read from the service, so the tab check and the group form use the
        // same value.
        val course = items(academy("courses")).first().string("name")
        menu("Aprendizaje en Sunfield", Page.ACADEMY)
        mapOf("Cursos" to course, "Progreso" to items(academy("progress")).first().let { it.string("student_name") + " · " + it.string("course_name") },
            "Planeación" to items(academy("plans")).first().string("title"), "Salarios" to "Acuerdos salariales").forEach { (tab, row) ->
            // The tab row is the list's first item: scrolled back into the list before it is tapped.
            val chip = hasTestTag("academy_tab_$tab")
            // The chip may have scrolled out of composition. Each scrollable is asked to bring it
            // back, and failures are ignored.
            rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { runCatching { rule.onAllNodes(hasScrollToNodeAction())[it].performScrollToNode(chip) } }
            // Tab content loads after the tap, so the wait retries until the row's text exists.
            rule.onNode(chip).performClick(); waitFor { runCatching { shown(row).assertExists() }.isSuccess }
        }
        menu("Grupos", Page.GROUPS)
        shown("Nuevo grupo").performClick()
        field("Nombre del grupo").performTextInput("Inglés A2 · sábados")
        choose("Curso", course)
        save()
        // The new group's id is needed to find its enrollment later.
        val group = items(academy("groups")).first { it.string("name") == "Inglés A2 · sábados" }
        shown("Inglés A2 · sábados").performClick(); waitFor { c.page == Page.GROUP && !c.busy }
        shown("Matrícula lista").assertExists()
        shown("Inscribir").performClick()
        choose("Alumno", "Iker Salazar Mora")
        // Three decimals: the save must be refused with the message checked next, and the dialog
        // stays open for a corrected amount.
        field("Mensualidad acordada (MXN) · opcional").performTextInput("12.345")
        save()
        field("Revisa el importe y el día de vencimiento").assertExists()
        field("Mensualidad acordada (MXN) · opcional").performTextReplacement("1500.50")
        save()
        waitFor { runCatching { shown("Iker Salazar Mora").assertExists() }.isSuccess }
        val enrolled = items(academy("enrollments")).first { it.string("group_id") == group.string("id") }
        // "1500.50" is stored as 150050 cents (1500 × 100 + 50). The due day is checked as 5
        // although this form did not set one.
        assertEquals(listOf("30000000-0000-4000-8000-000000000010", 150050L, 5), listOf(enrolled.string("student_id"), enrolled.optLong("monthly_cents"), enrolled.optInt("due_day")))
    }
}
