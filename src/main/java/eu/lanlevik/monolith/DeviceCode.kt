/*
 * Keeps the device code to printable ASCII, both in text input and before use. It adds the code as
 * an HTTP header only when ServerAddress.mayCarryDeviceCode accepts the URL for the configured
 * server base. It also builds a key that joins base and code.
 */
package eu.lanlevik.monolith

import android.text.InputFilter
import java.net.HttpURLConnection
import java.net.URL

object DeviceCode {

    /**
     * The range is '!' (33) to '~' (126), so space, control characters and non-ASCII are rejected.
     */
    fun allowed(c: Char): Boolean = c in '!'..'~'

    fun filter(onDropped: () -> Unit): InputFilter = InputFilter { src, start, end, _, _, _ ->
        val piece = src.subSequence(start, end)
        // Returning null keeps the inserted text as typed. Otherwise only the allowed characters
        // are kept and onDropped fires, so pasting "ab c" inserts "abc".
        if (piece.all(DeviceCode::allowed)) null
        else {
            onDropped()
            buildString { for (c in piece) if (allowed(c)) append(c) }
        }
    }

    fun addTo(conn: HttpURLConnection) {
        val code = Core.prefs.deviceCode
        if (code.isEmpty() || !code.all(DeviceCode::allowed)) return
        if (ServerAddress.mayCarryDeviceCode(conn.url, Core.prefs.serverBase)) {
            conn.setRequestProperty(HEADER, code)
        }
    }

    fun refusalKey(base: String): String? {
        val code = Core.prefs.deviceCode
        if (code.isEmpty() || !code.all(DeviceCode::allowed)) return null
        // A malformed base gives null instead of throwing.
        val url = try { URL(base) } catch (e: Exception) { return null }
        // The newline joins both parts, so the key changes when either the server or the code
        // changes.
        return if (ServerAddress.mayCarryDeviceCode(url, base)) "$base\n$code" else null
    }

    fun logState(): String = when {
        Core.prefs.deviceCode.isEmpty() -> "не задан"
        refusalKey(Core.prefs.serverBase) == null -> "задан, но на этот сервер не отправляется (только https или адрес в локальной сети)"
        else -> "задан"
    }

    const val HEADER = "X-Lanlevik-Device"
}
