package unnamed

import android.webkit.MimeTypeMap

sealed class MediaSource(open val loadMode: LoadMode) {
    enum class LoadMode { PRELOAD, STREAM }

    companion object {
        fun parse(s: String?): MediaSource? {
            // A cache hit wins. A non-null string without a stream URL falls through to a plain
            // URL source.
            return fromCache(s) ?: parseList(s) ?: fromUrl(s)
        }

        fun fromUrl(s: String?): MediaSource? {
            if (s.isNullOrBlank()) return null
            return UrlSource(s)
        }

        fun fromCache(s: String?): MediaSource? {
            // Any exception from the cache lookup counts as a miss.
            return runCatching { UrlCache.lookup(s)?.let(::fromUrl) }.getOrNull()
        }

        fun parseList(s: String?): MediaSource? {
            if (s == null) return null
            return listOf(s).let(::fromUrls)
        }

        fun fromUrls(input: List<String>): MediaSource? {
            val videoUrls = input.asSequence()
                .map { UrlUtils.normalize(it) }
                .filter { UrlUtils.isStreamUrl(it) }
                .toList()

            if (videoUrls.isEmpty()) return null

            // An HLS playlist is streamed; otherwise all URLs are preloaded.
            val streamUrl = videoUrls.firstOrNull {
                runCatching {
                    MimeTypeMap.getFileExtensionFromUrl(it).endsWith("m3u8", ignoreCase = true)
                }.getOrDefault(false)
            }

            return if (streamUrl != null) PlaylistSource(streamUrl, LoadMode.STREAM)
            else PlaylistSource(videoUrls, LoadMode.PRELOAD)
        }
    }
}
