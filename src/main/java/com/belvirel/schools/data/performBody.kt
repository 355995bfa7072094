/*
 * Runs the block and, only while the generation still equals expectedGeneration, clears state on
 * 401, leaves the school on 403, keeps the error text and resets busy flags.
 */
package com.belvirel.schools.data

suspend fun SchoolController.performBody(block: suspend () -> Unit, expectedGeneration: Int) {
    try {
        block()
    } catch (e: Exception) {
        if (expectedGeneration == generation) {
            if (e is ApiFailure && e.status == 401) {
                clear(); page = Page.LOGIN
            } else if (e is ApiFailure && e.status == 403 && school != null) {
                clearSchool(); schools = emptyList(); page = Page.SCHOOLS
            }
            error = e.message ?: "No se pudo completar la operación"
        }
    } finally {
        if (expectedGeneration == generation) {
            busy = false; writing = false
            // A pending notification is delivered only once a user exists; otherwise it stays
            // queued.
            pendingNotification?.takeIf { user != null }?.let { data ->
                pendingNotification = null
                notification(data.first, data.second, data.third)
            }
        }
    }
}
