package features

/** Product feature switches; all on. */
object Features {
    /**
     * A const, inlined where it is used; the functions below are ordinary calls.
     */
    const val BILLING_ENABLED = true

    fun isAlertsEnabled() = true
    fun isRadarEnabled() = true
    fun isReportWeatherEnabled() = true
    fun isEditingEnabled() = true
}
