/*
 * Implements KeyValueStore over Android SharedPreferences. When prefs is null, every read returns
 * its default and every write or removal does nothing. Each write opens its own editor and
 * finishes with apply, so the change is visible in memory at once and written to disk in the
 * background. Several puts are therefore not grouped into one edit.
 */
package app.prefs

import android.content.SharedPreferences

class SharedPreferencesStore(private val prefs: SharedPreferences?) : KeyValueStore {
    override fun remove(key: String) {
        prefs?.edit()?.remove(key)?.apply()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return prefs?.getBoolean(key, defaultValue) ?: defaultValue
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return prefs?.getInt(key, defaultValue) ?: defaultValue
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return prefs?.getLong(key, defaultValue) ?: defaultValue
    }

    override fun getString(key: String, defaultValue: String?): String? {
        // With prefs present, getString already falls back to defaultValue, so the elvis matters
        // mainly when prefs is null; a null default can still be returned.
        return prefs?.getString(key, defaultValue) ?: defaultValue
    }

    override fun getStringSet(key: String, defaultValue: Set<String>): Set<String> {
        return prefs?.getStringSet(key, defaultValue) ?: defaultValue
    }

    override fun putBoolean(key: String, value: Boolean) {
        prefs?.edit()
            ?.putBoolean(key, value)
            ?.apply()
    }

    override fun putFloat(key: String, value: Float) {
        prefs?.edit()
            ?.putFloat(key, value)
            ?.apply()
    }

    override fun putInt(key: String, value: Int) {
        prefs?.edit()
            ?.putInt(key, value)
            ?.apply()
    }

    override fun putLong(key: String, value: Long) {
        prefs?.edit()
            ?.putLong(key, value)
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
