/*
 * Holds one route stop's data; display titles fall back from the language title to label, then to
 * point when label is empty.
 */
package eu.lanlevik.monolith

/** One stop of the route. */
data class Stop(
    val id: String,
    val point: String,
    val label: String,
    val dwellS: Int,
    val media: String?,
    val texts: Map<String, String>,
    val clips: Map<String, String>,
    // Titles by language; titleIn falls back to title.
    val titles: Map<String, String> = emptyMap(),
) {
    val title get() = if (label.isEmpty()) point else label
    fun titleIn(lang: String) = titles[lang] ?: title
}
