package com.belvirel.schools.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import org.json.JSONObject

class SchoolController(application: Application) : AndroidViewModel(application) {
    val api = SchoolApi()

    private suspend fun loadTuition() {
        tuition = items(api.request("${prefix}tuition?month=$selectedMonth"))
        payments = items(api.request("${prefix}payments"))
    }

    fun mutation(path: String, method: String = "POST", body: JSONObject, onSuccess: () -> Unit = {}) = perform(true) {
        // If this request throws, the message, the callback and the refresh below are all skipped.
        api.request("$prefix$path", method, body)
        message = "Cambios guardados"
        onSuccess()
        // Refresh whatever the current page shows after the change
        when (page) {
            Page.STUDENT -> detail?.let { loadStudent(string(it, "id")) }
            Page.CHANGES -> changes = items(api.request("${prefix}changes"))
            Page.GROUP, Page.GROUPS -> {
                groups = items(api.request("${prefix}groups"))
                // Match the previous selection by id in the fresh list so it points at the
                // reloaded object. It becomes null if that group no longer exists.
                selectedGroup = groups.firstOrNull { string(it, "id") == selectedGroup?.let { group -> string(group, "id") } }
                students = items(api.request("${prefix}students"))
            }
            Page.TUITION -> loadTuition()
            Page.ACTIVITY -> activity = items(api.request("${prefix}activity"))
            Page.USERS -> users = items(api.request("${prefix}users"))
            Page.STAFF -> employees = items(api.request("${prefix}employees"))
            // Copies bootstrap into a new object and replaces it, rather than changing the current
            // instance in place.
            Page.SETTINGS -> bootstrap = JSONObject(bootstrap.toString()).put("settings", api.request("${prefix}settings"))
            else -> reloadHome()
        }
    }

    fun saveProfile(body: JSONObject, onSuccess: () -> Unit = {}) = perform(true) {
        val result = api.request("/v1/me", "PATCH", body) as JSONObject
        // Only a response carrying a token replaces the stored session.
        if (result.has("token")) {
            api.token = string(result, "token")
            vault.save(api.token)
            canResetPassword = false
        }
        user = result.getJSONObject("user")
        message = if (result.optBoolean("email_pending")) "Confirma el nuevo correo desde el enlace que recibirás" else "Tu perfil se actualizó"
        onSuccess()
    }

    fun uploadPhoto(bytes: ByteArray) = perform(true) {
        api.upload("/v1/me/photo", bytes, "profile.jpg", "image/jpeg")
        // The upload result is ignored; the user is re-read from the server.
        val me = api.request("/v1/me") as JSONObject
        user = me.getJSONObject("user")
        message = "Foto actualizada"
    }
}
