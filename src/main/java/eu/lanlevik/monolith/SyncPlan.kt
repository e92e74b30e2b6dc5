/*
 * Byte totals are summed on each read; complete ignores toDelete, so a plan with deletions left
 * still counts as complete.
 */
package eu.lanlevik.monolith

data class SyncPlan(
    val needed: List<SyncFile>,
    val toDownload: List<SyncFile>,
    val toDelete: List<String>,
) {
    val totalBytes: Long get() = needed.sumOf { it.bytes }
    val missingBytes: Long get() = toDownload.sumOf { it.bytes }
    val complete: Boolean get() = toDownload.isEmpty()
}
