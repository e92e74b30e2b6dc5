package eu.lanlevik.monolith

/** Текст на одном языке. */
data class HeadText(val lang: String, val text: String)
