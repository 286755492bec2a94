package unnamed;

import io.beltefen.purchases.PaywallCorners;
import io.beltefen.purchases.PaywallJsonUtils;

import java.util.Map;

/**
 * Converts PaywallCorners to and from JSON and works with no other format. A bare number gives one
 * radius for every corner, and an object gives per-corner radii.
 */
public final class PaywallCornersSerializer implements ValueSerializer {
    public static final PaywallCornersSerializer INSTANCE = new PaywallCornersSerializer();
    private static final TypeDescriptor descriptor =
            Descriptors.primitive("io.beltefen.purchases.PaywallCorners", ValueKind.Scalar.INSTANCE);
    public static final int DEFAULT_RADIUS;

    static {
        DEFAULT_RADIUS = 8;
    }

    private PaywallCornersSerializer() {}

    @Override
    public PaywallCorners deserialize(ValueDecoder decoder) {
        JsonValueDecoder jsonDecoder;
        if (decoder instanceof JsonValueDecoder) {
            jsonDecoder = (JsonValueDecoder) decoder;
        } else {
            jsonDecoder = null;
        }
        // Any other decoder fails here, before any input is read.
        if (jsonDecoder == null) {
            throw new IllegalStateException("PaywallCorners needs JSON");
        }
        JsonNode element = jsonDecoder.decodeElement();
        // A bare number fills only "all". An object fills only the corners.
        if (element instanceof JsonScalar) {
            Double all = PaywallJsonUtils.asDouble((JsonScalar) element);
            // Default mask 30: only "all" is given, the corners keep their defaults
            return new PaywallCorners(all, null, null, null, null, 30, null);
        }
        if (element instanceof JsonMap) {
            JsonMap fields = (JsonMap) element;
            // A key that is missing or not a number becomes null.
            Object topLeft = fields.get("topLeft");
            Object topRight = fields.get("topRight");
            Object bottomRight = fields.get("bottomRight");
            Object bottomLeft = fields.get("bottomLeft");
            // Default mask 1: "all" keeps its default, the corners are given
            return new PaywallCorners(null,
                    topLeft instanceof JsonScalar ? PaywallJsonUtils.asDouble((JsonScalar) topLeft) : null,
                    topRight instanceof JsonScalar ? PaywallJsonUtils.asDouble((JsonScalar) topRight) : null,
                    bottomRight instanceof JsonScalar ? PaywallJsonUtils.asDouble((JsonScalar) bottomRight) : null,
                    bottomLeft instanceof JsonScalar ? PaywallJsonUtils.asDouble((JsonScalar) bottomLeft) : null,
                    1, null);
        }
        // Default mask 31: every value keeps its default
        return new PaywallCorners(null, null, null, null, null, 31, null);
    }

    public void serialize(ValueEncoder encoder, PaywallCorners value) {
        JsonValueEncoder jsonEncoder;
        if (encoder instanceof JsonValueEncoder) {
            jsonEncoder = (JsonValueEncoder) encoder;
        } else {
            jsonEncoder = null;
        }
        if (jsonEncoder == null) {
            throw new IllegalStateException("PaywallCorners needs JSON");
        }
        JsonNode element;
        // When only "all" is set, it is written as a bare number, so it decodes back through the
        // scalar branch. If every value is null, an empty object is written.
        if (value.getAll() != null && value.getTopLeft() == null && value.getTopRight() == null
                && value.getBottomRight() == null && value.getBottomLeft() == null) {
            element = JsonNodes.of(value.getAll());
        } else {
            // Null values are left out, so their keys are absent and decode as null.
            Map map = MapBuilders.create();
            Number topLeft = value.getTopLeft();
            if (topLeft != null) {
                map.put("topLeft", JsonNodes.of(topLeft.doubleValue()));
            }
            Number topRight = value.getTopRight();
            if (topRight != null) {
                map.put("topRight", JsonNodes.of(topRight.doubleValue()));
            }
            Number bottomRight = value.getBottomRight();
            if (bottomRight != null) {
                map.put("bottomRight", JsonNodes.of(bottomRight.doubleValue()));
            }
            Number bottomLeft = value.getBottomLeft();
            if (bottomLeft != null) {
                map.put("bottomLeft", JsonNodes.of(bottomLeft.doubleValue()));
            }
            Number all = value.getAll();
            if (all != null) {
                map.put("all", JsonNodes.of(all.doubleValue()));
            }
            Map built = MapBuilders.build(map);
            element = new JsonMap(built);
        }
        jsonEncoder.encodeElement(element);
    }

    @Override
    public TypeDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void serialize(ValueEncoder encoder, Object value) {
        serialize(encoder, (PaywallCorners) value);
    }
}
