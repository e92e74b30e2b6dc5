/*
 * One stop of a tour, with its per-language audio clips.
 */
package eu.lanlevik.monolith

class TourStop(
    val index: Int,
    val point: String,
    val label: String,
    val announcement: String,
    /** Per-language audio clips. */
    val clips: List<TourClip>,
)
