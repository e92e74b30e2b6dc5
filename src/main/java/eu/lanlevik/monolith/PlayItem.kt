package eu.lanlevik.monolith

/**
 * Элемент воспроизведения: медиа, флаг зацикливания и длительность
 * (null — не задана).
 */
data class PlayItem(val media: Media, val loop: Boolean, val durationMs: Long?)
