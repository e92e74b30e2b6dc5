/*
 * Describes one downloadable media item and names its local file by content hash plus an extension
 * taken from the URL. Any kind other than video is treated as an image, and an unknown or missing
 * suffix falls back to that kind's default.
 */
package eu.lanlevik.monolith

import java.util.Locale

/** Описание медиафайла: id, тип, URL, sha256, размер, ширина и высота и,
 *  для видео, длительность.
 */
data class Media(
    val id: String,
    val kind: String,
    val url: String,
    val sha256: String,
    val bytes: Long,
    val width: Int,
    val height: Int,
    val durationS: Double?,
) {
    val isVideo: Boolean get() = kind == KIND_VIDEO

    /** Имя файла: sha256 + расширение из URL. */
    val fileName: String get() = "$sha256.${extension()}"

    /** Расширение из URL (без query и fragment), если оно допустимо для типа;
     *  иначе `mp4` для видео и `jpg` для изображений. */
    fun extension(): String {
        // Example: '.../clip.MOV?x=1' yields 'mov', which is not in VIDEO_EXT, so a video gets
        // 'mp4'.
        val raw = url.substringBefore('?').substringBefore('#')
            .substringAfterLast('/').substringAfterLast('.', "")
            .lowercase(Locale.US)
        return if (isVideo) {
            raw.takeIf { it in VIDEO_EXT } ?: "mp4"
        } else {
            raw.takeIf { it in IMAGE_EXT } ?: "jpg"
        }
    }

    companion object {
        const val KIND_IMAGE = "image"
        const val KIND_VIDEO = "video"

        val IMAGE_EXT = setOf("jpg", "jpeg", "png", "webp")
        val VIDEO_EXT = setOf("mp4", "m4v", "3gp", "webm", "mkv")
    }
}
