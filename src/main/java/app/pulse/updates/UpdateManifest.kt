/*
 * Parses one update's manifest JSON into a fixed model: its id, runtime version, creation time,
 * metadata, launch bundle, asset list and optional signature. parse builds the whole object in one
 * pass and turns any failure into null, so callers get either a complete manifest or nothing. That
 * includes malformed JSON, a missing required key, or a value of the wrong JSON type. createdAt is
 * derived from createdAtRaw once, when the instance is constructed.
 */
package app.pulse.updates

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** An update as the update server describes it: its bundle, its assets and the server's signature. */
class UpdateManifest(
    val updateId: String,
    val runtimeVersion: String,
    val createdAtRaw: String?,
    val metadata: Map<String, Any?>?,
    val bundle: Bundle,
    val assets: List<Asset>,
    val signature: Signature?,
) {
    /**
     * hash and url are required keys, so a bundle without them makes parse return null for the
     * whole manifest.
     */
    class Bundle(val hash: String, val url: String, val contentType: String?)

    /**
     * Only hash and url are required per asset; every other field is optional and may be null.
     */
    class Asset(
        val key: String?,
        val hash: String,
        val url: String,
        val contentType: String?,
        val name: String?,
        val type: String?,
        val scale: Number?,
        val mainBundleDir: String?,
        val mainBundleFilename: String?,
    )

    class Signature(val algorithm: String, val keyId: String?, val signature: String)

    /** createdAt in the form yyyy-MM-ddTHH:mm:ss.SSSZ (UTC), as in the embedded manifest. */
    val createdAt: Date? = createdAtRaw?.let {
        try {
            // A new formatter is built per instance, and the pattern expects a literal trailing Z
            // in UTC. A string in any other form gives a null createdAt instead of throwing.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it)
        } catch (_: Exception) { null }
    }

    companion object {
        /** Null when the text is no manifest. */
        fun parse(json: String): UpdateManifest? = try {
            // The constructor throws on text that is not a JSON object, which the catch below
            // turns into null.
            val root = JSONObject(json)
            // getJSONObject throws when bundle is missing. Assets, signature and metadata use opt*
            // and may be absent.
            val bundle = root.getJSONObject("bundle")
            val assets = root.optJSONArray("assets")
            val signature = root.optJSONObject("signature")
            val metadata = root.optJSONObject("metadata")
            UpdateManifest(
                root.getString("updateId"),
                root.getString("runtimeVersion"),
                root.optString("createdAt", null),
                metadata?.let { m -> m.keys().asSequence().associateWith { m.get(it) } },
                Bundle(bundle.getString("hash"), bundle.getString("url"), bundle.optString("contentType", null)),
                (0 until (assets?.length() ?: 0)).map { i ->
                    val a = assets!!.getJSONObject(i)
                    // A single asset without hash or url fails the whole manifest. scale is kept
                    // only when the JSON value is a number, otherwise it is null.
                    Asset(
                        a.optString("key", null), a.getString("hash"), a.getString("url"), a.optString("contentType", null),
                        a.optString("name", null), a.optString("type", null), a.opt("scale") as? Number,
                        a.optString("mainBundleDir", null), a.optString("mainBundleFilename", null),
                    )
                },
                signature?.let { Signature(it.getString("algorithm"), it.optString("keyId", null), it.getString("signature")) },
            )
        } catch (_: Exception) {
            // Every parse or type error ends here, including a missing updateId or runtimeVersion.
            null
        }
    }
}
