/*
 * Sealed base that pairs a fixed value of any type with a replaceable, nullable listener.
 */
package unnamed

sealed class Holder(
    val value: Any?,
    var listener: Listener?
) {

}
