/*
 * Turns a manifest into the ordered list of files it needs and compares that list with what is
 * already on disk. files builds the list, and plan, paths and unreferenced all derive from it, so
 * its de-duplication by path decides what counts as wanted. No function holds state.
 */
package eu.lanlevik.monolith

/**
 * Pure manifest → file-set → delta logic, kept out of the downloader so it can be
 * verified without Android or a network.
 */
object SyncPlanner {
    /**
     * These are the directory values passed to SyncFile: every media artifact goes under DIR_MEDIA
     * and every clip under DIR_CLIPS.
     */
    const val DIR_MEDIA = "media"
    const val DIR_CLIPS = "clips"

    /** Distinct files a manifest needs, media first then clips, in reference order.
     * De-duplicated by local path; the first reference to a path wins. */
    fun files(m: Manifest): List<SyncFile> = buildMap {
        // buildSet keeps insertion order, so refs come as logo, stop media, idle, driving, then
        // the remaining media keys. A repeated ref keeps its first slot, and a ref absent from
        // m.media is skipped below.
        val mediaRefs = buildSet {
            m.brand.logo?.let(::add)
            m.route.stops.forEach { s -> s.media?.let(::add) }
            m.idle.forEach { add(it.media) }
            m.driving.forEach { add(it.media) }
            // Every other declared media entry.
            addAll(m.media.keys)
        }
        for (ref in mediaRefs) {
            val art = m.media[ref] ?: continue
            val f = SyncFile(DIR_MEDIA, art.fileName, art.url, art.sha256, art.bytes)
            if (f.path !in this) put(f.path, f)
        }
        // Clip refs are the values of every stop's clips map, then every phrase's. Repeats stay in
        // this list, and the path check drops them.
        val clipRefs = (m.route.stops.map { it.clips } + m.route.phrases.map { it.clips })
            .flatMap { it.values }
        for (ref in clipRefs) {
            val clip = m.clips[ref] ?: continue
            val f = SyncFile(DIR_CLIPS, clip.fileName, clip.url, clip.sha256, clip.bytes)
            if (f.path !in this) put(f.path, f)
        }
    }.values.toList()

    /**
     * Delta against [existing] (payload path → byte size already present). A file is
     * downloaded when it is absent, or when the manifest declares a positive size that
     * differs from the one on disk; a present file without a declared size is kept.
     *
     * [keep] is a set of extra paths (such as resumable `.part` files) to preserve.
     * The `.part` sibling of every file still to download is preserved as well; every
     * other existing path not in the manifest is added to [SyncPlan.toDelete], sorted.
     */
    fun plan(
        target: Manifest,
        existing: Map<String, Long>,
        keep: Set<String> = emptySet(),
    ): SyncPlan {
        val all = files(target)
        val downloads = all.filter { f ->
            val have = existing[f.path] ?: return@filter true
            // Example: declared 500 bytes with 480 on disk is downloaded; declared 0 with any size
            // on disk is kept.
            f.bytes > 0 && have != f.bytes
        }
        // The set starts with every payload path, so a declared file that is already up to date is
        // never stale.
        val wanted = all.map { it.path }.toHashSet().apply {
            // Protect every declared target path AND its in-flight `.part` sibling.
            downloads.forEach { add(it.partPath) }
            addAll(keep)
        }
        val stale = existing.keys.filter { it !in wanted }.sorted()
        return SyncPlan(all, downloads, stale)
    }

    /** The set of local paths a manifest needs; empty when there is no manifest. */
    fun paths(m: Manifest?): Set<String> =
        if (m == null) emptySet() else files(m).map { it.path }.toHashSet()

    /** Paths in [existing] that [current] no longer references, sorted. */
    fun unreferenced(current: Manifest, existing: Map<String, Long>): List<String> {
        // Unlike plan, there is no keep set and no partPath protection here, so such entries in
        // existing are listed too.
        val referenced = paths(current)
        return existing.keys.filter { it !in referenced }.sorted()
    }
}
