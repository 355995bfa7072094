package com.belvirel.schools.data

import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

// Each helper has two forms, f(o, …) and o.f(…); the second takes its own JVM name.

/**
 * A missing key or a JSON null gives the fallback.
 */
fun string(o: JSONObject, key: String, fallback: String = ""): String = if (o.isNull(key)) fallback else o.optString(key, fallback)

@JvmName("stringOf")
fun JSONObject.string(key: String, fallback: String = ""): String = string(this, key, fallback)

fun number(o: JSONObject, key: String): Long = o.optLong(key)

@JvmName("numberOf")
fun JSONObject.number(key: String): Long = number(this, key)

/**
 * The object rows of a list answer: a plain array or an object holding them under "items".
 */
fun items(x: Any?): List<JSONObject> {
    val array = when (x) {
        is JSONArray -> x
        is JSONObject -> x.optJSONArray("items")
        else -> null
    } ?: return emptyList()
    return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}

@JvmName("itemsOf")
fun Any?.items(): List<JSONObject> = items(this)

fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

/**
 * Lower case without accents, so "José" and "jose" compare equal.
 */
fun searchKey(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()

@JvmName("searchKeyOf")
fun String.searchKey(): String = searchKey(this)
