/*
 * Describes a layout stack in a paywall node tree and converts it to and from any
 * kotlinx.serialization format through a hand-written serializer. The descriptor fixes thirteen
 * element names and their indices, childSerializers lists one serializer per index in the same
 * order, and deserialize and serialize both address elements by those indices, so the three must
 * change together. Decoding fills in constructor defaults for any element the input leaves out,
 * and encoding omits elements equal to their defaults unless the format asks for defaults. Because
 * the node is itself a PaywallNode and holds a list of PaywallNode children, stacks can nest to
 * any depth.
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

/**
 * Every property has a default, so an input with no elements at all still decodes to a node with
 * an empty id, direction "vertical", no children and every optional field null.
 */
@Serializable(with = PaywallStackNode.Serializer::class)
public data class PaywallStackNode(
  override val id: kotlin.String = "",
  public val direction: kotlin.String = "vertical",
  public val mainAlign: kotlin.String? = null,
  public val crossAlign: kotlin.String? = null,
  public val spacing: kotlin.Double? = null,
  public val wrap: kotlin.Boolean? = null,
  public val scroll: PaywallScroll? = null,
  public val children: kotlin.collections.List<PaywallNode> = emptyList(),
  override val style: PaywallStyle? = null,
  override val visibleIf: PaywallVisibilityRule? = null,
  override val animation: PaywallAnimation? = null,
  override val onTap: PaywallAction? = null,
  override val haptic: kotlin.String? = null,
) : PaywallNode() {
  /**
   * Opting in is needed because GeneratedSerializer is
   * internal kotlinx.serialization API.
   */
  @OptIn(InternalSerializationApi::class)
  public object Serializer : GeneratedSerializer<PaywallStackNode> {
    /**
     * The index of each element call is its position in this list, and the true flag marks
     * every element optional, which lets formats accept input that omits any of them.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("io.beltefen.purchases.PaywallStackNode") {
      element<String>("id", isOptional = true)
      element<String>("direction", isOptional = true)
      element<String?>("mainAlign", isOptional = true)
      element<String?>("crossAlign", isOptional = true)
      element<Double?>("spacing", isOptional = true)
      element<Boolean?>("wrap", isOptional = true)
      element<PaywallScroll?>("scroll", isOptional = true)
      element<List<PaywallNode>>("children", isOptional = true)
      element<PaywallStyle?>("style", isOptional = true)
      element<PaywallVisibilityRule?>("visibleIf", isOptional = true)
      element<PaywallAnimation?>("animation", isOptional = true)
      element<PaywallAction?>("onTap", isOptional = true)
      element<String?>("haptic", isOptional = true)
    }

    /**
     * Formats that inspect element types read this array by index, so each entry must stay at the
     * same position as its element in the descriptor, for example the children list at index 7;
     * the non-null id and direction use plain string serializers, while the nullable fields are
     * wrapped with nullable.
     */
    override fun childSerializers(): kotlin.Array<KSerializer<*>> = kotlin.arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        Double.serializer().nullable,
        Boolean.serializer().nullable,
        PaywallScroll.serializer().nullable,
        ListSerializer(PaywallNodeSerializer.INSTANCE),
        PaywallStyle.Serializer.nullable,
        PaywallVisibilityRule.serializer().nullable,
        PaywallAnimation.serializer().nullable,
        PaywallAction.serializer().nullable,
        String.serializer().nullable,
    )

    /**
     * Reads elements into local variables first and builds the node only at the end, so the
     * constructor is called once, whatever order the input uses.
     */
    override fun deserialize(decoder: Decoder): PaywallStackNode = decoder.decodeStructure(descriptor) {
      // Bit n of bitMask0 is set once element n has been read.
      var bitMask0 = 0
      var id: kotlin.String? = null
      var direction: kotlin.String? = null
      var mainAlign: kotlin.String? = null
      var crossAlign: kotlin.String? = null
      var spacing: kotlin.Double? = null
      var wrap: kotlin.Boolean? = null
      var scroll: PaywallScroll? = null
      var children: kotlin.collections.List<PaywallNode>? = null
      var style: PaywallStyle? = null
      var visibleIf: PaywallVisibilityRule? = null
      var animation: PaywallAnimation? = null
      var onTap: PaywallAction? = null
      var haptic: kotlin.String? = null
      // Formats that report sequential decoding deliver all thirteen elements in index order, so
      // each is read once without asking for indices.
      if (decodeSequentially()) {
        id = decodeStringElement(descriptor, 0)
        direction = decodeStringElement(descriptor, 1)
        mainAlign = decodeNullableSerializableElement(descriptor, 2, String.serializer(), mainAlign)
        crossAlign = decodeNullableSerializableElement(descriptor, 3, String.serializer(), crossAlign)
        spacing = decodeNullableSerializableElement(descriptor, 4, Double.serializer(), spacing)
        wrap = decodeNullableSerializableElement(descriptor, 5, Boolean.serializer(), wrap)
        scroll = decodeNullableSerializableElement(descriptor, 6, PaywallScroll.serializer(), scroll)
        children = decodeSerializableElement(descriptor, 7, ListSerializer(PaywallNodeSerializer.INSTANCE), children)
        style = decodeNullableSerializableElement(descriptor, 8, PaywallStyle.Serializer, style)
        visibleIf = decodeNullableSerializableElement(descriptor, 9, PaywallVisibilityRule.serializer(), visibleIf)
        animation = decodeNullableSerializableElement(descriptor, 10, PaywallAnimation.serializer(), animation)
        onTap = decodeNullableSerializableElement(descriptor, 11, PaywallAction.serializer(), onTap)
        haptic = decodeNullableSerializableElement(descriptor, 12, String.serializer(), haptic)
        // All thirteen bits set, which is 8191, marks every element as present, so none of the
        // defaults below apply.
        bitMask0 = 0b1111111111111
      } else while(true) {
        when(val index = decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break
          0 -> {
            id = decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or 0b1
          }
          1 -> {
            direction = decodeStringElement(descriptor, 1)
            bitMask0 = bitMask0 or 0b10
          }
          2 -> {
            mainAlign = decodeNullableSerializableElement(descriptor, 2, String.serializer(), mainAlign)
            bitMask0 = bitMask0 or 0b100
          }
          3 -> {
            crossAlign = decodeNullableSerializableElement(descriptor, 3, String.serializer(), crossAlign)
            bitMask0 = bitMask0 or 0b1000
          }
          4 -> {
            spacing = decodeNullableSerializableElement(descriptor, 4, Double.serializer(), spacing)
            bitMask0 = bitMask0 or 0b10000
          }
          5 -> {
            wrap = decodeNullableSerializableElement(descriptor, 5, Boolean.serializer(), wrap)
            bitMask0 = bitMask0 or 0b100000
          }
          6 -> {
            scroll = decodeNullableSerializableElement(descriptor, 6, PaywallScroll.serializer(), scroll)
            bitMask0 = bitMask0 or 0b1000000
          }
          7 -> {
            children = decodeSerializableElement(descriptor, 7, ListSerializer(PaywallNodeSerializer.INSTANCE), children)
            bitMask0 = bitMask0 or 0b10000000
          }
          8 -> {
            style = decodeNullableSerializableElement(descriptor, 8, PaywallStyle.Serializer, style)
            bitMask0 = bitMask0 or 0b100000000
          }
          9 -> {
            visibleIf = decodeNullableSerializableElement(descriptor, 9, PaywallVisibilityRule.serializer(), visibleIf)
            bitMask0 = bitMask0 or 0b1000000000
          }
          10 -> {
            animation = decodeNullableSerializableElement(descriptor, 10, PaywallAnimation.serializer(), animation)
            bitMask0 = bitMask0 or 0b10000000000
          }
          11 -> {
            onTap = decodeNullableSerializableElement(descriptor, 11, PaywallAction.serializer(), onTap)
            bitMask0 = bitMask0 or 0b100000000000
          }
          12 -> {
            haptic = decodeNullableSerializableElement(descriptor, 12, String.serializer(), haptic)
            bitMask0 = bitMask0 or 0b1000000000000
          }
          else -> throw SerializationException("An unknown field for index $index")
        }
      }
      // For each element whose bit is clear the constructor default is used, so an input carrying
      // only id and children leaves bitMask0 at 0b10000001 and direction becomes "vertical". For a
      // set bit the value came from a non-null serializer, which is what the !! relies on.
      // Nullable fields stay null when absent.
      PaywallStackNode(
        id = if ((bitMask0 and 0b1) == 0) id ?: "" else id!!,
        direction = if ((bitMask0 and 0b10) == 0) direction ?: "vertical" else direction!!,
        mainAlign = if ((bitMask0 and 0b100) == 0) mainAlign else mainAlign,
        crossAlign = if ((bitMask0 and 0b1000) == 0) crossAlign else crossAlign,
        spacing = if ((bitMask0 and 0b10000) == 0) spacing else spacing,
        wrap = if ((bitMask0 and 0b100000) == 0) wrap else wrap,
        scroll = if ((bitMask0 and 0b1000000) == 0) scroll else scroll,
        children = if ((bitMask0 and 0b10000000) == 0) children ?: emptyList() else children!!,
        style = if ((bitMask0 and 0b100000000) == 0) style else style,
        visibleIf = if ((bitMask0 and 0b1000000000) == 0) visibleIf else visibleIf,
        animation = if ((bitMask0 and 0b10000000000) == 0) animation else animation,
        onTap = if ((bitMask0 and 0b100000000000) == 0) onTap else onTap,
        haptic = if ((bitMask0 and 0b1000000000000) == 0) haptic else haptic,
      )
    }

    /**
     * Each element is written only when it differs from its default or when
     * shouldEncodeElementDefault returns true for that index, which depends on the format's
     * configuration. A node with direction "vertical" and every other field at its default
     * therefore writes no elements, and decoding that output gives back an equal node.
     */
    override fun serialize(encoder: Encoder, `value`: PaywallStackNode) = encoder.encodeStructure(descriptor) {
      if (shouldEncodeElementDefault(descriptor, 0) || value.id != "") encodeStringElement(descriptor, 0,
          value.id)
      if (shouldEncodeElementDefault(descriptor, 1) || value.direction != "vertical")
          encodeStringElement(descriptor, 1, value.direction)
      if (shouldEncodeElementDefault(descriptor, 2) || value.mainAlign != null)
          encodeNullableSerializableElement(descriptor, 2, String.serializer(),
          value.mainAlign)
      if (shouldEncodeElementDefault(descriptor, 3) || value.crossAlign != null)
          encodeNullableSerializableElement(descriptor, 3, String.serializer(),
          value.crossAlign)
      if (shouldEncodeElementDefault(descriptor, 4) || value.spacing != null)
          encodeNullableSerializableElement(descriptor, 4, Double.serializer(),
          value.spacing)
      if (shouldEncodeElementDefault(descriptor, 5) || value.wrap != null)
          encodeNullableSerializableElement(descriptor, 5, Boolean.serializer(),
          value.wrap)
      if (shouldEncodeElementDefault(descriptor, 6) || value.scroll != null)
          encodeNullableSerializableElement(descriptor, 6, PaywallScroll.serializer(), value.scroll)
      // Compared by list equality, so any empty children list counts as the default and is
      // skipped; a nonempty list is written with PaywallNodeSerializer for each entry.
      if (shouldEncodeElementDefault(descriptor, 7) || value.children != emptyList<PaywallNode>())
          encodeSerializableElement(descriptor, 7, ListSerializer(PaywallNodeSerializer.INSTANCE), value.children)
      if (shouldEncodeElementDefault(descriptor, 8) || value.style != null)
          encodeNullableSerializableElement(descriptor, 8, PaywallStyle.Serializer, value.style)
      if (shouldEncodeElementDefault(descriptor, 9) || value.visibleIf != null)
          encodeNullableSerializableElement(descriptor, 9, PaywallVisibilityRule.serializer(), value.visibleIf)
      if (shouldEncodeElementDefault(descriptor, 10) || value.animation != null)
          encodeNullableSerializableElement(descriptor, 10, PaywallAnimation.serializer(), value.animation)
      if (shouldEncodeElementDefault(descriptor, 11) || value.onTap != null)
          encodeNullableSerializableElement(descriptor, 11, PaywallAction.serializer(), value.onTap)
      if (shouldEncodeElementDefault(descriptor, 12) || value.haptic != null)
          encodeNullableSerializableElement(descriptor, 12, String.serializer(),
          value.haptic)
    }
  }

  public companion object {
  }
}
