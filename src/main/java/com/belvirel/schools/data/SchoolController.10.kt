package com.belvirel.schools.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.net.URLEncoder
import org.json.JSONObject

class SchoolController(application: Application) : AndroidViewModel(application) {
    val learning = LearningState()
    var api: SchoolApi
        private set

    private suspend fun loadCommunications() {
        learningRoster()
        val query = URLEncoder.encode(learning.query, "UTF-8")
        val child = if (learning.studentId.isBlank()) "" else "&student_id=${learning.studentId}"
        val result = api.request("${prefix}communications?q=$query&offset=${learning.messageOffset}$child") as JSONObject
        learning.messages = items(result)
        learning.messageTotal = result.optInt("total")
    }

    fun searchCommunications(value: String) {
        if (!canNavigate()) return
        learning.query = value
        // A new search starts again from the first page.
        learning.messageOffset = 0
        refresh()
    }

    fun messagePage(delta: Int) {
        if (!canNavigate()) return
        // Never below zero: offset 10 with delta -20 gives 0. There is no upper bound.
        learning.messageOffset = (learning.messageOffset + delta).coerceAtLeast(0)
        refresh()
    }

    fun openCommunication(value: JSONObject) {
        if (!canNavigate()) return
        learning.message = value
        // Drafts open without a student filter; other communications open the thread of the
        // currently selected student.
        learning.threadStudentId = if (value.string("status") == "draft") "" else learning.studentId
        page = Page.COMMUNICATION
        perform { loadCommunication() }
    }

    private suspend fun loadCommunication() {
        val id = learning.message?.string("id") ?: return
        val thread = if (learning.threadStudentId.isBlank()) "" else "?student_id=${learning.threadStudentId}"
        val full = api.request("${prefix}communications/$id$thread") as JSONObject
        learning.message = full
        // The server's selected student replaces the local choice, so later reloads and the read
        // mark use it.
        learning.threadStudentId = full.string("selected_student_id")
        // Only learners mark as read, and only when a student is selected.
        if (isLearner && learning.threadStudentId.isNotBlank()) {
            api.request("${prefix}communications/$id/read", "POST", json(
                "student_id" to learning.threadStudentId
            ))
        }
    }

    fun communicationThread(child: String) {
        if (!canNavigate()) return
        learning.threadStudentId = child
        perform { loadCommunication() }
    }

    // Updates the open communication when the ids match, otherwise creates a new one.
    fun saveCommunication(body: JSONObject, onSuccess: () -> Unit) = perform(true) {
        val current = learning.message?.takeIf { it.string("id") == body.string("id") }
        // Copied through its JSON text so removing the id and adding a revision leave the caller's
        // object unchanged.
        val payload = JSONObject(body.toString())
        if (current != null) {
            payload.remove("id")
            // A caller-supplied revision wins; otherwise the open one is sent, or 0 when it has
            // none.
            if (!payload.has("revision")) payload.put("revision", current.optInt("revision"))
        }
        val path = if (current == null) "${prefix}communications" else
            "${prefix}communications/${current.string("id")}"
        val method = if (current == null) "POST" else "PATCH"
        learning.message = api.request(path, method, payload) as JSONObject
        // Cleared so a later reload requests the thread without a student filter.
        learning.threadStudentId = ""
        page = Page.COMMUNICATION
        message = "Borrador guardado"
        onSuccess()
    }

    fun publishCommunication() = perform(true) {
        val current = learning.message ?: return@perform
        learning.message = api.request("${prefix}communications/${current.string("id")}/publish", "POST", json()) as JSONObject
        learning.threadStudentId = ""
        loadCommunication()
        message = "Comunicado publicado"
    }

    fun toggleCommunicationReplies() = perform(true) {
        val current = learning.message ?: return@perform
        learning.message = api.request("${prefix}communications/${current.string("id")}", "PATCH", json(
            "revision" to current.optInt("revision"),
            "allow_replies" to !current.optBoolean("allow_replies")
        )) as JSONObject
        loadCommunication()
        message = "Permiso de respuestas actualizado"
    }

}
