package yo.lib.mp.model

import rs.core.event.Signal

/** Remote parameters. No remote service is reachable, so it serves these local defaults. */
class RemoteConfig {
    val onChange = Signal()
    private val values = mapOf(
        "month_sku" to "unlimited_monthly",
        "year_sku" to "unlimited_yearly",
        "sale_year_sku" to "yearly_40_off",
        "warn_firebase_distribution" to "false",
        "warn_firebase_distribution_ru" to "false",
        "foreca_radar_enabled" to "false",
        "show_radar_button" to "false",
        "psi_display_timeout_sec" to "3600",
        "psi_buy_unlimited_timeout_sec" to "86400",
        "weather_download_on_user_entrance_timeout_ms_current" to "600000",
        "weather_download_on_user_entrance_timeout_ms_forecast" to "3600000"
    )

    /** null when unset. */
    fun getString(key: String): String? = values[key]

    /**
     * Only the exact text "true" counts; an unset key is false.
     */
    fun getBoolean(key: String) = values[key] == "true"

    /**
     * An unset or non-numeric value gives 0.
     */
    fun getLongParameter(key: String) = values[key]?.toLongOrNull() ?: 0L

    /** How old the weather of [kind] ("current" or "forecast") may be when the user enters; -1 = never reload. */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(kind: String) =
        values["weather_download_on_user_entrance_timeout_ms_$kind"]?.toLongOrNull() ?: -1L
}
