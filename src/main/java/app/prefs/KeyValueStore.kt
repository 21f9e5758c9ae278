package app.prefs

interface KeyValueStore {
    fun remove(key: String)
    fun getBoolean(key: String, d: Boolean): Boolean
    fun getInt(key: String, d: Int): Int
    fun getLong(key: String, d: Long): Long
    fun getString(key: String, d: String?): String?
    fun getStringSet(key: String, defaultValue: Set<String>): Set<String>
    fun putBoolean(key: String, v: Boolean)
    fun putFloat(key: String, v: Float)
    fun putInt(key: String, v: Int)
    fun putLong(key: String, v: Long)
    fun putString(key: String, value: String)
    fun putStringSet(key: String, stringSet: Set<String>)
}
