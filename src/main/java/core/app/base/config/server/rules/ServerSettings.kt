package core.app.base.config.server.rules

import com.core.feature.config.remote.PreferencesProvider
import com.google.gson.Gson

/**
 * Server list rules from remote config ("buss"/"server_rules"); defaults when it has no value.
 * A country's rule is stored as JSON under its ISO code.
 */
object ServerSettings {

    /**
     * How many servers of a country the list shows (free / premium), how many it may recommend, and
     * its level.
     */
    data class Rule(
        val limit: Int, val premiumLimit: Int, val fallbackLimit: Int, val premiumFallbackLimit: Int, val level: Int
    )

    private val prefs get() = PreferencesProvider.getPreferences("buss", "server_rules")

    val premiumFirst: Boolean get() = prefs.getBoolean("premiumFirst", false)
    val primaryExtraGroups: Int get() = prefs.getInt("primaryExtraGroups", 2)
    val secondaryExtraGroups: Int get() = prefs.getInt("secondaryExtraGroups", 1)

    fun getRule(countryId: String): Rule =
        runCatching { Gson().fromJson(prefs.getString(countryId, null), Rule::class.java) }.getOrNull()
            ?: Rule(3, 2, 1, 1, 0)
}
