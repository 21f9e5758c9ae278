package app.prefs

import android.content.SharedPreferences

/**
 * Every read and write tolerates null preferences: reads fall back to the given default and writes
 * are silently dropped.
 */
class SharedPreferencesStore(private val prefs: SharedPreferences?) : KeyValueStore {
    override fun remove(key: String) {
        // apply() commits asynchronously, so a read right after may race a write from another
        // process, but not within this one.
        prefs?.edit()?.remove(key)?.apply()
    }

    override fun getBoolean(key: String, d: Boolean): Boolean {
        return prefs?.getBoolean(key, d) ?: d
    }

    override fun getInt(key: String, d: Int): Int {
        return prefs?.getInt(key, d) ?: d
    }

    override fun getLong(key: String, d: Long): Long {
        return prefs?.getLong(key, d) ?: d
    }

    override fun getString(key: String, d: String?): String? {
        return prefs?.getString(key, d) ?: d
    }

    override fun getStringSet(key: String, defaultValue: Set<String>): Set<String> {
        // The returned set must not be modified; SharedPreferences does not guarantee a copy.
        return prefs?.getStringSet(key, defaultValue) ?: defaultValue
    }

    override fun putBoolean(key: String, v: Boolean) {
        prefs?.edit()
            ?.putBoolean(key, v)
            ?.apply()
    }

    override fun putFloat(key: String, v: Float) {
        prefs?.edit()
            ?.putFloat(key, v)
            ?.apply()
    }

    override fun putInt(key: String, v: Int) {
        prefs?.edit()
            ?.putInt(key, v)
            ?.apply()
    }

    override fun putLong(key: String, v: Long) {
        prefs?.edit()
            ?.putLong(key, v)
            ?.apply()
    }

    override fun putString(key: String, value: String) {
        prefs?.edit()
            ?.putString(key, value)
            ?.apply()
    }

    override fun putStringSet(key: String, stringSet: Set<String>) {
        prefs?.edit()
            ?.putStringSet(key, stringSet)
            ?.apply()
    }

}
