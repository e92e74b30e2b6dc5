package eu.lanlevik.monolith

/**
 * A route: the scene it belongs to, its task mode, loop settings, minimum
 * battery, stops and phrases.
 */
data class Route(
    val scene: String,
    val taskMode: String,
    val pauseBetweenLoopsS: Int,
    val maxLoops: Int,
    val minBattery: Int,
    val stops: List<Stop>,
    val phrases: List<Phrase> = emptyList(),
    val phraseGapS: Int = PhrasePlan.DEFAULT_GAP_S,
)
