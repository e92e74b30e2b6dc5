/*
 * Turns a client's manifest JSON into an immutable, validated Manifest and offers lookups over it.
 * The raw text is size-checked, parsed into a JSONObject and then read section by section: media
 * and clips are read first, because stops, phrases, the brand logo and playlists may only refer to
 * ids and digests that already exist in those two maps. Stops are read before phrases so that
 * phrase ids can be checked against stop ids. Every failure throws ManifestException with a dotted
 * path such as "route.stops[2].media". Optional numbers are clamped or given defaults instead of
 * rejected.
 */
package eu.lanlevik.monolith

import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// ---- the parsed manifest ----------------------------------------------------

/** The parsed, validated manifest for one client. */
data class Manifest(
    val schema: Int,
    val client: String,
    val robot: String,
    val version: Long,
    val publishedAt: String?,
    val publishedBy: String?,
    val languages: List<String>,
    val brand: Brand,
    val route: Route,
    val idle: List<PlaylistItem>,
    val driving: List<PlaylistItem>,
    val media: Map<String, Media>,
    val clips: Map<String, Clip>,
    // Tour tagline, per language, keyed by the client's languages
    // (e.g. {"de": "…", "tr": "…"}).
    val tagline: Map<String, String> = emptyMap(),
) {
    /** The stop by id, or null. */
    fun stop(id: String?): Stop? = id?.let { want -> route.stops.firstOrNull { it.id == want } }

    /** The ready clip for one stop and one language, if any. */
    fun clip(stopId: String, lang: String): Clip? =
        stop(stopId)?.clips?.get(lang)?.let { clips[it] }

    /** A route phrase by id, or null. */
    fun phrase(id: String?): Phrase? =
        id?.let { want -> route.phrases.firstOrNull { it.id == want } }

    /** The ready phrase clip for one language, if any. */
    fun phraseClip(phraseId: String, lang: String): Clip? =
        phrase(phraseId)?.clips?.get(lang)?.let { clips[it] }

    /** The brand logo as an image [Media], if one is referenced and it is an image. */
    val logo: Media?
        get() {
            // Parsing already keeps brand.logo only when it names non-video media, so this getter
            // re-checks the same condition against the stored map.
            val id = brand.logo ?: return null
            val media = media[id] ?: return null
            return if (media.isVideo) null else media
        }

    /** The stop titles joined with arrows, e.g. "Keller → Kopfende → Beine → Füße". */
    fun routeText(): String = route.stops.joinToString(" → ") { it.title }

    /**
     * All limits and id patterns live here so parsing and error messages share one source.
     */
    companion object {
        /** The schema this app reads; anything else is refused, not guessed at. */
        const val SCHEMA = 1

        // Size caps for the manifest and the files it refers to.
        const val MAX_BYTES = 1024 * 1024
        /**
         * Media and clip byte counts must lie in 0..1 GiB (1024³ = 1073741824).
         */
        const val MAX_MEDIA_BYTES: Long = 1024L * 1024 * 1024
        const val MAX_PHRASES = 20

        /**
         * CLIENT is used for both client and robot; every pattern is anchored, so partial matches
         * never pass.
         */
        val CLIENT = Regex("""^[a-z0-9_-]{1,32}$""")
        val STOP_ID = Regex("""^s-[a-z0-9]{1,38}$""")
        val PHRASE_ID = Regex("""^[a-z0-9-]{1,40}$""")
        val MEDIA_ID = Regex("""^m-[a-z0-9]{1,38}$""")
        val SHA256 = Regex("""^[0-9a-f]{64}$""")
        val LANG = Regex("""^[a-z]{2}$""")

        /** Seconds an image playlist item is shown when it gives no duration. */
        const val DEFAULT_IMAGE_S = 10

        /**
         * Parse and validate a manifest. Strict on safety-shaped things (caps,
         * languages, ids, digests), forgiving on what the app can do without
         * (unknown fields are ignored, numbers may arrive as strings).
         *
         * @throws ManifestException with a `path: reason` message.
         */
        @Throws(ManifestException::class)
        fun parse(text: String): Manifest {
            // The cap is checked on the string's character count before any JSON work, so
            // oversized input never reaches the parser.
            if (text.length > MAX_BYTES) throw ManifestException("manifest: larger than ${MAX_BYTES / 1024} KiB")
            return parse(
                try {
                    JSONObject(text)
                } catch (e: JSONException) {
                    // JSON syntax errors are rewrapped so callers only ever see ManifestException.
                    throw ManifestException("manifest: not JSON (${e.message})")
                },
            )
        }

        @Throws(ManifestException::class)
        fun parse(j: JSONObject): Manifest {
            // Because int() also reads strings and truncates, "1" and 1.9 both count as schema 1.
            val schema = int(j, "schema") ?: throw ManifestException("schema: missing")
            if (schema != SCHEMA) {
                throw ManifestException("schema: $schema is unknown (this app reads schema $SCHEMA)")
            }
            val client = id(j, "client", CLIENT)
            val robot = id(j, "robot", CLIENT)
            // Read through long(), so a string such as "42" is accepted; 0 or negative values are
            // refused next.
            val version = long(j, "version") ?: throw ManifestException("version: missing")
            if (version < 1) throw ManifestException("version: must be ≥ 1")

            // A missing array throws here, while an empty one throws inside languages() on the
            // count check.
            val languages = languages(j.optJSONArray("languages")
                ?: throw ManifestException("languages: missing"))
            // Media and clips default to empty objects when absent, which then makes any reference
            // to them fail.
            val media = parseMedia(j.optJSONObject("media") ?: JSONObject())
            val clips = parseClips(j.optJSONObject("clips") ?: JSONObject())

            // Brand is forgiving: a logo that is missing, unknown or a video and a color that is
            // not #RRGGBB are dropped instead of failing, and the name falls back to the client
            // id.
            val br = j.optJSONObject("brand") ?: JSONObject()
            val brand = Brand(
                name = str(br, "name") ?: client,
                logo = str(br, "logo")?.takeIf { media[it]?.isVideo == false },
                color = str(br, "color")?.takeIf { Regex("""^#[0-9A-Fa-f]{6}$""").matches(it) },
            )

            val r = j.optJSONObject("route") ?: throw ManifestException("route: missing")
            val stopsArr = r.optJSONArray("stops") ?: throw ManifestException("route.stops: missing")
            // The count is checked before any stop is read, so 11 stops fail without reporting
            // per-stop errors.
            if (stopsArr.length() !in 1..10) {
                throw ManifestException("route.stops: ${stopsArr.length()} stops (1–10 allowed)")
            }
            val stops = ArrayList<Stop>()
            val stopIds = HashSet<String>()
            for (idx in 0 until stopsArr.length()) {
                val o = stopsArr.optJSONObject(idx)
                    ?: throw ManifestException("route.stops[$idx]: not an object")
                val stop = parseStop(o, idx, languages, media, clips)
                // HashSet.add returns false on a repeat, so the second occurrence is the one
                // reported, e.g. route.stops[3].id.
                if (!stopIds.add(stop.id)) {
                    throw ManifestException("route.stops[$idx].id: ${stop.id} appears twice")
                }
                stops += stop
            }
            // Missing route numbers become 0 and out-of-range ones are clamped, e.g.
            // pause_between_loops_s 900 becomes 600 and min_battery -5 becomes 0.
            val route = Route(
                scene = str(r, "scene") ?: "",
                taskMode = str(r, "task_mode") ?: "v4",
                pauseBetweenLoopsS = (int(r, "pause_between_loops_s") ?: 0).coerceIn(0, 600),
                maxLoops = (int(r, "max_loops") ?: 0).coerceIn(0, 100_000),
                minBattery = (int(r, "min_battery") ?: 0).coerceIn(0, 100),
                stops = stops,
                phrases = parsePhrases(r, languages, clips, stopIds),
                phraseGapS = PhrasePlan.gapS(int(r, "phrase_gap_s")),
            )

            // A missing playlists object yields empty idle and driving lists.
            val pl = j.optJSONObject("playlists") ?: JSONObject()
            return Manifest(
                schema = schema,
                client = client,
                robot = robot,
                version = version,
                publishedAt = str(j, "published_at"),
                publishedBy = str(j, "published_by"),
                languages = languages,
                brand = brand,
                route = route,
                idle = parsePlaylist(pl.optJSONArray("idle"), "playlists.idle", media),
                driving = parsePlaylist(pl.optJSONArray("driving"), "playlists.driving", media),
                media = media,
                clips = clips,
                tagline = langTexts(j.optJSONObject("tagline"), languages),
            )
        }

        // ---- one section each ----------------------------------------------

        /** Per-language strings, keyed by the client's languages. */
        private fun langTexts(o: JSONObject?, languages: List<String>): Map<String, String> {
            // Only the client's languages are looked up; other keys are ignored and blank values
            // are skipped, so {"de":"Hallo","fr":"x"} with languages [de, tr] gives {de=Hallo}.
            if (o == null) return emptyMap()
            return languages.mapNotNull { lang -> str(o, lang)?.let { lang to it } }.toMap()
        }

        /**
         * Order is kept as given, and that order is what the map lookups iterate in.
         */
        private fun languages(a: JSONArray): List<String> {
            val out = ArrayList<String>()
            for (i in 0 until a.length()) {
                // Each entry is trimmed before matching, so " tr " is accepted as "tr"; a JSON
                // null reports «null».
                val lang = if (a.isNull(i)) null else a.optString(i).trim()
                if (lang == null || !LANG.matches(lang)) {
                    throw ManifestException("languages[$i]: «$lang» is not a two-letter code")
                }
                // Duplicates are caught per entry, before the 1–4 count check runs on the whole
                // list.
                if (out.contains(lang)) throw ManifestException("languages: «$lang» appears twice")
                out += lang
            }
            if (out.size !in 1..4) {
                throw ManifestException("languages: ${out.size} languages (1–4 allowed)")
            }
            return out
        }

        private fun parseStop(
            o: JSONObject,
            i: Int,
            languages: List<String>,
            media: Map<String, Media>,
            clips: Map<String, Clip>,
        ): Stop {
            // The path prefix is threaded into id() and langClips() so nested errors name the stop
            // by index.
            val path = "route.stops[$i]"
            val id = id(o, "id", STOP_ID, path)
            val mediaId = str(o, "media")
            // A stop's media is optional, but when given it must be a key of the already parsed
            // media map.
            if (mediaId != null && !media.containsKey(mediaId)) {
                throw ManifestException("$path.media: $mediaId is not in media")
            }
            // dwell_s is clamped to 0..600 and point and label default to empty strings.
            return Stop(
                id = id,
                point = str(o, "point") ?: "",
                label = str(o, "label") ?: "",
                dwellS = (int(o, "dwell_s") ?: 0).coerceIn(0, 600),
                media = mediaId,
                texts = langTexts(o.optJSONObject("texts"), languages),
                clips = langClips(o.optJSONObject("clips"), path, languages, clips),
                titles = langTexts(o.optJSONObject("title"), languages),
            )
        }

        private fun parsePhrases(
            routeJ: JSONObject,
            languages: List<String>,
            clips: Map<String, Clip>,
            stopIds: Set<String>,
        ): List<Phrase> {
            // Absent or null phrases mean none; any other non-array value fails.
            if (!routeJ.has("phrases") || routeJ.isNull("phrases")) return emptyList()
            val arr = routeJ.optJSONArray("phrases")
                ?: throw ManifestException("route.phrases: not a list")
            if (arr.length() > MAX_PHRASES) {
                throw ManifestException("route.phrases: ${arr.length()} phrases (at most $MAX_PHRASES)")
            }
            val out = ArrayList<Phrase>()
            val ids = HashSet<String>()
            for (i in 0 until arr.length()) {
                val path = "route.phrases[$i]"
                val p = arr.optJSONObject(i)
                    ?: throw ManifestException("$path: not an object")
                val id = id(p, "id", PHRASE_ID, path)
                // Phrase ids share a namespace with stop ids, so an id such as "s-abc" used by a
                // stop is refused here.
                if (id in stopIds) {
                    throw ManifestException("$path.id: $id is also a stop id")
                }
                if (!ids.add(id)) throw ManifestException("$path.id: $id appears twice")
                out += Phrase(
                    id = id,
                    texts = langTexts(p.optJSONObject("texts"), languages),
                    clips = langClips(p.optJSONObject("clips"), path, languages, clips),
                )
            }
            return out
        }

        /** Per-language clip hashes for a stop OR a phrase: lowercased and verified. */
        private fun langClips(
            o: JSONObject?,
            path: String,
            languages: List<String>,
            clips: Map<String, Clip>,
        ): Map<String, String> {
            // Only keys for the client's languages are read and missing ones are skipped, so a
            // stop may lack a clip for some language.
            if (o == null) return emptyMap()
            val out = LinkedHashMap<String, String>()
            for (lang in languages) {
                // Digests are lowercased before matching, which is also how parseClips keys its
                // map, so an uppercase reference still finds its clip.
                val digest = str(o, lang)?.lowercase(Locale.US) ?: continue
                if (!SHA256.matches(digest)) {
                    throw ManifestException("$path.clips.$lang: not a sha256")
                }
                if (!clips.containsKey(digest)) {
                    throw ManifestException("$path.clips.$lang: $digest is not in clips")
                }
                out[lang] = digest
            }
            return out
        }

        /**
         * Keys are sorted so entries are checked and stored in a fixed order regardless of JSON
         * key order; the LinkedHashMap keeps that sorted order.
         */
        private fun parseMedia(o: JSONObject): Map<String, Media> {
            val out = LinkedHashMap<String, Media>()
            for (id in o.keys().asSequence().toList().sorted()) {
                val path = "media.$id"
                if (!MEDIA_ID.matches(id)) {
                    throw ManifestException("$path: «$id» is not a media id")
                }
                val m = o.optJSONObject(id)
                    ?: throw ManifestException("$path: not an object")
                val kind = str(m, "kind")
                if (kind != "image" && kind != "video") {
                    throw ManifestException("$path.kind: «$kind» (image or video)")
                }
                val url = url(m, path)
                val sha256 = sha(m, path)
                // Unlike clips, media must state bytes; a missing count fails instead of
                // defaulting.
                val bytes = long(m, "bytes") ?: throw ManifestException("$path.bytes: missing")
                if (bytes !in 0..MAX_MEDIA_BYTES) {
                    throw ManifestException("$path.bytes: $bytes is out of range")
                }
                // Width and height default to 0 and negatives become 0; a duration is kept only
                // for video and may still be null.
                out[id] = Media(
                    id = id,
                    kind = kind,
                    url = url,
                    sha256 = sha256,
                    bytes = bytes,
                    width = (int(m, "width") ?: 0).coerceAtLeast(0),
                    height = (int(m, "height") ?: 0).coerceAtLeast(0),
                    durationS = if (kind == "video") double(m, "duration_s") else null,
                )
            }
            return out
        }

        private fun parseClips(o: JSONObject): Map<String, Clip> {
            val out = LinkedHashMap<String, Clip>()
            for (key in o.keys().asSequence().toList().sorted()) {
                // Keys are lowercased, so after sorting, "AB…" is stored first and then
                // overwritten by "ab…" if both are present.
                val digest = key.lowercase(Locale.US)
                val path = "clips.$key"
                if (!SHA256.matches(digest)) {
                    throw ManifestException("$path: key is not a sha256")
                }
                val c = o.optJSONObject(key)
                    ?: throw ManifestException("$path: not an object")
                // A missing lang becomes "" so the single LANG check reports it as «».
                val lang = str(c, "lang") ?: ""
                if (!LANG.matches(lang)) {
                    throw ManifestException("$path.lang: «$lang»")
                }
                // A missing byte count defaults to 0, which passes the range check.
                val bytes = long(c, "bytes") ?: 0L
                if (bytes !in 0..MAX_MEDIA_BYTES) {
                    throw ManifestException("$path.bytes: $bytes is out of range")
                }
                out[digest] = Clip(
                    sha256 = digest,
                    lang = lang,
                    url = url(c, path),
                    bytes = bytes,
                    durationS = double(c, "duration_s"),
                )
            }
            return out
        }

        /**
         * Each item must name existing media; at most 50 items are allowed.
         */
        private fun parsePlaylist(a: JSONArray?, path: String, media: Map<String, Media>): List<PlaylistItem> {
            if (a == null) return emptyList()
            if (a.length() > 50) throw ManifestException("$path: ${a.length()} items (at most 50)")
            val out = ArrayList<PlaylistItem>()
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i)
                    ?: throw ManifestException("$path[$i]: not an object")
                val mediaId = str(o, "media") ?: throw ManifestException("$path[$i].media: missing")
                val m = media[mediaId]
                    ?: throw ManifestException("$path[$i].media: $mediaId is not in media")
                // Given durations are clamped to 1..600, e.g. 0 becomes 1 and 9000 becomes 600.
                val duration = int(o, "duration_s")?.coerceIn(1, 600)
                out += PlaylistItem(
                    media = mediaId,
                    durationS = when {
                        // Videos keep null when no duration is given, while images fall back to
                        // DEFAULT_IMAGE_S, 10 seconds.
                        m.isVideo -> duration
                        else -> duration ?: DEFAULT_IMAGE_S
                    },
                )
            }
            return out
        }

        // ---- field extraction ----------------------------------------------

        /** A trimmed non-empty string, or null. */
        private fun str(j: JSONObject, key: String): String? =
            if (!j.has(key) || j.isNull(key)) null
            else j.optString(key).trim().takeIf { it.isNotEmpty() }

        /**
         * With an empty path the message names the bare key, e.g. "client: «Acme» does not match
         * ^[a-z0-9_-]{1,32}$".
         */
        private fun id(j: JSONObject, key: String, re: Regex, path: String = ""): String {
            val v = str(j, key)
            val where = if (path.isEmpty()) key else "$path.$key"
            if (v == null || !re.matches(v)) {
                throw ManifestException("$where: «${v ?: ""}» does not match ${re.pattern}")
            }
            return v
        }

        private fun url(j: JSONObject, path: String): String {
            val v = str(j, "url") ?: throw ManifestException("$path.url: missing")
            val lower = v.lowercase(Locale.US)
            if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
                throw ManifestException("$path.url: not an http(s) URL")
            }
            return v
        }

        /**
         * The digest is lowercased before matching and stored lowercased.
         */
        private fun sha(j: JSONObject, path: String): String {
            val v = str(j, "sha256")?.lowercase(Locale.US)
            return if (v != null && SHA256.matches(v)) v
            else throw ManifestException("$path.sha256: not a sha256")
        }

        /** An optional JSON number, also accepted when given as a string. */
        private fun number(j: JSONObject, key: String): Number? {
            // JSON strings are parsed as Double, so " 12 " gives 12.0; booleans, arrays and
            // objects give null.
            if (!j.has(key) || j.isNull(key)) return null
            return when (val v = j.opt(key)) {
                is Number -> v
                is String -> v.trim().toDoubleOrNull()
                else -> null
            }
        }

        /**
         * Values are truncated and clamped to Int, e.g. "1e12" gives 2147483647 and "7.9" gives 7;
         * a "NaN" string gives null.
         */
        private fun int(j: JSONObject, key: String): Int? =
            number(j, key)?.toDouble()?.takeIf { !it.isNaN() }
                ?.coerceIn(Int.MIN_VALUE.toDouble(), Int.MAX_VALUE.toDouble())
                ?.toInt()

        /**
         * Integral Long and Int values pass through exactly; anything else goes through Double and
         * is truncated, e.g. "5.8" gives 5.
         */
        private fun long(j: JSONObject, key: String): Long? =
            number(j, key)?.let { v ->
                when (v) {
                    is Long -> v
                    is Int -> v.toLong()
                    else -> v.toDouble().takeIf { !it.isNaN() }?.toLong()
                }
            }

        /**
         * Negative values and NaN give null, so optional durations never go below zero.
         */
        private fun double(j: JSONObject, key: String): Double? =
            number(j, key)?.toDouble()?.takeIf { !it.isNaN() && it >= 0 }
    }
}
