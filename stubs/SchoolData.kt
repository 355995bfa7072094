// Stands in for the school service (https://campus-service.example): its stored data, loaded from
// stubs/seed.json, and the views of it that the answers are built from. Only for tries and tests.
package stubs

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.text.NumberFormat
import java.text.Normalizer
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

internal class Fail(val status: Int, message: String) : Exception(message)

internal fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

/** A JSON null or a missing key reads as "". */
internal fun JSONObject.s(key: String): String = if (isNull(key)) "" else optString(key)

internal fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().also { o -> pairs.forEach { (k, v) -> o.put(k, v ?: JSONObject.NULL) } }

internal fun List<Any?>.arr() = JSONArray().also { a -> forEach { a.put(it ?: JSONObject.NULL) } }

internal fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray?.strs(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

internal fun copy(o: JSONObject) = JSONObject(o.toString())

internal fun uuid() = UUID.randomUUID().toString()

internal fun stamp(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

internal fun searchKey(text: String) = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

internal fun money(cents: Long): String = NumberFormat.getCurrencyInstance(Locale("es", "MX")).format(cents / 100.0)

internal fun minutes(time: String) = LocalTime.parse(time.take(5)).let { it.hour * 60 + it.minute }

internal val clock = Regex("([01]\\d|2[0-3]):[0-5]\\d")

/** Percentage of attended days (present or late) over counted days; justified days stay out. */
internal fun percentage(present: Int, late: Int, absent: Int): Any =
    if (present + late + absent == 0) JSONObject.NULL else Math.round((present + late) * 1000.0 / (present + late + absent)) / 10.0

/** A plain RGB PNG, drawn pixel by pixel (logos, signatures, seeded photos). */
internal fun png(w: Int, h: Int, pixel: (Int, Int) -> Int): ByteArray {
    val raw = ByteArrayOutputStream()
    for (y in 0 until h) { raw.write(0); for (x in 0 until w) pixel(x, y).let { raw.write(it shr 16 and 255); raw.write(it shr 8 and 255); raw.write(it and 255) } }
    val packed = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray()
    val out = ByteArrayOutputStream(); val data = DataOutputStream(out)
    data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
    fun chunk(type: String, body: ByteArray) { val crc = CRC32(); crc.update(type.toByteArray()); crc.update(body); data.writeInt(body.size); data.write(type.toByteArray()); data.write(body); data.writeInt(crc.value.toInt()) }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", packed); chunk("IEND", ByteArray(0))
    return out.toByteArray()
}

internal fun color(hex: String) = hex.removePrefix("#").toIntOrNull(16) ?: 0x4B86BF

/** A portrait: a light head and shoulders on the given colour. */
internal fun portrait(hex: String) = png(96, 96) { x, y -> val dx = x - 48; val dy = y - 38; if (dx * dx + dy * dy < 324 || (y > 66 && dx * dx + (y - 100) * (y - 100) < 1300)) 0xF3E3D3 else color(hex) }

/** A signature line whose shape follows the signer's name. */
internal fun signature(name: String) = png(160, 48) { x, y ->
    val wave = 24 + 10 * Math.sin(x / (6.0 + name.length % 5) + name.hashCode() % 7) * Math.cos(x / 23.0)
    if (Math.abs(y - wave) < 1.6 && x in 10..150) 0x1E2A44 else 0xFFFFFF
}

internal class SchoolData(private val seed: JSONObject, private val base: String, private val issue: (String) -> Unit) {
    private fun list(key: String) = seed.optJSONArray(key).objs().toMutableList()
    val schools = list("schools")
    val users = list("users")
    val employees = list("employees")
    val groups = list("groups")
    val guardians = list("guardians")
    val students = list("students")
    val courses = list("courses")
    val enrollments = list("enrollments")
    val progress = list("progress")
    val plans = list("plans")
    val agreements = list("salary_agreements")
    val salaries = list("salary_charges")
    val changes = list("changes")
    val notes = mutableListOf<JSONObject>()
    val attendance = mutableListOf<JSONObject>()
    val events = mutableListOf<JSONObject>()
    val marks = mutableListOf<JSONObject>()
    val communications = mutableListOf<JSONObject>()
    val replies = mutableListOf<JSONObject>()
    val charges = mutableListOf<JSONObject>()
    val payments = mutableListOf<JSONObject>()
    val files = mutableListOf<JSONObject>()
    val records = mutableListOf<JSONObject>()
    val log = mutableListOf<JSONObject>()
    val blobs = mutableMapOf<String, ByteArray>()
    /** "communication:student" → when that student's thread was last read. */
    val reads = mutableMapOf<String, String>()
    /** Session token → {user_id, can_reset_password}. */
    val sessions = mutableMapOf<String, JSONObject>()
    /** One-time magic token → {user_id, purpose (login | email), email, expires_at}. */
    val magic = mutableMapOf<String, JSONObject>()

    fun school(id: String) = schools.firstOrNull { it.s("id") == id }
    fun zone(schoolId: String): ZoneId = ZoneId.of(school(schoolId)?.s("time_zone")?.ifBlank { null } ?: "America/Monterrey")
    fun today(schoolId: String): LocalDate = LocalDate.now(zone(schoolId))
    fun settings(schoolId: String): JSONObject = school(schoolId)!!.getJSONObject("settings")
    /** A local day and time of the school, as the instant the app parses. */
    fun at(schoolId: String, day: LocalDate, time: String): String = day.atTime(LocalTime.parse(time)).atZone(zone(schoolId)).toInstant().toString()
    fun offsetAt(schoolId: String, o: JSONObject) = at(schoolId, today(schoolId).plusDays(o.optLong("day_offset")), o.optString("time", "09:00"))

    fun user(id: String) = users.firstOrNull { it.s("id") == id }
    fun student(id: String) = students.firstOrNull { it.s("id") == id }
    fun group(id: String) = groups.firstOrNull { it.s("id") == id }
    fun employee(id: String) = employees.firstOrNull { it.s("id") == id }
    fun guardian(id: String) = guardians.firstOrNull { it.s("id") == id }
    fun file(id: String) = files.firstOrNull { it.s("id") == id }
    fun name(userId: String) = user(userId)?.s("display_name") ?: ""
    fun active(schoolId: String) = students.filter { it.s("school_id") == schoolId && it.optBoolean("active", true) }.sortedBy { searchKey(it.s("full_name")) }

    init {
        for (f in list("files")) addFile(f, f.optJSONObject("image")?.let { portrait(it.s("color")) } ?: f.s("text").toByteArray())
        list("notes").forEach { n -> val sc = student(n.s("student_id"))!!.s("school_id"); n.put("created_at", offsetAt(sc, n)); n.put("occurred_at", n.s("created_at")); notes += n }
        expandAttendance(seed.optJSONObject("attendance") ?: JSONObject())
        list("schedule").forEach(::expandSchedule)
        list("events").forEach { e -> e.put("day", today(e.s("school_id")).plusDays(e.optLong("day_offset")).toString()); addEvent(e.put("id", e.s("id").ifBlank { uuid() })) }
        list("communications").forEach(::expandCommunication)
        val monthsBack = seed.optJSONObject("tuition")?.optLong("months_back") ?: 0
        schools.forEach { sc -> for (back in monthsBack downTo 0) generate(sc.s("id"), YearMonth.from(today(sc.s("id"))).minusMonths(back), "") }
        list("payments").forEach(::expandPayment)
        changes.forEach { ch -> val sc = student(ch.s("student_id"))!!.s("school_id"); ch.put("created_at", offsetAt(sc, ch)); if (ch.s("status") != "pending") ch.put("reviewed_at", ch.s("created_at")) }
        enrollments.forEach { e -> e.put("starts_on", today(group(e.s("group_id"))!!.s("school_id")).plusDays(e.optLong("starts_offset")).toString()) }
        progress.forEach { p -> p.put("observed_on", today(student(p.s("student_id"))!!.s("school_id")).plusDays(p.optLong("day_offset")).toString()) }
        plans.forEach { p -> p.put("day", today(group(p.s("group_id"))!!.s("school_id")).plusDays(p.optLong("day_offset")).toString()) }
        salaries.forEach { c -> val m = YearMonth.from(today(employee(c.s("employee_id"))!!.s("school_id"))).plusMonths(c.optLong("month_offset")); c.put("starts_on", m.atDay(1).toString()); c.put("ends_on", m.atEndOfMonth().toString()) }
        listOf(notes, changes, progress, plans, enrollments, salaries).forEach { l -> l.forEach { o -> listOf("day_offset", "time", "starts_offset", "month_offset").forEach(o::remove) } }
    }

    fun addFile(meta: JSONObject, bytes: ByteArray): JSONObject {
        meta.put("size", bytes.size); if (!meta.has("created_at")) meta.put("created_at", stamp())
        meta.put("url", "$base/v1/files/${meta.s("id")}")
        files += meta; blobs[meta.s("id")] = bytes
        if (meta.s("purpose") == "photo") (if (meta.s("owner_type") == "employee") employee(meta.s("owner_id")) else student(meta.s("owner_id")))?.put("photo_id", meta.s("id"))
        return meta
    }

    /** The signature file of one guardian, made the first time it is needed. */
    private fun signatureOf(schoolId: String, name: String): String = files.firstOrNull { it.s("purpose") == "signature" && it.s("owner_id") == name && it.s("school_id") == schoolId }?.s("id")
        ?: addFile(obj("id" to uuid(), "school_id" to schoolId, "owner_type" to "guardian", "owner_id" to name, "purpose" to "signature", "original_name" to "firma.png", "mime_type" to "image/png"), signature(name)).s("id")

    /** Weekdays of the last `days` days: each student's pattern of times, guardians, absences and justified days. */
    private fun expandAttendance(spec: JSONObject) {
        for (p in spec.optJSONArray("rows").objs()) {
            val st = student(p.s("student_id"))!!; val sc = st.s("school_id"); val today = today(sc); val now = LocalTime.now(zone(sc))
            val absent = p.optJSONArray("absent").strs().map { it.toLong() }
            val justified = p.optJSONArray("justified").objs().associate { it.optLong("offset") to it.s("reason") }
            var i = 0
            for (back in spec.optLong("days", 30) downTo 0) {
                val day = today.minusDays(back)
                if (day.dayOfWeek == DayOfWeek.SATURDAY || day.dayOfWeek == DayOfWeek.SUNDAY) continue
                val row = obj("id" to uuid(), "school_id" to sc, "student_id" to st.s("id"), "date" to day.toString(), "revision" to 1)
                when {
                    -back in absent -> row.put("status", "absent").put("reason", "")
                    justified.containsKey(-back) -> row.put("status", "justified").put("reason", justified[-back])
                    else -> {
                        fun pick(key: String) = p.optJSONArray(key).strs().let { it[i % it.size] }
                        val entry = pick("entries"); val exit = pick("exits")
                        if (back > 0 || LocalTime.parse(entry) <= now) recordMovement(row, "entry", entry, pick("entry_guardians"))
                        if (back > 0 || LocalTime.parse(exit) <= now) recordMovement(row, "exit", exit, pick("exit_guardians"))
                        row.put("status", if (row.optBoolean("entry_late")) "late" else "present").put("reason", "")
                    }
                }
                attendance += row; i++
            }
        }
    }

    /** An arrival or pickup at a local time, with the lateness the school's hours and grace give it. */
    fun recordMovement(row: JSONObject, side: String, time: String, guardianName: String) {
        val sc = row.s("school_id"); val s = settings(sc)
        val delay = if (side == "entry") minutes(time) - minutes(s.s("entry_time")) else minutes(time) - minutes(s.s("exit_time"))
        row.put("${side}_at", at(sc, LocalDate.parse(row.s("date")), time)).put("${side}_guardian_name", guardianName)
            .put("${side}_late", delay > s.optInt("grace_minutes")).put("${side}_delay_minutes", maxOf(delay, 0))
            .put("${side}_signature_id", signatureOf(sc, guardianName))
    }

    /** Weekly classes from the first day of this month to the end of the next one; past ones are given, with class marks taken from the day's attendance. */
    private fun expandSchedule(s: JSONObject) {
        val sc = s.s("school_id"); val today = today(sc); val series = uuid()
        var day = today.withDayOfMonth(1); val end = YearMonth.from(today).plusMonths(1).atEndOfMonth()
        val weekdays = s.optJSONArray("weekdays").strs().map { it.toInt() }
        while (!day.isAfter(end)) {
            if (day.dayOfWeek.value in weekdays) {
                val e = addEvent(copy(s).put("id", uuid()).put("day", day.toString()).put("series_id", series))
                if (day.isBefore(today)) {
                    e.put("completed", true).put("actual_teacher_id", s.s("teacher_id")).put("completed_at", at(sc, day, s.s("end_time")))
                    active(sc).filter { it.s("group_id") == s.s("group_id") }.forEach { st ->
                        attendance.firstOrNull { it.s("student_id") == st.s("id") && it.s("date") == day.toString() }?.let { row ->
                            marks += obj("id" to uuid(), "event_id" to e.s("id"), "student_id" to st.s("id"), "status" to if (row.s("status") == "late") "present" else row.s("status"), "reason" to row.s("reason"), "revision" to 1)
                        }
                    }
                }
            }
            day = day.plusDays(1)
        }
    }

    fun addEvent(e: JSONObject): JSONObject {
        listOf("group_id", "teacher_id", "actual_teacher_id", "description", "series_id").forEach { if (!e.has(it) || e.isNull(it)) e.put(it, "") }
        if (e.s("tone").isBlank()) e.put("tone", "blue")
        e.put("cancelled", e.optBoolean("cancelled")).put("completed", e.optBoolean("completed")).put("revision", e.optInt("revision", 1))
        if (!e.has("created_at")) e.put("created_at", stamp())
        e.remove("weekdays"); e.remove("day_offset")
        events += e; return e
    }

    private fun expandCommunication(c: JSONObject) {
        val sc = c.s("school_id"); c.put("created_at", offsetAt(sc, c)); c.put("updated_at", c.s("created_at"))
        c.put("published_at", if (c.s("status") == "published") c.s("created_at") else JSONObject.NULL).put("revision", 1)
        c.optJSONArray("replies").objs().forEach { r -> replies += r.put("communication_id", c.s("id")).put("created_at", offsetAt(sc, r)) }
        c.optJSONArray("reads").objs().forEach { r -> reads["${c.s("id")}:${r.s("student_id")}"] = offsetAt(sc, r) }
        c.remove("replies"); c.remove("reads"); c.remove("day_offset"); c.remove("time")
        communications += c
    }

    private fun expandPayment(p: JSONObject) {
        val st = student(p.s("student_id"))!!; val sc = st.s("school_id")
        val month = YearMonth.from(today(sc)).plusMonths(p.optLong("month_offset")).toString()
        val charge = charges.first { it.s("student_id") == st.s("id") && it.s("period") == month }
        payments += obj("id" to p.s("id"), "school_id" to sc, "charge_id" to charge.s("id"), "student_id" to st.s("id"), "amount_cents" to p.optLong("amount_cents"),
            "method" to p.s("method"), "reference" to p.s("reference"), "request_id" to uuid(), "received_at" to offsetAt(sc, p), "recorded_by" to p.s("author_id"))
    }

    /** The month's tuition charge of every active student that has none yet, from the settings' amount (or the academy enrollment's). */
    fun generate(schoolId: String, month: YearMonth, by: String): List<JSONObject> {
        val s = settings(schoolId)
        return active(schoolId).filter { st -> charges.none { it.s("student_id") == st.s("id") && it.s("period") == month.toString() } }.map { st ->
            val enrollment = enrollments.firstOrNull { it.s("student_id") == st.s("id") && it.optBoolean("active", true) && it.has("monthly_cents") }
            val due = (enrollment?.optInt("due_day") ?: s.optInt("due_day")).coerceIn(1, month.lengthOfMonth())
            obj("id" to uuid(), "school_id" to schoolId, "student_id" to st.s("id"), "period" to month.toString(), "kind" to "Colegiatura",
                "concept" to "Colegiatura", "amount_cents" to (enrollment?.optLong("monthly_cents") ?: s.optLong("monthly_cents")),
                "due_on" to month.atDay(due).toString(), "created_at" to stamp(), "created_by" to by).also { charges += it }
        }
    }

    fun schoolView(sc: JSONObject) = obj("id" to sc.s("id"), "name" to sc.s("name"), "display_name" to sc.s("display_name"), "slug" to sc.s("slug"),
        "website" to sc.s("website"), "logo_url" to "$base/v1/brand/${sc.s("id")}", "time_zone" to sc.s("time_zone"))

    fun userView(u: JSONObject) = obj("id" to u.s("id"), "display_name" to u.s("display_name"), "username" to u.s("username"), "email" to u.s("email"),
        "photo_id" to u.s("photo_id"), "pending_email" to u.opt("pending_email"), "has_password" to !u.isNull("password"))

    fun fileView(f: JSONObject) = obj("id" to f.s("id"), "original_name" to f.s("original_name"), "mime_type" to f.s("mime_type"), "size" to f.optInt("size"),
        "purpose" to f.s("purpose"), "owner_type" to f.s("owner_type"), "owner_id" to f.s("owner_id"), "url" to f.s("url"), "created_at" to f.s("created_at"))

    fun filesOf(type: String, id: String, purpose: String? = null) = files.filter { it.s("owner_type") == type && it.s("owner_id") == id && (purpose == null || it.s("purpose") == purpose) }.map(::fileView)

    fun studentView(st: JSONObject, full: Boolean = false): JSONObject {
        val o = copy(st); val g = group(st.s("group_id"))
        o.put("group_name", g?.s("name") ?: JSONObject.NULL).put("photo_id", st.s("photo_id")).put("active", st.optBoolean("active", true))
        o.remove("guardian_ids"); o.remove("relatives")
        if (!full) return o
        val mine = st.optJSONArray("guardian_ids").strs()
        o.put("guardians", mine.mapNotNull(::guardian).map(::copy).arr())
        o.put("emergency_contact", st.optJSONObject("emergency_contact") ?: obj("name" to "", "phone" to "", "relationship" to ""))
        val siblings = students.filter { it !== st && it.optJSONArray("guardian_ids").strs().any(mine::contains) }.map { obj("id" to it.s("id"), "full_name" to it.s("full_name"), "relationship" to "sibling") }
        val named = st.optJSONArray("relatives").objs().mapNotNull { r -> student(r.s("student_id"))?.let { obj("id" to it.s("id"), "full_name" to it.s("full_name"), "relationship" to r.s("relationship")) } }
        o.put("relatives", (siblings + named).distinctBy { it.s("id") }.arr())
        o.put("files", filesOf("student", st.s("id"), "document").arr())
        return o
    }

    fun groupView(g: JSONObject): JSONObject {
        val t = employee(g.s("teacher_id")); val c = courses.firstOrNull { it.s("id") == g.s("course_id") }
        return copy(g).put("teacher_name", t?.s("full_name") ?: "").put("teacher_photo_id", t?.s("photo_id") ?: "").put("course_name", c?.s("name") ?: "")
            .put("active", g.optBoolean("active", true)).put("students", active(g.s("school_id")).count { it.s("group_id") == g.s("id") })
    }

    fun noteView(n: JSONObject): JSONObject {
        val st = student(n.s("student_id"))
        val first = n.s("body").lineSequence().first()
        return copy(n).put("student_name", st?.s("full_name")).put("full_name", st?.s("full_name")).put("author_name", name(n.s("author_id")))
            .put("type", if (n.s("revision_of").isNotBlank()) "corrección" else if (n.optBoolean("important")) "atención" else "observación")
            .put("summary", if (first.length > 80) first.take(77) + "…" else first).put("revision_of", n.s("revision_of"))
            .put("superseded", notes.any { it.s("revision_of") == n.s("id") }).put("files", filesOf("note", n.s("id")).arr())
    }

    fun attendanceView(a: JSONObject): JSONObject {
        val st = student(a.s("student_id"))!!
        val o = copy(a).put("full_name", st.s("full_name")).put("student_name", st.s("full_name")).put("group_name", group(st.s("group_id"))?.s("name") ?: JSONObject.NULL).put("photo_id", st.s("photo_id")).put("note", a.s("reason"))
        listOf("entry", "exit").forEach { side -> if (!a.has("${side}_at")) o.put("${side}_at", JSONObject.NULL).put("${side}_guardian_name", "").put("${side}_late", false).put("${side}_delay_minutes", 0).put("${side}_signature_id", "") }
        return o
    }

    fun eventView(e: JSONObject): JSONObject {
        val t = employee(e.s("teacher_id")); val a = employee(e.s("actual_teacher_id"))
        return copy(e).put("date", e.s("day")).put("group_name", group(e.s("group_id"))?.s("name") ?: JSONObject.NULL)
            .put("teacher_name", t?.s("full_name") ?: "").put("teacher_photo_id", t?.s("photo_id") ?: "")
            .put("actual_teacher_name", a?.s("full_name") ?: "").put("actual_teacher_photo_id", a?.s("photo_id") ?: "")
    }

    fun chargeView(c: JSONObject, today: LocalDate): JSONObject {
        val st = student(c.s("student_id"))
        val paid = payments.filter { it.s("charge_id") == c.s("id") && it.isNull("voided_at") }.sumOf { it.optLong("amount_cents") }
        val balance = maxOf(c.optLong("amount_cents") - paid, 0)
        val status = if (balance == 0L) "paid" else if (LocalDate.parse(c.s("due_on")).isBefore(today)) "overdue" else "current"
        return copy(c).put("charge_id", c.s("id")).put("full_name", st?.s("full_name")).put("group_name", st?.let { group(it.s("group_id"))?.s("name") })
            .put("month", c.s("period")).put("title", c.s("concept")).put("due_date", c.s("due_on")).put("paid_cents", paid)
            .put("balance_cents", balance).put("balance", balance).put("status", status).put("overdue_cents", if (status == "overdue") balance else 0)
    }

    fun paymentView(p: JSONObject): JSONObject {
        val c = charges.firstOrNull { it.s("id") == p.s("charge_id") }; val st = student(p.s("student_id"))
        return copy(p).put("full_name", st?.s("full_name")).put("concept", c?.s("concept") ?: "Pago").put("period", c?.s("period") ?: "")
            .put("amount", money(p.optLong("amount_cents"))).put("provider_reference", p.s("reference")).put("recorded_at", p.s("received_at"))
            .put("paid_on", Instant.parse(p.s("received_at")).atZone(zone(p.s("school_id"))).toLocalDate().toString())
            .put("verification_status", "verified").put("voided_at", p.opt("voided_at") ?: JSONObject.NULL).put("void_reason", p.s("void_reason"))
    }

    fun changeView(c: JSONObject): JSONObject {
        val reviewed = c.s("status") != "pending"
        return copy(c).put("full_name", student(c.s("student_id"))?.s("full_name")).put("author_name", name(c.s("author_id")))
            .put("review_reason", c.s("review_reason")).put("reviewed_at", c.opt("reviewed_at") ?: JSONObject.NULL)
            .put("action", when (c.s("status")) { "approved" -> "Corrección aprobada"; "rejected" -> "Corrección rechazada"; else -> "Solicitud de corrección" })
            .put("actor_name", name(if (reviewed) c.s("reviewer_id") else c.s("author_id"))).put("occurred_at", if (reviewed) c.s("reviewed_at") else c.s("created_at"))
            .put("detail_text", "${c.s("field_name")}: ${c.opt("proposed_value")} · ${c.s("reason")}")
    }

    /** One entry of a student's change log (record created, edited, photo…). */
    fun logChange(studentId: String, actorId: String, action: String, detail: String) {
        log += obj("id" to uuid(), "student_id" to studentId, "action" to action, "actor_name" to name(actorId), "occurred_at" to stamp(), "detail_text" to detail,
            "status" to "applied", "full_name" to student(studentId)?.s("full_name"), "field_name" to "", "proposed_value" to JSONObject.NULL, "reason" to "", "created_at" to stamp())
    }

    /** A one-time 64-hex token; the link is what the user would receive by e-mail. */
    fun issueMagic(userId: String, purpose: String, email: String): String {
        val token = (1..2).joinToString("") { UUID.randomUUID().toString().replace("-", "") }
        magic[token] = obj("user_id" to userId, "purpose" to purpose, "email" to email, "expires_at" to Instant.now().plus(30, ChronoUnit.MINUTES).toString())
        issue("https://campus-service.example/auth/magic?token=$token")
        return token
    }

    fun session(userId: String, canReset: Boolean): String {
        val token = (1..2).joinToString("") { UUID.randomUUID().toString().replace("-", "") }.take(48)
        sessions[token] = obj("user_id" to userId, "can_reset_password" to canReset)
        return token
    }
}
