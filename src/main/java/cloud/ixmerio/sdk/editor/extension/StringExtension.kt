/*
 * Parses JSON strings, either with Gson into a typed value or with org.json into a map. On bad
 * input they return null or an empty map instead of throwing.
 */
package cloud.ixmerio.sdk.editor.extension

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import org.json.JSONObject

/**
 * Because T is reified, the TypeToken subclass keeps full generic types such as List<Foo>.
 */
inline fun <reified T : Any> String.fromJson(): T? {
    return try {
        GsonBuilder().serializeNulls().create().fromJson<T>(this,
            object : TypeToken<T>() {}.type
        )
    } catch (ex: Exception) {
        null
    }
}

fun String?.toMap(): Map<String, Any> {
    return try {
        this@toMap?.let { json ->
            val jsonObject = JSONObject(json)
            val map = mutableMapOf<String, Any>()
            // Only top-level keys are read, and nested objects stay JSONObject or JSONArray
            // values.
            jsonObject.keys().forEach { key ->
                map[key] = jsonObject.opt(key)
            }
            map
        } ?: mapOf()
    } catch (ex: Exception) {
        mapOf()
    }
}
