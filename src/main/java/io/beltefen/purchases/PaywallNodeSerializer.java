package io.beltefen.purchases;

import unnamed.ay5;
import unnamed.d06;
import unnamed.gw5;
import unnamed.hfc;
import unnamed.kua;
import unnamed.kw5;
import unnamed.ml2;
import unnamed.or5;
import unnamed.ow5;
import unnamed.pr7;
import unnamed.sua;
import unnamed.sv5;
import unnamed.sx5;
import unnamed.yq3;
import unnamed.yw5;
import unnamed.zn6;

/**
 * Serializer for the PaywallNode family that picks the subtype from a "type" string inside the
 * JSON object itself. It works only with JSON encoders and decoders; any other format throws
 * IllegalStateException.
 */
public final class PaywallNodeSerializer implements d06 {
    public static final PaywallNodeSerializer INSTANCE = new PaywallNodeSerializer();
    private static final kua descriptor = sua.e("io.beltefen.purchases.PaywallNode", new kua[0], null, 4, null);

    private PaywallNodeSerializer() {
    }

    @Override
    public kua getDescriptor() {
        return descriptor;
    }

    @Override
    public PaywallNode deserialize(ml2 decoder) {
        kw5 element;
        sx5 obj;
        or5.j(decoder, "decoder");
        gw5 jsonDecoder;
        if (decoder instanceof gw5) {
            jsonDecoder = (gw5) decoder;
        } else {
            jsonDecoder = null;
        }
        if (jsonDecoder == null) {
            throw new IllegalStateException("PaywallNode can only be decoded from JSON");
        }
        element = jsonDecoder.v();
        if (element instanceof sx5) {
            obj = (sx5) element;
        } else {
            obj = null;
        }
        // Input that is not an object becomes a no-op node with every field defaulted instead of a
        // decoding error, so one malformed child does not fail the whole tree.
        if (obj == null) {
            return new PaywallNoopNode(null, null, null, null, null, null, null, 127, null);
        }
        // A missing or non-primitive "type" leaves type null, which decodeNode handles the same
        // way as an unrecognised type.
        Object typeElement = obj.get("type");
        ay5 typePrimitive = typeElement instanceof ay5 ? (ay5) typeElement : null;
        String type = typePrimitive != null ? PaywallJsonUtils.asString(typePrimitive) : null;
        return decodeNode(jsonDecoder.d(), obj, type);
    }

    /**
     * Type strings must match exactly, including case, so "Stack" falls through to the no-op
     * branch. Errors thrown by a subtype serializer are not caught here and propagate to the
     * caller.
     */
    private final PaywallNode decodeNode(sv5 json, sx5 obj, String type) {
        String id;
        if (type != null) {
            switch (type) {
                case "button": return (PaywallNode) json.d(PaywallButtonNode.Companion.serializer(), obj);
                case "custom": return (PaywallNode) json.d(PaywallCustomNode.Companion.serializer(), obj);
                case "lottie": return (PaywallNode) json.d(PaywallLottieNode.Companion.serializer(), obj);
                case "rating": return (PaywallNode) json.d(PaywallRatingNode.Companion.serializer(), obj);
                case "spacer": return (PaywallNode) json.d(PaywallSpacerNode.Companion.serializer(), obj);
                case "product": return (PaywallNode) json.d(PaywallProductNode.Companion.serializer(), obj);
                case "testimonial": return (PaywallNode) json.d(PaywallTestimonialNode.Companion.serializer(), obj);
                case "icon": return (PaywallNode) json.d(PaywallIconNode.Companion.serializer(), obj);
                case "text": return (PaywallNode) json.d(PaywallTextNode.Companion.serializer(), obj);
                case "image": return (PaywallNode) json.d(PaywallImageNode.Companion.serializer(), obj);
                case "stack": return (PaywallNode) json.d(PaywallStackNode.Companion.serializer(), obj);
                case "timer": return (PaywallNode) json.d(PaywallTimerNode.Companion.serializer(), obj);
                case "video": return (PaywallNode) json.d(PaywallVideoNode.Companion.serializer(), obj);
                case "productSelector": return (PaywallNode) json.d(PaywallProductSelectorNode.Companion.serializer(), obj);
                case "divider": return (PaywallNode) json.d(PaywallDividerNode.Companion.serializer(), obj);
                default: break;
            }
        }
        // Unknown or missing type: the id is kept, or "" when absent, together with the raw type
        // string, so serialize can write the same type back. Example:
        // {"type":"carousel","id":"c1"} gives a no-op node with id "c1" and type "carousel".
        Object idElement = obj.get("id");
        ay5 id2 = idElement instanceof ay5 ? (ay5) idElement : null;
        if (id2 != null) {
            id = PaywallJsonUtils.asString(id2);
        } else {
            id = null;
        }
        if (id == null) {
            id = "";
        }
        return new PaywallNoopNode(id, type, null, null, null, null, null, 124, null);
    }

    public void serialize(yq3 encoder, PaywallNode value) {
        or5.j(encoder, "encoder");
        or5.j(value, "value");
        // Each node class needs a branch here and a matching case in decodeNode. A class with no
        // branch reaches the throw below.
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
            throw new pr7();
        }
        // No-op nodes write back the type they were read with, so unrecognised nodes round-trip
        // unchanged. Only when no type was recorded is "noop" written, and decoding "noop" gives a
        // no-op node again.
        d06 serializer = PaywallNoopNode.Companion.serializer();
        String unknownType = ((PaywallNoopNode) value).getUnknownType();
        if (unknownType == null) {
            unknownType = "noop";
        }
        encodeWithType(encoder, serializer, value, unknownType);
    }

    @Override
    public void serialize(yq3 encoder, Object value) {
        serialize(encoder, (PaywallNode) value);
    }

    private final void encodeWithType(yq3 encoder, d06 serializer, PaywallNode node, String type) {
        yw5 jsonEncoder;
        if (encoder instanceof yw5) {
            jsonEncoder = (yw5) encoder;
        } else {
            jsonEncoder = null;
        }
        if (jsonEncoder == null) {
            throw new IllegalStateException("PaywallNode can only be encoded to JSON");
        }
        // The node is first encoded with its own serializer, then the "type" entry is added, so
        // subtype serializers never write the discriminator themselves.
        sx5 obj = ow5.k(jsonEncoder.d().e(serializer, node));
        jsonEncoder.m(new sx5(zn6.p(obj, hfc.a("type", ow5.c(type)))));
    }
}
