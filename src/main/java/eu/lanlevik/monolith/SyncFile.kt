/*
 * Describes one file to sync; partPath is its path plus PART, e.g. dir/name.part.
 */
package eu.lanlevik.monolith

data class SyncFile(
    val dir: String,
    val name: String,
    val url: String,
    val sha256: String,
    val bytes: Long,
) {
    val path get() = "$dir/$name"
    val partPath get() = path + PART

    companion object {
        const val PART = ".part"
    }
}
