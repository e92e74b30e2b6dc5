package eu.lanlevik.monolith

/** Набор слов для табло. */
data class HeadWords(
    val welcome: Bilingual,
    val today: Bilingual,
    val next: Bilingual,
    val taste: Bilingual,
    val stop: String,
)
