/*
 * Provides extension helpers for recursive JSON cleanup, pretty printing, package lookup across
 * API levels, a particle-type check and module name remapping. cleanArray and cleanObject call
 * each other, so cleanup reaches every nesting level. Children are cleaned first and then dropped
 * if they end up empty. The helpers share no state.
 */
package app.core.mapper

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

import model.ModuleInfo
import model.SdkInstance

import integration.ParticleType

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun <K, V> Map<K, V>.findEntry(filter: (Map.Entry<K, V>) -> Boolean): Map.Entry<K, V>? =
    entries.firstOrNull(filter)

/**
 * Returns a copy of the array without null values and without empty nested arrays or objects.
 */
@Throws(JSONException::class)
internal fun cleanArray(array: JSONArray): JSONArray {
    val result = JSONArray()
    for (i in 0 until array.length()) {
        // isNull is true for both Java null and JSONObject.NULL, so both are skipped and later
        // elements shift to lower indices.
        if (array.isNull(i)) continue
        when (val value = array.get(i)) {
            is JSONArray -> cleanArray(value).takeIf { it.length() > 0 }?.let { result.put(it) }
            is JSONObject -> cleanObject(value).takeIf { it.length() > 0 }?.let { result.put(it) }
            else -> result.put(array.get(i))
        }
    }
    return result
}

/**
 * Returns a copy of the object without null values and without empty nested arrays or objects.
 */
@Throws(JSONException::class)
internal fun cleanObject(jsonObject: JSONObject): JSONObject {
    val result = JSONObject()
    jsonObject.keys().forEach { key ->
        val rawValue = jsonObject.opt(key)
        // opt gives null when there is no value, and JSONObject.NULL is the JSON null sentinel, so
        // both are left out.
        if (rawValue == null || rawValue == JSONObject.NULL) return@forEach
        when (rawValue) {
            is JSONObject ->
                cleanObject(rawValue).takeIf { it.length() != 0 }?.let { result.put(key, it) }

            is JSONArray ->
                cleanArray(rawValue).takeIf { it.length() > 0 }?.let { result.put(key, it) }

            else -> result.put(key, rawValue)
        }
    }
    return result
}

fun JSONObject.toPrettyString(): String {
    // Indents each nesting level by four spaces.
    return this.toString(4)
}

@Throws(PackageManager.NameNotFoundException::class)
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }

fun SdkInstance.hasSegmentOrParticleType(): Boolean {
    // A null particle type gives false.
    return meta.particleType?.let {
        it == ParticleType.SEGMENT || it == ParticleType.M_PARTICLE
    } ?: false
}

/**
 * Uses the custom mapping when one exists, otherwise turns the dash-separated name into camel case.
 */
fun ModuleInfo.remapModuleName(
    customIntegratedModuleMapper: Map<String, String>
): ModuleInfo {
    val mapped = customIntegratedModuleMapper[moduleName]
    // A custom mapping replaces the name as given, with no camel casing.
    if (mapped != null) {
        return copy(moduleName = mapped)
    }
    // For example, "foo-bar-baz" becomes "fooBarBaz". The first segment is kept as it is, and
    // titlecasing follows the device's default locale.
    val camel = moduleName.split("-").mapIndexed { idx, part ->
        when (idx) {
            0 -> part
            else ->
                part.replaceFirstChar {
                    if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
                }
        }
    }.joinToString("")
    return copy(moduleName = camel)
}
