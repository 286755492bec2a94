/*
 * Sealed set of timed spans, each holding private start and end Longs in the base class; the six
 * subtypes differ only by type.
 */
package unnamed

internal sealed class Span(private val start: Long, private val end: Long) {
    class Other  (start: Long, end: Long) : Span(start, end)
    class Js     (start: Long, end: Long) : Span(start, end)
    class Fetch  (start: Long, end: Long) : Span(start, end)
    class Cache  (start: Long, end: Long) : Span(start, end)
    class File   (start: Long, end: Long) : Span(start, end)
    class Native (start: Long, end: Long) : Span(start, end)
}
