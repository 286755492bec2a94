/*
 * Reads and writes a corner-radius value as JSON, accepting either a bare number, which sets only
 * the shared radius, or an object with per-corner keys plus an optional "all" key. Both directions
 * first turn the value into a whole JSON element and then branch on its shape. Writing mirrors
 * reading: a value holding only the shared radius becomes a bare number, and anything else becomes
 * an object holding just its non-null fields.
 */
package unnamed;

import io.beltefen.purchases.PaywallCorners;
import io.beltefen.purchases.PaywallJsonUtils;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonEncoder;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public final class PaywallCornersSerializer implements KSerializer {
    public static final PaywallCornersSerializer INSTANCE = new PaywallCornersSerializer();
    /**
     * The descriptor reports a double kind, but the JSON shape that is actually read or written is
     * chosen per value inside deserialize and serialize.
     */
    private static final SerialDescriptor descriptor =
            SerialDescriptorsKt.PrimitiveSerialDescriptor("io.beltefen.purchases.PaywallCorners", PrimitiveKind.DOUBLE.INSTANCE);
    public static final int DEFAULT_RADIUS = 8;


    @Override
    public PaywallCorners deserialize(Decoder decoder) {
        JsonDecoder jsonDecoder;
        // Anything other than a JSON decoder ends in IllegalStateException, because the parsing
        // below works on whole JSON elements.
        if (decoder instanceof JsonDecoder) {
            jsonDecoder = (JsonDecoder) decoder;
        } else {
            jsonDecoder = null;
        }
        if (jsonDecoder == null) {
            throw new IllegalStateException("PaywallCorners needs JSON");
        }
        // Reading the whole element first lets the code branch on its shape rather than on the
        // descriptor.
        JsonElement element = jsonDecoder.decodeJsonElement();
        // A bare number fills only "all". An object fills the corners and, when it has it, "all".
        if (element instanceof JsonPrimitive) {
            Double all = PaywallJsonUtils.asDouble((JsonPrimitive) element);
            // Only "all" is given, the corners stay null
            return new PaywallCorners(all, null, null, null, null);
        }
        // Arrays skip both branches and reach the all-null result below.
        if (element instanceof JsonObject) {
            JsonObject fields = (JsonObject) element;
            Object topLeft = fields.get("topLeft");
            Object topRight = fields.get("topRight");
            Object bottomRight = fields.get("bottomRight");
            Object bottomLeft = fields.get("bottomLeft");
            Object all = fields.get("all");
            // Keys that are absent or hold arrays or objects give null, and unknown keys are
            // ignored; for example {"all":4,"topLeft":12} sets all from 4 and top-left from 12,
            // leaving the other three corners null.
            return new PaywallCorners(all instanceof JsonPrimitive ? PaywallJsonUtils.asDouble((JsonPrimitive) all) : null,
                    topLeft instanceof JsonPrimitive ? PaywallJsonUtils.asDouble((JsonPrimitive) topLeft) : null,
                    topRight instanceof JsonPrimitive ? PaywallJsonUtils.asDouble((JsonPrimitive) topRight) : null,
                    bottomRight instanceof JsonPrimitive ? PaywallJsonUtils.asDouble((JsonPrimitive) bottomRight) : null,
                    bottomLeft instanceof JsonPrimitive ? PaywallJsonUtils.asDouble((JsonPrimitive) bottomLeft) : null);
        }
        // Every value stays null
        return new PaywallCorners(null, null, null, null, null);
    }

    public void serialize(Encoder encoder, PaywallCorners value) {
        JsonEncoder jsonEncoder;
        // Non-JSON encoders are rejected the same way as in deserialize.
        if (encoder instanceof JsonEncoder) {
            jsonEncoder = (JsonEncoder) encoder;
        } else {
            jsonEncoder = null;
        }
        if (jsonEncoder == null) {
            throw new IllegalStateException("PaywallCorners needs JSON");
        }
        JsonElement element;
        // With only the shared radius set, for example all 8 and no corners, the output is the
        // bare number 8, which deserialize reads back as an all-only value.
        if (value.getAll() != null && value.getTopLeft() == null && value.getTopRight() == null
                && value.getBottomRight() == null && value.getBottomLeft() == null) {
            element = JsonElementKt.JsonPrimitive(value.getAll());
        } else {
            // Otherwise an object is built from the non-null fields in order, corners then "all";
            // if every field is null this writes {}, which reads back with every field null.
            Map map = MapsKt.createMapBuilder();
            Number topLeft = value.getTopLeft();
            if (topLeft != null) {
                map.put("topLeft", JsonElementKt.JsonPrimitive(topLeft));
            }
            Number topRight = value.getTopRight();
            if (topRight != null) {
                map.put("topRight", JsonElementKt.JsonPrimitive(topRight));
            }
            Number bottomRight = value.getBottomRight();
            if (bottomRight != null) {
                map.put("bottomRight", JsonElementKt.JsonPrimitive(bottomRight));
            }
            Number bottomLeft = value.getBottomLeft();
            if (bottomLeft != null) {
                map.put("bottomLeft", JsonElementKt.JsonPrimitive(bottomLeft));
            }
            Number all = value.getAll();
            if (all != null) {
                map.put("all", JsonElementKt.JsonPrimitive(all));
            }
            element = new JsonObject(MapsKt.build(map));
        }
        jsonEncoder.encodeJsonElement(element);
    }

    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Bridge for the untyped KSerializer method that casts and delegates, so a value that is not a
     * PaywallCorners throws ClassCastException.
     */
    @Override
    public void serialize(Encoder encoder, Object value) {
        serialize(encoder, (PaywallCorners) value);
    }
}
