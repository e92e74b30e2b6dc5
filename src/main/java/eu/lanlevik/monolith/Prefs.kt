/*
 * Typed accessors over one private SharedPreferences file that holds the device's configuration
 * and operator state. Each getter reads straight from the preferences object, checks or normalizes
 * the value and falls back to a default. Most setters normalize before writing with apply(), so
 * values the code can check are not stored in a bad form. Nothing is cached here, so every read
 * sees the latest write to the same file. The operator close flag and its stamp can also be
 * written together through closeByOperator.
 */
package eu.lanlevik.monolith

import android.content.Context
import android.content.SharedPreferences

/** Device configuration kept in the app's private SharedPreferences file. */
class Prefs(context: Context) {
    /**
     * The application context is taken so this object keeps no reference to a shorter-lived
     * context, such as an activity, that was passed in.
     */
    private val p = context.applicationContext
        .getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing, blank or whitespace-only value reads as the built-in default address. The setter
     * trims, so storing "  " also reads back as the default.
     */
    var server: String
        get() = p.getString(SERVER, null)?.trim().orEmpty()
            .ifEmpty { "https://voice.example" }
        set(v) { p.edit().putString(SERVER, v.trim()).apply() }

    /** Optional LAN server address; null when unset or blank. */
    var lanServer: String?
        get() = p.getString(LAN_SERVER, null)?.trim()?.ifEmpty { null }
        set(v) { p.edit().putString(LAN_SERVER, v?.trim()).apply() }

    /** [server] as normalized by [ServerAddress.normalize], falling back to the
     *  default address when that yields nothing. */
    val serverBase: String
        get() = ServerAddress.normalize(server).ifEmpty { "https://voice.example" }

    /**
     * Reads as an empty string when never set; there is no default code.
     */
    var deviceCode: String
        get() = p.getString(DEVICE_CODE, null)?.trim().orEmpty()
        set(v) { p.edit().putString(DEVICE_CODE, v.trim()).apply() }

    /** Control PIN; defaults to 0000 when unset or invalid. Invalid values are not stored. */
    var pin: String
        get() = p.getString(PIN, null)?.takeIf { PinGate.valid(it) } ?: PinGate.DEFAULT
        set(v) { if (PinGate.valid(v)) p.edit().putString(PIN, v).apply() }

    /**
     * Only the three VOLUMES strings survive. Storing "loud" writes "normal", and a foreign stored
     * value also reads as "normal".
     */
    var volume: String
        get() = p.getString(VOLUME, null)?.takeIf { it in VOLUMES } ?: VOLUME_NORMAL
        set(v) { p.edit().putString(VOLUME, if (v in VOLUMES) v else VOLUME_NORMAL).apply() }

    /** Announcement volume, normalized by [AnnounceVolume]. */
    var announceVolume: Int
        get() = AnnounceVolume.normalize(p.getInt(ANNOUNCE_VOLUME, AnnounceVolume.DEFAULT_PERCENT))
        set(v) { p.edit().putInt(ANNOUNCE_VOLUME, AnnounceVolume.normalize(v)).apply() }

    /** Delay in seconds before the announcement, normalized by [AnnounceDelay]. */
    var announceDelaySec: Int
        get() = AnnounceDelay.normalize(p.getInt(ANNOUNCE_DELAY, AnnounceDelay.DEFAULT))
        set(v) { p.edit().putInt(ANNOUNCE_DELAY, AnnounceDelay.normalize(v)).apply() }

    /** Video player level derived from [volume]: off 0, quiet 0.35, otherwise 1. */
    val videoVolume: Float
        get() = when (volume) {
            VOLUME_OFF -> 0f
            VOLUME_QUIET -> 0.35f
            else -> 1f
        }

    /** Display target; one of [DisplayPlan.TARGETS], "auto" otherwise. */
    var displayTarget: String
        get() = p.getString(DISPLAY, null)?.takeIf { it in DisplayPlan.TARGETS } ?: "auto"
        set(v) { p.edit().putString(DISPLAY, if (v in DisplayPlan.TARGETS) v else "auto").apply() }

    /**
     * Defaults to true on a fresh install, when the key has never been written.
     */
    var autostart: Boolean
        get() = p.getBoolean(AUTOSTART, true)
        set(v) { p.edit().putBoolean(AUTOSTART, v).apply() }

    /** Set when the show was closed by the operator. */
    var closedByOperator: Boolean
        get() = p.getBoolean(CLOSED, false)
        set(v) { p.edit().putBoolean(CLOSED, v).apply() }

    /** Elapsed-realtime stamp of the operator close; 0 when unknown. */
    var closedAt: Long
        get() = p.getLong(CLOSED_AT, 0L)
        set(v) { p.edit().putLong(CLOSED_AT, v).apply() }

    /** Sets the close flag and its stamp in a single edit. */
    fun closeByOperator(at: Long) {
        // One editor carries both values, so the flag and its stamp are applied together rather
        // than in two separate writes.
        p.edit().putBoolean(CLOSED, true).putLong(CLOSED_AT, at).apply()
    }

    /** Id of the open request already handled, if any. */
    var openRequestDone: String?
        get() = p.getString(OPEN_REQUEST_DONE, null)
        set(v) { p.edit().putString(OPEN_REQUEST_DONE, v).apply() }

    var dinerbotFrontSeen: Boolean
        get() = p.getBoolean(FRONT_SEEN, false)
        set(v) { p.edit().putBoolean(FRONT_SEEN, v).apply() }

    /**
     * VOLUMES holds the only accepted volume strings and is checked by both the getter and the
     * setter of volume.
     */
    companion object {
        const val FILE = "monolith"
        const val VOLUME_NORMAL = "normal"
        const val VOLUME_QUIET = "quiet"
        const val VOLUME_OFF = "off"
        val VOLUMES = listOf(VOLUME_NORMAL, VOLUME_QUIET, VOLUME_OFF)

        /**
         * These are the key strings as written to the file, and several differ from their property
         * names. Changing any of them makes values saved under the old key unreachable.
         */
        private const val SERVER = "server"
        private const val LAN_SERVER = "lan_server"
        private const val DEVICE_CODE = "device_code"
        private const val PIN = "pin"
        private const val VOLUME = "video_volume"
        private const val ANNOUNCE_VOLUME = "announce_volume"
        private const val ANNOUNCE_DELAY = "announce_delay_s"
        private const val DISPLAY = "display_target"
        private const val AUTOSTART = "autostart"
        private const val CLOSED = "closed_by_operator"
        private const val CLOSED_AT = "closed_at_elapsed"
        private const val OPEN_REQUEST_DONE = "open_request_done"
        private const val FRONT_SEEN = "dinerbot_front_seen"
    }
}
