package eu.lanlevik.monolith

/** Фраза: id, тексты и клипы. */
data class Phrase(
    val id: String,
    val texts: Map<String, String>,
    val clips: Map<String, String>,
)
