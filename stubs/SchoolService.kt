// Stands in for the school service (https://campus-service.example) that the app is a client of:
// a small HTTP/JSON server on 127.0.0.1 that keeps its data in memory (seeded from stubs/seed.json),
// checks what it is sent and computes every answer from that data. Only for tries and tests.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

internal class Upload(val name: String, val mime: String, val bytes: ByteArray)

internal class Blob(val mime: String, val bytes: ByteArray)

/** One request: its JSON body, or for multipart its text fields as strings and its "file" part. */
internal class Call(val method: String, val path: String, val query: Map<String, String>, val body: JSONObject, val upload: Upload?, val token: String)

/** The signed-in user as seen from one school. */
internal class Who(val user: JSONObject, val access: JSONObject, val school: JSONObject) {
    val id = user.s("id")
    val role = access.s("role")
    val admin = role in setOf("admin", "dev")
    val staff = role in setOf("staff", "admin", "dev")
    val learner = role in setOf("parent", "student")
}

class SchoolService(private val seed: File = File("stubs/seed.json")) {
    /** Every magic link issued (sign-in, invitation, e-mail confirmation), newest last. */
    val links: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private lateinit var server: HttpServer
    private lateinit var pool: ExecutorService
    internal lateinit var data: SchoolData
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): SchoolService {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        data = SchoolData(JSONObject(seed.readText()), base) { link -> links += link; println("Enlace mágico: $link") }
        pool = Executors.newCachedThreadPool { Thread(it, "school-service").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { exchange -> answer(exchange) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun answer(exchange: HttpExchange) {
        val json = "application/json; charset=utf-8"
        val (status, mime, bytes) = try {
            val call = read(exchange)
            when (val result = synchronized(data) { route(call) }) {
                is Blob -> Triple(200, result.mime, result.bytes)
                else -> Triple(200, json, result.toString().toByteArray())
            }
        } catch (failure: Fail) {
            Triple(failure.status, json, obj("message" to failure.message).toString().toByteArray())
        } catch (error: Exception) {
            Triple(500, json, obj("message" to "Error interno del servicio: ${error.message}").toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", mime)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun read(exchange: HttpExchange): Call {
        fun decode(text: String) = URLDecoder.decode(text, "UTF-8")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        val bytes = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        var upload: Upload? = null
        val body = when {
            type.startsWith("multipart/form-data") -> JSONObject().also { fields ->
                for ((headers, content) in parts(bytes, type.substringAfter("boundary=").substringBefore(';').trim('"', ' '))) {
                    val name = Regex("(?<![a-z])name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
                    val file = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                    if (file == null) fields.put(name, String(content, Charsets.UTF_8))
                    else upload = Upload(file, Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(headers)?.groupValues?.get(1)?.trim() ?: "application/octet-stream", content)
                }
            }
            bytes.isEmpty() -> JSONObject()
            else -> runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrElse { fail(422, "El cuerpo de la solicitud no es JSON válido") }
        }
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer").trim()
        // A JVM client cannot send PATCH: it posts and names the method in this header.
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override")?.takeIf { exchange.requestMethod == "POST" } ?: exchange.requestMethod
        return Call(method.uppercase(), exchange.requestURI.path.trimEnd('/'), query, body, upload, token)
    }

    /** The parts of a multipart body: each one's header text and its content. */
    private fun parts(bytes: ByteArray, boundary: String): List<Pair<String, ByteArray>> {
        val mark = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        fun find(from: Int): Int { outer@ for (i in from..bytes.size - mark.size) { for (j in mark.indices) if (bytes[i + j] != mark[j]) continue@outer; return i }; return -1 }
        val found = mutableListOf<Pair<String, ByteArray>>()
        var at = find(0)
        while (at >= 0) {
            val start = at + mark.size + 2
            val next = find(start)
            if (next < 0) break
            val part = bytes.copyOfRange(start, next - 2)
            val split = String(part, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
            if (split >= 0) found += String(part, 0, split, Charsets.UTF_8) to part.copyOfRange(split + 4, part.size)
            at = next
        }
        return found
    }

    private fun route(call: Call): Any {
        val d = data
        val path = call.path
        Regex("/v1/brand/([0-9a-f-]{36})").matchEntire(path)?.let { match ->
            val school = d.school(match.groupValues[1]) ?: fail(404, "No encontramos esta escuela")
            val tone = color(school.s("logo_color"))
            return Blob("image/png", png(128, 128) { x, y -> val dx = x - 64; val dy = y - 64; if (dx * dx + dy * dy < 1500) 0xFFFFFF else if (dx * dx + dy * dy < 2300) 0xF4D47A else tone })
        }
        when ("${call.method} $path") {
            "POST /v1/auth/login" -> return login(call.body)
            "POST /v1/auth/magic-link" -> {
                val identifier = call.body.s("identifier").trim().ifBlank { fail(422, "Escribe tu correo electrónico") }
                findUser(identifier)?.let { d.issueMagic(it.s("id"), "login", it.s("email")) }
                return obj("message" to "Si el correo está registrado, te enviamos un enlace para entrar.")
            }
            "POST /v1/auth/magic/consume" -> return consume(call.body)
        }
        val session = d.sessions[call.token] ?: fail(401, "Tu sesión terminó. Vuelve a entrar.")
        val user = d.user(session.s("user_id")) ?: fail(401, "Tu sesión terminó. Vuelve a entrar.")
        val granted = user.optJSONArray("access").objs().filter { it.s("status") != "retired" }
        when ("${call.method} $path") {
            "POST /v1/auth/logout" -> { d.sessions.remove(call.token); return obj("message" to "Sesión cerrada") }
            "GET /v1/me" -> return obj("user" to d.userView(user), "can_reset_password" to session.optBoolean("can_reset_password"))
            "PATCH /v1/me" -> return updateMe(user, session, call.body)
            "POST /v1/me/photo" -> {
                val up = call.upload?.takeIf { it.bytes.isNotEmpty() && it.mime.startsWith("image/") } ?: fail(422, "Elige una imagen para tu foto")
                val file = d.addFile(obj("id" to uuid(), "school_id" to "", "owner_type" to "user", "owner_id" to user.s("id"), "purpose" to "profile", "original_name" to up.name, "mime_type" to up.mime), up.bytes)
                user.put("photo_id", file.s("id"))
                return obj("user" to d.userView(user), "file" to d.fileView(file))
            }
            "GET /v1/me/schools" -> return obj("items" to granted.mapNotNull { a -> d.school(a.s("school_id"))?.let { d.schoolView(it).put("role", a.s("role")) } }.arr())
        }
        Regex("/v1/files/([0-9a-f-]{36})").matchEntire(path)?.takeIf { call.method == "GET" }?.let { match ->
            val file = d.file(match.groupValues[1]) ?: fail(404, "No encontramos este archivo")
            if (file.s("owner_id") != user.s("id") && granted.none { it.s("school_id") == file.s("school_id") }) fail(403, "No tienes acceso a este archivo")
            return Blob(file.s("mime_type"), d.blobs.getValue(file.s("id")))
        }
        val match = Regex("/v1/schools/([0-9a-f-]{36})/(.+)").matchEntire(path) ?: fail(404, "No encontramos esta ruta")
        val school = d.school(match.groupValues[1]) ?: fail(404, "No encontramos esta escuela")
        val access = granted.firstOrNull { it.s("school_id") == school.s("id") } ?: fail(403, "No tienes acceso a esta escuela")
        val ids = mutableListOf<String>()
        val key = match.groupValues[2].split('/').joinToString("/") { segment -> if (Regex("[0-9a-f-]{36}").matches(segment)) { ids += segment; "*" } else segment }
        return SchoolRoutes(d, Who(user, access, school), call, ids).route("${call.method} $key")
    }

    private fun findUser(identifier: String) = data.users.firstOrNull { it.s("email").equals(identifier, true) || it.s("username").equals(identifier, true) }

    private fun signedIn(user: JSONObject, canReset: Boolean) =
        obj("token" to data.session(user.s("id"), canReset), "user" to data.userView(user), "can_reset_password" to canReset)

    private fun login(body: JSONObject): JSONObject {
        val identifier = body.s("identifier").trim(); val password = body.s("password")
        if (identifier.isBlank() || password.isBlank()) fail(422, "Escribe tu correo y tu contraseña")
        val user = findUser(identifier)
        if (user == null || user.isNull("password") || user.s("password") != password) fail(401, "El correo o la contraseña no son correctos")
        return signedIn(user, false)
    }

    private fun consume(body: JSONObject): JSONObject {
        val token = body.s("token")
        val link = data.magic[token]?.takeIf { Instant.parse(it.s("expires_at")).isAfter(Instant.now()) } ?: fail(401, "El enlace ya no es válido. Pide uno nuevo.")
        val user = data.user(link.s("user_id"))!!
        if (link.s("purpose") == "email") {
            data.magic.remove(token)
            user.put("email", link.s("email")).put("pending_email", JSONObject.NULL)
            data.sessions.values.removeIf { it.s("user_id") == user.s("id") }
            return obj("requires_login" to true, "message" to "Confirmamos tu nuevo correo. Entra de nuevo con ${link.s("email")}.")
        }
        if (user.isNull("password")) {
            val password = body.s("password")
            if (password.isBlank()) fail(422, "Elige una contraseña para activar tu cuenta.")
            if (password.length < 12) fail(422, "La contraseña debe tener al menos 12 caracteres.")
            user.put("password", password)
            data.magic.remove(token)
            return signedIn(user, false)
        }
        data.magic.remove(token)
        return signedIn(user, true)
    }

    private fun updateMe(user: JSONObject, session: JSONObject, body: JSONObject): JSONObject {
        val d = data
        val current = body.s("current_password")
        fun checkCurrent(what: String) {
            if (user.isNull("password") || session.optBoolean("can_reset_password") || current == user.s("password")) return
            fail(422, if (current.isBlank()) "Escribe tu contraseña actual para $what" else "La contraseña actual no es correcta")
        }
        val name = body.s("display_name").trim(); val username = body.s("username").trim(); val email = body.s("email").trim(); val password = body.s("password")
        if (body.has("display_name") && name.isBlank()) fail(422, "Escribe tu nombre")
        if (body.has("username") && !Regex("[A-Za-z0-9._-]{3,40}").matches(username)) fail(422, "El usuario lleva de 3 a 40 letras, números, puntos o guiones")
        if (body.has("username") && d.users.any { it !== user && it.s("username").equals(username, true) }) fail(422, "Ese nombre de usuario ya está en uso")
        val newEmail = body.has("email") && !email.equals(user.s("email"), true)
        if (newEmail && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(422, "Escribe un correo válido")
        if (newEmail && d.users.any { it !== user && it.s("email").equals(email, true) }) fail(422, "Ese correo ya está registrado")
        if (newEmail) checkCurrent("cambiar el correo")
        if (body.has("password") && password.length < 12) fail(422, "La contraseña debe tener al menos 12 caracteres")
        if (body.has("password")) checkCurrent("cambiar la contraseña")
        val out = JSONObject()
        if (body.has("display_name")) user.put("display_name", name)
        if (body.has("username")) user.put("username", username)
        if (newEmail) { user.put("pending_email", email); d.issueMagic(user.s("id"), "email", email); out.put("email_pending", true) }
        if (body.has("password")) {
            user.put("password", password)
            d.sessions.values.removeIf { it.s("user_id") == user.s("id") }
            out.put("token", d.session(user.s("id"), false))
        }
        return out.put("user", d.userView(user))
    }
}

/** Starts the stand-in on the port given as the first argument (0 or none: any free port) and prints its base address. */
fun main(args: Array<String>) {
    val service = SchoolService(File(args.getOrNull(1) ?: "stubs/seed.json")).start(args.getOrNull(0)?.toInt() ?: 0)
    println("Servicio escolar de prueba en ${service.base}")
}
