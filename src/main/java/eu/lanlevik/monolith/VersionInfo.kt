/*
 * The version file the server publishes beside the APK, {server}/monolith.version.json:
 * {"version_name": "1.0.9", "version_code": 10, "bytes": 20971520, "sha256": "<64 hex>"}.
 * Numbers may also arrive as strings. The APK itself is always {server}/monolith.apk.
 */
package eu.lanlevik.monolith

import java.util.Locale
import org.json.JSONObject

/** Версия на сервере: имя, код, размер APK и его sha256. Сравнивается по значению. */
data class VersionInfo(
    val versionName: String,
    val versionCode: Long,
    val bytes: Long,
    val sha256: String,
) {
    companion object {
        /**
         * Null when the text is not JSON, or the name, a positive code or the sha256 is missing.
         * A missing or negative size becomes 0, which means "unknown".
         */
        fun parse(text: String): VersionInfo? = try {
            val j = JSONObject(text)
            val name = j.optString("version_name").trim()
            val code = j.optLong("version_code", 0L)
            val sha = j.optString("sha256").trim().lowercase(Locale.US)
            if (name.isEmpty() || code < 1 || !Manifest.SHA256.matches(sha)) null
            else VersionInfo(name, code, j.optLong("bytes", 0L).coerceAtLeast(0L), sha)
        } catch (e: Exception) {
            null
        }
    }
}
