package eu.lanlevik.monolith

/** Parsed `/tour/status` reply: state, stops and the event log. */
class TourStatus(
    val boot: String,
    val seq: Long,
    val running: Boolean,
    val state: String,
    val loop: Int,
    val stopsTotal: Int,
    /** Index from the reply's `stop` object, or null. */
    val stopIndex: Int?,
    val stopAnnouncement: String?,
    val message: String,
    val error: String?,
    val stops: List<TourStop>,
    val events: List<TourEvent>,
    /** Two-letter language codes announced by the robot. */
    val languages: List<String> = emptyList(),
    /** The server's clock (Date header of the reply). */
    val serverTimeMs: Long = 0L,
    /** `cancel` field of a stop reply, if any. */
    val stopCancel: String? = null,
    /** `home` field of a stop reply, if any. */
    val stopHome: String? = null,
)
