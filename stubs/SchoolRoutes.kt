// Stands in for the school service (https://campus-service.example): the answers under
// /v1/schools/{id}/, each computed from the stored data of SchoolData. Only for tries and tests.
package stubs

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONObject

internal class SchoolRoutes(private val d: SchoolData, private val who: Who, private val call: Call, private val ids: List<String>) {
    private val b = call.body
    private val q = call.query
    private val sc = who.school.s("id")
    private val today = d.today(sc)
    private val id get() = ids.first()

    fun route(key: String): Any {
        if (who.role == "viewer" && key !in setOf("GET bootstrap", "GET dashboard", "GET consultation/tuition", "GET settings")) fail(403, "Tu acceso de consulta no incluye esta sección")
        if (key.split(' ')[1].substringBefore('/') in setOf("courses", "progress", "plans", "salary", "enrollments") && who.school.s("slug") != "moonbelly") fail(404, "Esta escuela no tiene academia")
        return when (key) {
            "GET bootstrap" -> obj("role" to who.role, "day" to today.toString(), "actor_id" to who.id, "capabilities" to (who.school.optJSONObject("capabilities") ?: JSONObject()),
                "school" to d.schoolView(who.school), "settings" to d.settings(sc))
            "GET dashboard" -> dashboard()
            "GET consultation/tuition" -> consultation()
            "GET settings" -> d.settings(sc)
            "PATCH settings" -> settings()
            "GET students" -> students()
            "POST students" -> { admin(); createStudent() }
            "GET students/*" -> d.studentView(visible(id), true)
            "PATCH students/*" -> { admin(); patchStudent(visible(id)) }
            "GET students/*/notes" -> visible(id).let { st -> items(d.notes.filter { it.s("student_id") == st.s("id") }.sortedByDescending { it.s("created_at") }.map(d::noteView)) }
            "POST students/*/notes" -> { staff(); addNote(visible(id)) }
            "GET groups" -> items(groups().map(d::groupView))
            "POST groups" -> { admin(); obj("id" to uuid(), "school_id" to sc, "revision" to 1).also { applyGroup(it); d.groups += it }.let(d::groupView) }
            "PATCH groups/*" -> { admin(); mine(d.groups, "este grupo").also { revision(it); applyGroup(it); bump(it) }.let(d::groupView) }
            "GET employees" -> { staff(); items(d.employees.filter { it.s("school_id") == sc }.sortedBy { searchKey(it.s("full_name")) }.map { copy(it).put("photo_id", it.s("photo_id")) }) }
            "POST employees" -> { admin(); obj("id" to uuid(), "school_id" to sc, "revision" to 1, "photo_id" to "").also { applyEmployee(it); d.employees += it } }
            "PATCH employees/*" -> { admin(); mine(d.employees, "este expediente").also { revision(it); applyEmployee(it); bump(it) } }
            "GET users" -> { admin(); items(d.users.filter { access(it) != null }.sortedBy { searchKey(it.s("display_name")) }.map(::userRow)) }
            "POST users" -> { admin(); invite() }
            "PATCH users/*" -> { admin(); patchUser() }
            "GET guardians" -> { staff(); items(d.guardians.filter { it.s("school_id") == sc }.sortedBy { searchKey(it.s("full_name")) }.map(::guardianRow)) }
            "GET activity" -> mineIds().let { ids -> items(d.notes.filter { it.s("student_id") in ids }.sortedByDescending { it.s("created_at") }.take(50).map(d::noteView)) }
            "GET attendance" -> attendance()
            "POST attendance/mark" -> if (b.s("id").isBlank()) markDay("expected_revision") else markEvent(b.s("id"), "expected_revision")
            "POST attendance-records" -> markDay("revision")
            "POST calendar/*/attendance" -> markEvent(id, "revision")
            "GET attendance-summary" -> summary()
            "GET attendance-overview" -> { staff(); overview() }
            "GET punctuality" -> { staff(); punctuality() }
            "GET pickup-people" -> { staff(); pickupPeople() }
            "GET tuition" -> tuition()
            "POST tuition/generate" -> { admin(); month(b.s("month")).let { m -> d.generate(sc, m, who.id).let { obj("month" to m.toString(), "created" to it.size, "charges" to it.map { c -> d.chargeView(c, today) }.arr()) } } }
            "GET payments" -> studentScope().let { ids -> items(d.payments.filter { it.s("school_id") == sc && it.s("student_id") in ids }.sortedByDescending { it.s("received_at") }.map(d::paymentView)) }
            "POST payments" -> { admin(); pay() }
            "GET changes" -> changes()
            "POST changes" -> requestChange()
            "POST changes/*/review" -> { staff(); review() }
            "GET calendar" -> calendar()
            "POST calendar" -> { staff(); obj("id" to uuid(), "school_id" to sc, "revision" to 1, "created_by" to who.id).also { applyEvent(it) }.let { eventFull(d.addEvent(it)) } }
            "GET calendar/*" -> eventFull(event(id))
            "PATCH calendar/*" -> { staff(); event(id).also { revision(it); applyEvent(it); if (b.has("cancelled")) it.put("cancelled", b.optBoolean("cancelled")); bump(it) }.let(::eventFull) }
            "POST calendar/*/complete" -> { staff(); complete(event(id)) }
            "POST calendar-series" -> { staff(); series() }
            "GET calendar-options" -> obj("teachers" to teachers().arr(), "groups" to groups().map(d::groupView).arr())
            "GET communications" -> communications()
            "POST communications" -> { staff(); createCommunication() }
            "GET communications/*" -> thread(communication(id), q["student_id"].orEmpty())
            "PATCH communications/*" -> { staff(); patchCommunication(communication(id)) }
            "POST communications/*/publish" -> { staff(); publish(communication(id)) }
            "POST communications/*/read" -> read(communication(id))
            "POST communications/*/replies" -> reply(communication(id))
            "POST files" -> { staff(); attach(b.s("owner_type"), b.s("owner_id"), b.s("purpose").ifBlank { "document" }) }
            "GET files/*" -> d.file(id)?.takeIf { it.s("school_id") == sc }?.let { Blob(it.s("mime_type"), d.blobs.getValue(id)) } ?: fail(404, "No encontramos este archivo")
            "POST records" -> { staff(); if (b.has("type") && b.has("id") && b.has("purpose")) attach(b.s("type"), b.s("id"), b.s("purpose")) else saveRecord(obj("id" to uuid(), "school_id" to sc, "created_at" to stamp()).also { d.records += it }) }
            "PUT records/*", "PATCH records/*" -> { staff(); saveRecord(d.records.firstOrNull { it.s("id") == id && it.s("school_id") == sc } ?: fail(404, "No encontramos este registro")) }
            "GET courses" -> items(d.courses.filter { it.s("school_id") == sc }.map { c -> copy(c).put("groups", d.groups.count { it.s("course_id") == c.s("id") }).put("accreditation_status", c.opt("accreditation_status") ?: JSONObject.NULL) })
            "GET progress" -> mineIds().let { ids -> items(d.progress.filter { it.s("student_id") in ids }.sortedByDescending { it.s("observed_on") }.map(::progressRow)) }
            "GET plans" -> { staff(); items(d.plans.filter { d.group(it.s("group_id"))?.s("school_id") == sc }.sortedBy { it.s("day") }.map(::planRow)) }
            "GET salary" -> { admin(); salary() }
            "GET enrollments" -> mineIds().let { ids -> items(d.enrollments.filter { it.s("student_id") in ids }.map(::enrollmentRow)) }
            "POST enrollments" -> { admin(); enroll() }
            else -> fail(404, "No encontramos esta ruta")
        }
    }

    // ---- access and checks ----
    private fun staff() { if (!who.staff) fail(403, "Esta acción es solo para el personal de la escuela") }
    private fun admin() { if (!who.admin) fail(403, "Esta acción es solo para la administración de la escuela") }

    /** The students this user may see: a parent's children, a student's own record, or the whole school. */
    private fun mineStudents(): List<JSONObject> = when (who.role) {
        "parent" -> d.active(sc).filter { it.optJSONArray("guardian_ids").strs().contains(who.access.s("guardian_id")) }
        "student" -> d.active(sc).filter { it.s("id") == who.access.s("student_id") }
        else -> d.active(sc)
    }
    private fun mineIds() = mineStudents().map { it.s("id") }.toSet()
    private fun visible(studentId: String): JSONObject {
        val st = d.student(studentId)?.takeIf { it.s("school_id") == sc } ?: fail(404, "No encontramos este expediente")
        if (who.learner && st.s("id") !in mineIds()) fail(403, "Este expediente no está vinculado a tu cuenta")
        return st
    }
    /** The student_id of the query if given (and visible), otherwise every visible student. */
    private fun studentScope() = q["student_id"]?.takeIf { it.isNotBlank() }?.let { setOf(visible(it).s("id")) } ?: mineIds()
    private fun mine(list: List<JSONObject>, what: String) = list.firstOrNull { it.s("id") == id && it.s("school_id") == sc } ?: fail(404, "No encontramos $what")
    private fun groups() = d.groups.filter { it.s("school_id") == sc }.filter { g -> !who.learner || mineStudents().any { it.s("group_id") == g.s("id") } }.sortedBy { searchKey(it.s("name")) }
    private fun items(list: List<JSONObject>) = obj("items" to list.arr(), "total" to list.size)
    private fun text(key: String, message: String) = b.s(key).trim().ifBlank { fail(422, message) }
    private fun date(value: String, what: String): LocalDate = runCatching { LocalDate.parse(value.take(10)) }.getOrElse { fail(422, "La fecha $what no es válida") }
    private fun month(value: String): YearMonth = runCatching { YearMonth.parse(value) }.getOrElse { fail(422, "El mes debe escribirse como AAAA-MM") }
    private fun revision(o: JSONObject, key: String = "revision") {
        if (!b.has(key)) fail(422, "Falta la revisión del registro")
        if (b.optInt(key, -1) != o.optInt("revision")) fail(409, "Alguien más cambió este registro. Recarga para ver la versión actual.")
    }
    private fun bump(o: JSONObject) = o.put("revision", o.optInt("revision") + 1).put("updated_at", stamp())
    private fun range(): Pair<LocalDate, LocalDate> {
        val from = date(q["from"].orEmpty(), "inicial"); val to = date(q["to"].orEmpty(), "final")
        if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 400) fail(422, "Revisa el periodo: la fecha final debe ser posterior a la inicial")
        return from to to
    }

    // ---- school, students, groups, staff, users ----
    private fun dashboard(): JSONObject {
        val ids = mineIds(); val rows = d.attendance.filter { it.s("student_id") in ids && it.s("date") == today.toString() }
        return obj("students" to ids.size, "groups" to groups().size, "arrivals" to rows.count { it.has("entry_at") }, "departures" to rows.count { it.has("exit_at") })
    }

    private fun consultation(): JSONObject {
        val m = month(q["month"].orEmpty()).toString()
        val charges = d.charges.filter { it.s("school_id") == sc && it.s("period") == m }.map { d.chargeView(it, today) }
        return obj("month" to m, "charges" to charges.size, "billed_cents" to charges.sumOf { it.optLong("amount_cents") },
            "paid_cents" to charges.sumOf { it.optLong("paid_cents") }, "pending_cents" to charges.sumOf { it.optLong("balance_cents") })
    }

    private fun settings(): JSONObject {
        admin()
        val s = copy(d.settings(sc))
        if (b.has("monthly_cents")) s.put("monthly_cents", b.optLong("monthly_cents", -1).takeIf { it > 0 } ?: fail(422, "La mensualidad debe ser mayor que cero"))
        if (b.has("due_day")) s.put("due_day", b.optInt("due_day", -1).takeIf { it in 1..28 } ?: fail(422, "El día de vencimiento debe estar entre 1 y 28"))
        if (b.has("grace_minutes")) s.put("grace_minutes", b.optInt("grace_minutes", -1).takeIf { it in 0..120 } ?: fail(422, "La tolerancia debe estar entre 0 y 120 minutos"))
        listOf("entry_time", "exit_time").filter(b::has).forEach { s.put(it, b.s(it).trim().takeIf(clock::matches) ?: fail(422, "Escribe las horas como HH:MM")) }
        if (minutes(s.s("entry_time")) >= minutes(s.s("exit_time"))) fail(422, "La hora de salida debe ser posterior a la de entrada")
        if (b.has("school_year")) s.put("school_year", text("school_year", "Escribe el ciclo escolar"))
        who.school.put("settings", s)
        return s
    }

    private fun students(): JSONObject {
        val all = mineStudents().map { d.studentView(it) }
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        return obj("items" to all.drop(offset).take(q["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: all.size).arr(), "total" to all.size)
    }

    private val studentKeys = listOf("full_name", "enrollment_number", "gender", "birth_date", "blood_type", "allergies", "medications", "medical_conditions", "notes", "group_id")
    private val bloodTypes = listOf("", "A+", "A-", "B+", "B-", "AB+", "AB-", "O+", "O-")

    /** Applies the body's record fields after checking them all; answers the names of the fields that changed. */
    private fun applyStudent(st: JSONObject): List<String> {
        val next = copy(st)
        studentKeys.filter(b::has).forEach { next.put(it, b.s(it).trim()) }
        if (next.s("full_name").isBlank()) fail(422, "Escribe el nombre completo del alumno")
        if (next.s("enrollment_number").isBlank()) fail(422, "Escribe la matrícula del alumno")
        if (d.students.any { it.s("id") != st.s("id") && it.s("school_id") == sc && it.s("enrollment_number").equals(next.s("enrollment_number"), true) }) fail(422, "Esa matrícula ya pertenece a otro alumno")
        if (next.s("gender") !in listOf("", "male", "female")) fail(422, "Elige el género del alumno")
        if (next.s("birth_date").isNotBlank() && date(next.s("birth_date"), "de nacimiento").isAfter(today)) fail(422, "La fecha de nacimiento no puede ser futura")
        if (next.s("blood_type") !in bloodTypes) fail(422, "Elige un tipo de sangre válido")
        if (next.s("group_id").isNotBlank() && d.group(next.s("group_id"))?.s("school_id") != sc) fail(422, "Elige un grupo de esta escuela")
        return studentKeys.filter { next.s(it) != st.s(it) }.onEach { st.put(it, next.s(it)) }
    }

    private fun createStudent(): JSONObject {
        val st = obj("id" to uuid(), "school_id" to sc, "active" to true, "revision" to 1, "photo_id" to "", "guardian_ids" to emptyList<String>().arr())
        studentKeys.forEach { st.put(it, "") }
        applyStudent(st)
        d.students += st
        d.logChange(st.s("id"), who.id, "Expediente creado", st.s("full_name"))
        return d.studentView(st, true)
    }

    private fun patchStudent(st: JSONObject): JSONObject {
        revision(st)
        val changed = applyStudent(st)
        if (changed.isNotEmpty()) { bump(st); d.logChange(st.s("id"), who.id, "Expediente actualizado", "Campos: ${changed.joinToString(", ")}") }
        return d.studentView(st, true)
    }

    private fun addNote(st: JSONObject): JSONObject {
        val body = text("body", "Escribe qué pasó")
        val of = b.s("revision_of")
        if (of.isNotBlank()) {
            d.notes.firstOrNull { it.s("id") == of && it.s("student_id") == st.s("id") } ?: fail(422, "La novedad a corregir no pertenece a este alumno")
            if (d.notes.any { it.s("revision_of") == of }) fail(409, "Esa novedad ya tiene una corrección")
        }
        val now = stamp()
        val note = obj("id" to uuid(), "student_id" to st.s("id"), "author_id" to who.id, "body" to body, "important" to b.optBoolean("important"), "revision_of" to of, "created_at" to now, "occurred_at" to now)
        d.notes += note
        return d.noteView(note)
    }

    private val groupKeys = listOf("name", "school_year", "teacher_id", "entry_time", "exit_time", "course_id", "starts_on", "ends_on")
    private fun applyGroup(g: JSONObject) {
        val next = copy(g)
        groupKeys.filter(b::has).forEach { next.put(it, b.s(it).trim()) }
        if (next.s("name").isBlank()) fail(422, "Escribe el nombre del grupo")
        if (next.s("teacher_id").isNotBlank() && d.employee(next.s("teacher_id"))?.s("school_id") != sc) fail(422, "Elige un docente de esta escuela")
        if (next.s("course_id").isNotBlank() && d.courses.none { it.s("id") == next.s("course_id") && it.s("school_id") == sc }) fail(422, "Elige un curso de esta escuela")
        listOf("entry_time", "exit_time").forEach { if (next.s(it).isNotBlank() && !clock.matches(next.s(it))) fail(422, "Escribe las horas como HH:MM") }
        listOf("starts_on", "ends_on").forEach { if (next.s(it).isNotBlank()) date(next.s(it), "del grupo") }
        groupKeys.forEach { g.put(it, next.s(it)) }
        g.put("active", if (b.has("active")) b.optBoolean("active") else g.optBoolean("active", true))
    }

    private val employeeKeys = listOf("full_name", "position", "email", "phone", "address", "birth_date", "hire_date", "notes")
    private fun applyEmployee(e: JSONObject) {
        val next = copy(e)
        employeeKeys.filter(b::has).forEach { next.put(it, b.s(it).trim()) }
        if (next.s("full_name").isBlank()) fail(422, "Escribe el nombre completo")
        if (next.s("email").isNotBlank() && !next.s("email").contains('@')) fail(422, "Escribe un correo válido")
        listOf("birth_date", "hire_date").forEach { if (next.s(it).isNotBlank()) date(next.s(it), "del expediente") }
        employeeKeys.forEach { e.put(it, next.s(it)) }
        if (b.has("teacher")) e.put("teacher", b.optBoolean("teacher"))
    }

    private fun access(u: JSONObject) = u.optJSONArray("access").objs().firstOrNull { it.s("school_id") == sc }
    private fun userRow(u: JSONObject): JSONObject {
        val a = access(u)!!
        return d.userView(u).put("roles", listOf(a.s("role")).arr()).put("status", if (a.s("status") == "retired") "retired" else "active").put("guardian_id", a.s("guardian_id"))
    }
    private fun guardianRow(g: JSONObject) = copy(g).put("students", d.students.filter { it.optJSONArray("guardian_ids").strs().contains(g.s("id")) }.joinToString(", ") { it.s("full_name") })
    private val roles = setOf("admin", "staff", "parent", "student", "viewer")

    /** Invites someone: a new account without a password (activated through the magic link it receives) or access for an existing one. */
    private fun invite(): JSONObject {
        val name = text("display_name", "Escribe el nombre completo"); val username = text("username", "Escribe el nombre de usuario"); val email = text("email", "Escribe el correo")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(422, "Escribe un correo válido")
        val role = b.s("role").takeIf { it in roles } ?: fail(422, "Elige un rol válido")
        val guardian = b.s("guardian_id")
        if (role == "parent" && d.guardian(guardian)?.s("school_id") != sc) fail(422, "Elige el tutor vinculado a la cuenta familiar")
        val grant = obj("school_id" to sc, "role" to role, "status" to "active", "guardian_id" to if (role == "parent") guardian else "")
        val existing = d.users.firstOrNull { it.s("email").equals(email, true) }
        val user = if (existing != null) {
            if (access(existing) != null) fail(422, "Esa persona ya tiene acceso a esta escuela")
            existing.also { it.getJSONArray("access").put(grant) }
        } else {
            if (d.users.any { it.s("username").equals(username, true) }) fail(422, "Ese nombre de usuario ya está en uso")
            obj("id" to uuid(), "display_name" to name, "username" to username, "email" to email, "password" to null, "photo_id" to "", "access" to listOf(grant).arr()).also { d.users += it }
        }
        d.issueMagic(user.s("id"), "login", user.s("email"))
        return userRow(user)
    }

    private fun patchUser(): JSONObject {
        val u = d.user(id) ?: fail(404, "No encontramos a esta persona")
        val a = access(u) ?: fail(404, "No encontramos a esta persona")
        val role = if (b.has("role")) b.s("role").takeIf { it in roles } ?: fail(422, "Elige un rol válido") else a.s("role")
        if (a.s("role") in setOf("parent", "student") && role != a.s("role")) fail(422, "Las cuentas familiares conservan su rol")
        val active = if (b.has("active")) b.optBoolean("active") else a.s("status") != "retired"
        if (u.s("id") == who.id && (!active || role != a.s("role"))) fail(422, "No puedes cambiar tu propio acceso")
        a.put("role", role).put("status", if (active) "active" else "retired")
        return userRow(u)
    }

    // ---- attendance ----
    private fun attendance(): JSONObject {
        val (from, to) = range(); val scope = studentScope()
        val rows = d.attendance.filter { it.s("student_id") in scope && it.s("date") >= from.toString() && it.s("date") <= to.toString() }.map(d::attendanceView)
        return items(if (q["student_id"].isNullOrBlank()) rows.sortedWith(compareBy({ searchKey(it.s("full_name")) }, { it.s("date") })) else rows.sortedByDescending { it.s("date") })
    }

    private fun checkMark(status: String, reason: String) {
        if (status !in listOf("present", "late", "absent", "justified")) fail(422, "Elige presente, retardo, falta o justificada")
        if (status == "justified" && reason.isBlank()) fail(422, "Escribe el motivo de la justificación")
    }

    /** A day mark: the student's attendance row of that day (made if the day has none). */
    private fun markDay(revisionKey: String): JSONObject {
        staff()
        val st = visible(text("student_id", "Elige al alumno"))
        val day = date(b.s("day").ifBlank { b.s("date") }, "del registro")
        if (day.isAfter(today)) fail(422, "No se puede registrar asistencia de un día futuro")
        val status = b.s("status"); val reason = b.s("reason").trim(); checkMark(status, reason)
        val row = d.attendance.firstOrNull { it.s("student_id") == st.s("id") && it.s("date") == day.toString() }
        if (b.optInt(revisionKey, -1) != (row?.optInt("revision") ?: 0)) fail(409, "La asistencia de ese día cambió. Recarga para ver el registro actual.")
        val target = row ?: obj("id" to uuid(), "school_id" to sc, "student_id" to st.s("id"), "date" to day.toString(), "revision" to 0).also { d.attendance += it }
        target.put("status", status).put("reason", reason).put("marked_by", who.id)
        bump(target)
        return d.attendanceView(target)
    }

    /** A class mark: one student's attendance to one calendar event. */
    private fun markEvent(eventId: String, revisionKey: String): JSONObject {
        staff()
        val e = event(eventId)
        if (e.optBoolean("cancelled")) fail(422, "La actividad está cancelada")
        if (LocalDate.parse(e.s("day")).isAfter(today)) fail(422, "No se puede registrar asistencia de una clase futura")
        val st = visible(text("student_id", "Elige al alumno"))
        if (e.s("group_id").isNotBlank() && st.s("group_id") != e.s("group_id")) fail(422, "El alumno no pertenece al grupo de esta clase")
        val status = b.s("status"); val reason = b.s("reason").trim(); checkMark(status, reason)
        val mark = d.marks.firstOrNull { it.s("event_id") == e.s("id") && it.s("student_id") == st.s("id") }
        if (b.optInt(revisionKey, -1) != (mark?.optInt("revision") ?: 0)) fail(409, "La asistencia de esa clase cambió. Recarga para ver el registro actual.")
        val target = mark ?: obj("id" to uuid(), "event_id" to e.s("id"), "student_id" to st.s("id"), "revision" to 0).also { d.marks += it }
        target.put("status", status).put("reason", reason).put("marked_by", who.id)
        bump(target)
        return copy(target).put("full_name", st.s("full_name")).put("title", e.s("title")).put("day", e.s("day"))
    }

    private fun counts(statuses: List<String>): JSONObject {
        val n = statuses.groupingBy { it }.eachCount()
        val (present, late, absent) = listOf("present", "late", "absent").map { n[it] ?: 0 }
        return obj("present" to present, "late" to late, "absent" to absent, "justified" to (n["justified"] ?: 0), "percentage" to percentage(present, late, absent))
    }

    /** One student's year: by month from the day rows, and by class (event title) from the class marks. */
    private fun summary(): JSONObject {
        val st = visible(q["student_id"].orEmpty().ifBlank { fail(422, "Elige al alumno") })
        val year = q["year"]?.toIntOrNull() ?: today.year
        val rows = d.attendance.filter { it.s("student_id") == st.s("id") && it.s("date").startsWith("$year-") }.sortedBy { it.s("date") }
        val months = rows.groupBy { it.s("date").take(7) }.map { (month, list) ->
            counts(list.map { it.s("status") }).put("id", month).put("month", month).put("items", list.map(d::attendanceView).arr())
        }
        val sessions = d.events.filter { it.s("school_id") == sc && it.s("group_id").isNotBlank() && it.s("group_id") == st.s("group_id") && !it.optBoolean("cancelled") && it.s("day").startsWith("$year-") && it.s("day") <= today.toString() }
        val classes = sessions.sortedWith(compareBy({ it.s("day") }, { it.s("start_time") })).groupBy { it.s("title") }.map { (title, list) ->
            val marked = list.map { e ->
                val m = d.marks.firstOrNull { it.s("event_id") == e.s("id") && it.s("student_id") == st.s("id") }
                obj("id" to e.s("id"), "event_id" to e.s("id"), "title" to title, "date" to e.s("day"), "day" to e.s("day"), "start_time" to e.s("start_time"), "end_time" to e.s("end_time"),
                    "status" to (m?.s("status") ?: ""), "reason" to (m?.s("reason") ?: ""), "revision" to (m?.optInt("revision") ?: 0))
            }
            counts(marked.map { it.s("status") }).put("id", UUID.nameUUIDFromBytes("$sc:$title".toByteArray()).toString()).put("title", title).put("items", marked.arr())
        }
        return obj("student_id" to st.s("id"), "full_name" to st.s("full_name"), "group_name" to d.group(st.s("group_id"))?.s("name"), "year" to year,
            "totals" to counts(rows.map { it.s("status") }), "months" to months.arr(), "classes" to classes.arr())
    }

    private fun overview(): JSONObject {
        val year = q["year"]?.toIntOrNull() ?: today.year
        val month = q["month"].orEmpty().substringAfter('-').toIntOrNull()?.takeIf { it in 1..12 }
        val group = q["group_id"].orEmpty()
        if (group.isNotBlank() && d.group(group)?.s("school_id") != sc) fail(422, "Elige un grupo de esta escuela")
        val prefix = if (month == null) "$year-" else "$year-%02d-".format(month)
        val students = d.active(sc).filter { group.isBlank() || it.s("group_id") == group }
        val rows = d.attendance.filter { it.s("date").startsWith(prefix) }.groupBy { it.s("student_id") }
        val list = students.map { st ->
            counts(rows[st.s("id")].orEmpty().map { it.s("status") }).put("id", st.s("id")).put("student_id", st.s("id")).put("full_name", st.s("full_name"))
                .put("photo_id", st.s("photo_id")).put("group_name", d.group(st.s("group_id"))?.s("name") ?: JSONObject.NULL)
        }
        return obj("year" to year, "month" to (month?.toString() ?: ""), "group_id" to group, "total_students" to list.size,
            "totals" to counts(students.flatMap { st -> rows[st.s("id")].orEmpty().map { it.s("status") } }), "items" to list.arr())
    }

    private fun rowsInRange(): List<JSONObject> {
        val (from, to) = range()
        return d.attendance.filter { it.s("school_id") == sc && it.s("date") >= from.toString() && it.s("date") <= to.toString() }
    }

    private fun punctuality(): JSONObject {
        val rows = rowsInRange().groupBy { it.s("student_id") }
        return items(d.active(sc).map { st ->
            val mine = rows[st.s("id")].orEmpty(); val lateIn = mine.filter { it.optBoolean("entry_late") }; val lateOut = mine.filter { it.optBoolean("exit_late") }
            obj("id" to st.s("id"), "student_id" to st.s("id"), "full_name" to st.s("full_name"), "photo_id" to st.s("photo_id"), "group_name" to d.group(st.s("group_id"))?.s("name"),
                "attendance_days" to mine.count { it.has("entry_at") }, "late_arrivals" to lateIn.size, "arrival_delay_minutes" to lateIn.sumOf { it.optInt("entry_delay_minutes") },
                "late_pickups" to lateOut.size, "pickup_delay_minutes" to lateOut.sumOf { it.optInt("exit_delay_minutes") },
                "longest_pickup_delay" to (lateOut.maxOfOrNull { it.optInt("exit_delay_minutes") } ?: 0))
        })
    }

    private fun pickupPeople(): JSONObject = items(rowsInRange().filter { it.s("exit_guardian_name").isNotBlank() }.groupBy { it.s("exit_guardian_name") }.toSortedMap().map { (name, list) ->
        val late = list.filter { it.optBoolean("exit_late") }
        obj("id" to UUID.nameUUIDFromBytes("$sc:$name".toByteArray()).toString(), "full_name" to name, "pickups" to list.size, "late_pickups" to late.size,
            "pickup_delay_minutes" to late.sumOf { it.optInt("exit_delay_minutes") }, "longest_pickup_delay" to (late.maxOfOrNull { it.optInt("exit_delay_minutes") } ?: 0),
            "students" to list.mapNotNull { d.student(it.s("student_id"))?.s("full_name") }.distinct().joinToString(", "))
    })

    // ---- money ----
    /** The month's charges and any earlier one still owed. */
    private fun tuition(): JSONObject {
        val m = q["month"]?.takeIf { it.isNotBlank() }?.let(::month)?.toString() ?: YearMonth.from(today).toString()
        val scope = studentScope()
        return items(d.charges.filter { it.s("school_id") == sc && it.s("student_id") in scope && it.s("period") <= m }.map { d.chargeView(it, today) }
            .filter { it.s("period") == m || it.optLong("balance_cents") > 0 }.sortedWith(compareBy({ searchKey(it.s("full_name")) }, { it.s("period") })))
    }

    private fun pay(): JSONObject {
        val requestId = b.s("request_id").ifBlank { uuid() }
        d.payments.firstOrNull { it.s("school_id") == sc && it.s("request_id") == requestId }?.let { return d.paymentView(it) }
        val charge = d.charges.firstOrNull { it.s("id") == b.s("charge_id") && it.s("school_id") == sc } ?: fail(422, "Elige un cargo de esta escuela")
        val cents = (b.opt("amount_cents") as? Number)?.takeIf { it.toDouble() == it.toLong().toDouble() }?.toLong() ?: b.s("amount_cents").toLongOrNull() ?: fail(422, "Escribe el monto en centavos")
        if (cents <= 0) fail(422, "El monto debe ser mayor que cero")
        val balance = d.chargeView(charge, today).optLong("balance_cents")
        if (cents > balance) fail(422, "El monto excede el saldo pendiente de ${money(balance)}")
        val payment = obj("id" to uuid(), "school_id" to sc, "charge_id" to charge.s("id"), "student_id" to charge.s("student_id"), "amount_cents" to cents,
            "method" to text("method", "Elige la forma de pago"), "reference" to b.s("reference").trim(), "request_id" to requestId, "received_at" to stamp(), "recorded_by" to who.id)
        d.payments += payment
        return d.paymentView(payment)
    }

    // ---- change requests ----
    private val changeFields = setOf("full_name", "gender", "birth_date", "blood_type", "allergies", "medications", "medical_conditions", "notes", "emergency_contact")

    private fun changes(): JSONObject {
        val one = q["student_id"]?.takeIf { it.isNotBlank() }
        val scope = studentScope()
        val asked = d.changes.filter { it.s("student_id") in scope }.map(d::changeView)
        if (one == null) return items(asked.sortedWith(compareBy<JSONObject> { it.s("status") != "pending" }.thenByDescending { it.s("created_at") }))
        return items((asked + d.log.filter { it.s("student_id") == one }).sortedByDescending { it.s("occurred_at") })
    }

    private fun requestChange(): JSONObject {
        d.changes.firstOrNull { b.s("id").isNotBlank() && it.s("id") == b.s("id") }?.let { return d.changeView(it) }
        val st = visible(text("student_id", "Elige al alumno"))
        val field = b.s("field_name").takeIf { it in changeFields } ?: fail(422, "Elige el dato a corregir")
        val value = b.opt("proposed_value")?.takeIf { it != JSONObject.NULL && it.toString().isNotBlank() } ?: fail(422, "Escribe el dato correcto")
        val change = obj("id" to b.s("id").ifBlank { uuid() }, "school_id" to sc, "student_id" to st.s("id"), "author_id" to who.id, "field_name" to field, "proposed_value" to value,
            "reason" to text("reason", "Explica el motivo de la solicitud"), "status" to "pending", "created_at" to stamp(), "review_reason" to "", "reviewer_id" to "")
        d.changes += change
        return d.changeView(change)
    }

    /** Approves (applying the field to the student) or rejects a pending request. */
    private fun review(): JSONObject {
        val change = d.changes.firstOrNull { it.s("id") == id && it.s("school_id") == sc } ?: fail(404, "No encontramos esta solicitud")
        if (change.s("status") != "pending") fail(409, "Esta solicitud ya fue revisada")
        val decision = b.s("decision").takeIf { it in setOf("approved", "rejected") } ?: fail(422, "Elige aprobar o rechazar")
        val reason = b.s("reason").trim()
        if (decision == "rejected" && reason.isBlank()) fail(422, "Explica a la familia el motivo del rechazo")
        if (decision == "approved") {
            val st = d.student(change.s("student_id"))!!; val field = change.s("field_name"); val value = change.opt("proposed_value")
            val text = value.toString().trim()
            if (field == "blood_type" && text !in bloodTypes) fail(422, "El tipo de sangre propuesto no es válido")
            if (field == "birth_date") date(text, "propuesta")
            if (field == "gender" && text !in setOf("male", "female")) fail(422, "El género propuesto no es válido")
            st.put(field, if (field == "emergency_contact") value as? JSONObject ?: obj("name" to text, "phone" to "", "relationship" to "") else text)
            bump(st)
        }
        change.put("status", decision).put("review_reason", reason).put("reviewer_id", who.id).put("reviewed_at", stamp())
        return d.changeView(change)
    }

    // ---- calendar ----
    private fun visibleEvent(e: JSONObject) = !who.learner || e.s("group_id").isBlank() || mineStudents().any { it.s("group_id") == e.s("group_id") }
    private fun event(eventId: String) = d.events.firstOrNull { it.s("id") == eventId && it.s("school_id") == sc }?.takeIf(::visibleEvent) ?: fail(404, "No encontramos esta actividad")

    private fun calendar(): JSONObject {
        val (from, to) = range()
        var list = d.events.filter { it.s("school_id") == sc && it.s("day") >= from.toString() && it.s("day") <= to.toString() && visibleEvent(it) }
        q["student_id"]?.takeIf { it.isNotBlank() }?.let { visible(it).s("group_id") }?.let { g -> list = list.filter { it.s("group_id").isBlank() || it.s("group_id") == g } }
        q["group_id"]?.takeIf { it.isNotBlank() }?.let { g -> list = list.filter { it.s("group_id") == g } }
        q["teacher_id"]?.takeIf { it.isNotBlank() }?.let { t -> list = list.filter { it.s("teacher_id") == t || it.s("actual_teacher_id") == t } }
        return items(list.sortedWith(compareBy({ it.s("day") }, { it.s("start_time") })).map(d::eventView))
    }

    /** The event with its class roster and each student's mark. */
    private fun eventFull(e: JSONObject): JSONObject {
        val roster = d.active(sc).filter { e.s("group_id").isBlank() || it.s("group_id") == e.s("group_id") }.filter { !who.learner || it.s("id") in mineIds() }
        return d.eventView(e).put("attendance", roster.map { st ->
            val m = d.marks.firstOrNull { it.s("event_id") == e.s("id") && it.s("student_id") == st.s("id") }
            obj("id" to st.s("id"), "student_id" to st.s("id"), "full_name" to st.s("full_name"), "photo_id" to st.s("photo_id"),
                "status" to (m?.s("status") ?: ""), "reason" to (m?.s("reason") ?: ""), "revision" to (m?.optInt("revision") ?: 0))
        }.arr())
    }

    private val eventKeys = listOf("title", "day", "start_time", "end_time", "group_id", "teacher_id", "tone", "description", "location")
    private fun applyEvent(e: JSONObject, day: String? = null) {
        val next = copy(e)
        eventKeys.filter(b::has).forEach { next.put(it, b.s(it).trim()) }
        if (!b.has("day") && b.has("date")) next.put("day", b.s("date").trim())
        day?.let { next.put("day", it) }
        if (next.s("title").isBlank()) fail(422, "Escribe el título de la actividad")
        date(next.s("day"), "de la actividad")
        if (!clock.matches(next.s("start_time")) || !clock.matches(next.s("end_time"))) fail(422, "Escribe las horas como HH:MM")
        if (minutes(next.s("end_time")) <= minutes(next.s("start_time"))) fail(422, "La actividad debe terminar después de empezar")
        if (next.s("group_id").isNotBlank() && d.group(next.s("group_id"))?.s("school_id") != sc) fail(422, "Elige un grupo de esta escuela")
        if (next.s("teacher_id").isNotBlank() && d.employee(next.s("teacher_id"))?.s("school_id") != sc) fail(422, "Elige un docente de esta escuela")
        if (next.s("tone") !in listOf("", "blue", "violet", "mint", "amber")) fail(422, "Elige un color válido")
        eventKeys.forEach { e.put(it, next.s(it)) }
    }

    private fun complete(e: JSONObject): JSONObject {
        revision(e)
        if (e.optBoolean("cancelled")) fail(422, "Una actividad cancelada no puede registrarse como impartida")
        if (LocalDate.parse(e.s("day")).isAfter(today)) fail(422, "No se puede registrar como impartida una clase futura")
        val teacher = b.s("actual_teacher_id").ifBlank { e.s("teacher_id") }
        if (d.employee(teacher)?.s("school_id") != sc) fail(422, "Elige al docente que impartió la clase")
        e.put("completed", true).put("actual_teacher_id", teacher).put("completed_at", stamp())
        bump(e)
        return eventFull(e)
    }

    /** Sessions on the given dates, or on the chosen weekdays (1 = Monday) between from and to. */
    private fun series(): JSONObject {
        val dates = b.optJSONArray("dates").strs().map { date(it, "de la serie") }.ifEmpty {
            val from = date(b.s("from").ifBlank { b.s("starts_on") }, "de inicio"); val to = date(b.s("to").ifBlank { b.s("ends_on").ifBlank { b.s("until") } }, "final")
            if (to.isBefore(from) || ChronoUnit.DAYS.between(from, to) > 366) fail(422, "Revisa el periodo de la serie")
            val weekdays = (b.optJSONArray("weekdays")?.strs() ?: b.s("weekdays").split(',')).mapNotNull { it.trim().toIntOrNull() }.filter { it in 1..7 }.toSet()
            if (weekdays.isEmpty()) fail(422, "Elige los días de la semana de la serie")
            generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }.filter { it.dayOfWeek.value in weekdays }.toList()
        }
        if (dates.isEmpty()) fail(422, "La serie no tiene sesiones en ese periodo")
        if (dates.size > 200) fail(422, "Una serie admite hasta 200 sesiones")
        val series = uuid()
        val made = dates.map { day -> obj("id" to uuid(), "school_id" to sc, "series_id" to series, "revision" to 1, "created_by" to who.id).also { applyEvent(it, day.toString()) } }
        made.forEach(d::addEvent)
        return obj("created" to made.size, "series_id" to series, "events" to made.map(d::eventView).arr())
    }

    private fun teachers() = d.employees.filter { e -> e.s("school_id") == sc && (e.optBoolean("teacher") || d.groups.any { it.s("teacher_id") == e.s("id") }) }
        .sortedBy { searchKey(it.s("full_name")) }.map { obj("id" to it.s("id"), "full_name" to it.s("full_name"), "photo_id" to it.s("photo_id"), "position" to it.s("position")) }

    // ---- communications ----
    private fun recipients(c: JSONObject) = d.active(sc).filter { c.s("group_id").isBlank() || it.s("group_id") == c.s("group_id") }
    /** The students whose threads this user takes part in: a learner's own recipients, or every recipient for staff. */
    private fun threads(c: JSONObject) = recipients(c).let { all -> if (who.learner) all.filter { it.s("id") in mineIds() } else all }
    private fun communication(commId: String): JSONObject {
        val c = d.communications.firstOrNull { it.s("id") == commId && it.s("school_id") == sc } ?: fail(404, "No encontramos este comunicado")
        if (!who.staff && (c.s("status") != "published" || threads(c).isEmpty())) fail(404, "No encontramos este comunicado")
        return c
    }
    private fun repliesOf(c: JSONObject, students: Set<String>?) = d.replies.filter { it.s("communication_id") == c.s("id") && (students == null || it.s("student_id") in students) }.sortedBy { it.s("created_at") }
    private fun latest(stamps: List<String>) = stamps.filter { it.isNotBlank() }.maxByOrNull { Instant.parse(it) }
    /** The newest thing in these threads that came from someone else: the publication or a reply. */
    private fun incoming(c: JSONObject, students: Set<String>?) = latest(listOf(if (c.s("author_id") != who.id) c.s("published_at") else "") + repliesOf(c, students).filter { it.s("author_id") != who.id }.map { it.s("created_at") })
    private fun unread(c: JSONObject, student: String): Boolean {
        val came = incoming(c, setOf(student)) ?: return false
        val seen = d.reads["${c.s("id")}:$student"] ?: return true
        return Instant.parse(seen).isBefore(Instant.parse(came))
    }

    /** A list card: a learner's threads (all their children, or the one asked for), or for staff every thread or the one asked for. */
    private fun card(c: JSONObject, student: String): JSONObject {
        val threadStudents: Set<String>? = if (who.learner) threads(c).map { it.s("id") }.filter { student.isBlank() || it == student }.toSet() else student.takeIf { it.isNotBlank() }?.let { setOf(it) }
        val answers = repliesOf(c, threadStudents)
        val notify = answers.lastOrNull { it.s("author_id") != who.id }?.s("student_id") ?: threadStudents?.firstOrNull() ?: recipients(c).firstOrNull()?.s("id") ?: ""
        return copy(c).put("author_name", d.name(c.s("author_id"))).put("group_name", d.group(c.s("group_id"))?.s("name") ?: JSONObject.NULL)
            .put("file_count", d.files.count { it.s("owner_type") == "communication" && it.s("owner_id") == c.s("id") }).put("reply_count", answers.size)
            .put("unread", who.learner && c.s("status") == "published" && threadStudents.orEmpty().any { unread(c, it) })
            .put("last_activity", latest(listOf(c.s("created_at"), c.s("published_at")) + answers.map { it.s("created_at") }))
            .put("last_incoming_at", incoming(c, threadStudents) ?: JSONObject.NULL).put("notification_student_id", notify)
    }

    private fun communications(): JSONObject {
        val student = q["student_id"].orEmpty().also { if (it.isNotBlank()) visible(it) }
        val words = searchKey(q["q"].orEmpty().trim())
        val list = d.communications.filter { it.s("school_id") == sc && (who.staff || it.s("status") == "published") }
            .filter { c -> threads(c).map { it.s("id") }.let { if (student.isNotBlank()) student in it else who.staff || it.isNotEmpty() } }
            .filter { words.isBlank() || searchKey(it.s("title") + " " + it.s("body")).contains(words) }
            .map { card(it, student) }.sortedByDescending { Instant.parse(it.s("last_activity")) }
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        return obj("items" to list.drop(offset).take(10).arr(), "total" to list.size, "offset" to offset, "limit" to 10)
    }

    /** The open communication: one thread's replies (a learner's chosen child, or for staff the student asked for or every thread), files and thread choices. */
    private fun thread(c: JSONObject, asked: String): JSONObject {
        val selected = if (who.learner) threads(c).map { it.s("id") }.let { if (asked in it) asked else it.firstOrNull().orEmpty() }
            else asked.takeIf { a -> recipients(c).any { it.s("id") == a } }.orEmpty()
        val choices = if (who.learner) threads(c) else recipients(c).filter { st -> d.replies.any { it.s("communication_id") == c.s("id") && it.s("student_id") == st.s("id") } }
        return card(c, selected).put("selected_student_id", selected).put("students", choices.map { obj("id" to it.s("id"), "full_name" to it.s("full_name")) }.arr())
            .put("replies", repliesOf(c, selected.takeIf { it.isNotBlank() }?.let { setOf(it) }).map(::replyView).arr())
            .put("files", d.filesOf("communication", c.s("id")).arr())
            .put("can_reply", c.s("status") == "published" && c.optBoolean("allow_replies") && selected.isNotBlank())
    }

    private fun replyView(r: JSONObject) = copy(r).put("author_name", d.name(r.s("author_id"))).put("student_name", d.student(r.s("student_id"))?.s("full_name")).put("mine", r.s("author_id") == who.id)

    private fun applyCommunication(c: JSONObject) {
        if (b.has("title")) c.put("title", text("title", "Escribe el título del comunicado"))
        if (b.has("body")) c.put("body", text("body", "Escribe el mensaje del comunicado"))
        if (b.has("group_id")) c.put("group_id", b.s("group_id").also { if (it.isNotBlank() && d.group(it)?.s("school_id") != sc) fail(422, "Elige un grupo de esta escuela") })
        if (b.has("allow_replies")) c.put("allow_replies", b.optBoolean("allow_replies"))
    }

    private fun createCommunication(): JSONObject {
        d.communications.firstOrNull { b.s("id").isNotBlank() && it.s("id") == b.s("id") && it.s("school_id") == sc }?.let { return thread(it, "") }
        text("title", "Escribe el título del comunicado"); text("body", "Escribe el mensaje del comunicado")
        val now = stamp()
        val c = obj("id" to b.s("id").ifBlank { uuid() }, "school_id" to sc, "author_id" to who.id, "status" to "draft", "group_id" to "", "allow_replies" to true,
            "created_at" to now, "updated_at" to now, "published_at" to null, "revision" to 1)
        applyCommunication(c)
        d.communications += c
        return thread(c, "")
    }

    private fun patchCommunication(c: JSONObject): JSONObject {
        revision(c)
        applyCommunication(c)
        bump(c)
        return thread(c, "")
    }

    private fun publish(c: JSONObject): JSONObject {
        if (c.s("status") == "published") fail(409, "El comunicado ya está publicado")
        c.put("status", "published").put("published_at", stamp())
        bump(c)
        return thread(c, "")
    }

    private fun read(c: JSONObject): JSONObject {
        val student = b.s("student_id")
        if (who.learner && threads(c).none { it.s("id") == student }) fail(403, "Este comunicado no está dirigido a ese alumno")
        val now = stamp()
        if (who.learner) d.reads["${c.s("id")}:$student"] = now
        return obj("communication_id" to c.s("id"), "student_id" to student, "read_at" to now)
    }

    private fun reply(c: JSONObject): JSONObject {
        d.replies.firstOrNull { b.s("id").isNotBlank() && it.s("id") == b.s("id") }?.let { return replyView(it) }
        if (c.s("status") != "published") fail(422, "Publica el comunicado antes de responder")
        if (!c.optBoolean("allow_replies")) fail(403, "El personal no ha habilitado respuestas para este comunicado.")
        val body = text("body", "Escribe tu respuesta")
        val student = b.s("student_id")
        if (who.learner && threads(c).none { it.s("id") == student }) fail(403, "Este comunicado no está dirigido a ese alumno")
        if (!who.learner && recipients(c).none { it.s("id") == student }) fail(422, "Elige la conversación del alumno")
        val r = obj("id" to b.s("id").ifBlank { uuid() }, "communication_id" to c.s("id"), "student_id" to student, "author_id" to who.id, "body" to body, "created_at" to stamp())
        d.replies += r
        if (who.learner) d.reads["${c.s("id")}:$student"] = r.s("created_at")
        return replyView(r)
    }

    // ---- files and records ----
    /** Stores the uploaded "file" part under a student, employee, note or communication of this school; a photo becomes the record's photo. */
    private fun attach(type: String, owner: String, purpose: String): JSONObject {
        val up = call.upload?.takeIf { it.bytes.isNotEmpty() } ?: fail(422, "Adjunta un archivo")
        if (up.bytes.size > 10 * 1024 * 1024) fail(422, "El archivo supera 10 MB")
        val known = when (type) {
            "student" -> d.student(owner)?.s("school_id") == sc
            "employee" -> d.employee(owner)?.s("school_id") == sc
            "note" -> d.notes.any { it.s("id") == owner && d.student(it.s("student_id"))?.s("school_id") == sc }
            "communication" -> d.communications.any { it.s("id") == owner && it.s("school_id") == sc }
            else -> false
        }
        if (!known) fail(422, "El archivo debe pertenecer a un expediente, novedad o comunicado de esta escuela")
        if (type == "student" || type == "employee") admin()
        if (purpose !in setOf("photo", "document", "attachment")) fail(422, "Elige si el archivo es foto o documento")
        if (purpose == "photo" && !up.mime.startsWith("image/")) fail(422, "La foto debe ser una imagen")
        val file = d.addFile(obj("id" to uuid(), "school_id" to sc, "owner_type" to type, "owner_id" to owner, "purpose" to purpose, "original_name" to up.name, "mime_type" to up.mime, "uploaded_by" to who.id), up.bytes)
        if (type == "student") d.logChange(owner, who.id, if (purpose == "photo") "Foto actualizada" else "Documento agregado", up.name)
        return d.fileView(file)
    }

    /** A free-form school record (multipart fields or JSON), with its evidence file if one came. */
    private fun saveRecord(record: JSONObject): JSONObject {
        b.keys().forEach { k -> if (k !in setOf("id", "school_id")) record.put(k, b.get(k)) }
        if (record.s("category").isBlank() && record.s("type").isBlank()) fail(422, "Elige el tipo de registro")
        call.upload?.let { up -> record.put("evidence_id", d.addFile(obj("id" to uuid(), "school_id" to sc, "owner_type" to "record", "owner_id" to record.s("id"), "purpose" to "evidence", "original_name" to up.name, "mime_type" to up.mime), up.bytes).s("id")) }
        record.put("author_id", who.id).put("updated_at", stamp())
        return copy(record).put("savedWithoutEvidence", false)
    }

    // ---- academy (slug "moonbelly") ----
    private fun progressRow(p: JSONObject): JSONObject {
        val st = d.student(p.s("student_id")); val course = d.courses.firstOrNull { it.s("id") == p.s("course_id") }
        val level = p.optInt("level").coerceIn(0, 4)
        return copy(p).put("full_name", st?.s("full_name")).put("student_name", st?.s("full_name")).put("course_name", course?.s("name"))
            .put("grade", "Nivel $level · ${listOf("Aún no demostrado", "Con apoyo", "En desarrollo", "Autónomo", "Dominio consistente")[level]}")
            .put("summary", p.s("objective_title")).put("next_step", p.s("next_steps")).put("author_name", d.name(p.s("author_id")))
            .put("superseded", p.optBoolean("superseded")).put("parent_viewed_at", if (p.optBoolean("parent_viewed")) p.s("observed_on") + "T18:00:00Z" else JSONObject.NULL)
            .put("files", d.filesOf("progress", p.s("id")).arr())
    }

    private fun planRow(p: JSONObject) = copy(p).put("title", p.s("topic")).put("date", p.s("day")).put("group_name", d.group(p.s("group_id"))?.s("name"))
        .put("teacher_name", d.employee(p.s("teacher_id"))?.s("full_name")).put("published_at", if (p.s("status") == "draft") JSONObject.NULL else d.at(sc, LocalDate.parse(p.s("day")).minusDays(2), "08:00"))

    private fun salary(): JSONObject {
        val staff = d.employees.filter { it.s("school_id") == sc }.associateBy { it.s("id") }
        val charges = d.salaries.filter { it.s("employee_id") in staff }.sortedByDescending { it.s("starts_on") }.map { c ->
            val name = staff.getValue(c.s("employee_id")).s("full_name")
            copy(c).put("staff_name", name).put("full_name", name).put("period", c.s("starts_on").take(7)).put("amount_mxn", money(c.optLong("amount_cents")))
                .put("status", if (c.optLong("paid_cents") >= c.optLong("amount_cents")) "pagado" else "pendiente").put("reconciled_movement_id", c.opt("reconciled_movement_id") ?: JSONObject.NULL)
        }
        val agreements = d.agreements.filter { it.s("employee_id") in staff }.map { a -> copy(a).put("staff_name", staff.getValue(a.s("employee_id")).s("full_name")).put("amount_mxn", money(a.optLong("amount_cents"))) }
        return obj("charges" to charges.arr(), "agreements" to agreements.arr())
    }

    private fun enrollmentRow(e: JSONObject): JSONObject {
        val g = d.group(e.s("group_id"))
        return copy(e).put("student_name", d.student(e.s("student_id"))?.s("full_name")).put("group_name", g?.s("name"))
            .put("course_name", d.courses.firstOrNull { it.s("id") == g?.s("course_id") }?.s("name"))
            .put("monthly_amount", if (e.has("monthly_cents")) money(e.optLong("monthly_cents")) else "Mensualidad de la escuela").put("active", e.optBoolean("active", true))
    }

    private fun enroll(): JSONObject {
        d.enrollments.firstOrNull { b.s("id").isNotBlank() && it.s("id") == b.s("id") }?.let { return enrollmentRow(it) }
        val st = visible(text("student_id", "Elige al alumno"))
        val group = d.group(b.s("group_id"))?.takeIf { it.s("school_id") == sc } ?: fail(422, "Elige un grupo de esta escuela")
        if (d.enrollments.any { it.s("student_id") == st.s("id") && it.s("group_id") == group.s("id") && it.optBoolean("active", true) }) fail(422, "El alumno ya está inscrito en este grupo")
        val due = b.optInt("due_day", -1).takeIf { it in 1..28 } ?: fail(422, "El día de vencimiento debe estar entre 1 y 28")
        val e = obj("id" to b.s("id").ifBlank { uuid() }, "student_id" to st.s("id"), "group_id" to group.s("id"), "starts_on" to date(text("starts_on", "Elige la fecha de inicio"), "de inicio").toString(),
            "due_day" to due, "active" to true, "created_at" to stamp())
        if (b.has("monthly_cents")) e.put("monthly_cents", b.optLong("monthly_cents", -1).takeIf { it > 0 } ?: fail(422, "La mensualidad debe ser mayor que cero"))
        d.enrollments += e
        return enrollmentRow(e)
    }
}
