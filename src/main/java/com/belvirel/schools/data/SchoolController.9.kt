package com.belvirel.schools.data

import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

class SchoolController : AndroidViewModel {
    val learning = LearningState()
    lateinit var api: SchoolApi
        private set

    fun openEvent(value: JSONObject) {
        if (!canNavigate()) return
        // The passed event is shown at once and replaced by the full record when the request
        // returns.
        learning.event = value
        setPage(Page.EVENT)
        perform {
            loadCalendarOptions()
            learning.event = api.request("${prefix}calendar/${value.string("id")}") as JSONObject
            // Keeps the first 10 characters, the date part of a value shaped like
            // YYYY-MM-DDThh:mm.
            learning.day = learning.event!!.string("day").take(10)
        }
    }

    internal suspend fun loadEvent() {
        loadCalendarOptions()
        // Calendar options are loaded even when no event is open.
        val current = learning.event ?: return
        learning.event = api.request("${prefix}calendar/${current.string("id")}") as JSONObject
    }

    fun saveEvent(body: JSONObject, onSuccess: () -> Unit) {
        perform(true) {
            // The open event is only edited when the body refers to it; otherwise a new one is created.
            val current = learning.event?.takeIf { body.optString("id") == it.string("id") }
            // Copied so that removing the id leaves the caller's body unchanged; for an edit the
            // id travels in the URL instead.
            val payload = JSONObject(body.toString())
            if (current != null) {
                payload.remove("id")
                // A revision given in the body wins; otherwise the open event's revision is sent,
                // 0 when it has none.
                if (!payload.has("revision")) payload.put("revision", current.optInt("revision"))
            }
            invalidateCalendar()
            learning.event = api.request(
                "${prefix}calendar${current?.let { "/${it.string("id")}" }.orEmpty()}",
                if (current == null) "POST" else "PATCH",
                payload,
            ) as JSONObject
            setPage(Page.EVENT); setMessage("Actividad guardada"); onSuccess()
        }
    }

    fun saveEventSeries(body: JSONObject, onSuccess: () -> Unit) {
        perform(true) {
            invalidateCalendar()
            val result = api.request("${prefix}calendar-series", "POST", body) as JSONObject
            // Only the first created session is opened; a result with no events fails with an
            // error.
            val first = result.optJSONArray("events")?.optJSONObject(0)
                ?: error("La serie no tiene sesiones")
            learning.event = api.request("${prefix}calendar/${first.string("id")}") as JSONObject
            learning.day = learning.event!!.string("day").take(10)
            setPage(Page.EVENT)
            setMessage("${result.optInt("created")} sesiones programadas")
            onSuccess()
        }
    }

    fun completeEvent(teacher: String, onSuccess: () -> Unit) {
        perform(true) {
            val current = learning.event ?: return@perform
            invalidateCalendar()
            learning.event = api.request(
                "${prefix}calendar/${current.string("id")}/complete",
                "POST",
                json("revision" to current.optInt("revision"), "actual_teacher_id" to teacher),
            ) as JSONObject
            setMessage("Clase impartida registrada"); onSuccess()
        }
    }

    fun cancelEvent() = perform(true) {
        val current = learning.event ?: return@perform
        invalidateCalendar()
        // Sends the negated flag, so calling this on a cancelled event restores it.
        learning.event = api.request(
            "${prefix}calendar/${current.string("id")}",
            "PATCH",
            json("revision" to current.optInt("revision"), "cancelled" to !current.optBoolean("cancelled")),
        ) as JSONObject
        setMessage("Actividad actualizada")
    }

}
