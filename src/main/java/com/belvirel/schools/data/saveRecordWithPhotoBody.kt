/*
 * Creates (POST) or updates (PATCH) a student record, or an employee record for any other type,
 * passes the saved JSON to onMetadata, then uploads the optional photo under that record's id. It
 * then reloads the matching list, zeroes rosterAt and teachersAt and invalidates the calendar.
 */
package com.belvirel.schools.data

import org.json.JSONObject

suspend fun SchoolController.saveRecordWithPhotoBody(
    type: String,
    old: JSONObject?,
    body: JSONObject,
    onMetadata: (JSONObject) -> Unit,
    photo: ByteArray?,
    onSuccess: () -> Unit
) {
    val path = if (type == "student") "students" else "employees"
    // Updates send the old revision, or 0 if it has none.
    old?.let { body.put("revision", it.optInt("revision")) }
    val saved = api.request(
        prefix + path + (old?.let { "/" + it.string("id") } ?: ""),
        if (old == null) "POST" else "PATCH",
        body
    ) as JSONObject
    onMetadata(saved)
    try {
        if (photo != null) {
            api.upload(
                prefix + "files",
                photo,
                "foto.jpg",
                "image/jpeg",
                mapOf("owner_type" to type, "owner_id" to saved.string("id"), "purpose" to "photo")
            )
        }
    } catch (e: Exception) {
        // The record is already stored here, so the error says only the photo failed.
        throw IllegalStateException("Expediente guardado. La foto no se pudo subir; puedes reintentar aquí.", e)
    }
    if (type != "student") employees = items(api.request(prefix + "employees"))
    else {
        students = items(api.request(prefix + "students"))
        if (page == Page.STUDENT) loadStudent(saved.string("id"))
    }
    rosterAt = 0L; teachersAt = 0L; invalidateCalendar()
    message = if (photo == null) "Expediente guardado" else "Expediente y foto guardados"
    onSuccess()
}
