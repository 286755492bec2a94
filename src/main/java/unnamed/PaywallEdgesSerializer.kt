/*
 * Reads and writes paywall edge insets in JSON in two shapes: a bare number that sets every side,
 * or an object with any of all, top, right, bottom and left. Decoding accepts either shape and
 * gives empty edges for anything else. Encoding writes the number form when only all is set, so a
 * value read from a number is written back as the same number. Both directions work only with
 * kotlinx JSON coders and throw IllegalStateException with any other format.
 */
package unnamed

import io.beltefen.purchases.PaywallEdges
import io.beltefen.purchases.PaywallJsonUtils
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Converts PaywallEdges to and from JSON, as PaywallCornersSerializer does corners: a bare number
 * gives "all", an object gives top/right/bottom/left/all.
 */
object PaywallEdgesSerializer : KSerializer<PaywallEdges> {
    /**
     * The descriptor declares a double, but deserialize also accepts objects, because the shape is
     * read from the JSON element rather than from the descriptor.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("io.beltefen.purchases.PaywallEdges", PrimitiveKind.DOUBLE)

    override fun deserialize(decoder: Decoder): PaywallEdges {
        val jsonDecoder = decoder as? JsonDecoder ?: throw IllegalStateException("PaywallEdges needs JSON")
        // JsonNull is a JsonPrimitive, so it takes the number branch; only arrays reach the
        // empty-edges case.
        return when (val element = jsonDecoder.decodeJsonElement()) {
            is JsonPrimitive -> PaywallEdges(all = PaywallJsonUtils.asDouble(element))
            is JsonObject -> {
                // A missing side, or one holding an array or object, stays null instead of failing
                // the whole value.
                fun side(key: String) = (element[key] as? JsonPrimitive)?.let { PaywallJsonUtils.asDouble(it) }
                PaywallEdges(side("all"), side("top"), side("right"), side("bottom"), side("left"))
            }
            else -> PaywallEdges()
        }
    }

    override fun serialize(encoder: Encoder, value: PaywallEdges) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw IllegalStateException("PaywallEdges needs JSON")
        val all = value.all
        // Only "all" set: a bare number, read back through the number branch; otherwise an
        // object without the null sides.
        if (all != null && value.top == null && value.right == null && value.bottom == null && value.left == null) {
            jsonEncoder.encodeJsonElement(JsonPrimitive(all))
            return
        }
        // For example, all=8 with top=16 writes {"all":8.0,"top":16.0}. Edges with nothing set
        // write {}, which reads back as empty edges.
        jsonEncoder.encodeJsonElement(buildJsonObject {
            value.all?.let { put("all", it) }
            value.top?.let { put("top", it) }
            value.right?.let { put("right", it) }
            value.bottom?.let { put("bottom", it) }
            value.left?.let { put("left", it) }
        })
    }
}
