package utils

import org.json.JSONObject

/** The object's top-level keys and values. */
fun JSONObject.jsonToMap(): Map<String, Any?> = keys().asSequence().associateWith { opt(it) }
