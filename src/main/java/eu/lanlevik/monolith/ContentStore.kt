/*
 * The robot's local content under filesDir: the media and clip folders that SyncPlanner names, and
 * the committed manifest beside them in CURRENT. Paths are relative to filesDir, such as
 * "media/<sha256>.jpg" or "clips/<sha256>.mp3.part", the same form SyncFile.path uses. Only the two
 * folders are listed by existing, so CURRENT never looks like a stale file.
 */
package eu.lanlevik.monolith

import java.io.File
import java.io.IOException

/** Локальное хранилище контента: файлы медиа и клипов и принятый манифест. */
class ContentStore(private val filesDir: File) {

    private val current = File(filesDir, CURRENT)

    /** The committed manifest saved by [saveCurrent]; null when there is none or it cannot be read. */
    fun loadCurrent(): PublishedManifest? {
        if (!current.isFile) return null
        return try {
            PublishedManifest.parse(current.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            Core.log("Синхронизация: сохранённый манифест не читается — ${e.message ?: e.javaClass.simpleName}")
            null
        }
    }

    /**
     * Writes a temporary file and renames it over CURRENT, so a crash leaves either the old or the
     * new manifest. Throws IOException when it cannot be saved.
     */
    fun saveCurrent(m: PublishedManifest) {
        val tmp = File(filesDir, "$CURRENT.tmp")
        tmp.writeText(m.toJson(), Charsets.UTF_8)
        if (!tmp.renameTo(current)) {
            current.delete()
            if (!tmp.renameTo(current)) throw IOException("не удалось сохранить ${current.path}")
        }
    }

    fun ensureDirs() {
        for (dir in DIRS) File(filesDir, dir).mkdirs()
    }

    /** Every file in the media and clip folders, `.part` files included: path → size in bytes. */
    fun existing(): Map<String, Long> {
        val out = HashMap<String, Long>()
        for (dir in DIRS) {
            File(filesDir, dir).listFiles()?.forEach { f ->
                if (f.isFile) out["$dir/${f.name}"] = f.length()
            }
        }
        return out
    }

    fun file(path: String): File = File(filesDir, path)

    /** Deletes the files at [paths]; returns how many were actually removed. */
    fun delete(paths: Collection<String>): Int = paths.count { file(it).delete() }

    /** Free bytes on the volume of filesDir; 0 when unknown. */
    fun usableSpace(): Long = filesDir.usableSpace

    fun clipFile(clip: Clip): File = File(File(filesDir, SyncPlanner.DIR_CLIPS), clip.fileName)

    fun mediaFile(media: Media): File = File(File(filesDir, SyncPlanner.DIR_MEDIA), media.fileName)

    companion object {
        /** The committed manifest, as PublishedManifest.toJson writes it. */
        const val CURRENT = "manifest.json"

        private val DIRS = listOf(SyncPlanner.DIR_MEDIA, SyncPlanner.DIR_CLIPS)
    }
}
