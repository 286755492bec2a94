/*
 * Reads and writes PaywallNode values as JSON objects tagged by a "type" field. deserialize takes
 * the whole element from a JSON decoder and reads "type" as a string. decodeNode then hands the
 * object to the matching concrete serializer, using the decoder's own Json instance so that its
 * settings carry through. Non-object elements, and objects whose type is missing or not
 * recognised, become PaywallNoopNode values instead of errors. serialize picks the concrete
 * serializer by instanceof, and encodeWithType adds the same type strings, so both directions
 * agree. Both directions throw IllegalStateException when used outside JSON.
 */
package io.beltefen.purchases;

import kotlin.Unit;
import kotlinx.serialization.json.JsonPrimitive;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.JsonDecoder;
import kotlin.TuplesKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.encoding.Decoder;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.json.JsonElementKt;
import kotlin.NoWhenBranchMatchedException;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.json.JsonEncoder;
import kotlin.collections.MapsKt;

public final class PaywallNodeSerializer implements KSerializer<PaywallNode> {
    /**
     * Stateless single instance; the descriptor and the methods share no mutable state.
     */
    public static final PaywallNodeSerializer INSTANCE = new PaywallNodeSerializer();
    /**
     * A class descriptor with no elements; the real shape comes from the concrete node serializer
     * chosen at runtime.
     */
    private static final SerialDescriptor descriptor = SerialDescriptorsKt.buildClassSerialDescriptor("io.beltefen.purchases.PaywallNode", new SerialDescriptor[0], builder -> Unit.INSTANCE);


    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public PaywallNode deserialize(Decoder decoder) {
        JsonElement element;
        JsonObject obj;
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        JsonDecoder jsonDecoder;
        if (decoder instanceof JsonDecoder) {
            jsonDecoder = (JsonDecoder) decoder;
        } else {
            jsonDecoder = null;
        }
        if (jsonDecoder == null) {
            throw new IllegalStateException("PaywallNode can only be decoded from JSON");
        }
        // The whole value is read as one JsonElement first, because the concrete serializer can
        // only be chosen after "type" has been seen.
        element = jsonDecoder.decodeJsonElement();
        if (element instanceof JsonObject) {
            obj = (JsonObject) element;
        } else {
            obj = null;
        }
        // Arrays, strings, numbers and JSON null all land here and become a noop node with an
        // empty id and no type.
        if (obj == null) {
            return new PaywallNoopNode("", null, null, null, null, null, null);
        }
        Object typeElement = obj.get("type");
        // A "type" that is an object or an array counts as absent. A JSON null is a primitive
        // whose content is "null" but is not a string, so asString maps it to null; the quoted
        // text "null" stays a string.
        JsonPrimitive typePrimitive = typeElement instanceof JsonPrimitive ? (JsonPrimitive) typeElement : null;
        String type = typePrimitive != null ? PaywallJsonUtils.asString(typePrimitive) : null;
        // The decoder's Json is passed on, so nested decoding uses the caller's configuration and
        // not a fixed one.
        return decodeNode(jsonDecoder.getJson(), obj, type);
    }

    private final PaywallNode decodeNode(Json json, JsonObject obj, String type) {
        String id;
        // Matching is exact and case-sensitive, so "Text" or a null type falls through to the noop
        // branch. Errors thrown by a concrete serializer are not caught here and propagate to the
        // caller.
        if (type != null) {
            switch (type) {
                case "button": return json.decodeFromJsonElement(PaywallButtonNode.Companion.serializer(), obj);
                case "custom": return json.decodeFromJsonElement(PaywallCustomNode.Companion.serializer(), obj);
                case "lottie": return json.decodeFromJsonElement(PaywallLottieNode.Companion.serializer(), obj);
                case "rating": return json.decodeFromJsonElement(PaywallRatingNode.Companion.serializer(), obj);
                case "spacer": return json.decodeFromJsonElement(PaywallSpacerNode.Companion.serializer(), obj);
                case "product": return json.decodeFromJsonElement(PaywallProductNode.Companion.serializer(), obj);
                case "testimonial": return json.decodeFromJsonElement(PaywallTestimonialNode.Companion.serializer(), obj);
                case "icon": return json.decodeFromJsonElement(PaywallIconNode.Companion.serializer(), obj);
                case "text": return json.decodeFromJsonElement(PaywallTextNode.Companion.serializer(), obj);
                case "image": return json.decodeFromJsonElement(PaywallImageNode.Companion.serializer(), obj);
                case "stack": return json.decodeFromJsonElement(PaywallStackNode.Companion.serializer(), obj);
                case "timer": return json.decodeFromJsonElement(PaywallTimerNode.Companion.serializer(), obj);
                case "video": return json.decodeFromJsonElement(PaywallVideoNode.Companion.serializer(), obj);
                case "productSelector": return json.decodeFromJsonElement(PaywallProductSelectorNode.Companion.serializer(), obj);
                case "divider": return json.decodeFromJsonElement(PaywallDividerNode.Companion.serializer(), obj);
                default: break;
            }
        }
        // For unknown types only the id is kept. Example: {"type":"carousel","id":"x"} gives a
        // noop node with id "x" and unknown type "carousel". A missing, null or non-primitive id
        // becomes "".
        Object idElement = obj.get("id");
        JsonPrimitive idPrimitive = idElement instanceof JsonPrimitive ? (JsonPrimitive) idElement : null;
        if (idPrimitive != null) {
            id = PaywallJsonUtils.asString(idPrimitive);
        } else {
            id = null;
        }
        if (id == null) {
            id = "";
        }
        return new PaywallNoopNode(id, type, null, null, null, null, null);
    }

    @Override
    public void serialize(Encoder encoder, PaywallNode value) {
        Intrinsics.checkNotNullParameter(encoder, "encoder");
        Intrinsics.checkNotNullParameter(value, "value");
        // This instanceof chain maps each concrete class to the same type string that decodeNode
        // accepts. A value that matches none of these classes and is not a noop node ends in
        // NoWhenBranchMatchedException.
        if (value instanceof PaywallStackNode) {
            encodeWithType(encoder, PaywallStackNode.Companion.serializer(), value, "stack");
            return;
        }
        if (value instanceof PaywallTextNode) {
            encodeWithType(encoder, PaywallTextNode.Companion.serializer(), value, "text");
            return;
        }
        if (value instanceof PaywallImageNode) {
            encodeWithType(encoder, PaywallImageNode.Companion.serializer(), value, "image");
            return;
        }
        if (value instanceof PaywallVideoNode) {
            encodeWithType(encoder, PaywallVideoNode.Companion.serializer(), value, "video");
            return;
        }
        if (value instanceof PaywallLottieNode) {
            encodeWithType(encoder, PaywallLottieNode.Companion.serializer(), value, "lottie");
            return;
        }
        if (value instanceof PaywallButtonNode) {
            encodeWithType(encoder, PaywallButtonNode.Companion.serializer(), value, "button");
            return;
        }
        if (value instanceof PaywallProductSelectorNode) {
            encodeWithType(encoder, PaywallProductSelectorNode.Companion.serializer(), value, "productSelector");
            return;
        }
        if (value instanceof PaywallProductNode) {
            encodeWithType(encoder, PaywallProductNode.Companion.serializer(), value, "product");
            return;
        }
        if (value instanceof PaywallTimerNode) {
            encodeWithType(encoder, PaywallTimerNode.Companion.serializer(), value, "timer");
            return;
        }
        if (value instanceof PaywallSpacerNode) {
            encodeWithType(encoder, PaywallSpacerNode.Companion.serializer(), value, "spacer");
            return;
        }
        if (value instanceof PaywallDividerNode) {
            encodeWithType(encoder, PaywallDividerNode.Companion.serializer(), value, "divider");
            return;
        }
        if (value instanceof PaywallIconNode) {
            encodeWithType(encoder, PaywallIconNode.Companion.serializer(), value, "icon");
            return;
        }
        if (value instanceof PaywallRatingNode) {
            encodeWithType(encoder, PaywallRatingNode.Companion.serializer(), value, "rating");
            return;
        }
        if (value instanceof PaywallTestimonialNode) {
            encodeWithType(encoder, PaywallTestimonialNode.Companion.serializer(), value, "testimonial");
            return;
        }
        if (value instanceof PaywallCustomNode) {
            encodeWithType(encoder, PaywallCustomNode.Companion.serializer(), value, "custom");
            return;
        }
        if (!(value instanceof PaywallNoopNode)) {
            throw new NoWhenBranchMatchedException();
        }
        // A noop node writes back the type it was read with, so an unknown type survives a round
        // trip. With no stored type it writes "noop"; on reading, that falls to the noop branch
        // again and is stored as unknownType "noop".
        String unknownType = ((PaywallNoopNode) value).getUnknownType();
        if (unknownType == null) {
            unknownType = "noop";
        }
        encodeWithType(encoder, PaywallNoopNode.Companion.serializer(), value, unknownType);
    }

    private final void encodeWithType(Encoder encoder, KSerializer serializer, PaywallNode node, String type) {
        JsonEncoder jsonEncoder;
        if (encoder instanceof JsonEncoder) {
            jsonEncoder = (JsonEncoder) encoder;
        } else {
            jsonEncoder = null;
        }
        if (jsonEncoder == null) {
            throw new IllegalStateException("PaywallNode can only be encoded to JSON");
        }
        // getJsonObject throws if the concrete serializer produced anything other than an object.
        JsonObject obj = JsonElementKt.getJsonObject(jsonEncoder.getJson().encodeToJsonElement(serializer, node));
        // plus copies the map and puts "type" into the copy, so any "type" key already in the
        // encoded output is replaced by the given string.
        jsonEncoder.encodeJsonElement(new JsonObject(MapsKt.plus(obj, TuplesKt.to("type", JsonElementKt.JsonPrimitive(type)))));
    }
}
