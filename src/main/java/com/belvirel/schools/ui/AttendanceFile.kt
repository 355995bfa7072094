package com.belvirel.schools.ui

import com.belvirel.schools.MainActivity
import com.belvirel.schools.data.SchoolController
import com.belvirel.schools.data.string
import org.json.JSONObject

// Opens the image stored under [key] as "<label>.png", when an activity is available.
fun openAttendanceFile(
    activity: MainActivity?,
    c: SchoolController,
    a: JSONObject,
    key: String,
    label: String,
) {
    activity?.openFile(c.endpointFile(string(a, key)), "$label.png", "image/png")
}
