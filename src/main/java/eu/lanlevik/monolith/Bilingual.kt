package eu.lanlevik.monolith

/**
 * A line of text with an optional second version.
 */
data class Bilingual(val main: String, val second: String?)
