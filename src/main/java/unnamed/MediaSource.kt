/*
 * Turns a URL string into a MediaSource. It tries a cache lookup first, then a one-item playlist,
 * and finally a plain URL source. fromUrls normalizes the URLs and filters them. If any remaining
 * URL has an m3u8 extension, it returns a streaming playlist; otherwise it returns a preloading
 * playlist of all of them. Exceptions from the cache lookup or the extension check are caught and
 * treated as no match.
 */
package unnamed

import android.webkit.MimeTypeMap

sealed class MediaSource(open val loadMode: LoadMode) {
    enum class LoadMode { PRELOAD, STREAM }

    companion object {
        fun parse(url: String?): MediaSource? {
            // Each step returns null to hand off to the next. A URL that fails isStreamUrl makes
            // parseList return null, so fromUrl wraps it as a plain UrlSource.
            return fromCache(url) ?: parseList(url) ?: fromUrl(url)
        }

        fun fromUrl(url: String?): MediaSource? {
            if (url.isNullOrBlank()) return null
            return UrlSource(url)
        }

        fun fromCache(url: String?): MediaSource? {
            return runCatching { UrlCache.lookup(url)?.let(::fromUrl) }.getOrNull()
        }

        fun parseList(url: String?): MediaSource? {
            if (url == null) return null
            return listOf(url).let(::fromUrls)
        }

        fun fromUrls(urls: List<String>): MediaSource? {
            val videoUrls = urls.asSequence()
                .map { UrlUtils.normalize(it) }
                .filter { UrlUtils.isStreamUrl(it) }
                .toList()

            // Null here lets parse fall through to fromUrl.
            if (videoUrls.isEmpty()) return null

            // An HLS playlist is streamed; otherwise all URLs are preloaded.
            val streamUrl = videoUrls.firstOrNull {
                runCatching {
                    MimeTypeMap.getFileExtensionFromUrl(it).endsWith("m3u8", ignoreCase = true)
                }.getOrDefault(false)
            }

            // In stream mode only the first m3u8 URL is kept and the rest are dropped. For
            // example, [a.mp4, b.m3u8], if both pass the filter, gives PlaylistSource(b.m3u8,
            // STREAM).
            return if (streamUrl != null) PlaylistSource(streamUrl, LoadMode.STREAM)
            else PlaylistSource(videoUrls, LoadMode.PRELOAD)
        }
    }
}
