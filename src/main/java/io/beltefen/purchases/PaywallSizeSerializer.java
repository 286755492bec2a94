/*
 * Converts PaywallSize to and from several JSON shapes, and writes a single shape for each kind.
 * On reading, the strings "fill" and "hug" map to those kinds, and a number or numeric string
 * becomes a fixed size. An object with a "percent" field becomes a percent size. Anything that
 * fits none of these falls back to hug instead of failing. On writing, fill and hug become those
 * strings, fixed becomes a bare number and percent becomes an object {"percent": n}.
 */
package io.beltefen.purchases;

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
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.json.JsonEncoder;
import kotlin.collections.MapsKt;

public final class PaywallSizeSerializer implements KSerializer {
    public static final PaywallSizeSerializer INSTANCE = new PaywallSizeSerializer();
    private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("io.beltefen.purchases.PaywallSize", PrimitiveKind.STRING.INSTANCE);


    @Override
    public SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public PaywallSize deserialize(Decoder decoder) {
        Double percentValue = null;
        Intrinsics.checkNotNullParameter(decoder, "decoder");
        JsonDecoder jsonDecoder;
        if (decoder instanceof JsonDecoder) {
            jsonDecoder = (JsonDecoder) decoder;
        } else {
            jsonDecoder = null;
        }
        if (jsonDecoder == null) {
            throw new IllegalStateException("PaywallSize needs JSON");
        }
        JsonElement element = jsonDecoder.decodeJsonElement();
        if (element instanceof JsonPrimitive) {
            JsonPrimitive prim = (JsonPrimitive) element;
            // When isString() holds, the keywords are checked first, then numeric text such as "24" is
            // accepted as fixed. Non-numeric text, and values that fixed rejects by returning
            // null, become hug.
            if (prim.isString()) {
                String content = prim.getContent();
                if (Intrinsics.areEqual(content, "fill")) {
                    return PaywallSize.Companion.fill();
                }
                if (Intrinsics.areEqual(content, "hug")) {
                    return PaywallSize.Companion.hug();
                }
                Double number = PaywallJsonUtils.asDouble(prim);
                if (number != null) {
                    PaywallSize size = PaywallSize.Companion.fixed(number.doubleValue());
                    if (size != null) {
                        return size;
                    }
                }
                return PaywallSize.Companion.hug();
            }
            // A bare number such as 24 becomes fixed(24.0). true, false and JSON null are
            // non-string primitives with no numeric value, so asDouble gives null and the result
            // is hug.
            Double number = PaywallJsonUtils.asDouble(prim);
            if (number != null) {
                PaywallSize size = PaywallSize.Companion.fixed(number.doubleValue());
                if (size != null) {
                    return size;
                }
            }
            return PaywallSize.Companion.hug();
        }
        // Arrays fall back to hug.
        if (!(element instanceof JsonObject)) {
            return PaywallSize.Companion.hug();
        }
        Object percentElement = ((JsonObject) element).get("percent");
        // The percent value goes through asDouble, so both 50 and "50" give a percent of 50.0. A
        // missing, non-numeric or infinite value gives hug.
        JsonPrimitive pct = percentElement instanceof JsonPrimitive ? (JsonPrimitive) percentElement : null;
        if (pct != null) {
            percentValue = PaywallJsonUtils.asDouble(pct);
        }
        if (percentValue != null) {
            return PaywallSize.Companion.percent(percentValue);
        }
        return PaywallSize.Companion.hug();
    }

    public void serialize(Encoder encoder, PaywallSize value) {
        JsonElement jsonValue;
        Double percent;
        Double px;
        Intrinsics.checkNotNullParameter(encoder, "encoder");
        Intrinsics.checkNotNullParameter(value, "value");
        JsonEncoder jsonEncoder;
        if (encoder instanceof JsonEncoder) {
            jsonEncoder = (JsonEncoder) encoder;
        } else {
            jsonEncoder = null;
        }
        if (jsonEncoder == null) {
            throw new IllegalStateException("PaywallSize needs JSON");
        }
        // The output shape depends only on getKind; a kind outside these four cases throws
        // NoWhenBranchMatchedException.
        switch (value.getKind()) {
            case FILL: {
                jsonValue = JsonElementKt.JsonPrimitive("fill");
                break;
            }
            case HUG: {
                jsonValue = JsonElementKt.JsonPrimitive("hug");
                break;
            }
            case FIXED: {
                double pxValue;
                px = value.getPx();
                // A fixed size with no px value is written as 0.0, so the output is always a
                // number.
                if (px != null) {
                    pxValue = px.doubleValue();
                } else {
                    pxValue = 0.0;
                }
                jsonValue = JsonElementKt.JsonPrimitive(pxValue);
                break;
            }
            case PERCENT: {
                double percentValue;
                percent = value.getPercent();
                // A missing percent is likewise written as 0.0. Example: a percent of 50 gives
                // {"percent":50.0}.
                if (percent != null) {
                    percentValue = percent.doubleValue();
                } else {
                    percentValue = 0.0;
                }
                jsonValue = new JsonObject(MapsKt.mapOf(TuplesKt.to("percent", JsonElementKt.JsonPrimitive(percentValue))));
                break;
            }
            default: {
                throw new NoWhenBranchMatchedException();
            }
        }
        // Fixed sizes are written as JSON numbers, so reading them back goes through the
        // non-string branch of deserialize.
        jsonEncoder.encodeJsonElement(jsonValue);
    }

    /**
     * Bridge for the raw KSerializer interface; a value that is not a PaywallSize throws
     * ClassCastException at the cast.
     */
    @Override
    public void serialize(Encoder encoder, Object value) {
        serialize(encoder, (PaywallSize) value);
    }
}
