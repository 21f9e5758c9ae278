/*
 * Declares a typed key-value store. Each getter returns the given default when its key is absent,
 * and each setter writes a single key. Floats can be written but have no getter in this interface.
 */
package app.prefs

interface KeyValueStore {
    fun remove(key: String)
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getInt(key: String, defaultValue: Int): Int
    fun getLong(key: String, defaultValue: Long): Long
    fun getString(key: String, defaultValue: String?): String?
    fun getStringSet(key: String, defaultValue: Set<String>): Set<String>
    fun putBoolean(key: String, value: Boolean)
    fun putFloat(key: String, value: Float)
    fun putInt(key: String, value: Int)
    fun putLong(key: String, value: Long)
    fun putString(key: String, value: String)
    fun putStringSet(key: String, stringSet: Set<String>)
}
