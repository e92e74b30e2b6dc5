package eu.lanlevik.monolith

/** One entry of the robot's event log. */
class TourEvent(
    val seq: Long,
    val type: String,
    val t: Double,
    val index: Int?,
    val announcement: String?,
    val clips: List<TourClip>,
    val skipped: Boolean,
)
