/*
 * Describes one paywall tab, with its label, an optional badge and the product ids it lists, and
 * converts it through a hand-written kotlinx.serialization serializer. The descriptor,
 * childSerializers and both directions of conversion address the four elements by the same
 * indices, so reordering one means reordering all. Missing elements decode to their defaults, and
 * default values are left out when encoding unless the format asks for them.
 */
package io.beltefen.purchases

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element

@Serializable(with = PaywallTab.Serializer::class)
public data class PaywallTab(
  public val id: kotlin.String = "",
  public val label: kotlin.String = "",
  public val badge: kotlin.String? = null,
  public val productIds: kotlin.collections.List<kotlin.String> = emptyList(),
) {
  @OptIn(InternalSerializationApi::class)
  public object Serializer : GeneratedSerializer<PaywallTab> {
    /**
     * All four elements are marked optional, so an input may omit any of them.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.PaywallTab") {
      element<String>("id", isOptional = true)
      element<String>("label", isOptional = true)
      element<String?>("badge", isOptional = true)
      element<List<String>>("productIds", isOptional = true)
    }

    override fun childSerializers(): kotlin.Array<KSerializer<*>> = kotlin.arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer().nullable,
        ListSerializer(String.serializer()),
    )

    override fun deserialize(decoder: Decoder): PaywallTab = decoder.decodeStructure(descriptor) {
      // Bit n of bitMask0 is set once element n has been read.
      var bitMask0 = 0
      var id: kotlin.String? = null
      var label: kotlin.String? = null
      var badge: kotlin.String? = null
      var productIds: kotlin.collections.List<kotlin.String>? = null
      // Sequential formats deliver all four elements in order, and bitMask0 becomes 0b1111. Other
      // formats supply indices one at a time until DECODE_DONE, and an index above 3 throws
      // SerializationException.
      if (decodeSequentially()) {
        id = decodeStringElement(descriptor, 0)
        label = decodeStringElement(descriptor, 1)
        badge = decodeNullableSerializableElement(descriptor, 2, String.serializer(), badge)
        productIds = decodeSerializableElement(descriptor, 3, ListSerializer(String.serializer()), productIds)
        bitMask0 = 0b1111
      } else while(true) {
        when(val index = decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break
          0 -> {
            id = decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or 0b1
          }
          1 -> {
            label = decodeStringElement(descriptor, 1)
            bitMask0 = bitMask0 or 0b10
          }
          2 -> {
            badge = decodeNullableSerializableElement(descriptor, 2, String.serializer(), badge)
            bitMask0 = bitMask0 or 0b100
          }
          3 -> {
            productIds = decodeSerializableElement(descriptor, 3, ListSerializer(String.serializer()), productIds)
            bitMask0 = bitMask0 or 0b1000
          }
          else -> throw SerializationException("An unknown field for index $index")
        }
      }
      // An absent id or label becomes an empty string, and an absent productIds becomes an empty
      // list. For example, an input with only productIds leaves bitMask0 at 0b1000, so id and
      // label take their defaults while the decoded list is used as is.
      PaywallTab(
        id = if ((bitMask0 and 0b1) == 0) id ?: "" else id!!,
        label = if ((bitMask0 and 0b10) == 0) label ?: "" else label!!,
        badge = if ((bitMask0 and 0b100) == 0) badge else badge,
        productIds = if ((bitMask0 and 0b1000) == 0) productIds ?: emptyList() else productIds!!,
      )
    }

    /**
     * A tab whose id, label, badge and productIds all equal their defaults is written with no
     * elements unless shouldEncodeElementDefault requests them. An empty productIds list compares
     * equal to emptyList and is skipped like the default.
     */
    override fun serialize(encoder: Encoder, `value`: PaywallTab) = encoder.encodeStructure(descriptor) {
      if (shouldEncodeElementDefault(descriptor, 0) || value.id != "") encodeStringElement(descriptor, 0,
          value.id)
      if (shouldEncodeElementDefault(descriptor, 1) || value.label != "") encodeStringElement(descriptor, 1,
          value.label)
      if (shouldEncodeElementDefault(descriptor, 2) || value.badge != null)
          encodeNullableSerializableElement(descriptor, 2, String.serializer(),
          value.badge)
      if (shouldEncodeElementDefault(descriptor, 3) || value.productIds != emptyList<kotlin.String>())
          encodeSerializableElement(descriptor, 3, ListSerializer(String.serializer()), value.productIds)
    }
  }

  public companion object {
  }
}
