package com.belvirel.schools.data

import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the school service. Paths such as /v1/me are appended to [base]; full http(s) URLs are
 * used as they are. Answers are a JSONObject or a JSONArray; an answer outside 2xx throws
 * ApiFailure with the service's "message".
 *
 * PATCH: Android's HttpURLConnection sends it as it is. The JVM's HttpURLConnection (tests under
 * Robolectric) refuses it, so there the request goes as POST with the header
 * X-HTTP-Method-Override naming the method, which the service honours.
 */
class SchoolApi(var token: String = "") {
    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): Any = withContext(Dispatchers.IO) {
        val connection = open(path, method)
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        parse(answer(connection))
    }

    suspend fun upload(path: String, bytes: ByteArray, name: String, mime: String, fields: Map<String, String> = emptyMap()): Any =
        multipart(path, bytes, name, mime, fields)

    /**
     * Sends the fields as form parts and the bytes as the part named "file".
     */
    suspend fun multipart(path: String, bytes: ByteArray, name: String, mime: String, fields: Map<String, String>, method: String = "POST"): Any = withContext(Dispatchers.IO) {
        val boundary = "schools-" + UUID.randomUUID()
        val connection = open(path, method)
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { out ->
            fields.forEach { (key, value) -> out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n".toByteArray()) }
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$name\"\r\nContent-Type: $mime\r\n\r\n".toByteArray())
            out.write(bytes)
            out.write("\r\n--$boundary--\r\n".toByteArray())
        }
        parse(answer(connection))
    }

    /**
     * A record without a photo: its fields as JSON, posted to records or put to records/{id}.
     */
    suspend fun saveRecord(prefix: String, type: String, old: JSONObject?, body: JSONObject): Any =
        request("${prefix}records${old?.let { "/" + it.string("id") }.orEmpty()}", if (old == null) "POST" else "PUT", JSONObject(body.toString()).put("category", type))

    /** The bytes of a file of the service, e.g. /v1/files/{id}. */
    suspend fun bytes(url: String): ByteArray = withContext(Dispatchers.IO) { answer(open(url, "GET")) }

    /** A school logo; the token is not sent with it. */
    suspend fun brand(url: String): ByteArray = withContext(Dispatchers.IO) { answer(open(url, "GET", false)) }

    private fun open(url: String, method: String, signed: Boolean = true): HttpURLConnection {
        val connection = URL(if (url.startsWith("http://") || url.startsWith("https://")) url else base.trimEnd('/') + url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
        } catch (_: ProtocolException) {
            connection.requestMethod = "POST"
            connection.setRequestProperty("X-HTTP-Method-Override", method)
        }
        connection.setRequestProperty("Accept", "application/json")
        if (signed && token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
        return connection
    }

    private fun answer(connection: HttpURLConnection): ByteArray {
        try {
            val status = connection.responseCode
            val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            if (status !in 200..299) {
                val text = runCatching { JSONObject(String(bytes)).optString("message") }.getOrNull()
                throw ApiFailure(status, text?.takeIf { it.isNotBlank() } ?: "El servicio no pudo atender la solicitud ($status)")
            }
            return bytes
        } finally {
            connection.disconnect()
        }
    }

    private fun parse(bytes: ByteArray): Any {
        val text = String(bytes).trim()
        return when {
            text.isEmpty() -> JSONObject()
            text.startsWith("[") -> JSONArray(text)
            else -> JSONObject(text)
        }
    }

    companion object {
        /** The service's address; the system property schools.service points it elsewhere (tests, the stand-in). */
        var base = System.getProperty("schools.service") ?: "https://campus-service.example"
    }
}
