/*
 * Makes SharedPreferences keys into Kotlin property delegates. An implementing object supplies
 * getPrefs(), and each typed call builds a Pref that reads the key on every get and writes it on
 * every set, with no value cached in between.
 */
package app.pref

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A settings store over getPrefs(): each delegate reads and writes one key.
 */
interface PrefStore {
    fun getPrefs(): SharedPreferences

    /**
     * getString can return null, so the lambda falls back to the default and the property stays
     * non-null.
     */
    fun stringPref(key: String, default: String = ""): ReadWriteProperty<PrefStore, String> =
        Pref(key, default, { k, d -> getString(k, d) ?: d }, SharedPreferences.Editor::putString)

    fun longPref(key: String, default: Long): ReadWriteProperty<PrefStore, Long> =
        Pref(key, default, SharedPreferences::getLong, SharedPreferences.Editor::putLong)

    fun boolPref(key: String, default: Boolean): ReadWriteProperty<PrefStore, Boolean> =
        Pref(key, default, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)

    fun intPref(key: String, default: Int): ReadWriteProperty<PrefStore, Int> =
        Pref(key, default, SharedPreferences::getInt, SharedPreferences.Editor::putInt)

    /** An unset key reads as the empty set. */
    fun stringSetPref(key: String): ReadWriteProperty<PrefStore, Set<String>> =
        Pref(key, emptySet(), { k, d -> getStringSet(k, d)?.toSet() ?: d }, SharedPreferences.Editor::putStringSet)
}

private class Pref<T>(
    private val key: String,
    private val default: T,
    private val read: SharedPreferences.(String, T) -> T,
    private val write: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor,
) : ReadWriteProperty<PrefStore, T> {
    override fun getValue(thisRef: PrefStore, property: KProperty<*>): T = thisRef.getPrefs().read(key, default)

    override fun setValue(thisRef: PrefStore, property: KProperty<*>, value: T) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get right after a set sees the new value.
        thisRef.getPrefs().edit().write(key, value).apply()
    }
}
