/*
 * Describes one voice clip of the manifest. Manifest.parseClips keys clips by their sha256, and the
 * local file is named by that hash too, so a clip that changes gets a new file.
 */
package eu.lanlevik.monolith

/** Клип озвучки: sha256, язык, URL, размер и длительность (если известна). */
data class Clip(
    val sha256: String,
    val lang: String,
    val url: String,
    val bytes: Long,
    val durationS: Double?,
) {
    /** Имя файла: sha256 + `.mp3` (клипы озвучки — MP3, как и объявления тура). */
    val fileName: String get() = "$sha256.mp3"
}
