package eu.lanlevik.monolith

/** One playlist entry: a media reference and an optional duration in seconds. */
data class PlaylistItem(val media: String, val durationS: Int?)
