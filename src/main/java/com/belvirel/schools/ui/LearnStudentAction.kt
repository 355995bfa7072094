/*
 * Wraps a row as a no-argument callback that passes the row's "id" field to learningStudent on the
 * controller each time it is invoked.
 */
package com.belvirel.schools.ui

import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.string
import org.json.JSONObject

internal class LearnStudentAction(
    private val controller: SchoolController,
    private val row: JSONObject,
) : () -> Unit {
    override fun invoke() {
        controller.learningStudent(string(row, "id"))
    }
}
