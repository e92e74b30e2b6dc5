/*
 * Validates a server answer that carries a manifest and its hash, and turns it back into JSON.
 * parse checks the size, the JSON shape and the hash format before handing the manifest object to
 * Manifest.parse. It keeps the object's text so toJson can re-embed it. hashOf reads only the hash
 * and returns null instead of throwing.
 */
package eu.lanlevik.monolith

import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

/** A published manifest answer `{hash, manifest}`; [raw] keeps the manifest
 *  object as JSON text. */
data class PublishedManifest(
    val hash: String,
    val manifest: Manifest,
    val raw: String,
) {
    /** Serializes the hash, the manifest version and the manifest object. */
    fun toJson(): String =
        JSONObject().put("hash", hash).put("version", manifest.version)
            .put("manifest", JSONObject(raw)).toString()

    companion object {
        val HASH = Regex("^[0-9a-f]{64}$")

        fun parse(text: String): PublishedManifest {
            // The size is checked before any JSON parsing, so an oversize answer fails without
            // being parsed.
            if (text.length > 1052672) {
                throw ManifestException("manifest: answer too large")
            }
            val env = try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw ManifestException("answer: not JSON (${e.message})")
            }
            // A missing or null hash becomes an empty string, which the regex rejects. Uppercase
            // hex is accepted because it is lowercased first.
            val hash = (if (env.has("hash") && !env.isNull("hash")) env.optString("hash") else "")
                .trim().lowercase(Locale.US)
            if (!HASH.matches(hash)) throw ManifestException("hash: missing or not a sha256")
            val obj = env.optJSONObject("manifest")
                ?: throw ManifestException("manifest: missing")
            val manifest = Manifest.parse(obj)
            // raw is this object's own serialization, so toJson can parse it back into a
            // JSONObject.
            return PublishedManifest(hash, manifest, obj.toString())
        }

        /** Reads only the hash; null when it is missing or malformed, or when
         *  the text is not JSON. */
        fun hashOf(text: String): String? = try {
            val env = JSONObject(text)
            (if (env.has("hash") && !env.isNull("hash")) env.optString("hash") else "")
                .trim().lowercase(Locale.US).takeIf { HASH.matches(it) }
        } catch (e: JSONException) {
            null
        }
    }
}
