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
import unnamed.sx5;
import unnamed.yq3;
import unnamed.yu8;
import unnamed.yw5;
import unnamed.zn6;

/**
 * Reads and writes PaywallSize as "fill", "hug", a bare number for fixed, or {"percent": n}. On
 * reading, every shape it cannot use falls back to hug rather than failing.
 */
public final class PaywallSizeSerializer implements d06 {
    public static final PaywallSizeSerializer INSTANCE = new PaywallSizeSerializer();
    private static final kua descriptor = sua.c("io.beltefen.purchases.PaywallSize", yu8.i.a);

    private PaywallSizeSerializer() {
    }

    @Override
    public kua getDescriptor() {
        return descriptor;
    }

    @Override
    public PaywallSize deserialize(ml2 decoder) {
        Double percentValue = null;
        or5.j(decoder, "decoder");
        gw5 jsonDecoder;
        if (decoder instanceof gw5) {
            jsonDecoder = (gw5) decoder;
        } else {
            jsonDecoder = null;
        }
        if (jsonDecoder == null) {
            throw new IllegalStateException("PaywallSize needs JSON");
        }
        kw5 element = jsonDecoder.v();
        if (element instanceof ay5) {
            ay5 prim = (ay5) element;
            // When e() holds, the keywords are checked first, then numeric text such as "24" is
            // accepted as fixed. Non-numeric text, and values that fixed rejects by returning
            // null, become hug.
            if (prim.e()) {
                String content = prim.c();
                if (or5.e(content, "fill")) {
                    return PaywallSize.Companion.fill();
                }
                if (or5.e(content, "hug")) {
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
            // Any other primitive becomes fixed only if asDouble gives a finite number; otherwise
            // hug.
            Double number = PaywallJsonUtils.asDouble(prim);
            if (number != null) {
                PaywallSize size = PaywallSize.Companion.fixed(number.doubleValue());
                if (size != null) {
                    return size;
                }
            }
            return PaywallSize.Companion.hug();
        }
        if (!(element instanceof sx5)) {
            return PaywallSize.Companion.hug();
        }
        // Only the "percent" key is read and other keys are ignored. Example: {"percent": 50}
        // gives percent(50.0). No range check is applied at this point.
        Object percentElement = ((sx5) element).get("percent");
        ay5 pct = percentElement instanceof ay5 ? (ay5) percentElement : null;
        if (pct != null) {
            percentValue = PaywallJsonUtils.asDouble(pct);
        }
        if (percentValue != null) {
            return PaywallSize.Companion.percent(percentValue);
        }
        return PaywallSize.Companion.hug();
    }

    public void serialize(yq3 encoder, PaywallSize value) {
        kw5 jsonValue;
        Double percent;
        Double px;
        or5.j(encoder, "encoder");
        or5.j(value, "value");
        yw5 jsonEncoder;
        if (encoder instanceof yw5) {
            jsonEncoder = (yw5) encoder;
        } else {
            jsonEncoder = null;
        }
        if (jsonEncoder == null) {
            throw new IllegalStateException("PaywallSize needs JSON");
        }
        switch (value.getKind()) {
            case FILL: {
                jsonValue = ow5.c("fill");
                break;
            }
            case HUG: {
                jsonValue = ow5.c("hug");
                break;
            }
            // A FIXED size with no px value is written as 0.0 instead of being omitted.
            case FIXED: {
                double pxValue;
                px = value.getPx();
                if (px != null) {
                    pxValue = px.doubleValue();
                } else {
                    pxValue = 0.0;
                }
                jsonValue = ow5.b(pxValue);
                break;
            }
            case PERCENT: {
                double percentValue;
                percent = value.getPercent();
                if (percent != null) {
                    percentValue = percent.doubleValue();
                } else {
                    percentValue = 0.0;
                }
                // Written as a one-key object, the same shape deserialize reads.
                jsonValue = new sx5(zn6.f(hfc.a("percent", ow5.b(percentValue))));
                break;
            }
            default: {
                throw new pr7();
            }
        }
        jsonEncoder.m(jsonValue);
    }

    @Override
    public void serialize(yq3 encoder, Object value) {
        serialize(encoder, (PaywallSize) value);
    }
}
