/*
 * Immutable value grouping a mode, languages, branding, a route with optional focus stop, texts,
 * and steps with before and after flags.
 */
package eu.lanlevik.monolith

data class HeadModel(
    val mode: HeadMode,
    val languages: List<String>,
    val words: HeadWords,
    val brandName: String,
    val logo: Media?,
    val tagline: Bilingual?,
    val route: List<HeadStop>,
    val focus: HeadStop?,
    val texts: List<HeadText>,
    val steps: List<HeadStep>,
    val stepsBefore: Boolean,
    val stepsAfter: Boolean,
)
