package warnings

import alerts.AlertLevels

/** The weather alerts of a location, from a provider, with an icon id. */
class AlertReport(private val items: List<AlertItem>, private val provider: Ref? = null, private val icon: Ref? = null) {
    /**
     * A provider or icon is referred to by id only.
     */
    class Ref(private val id: String) {
        fun getId() = id
    }

    fun getItems() = items

    fun getProvider() = provider

    fun getIcon() = icon

    /** The highest item level, null without items. */
    fun getMaxLevel(): String? = items.map { it.level }.maxWithOrNull { a, b -> AlertLevels.compare(a, b) }
}

/**
 * The level is compared through AlertLevels, never as a plain string.
 */
class AlertItem(private val id: String, val level: String) {
    fun getId() = id
}
