package io.beltefen.purchases;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.ay5;
import unnamed.c4a;
import unnamed.dya;
import unnamed.hlb;
import unnamed.hx5;
import unnamed.kw5;
import unnamed.or5;
import unnamed.ow5;
import unnamed.plc;
import unnamed.pm1;
import unnamed.sv5;
import unnamed.t3a;
import unnamed.xv5;

public abstract class PaywallJsonUtils {
    private static final Set NODE_TYPES = dya.i(new String[]{"text", "image", "video", "lottie", "button", "productSelector", "product", "timer", "spacer", "divider", "icon", "rating", "testimonial", "custom"});
    private static final sv5 json = hx5.b(null, given -> json$lambda$0((xv5) given), 1, null);

    private static final plc json$lambda$0(xv5 $this$Json) {
        or5.j($this$Json, "$this$Json");
        $this$Json.g(true);
        $this$Json.h(true);
        $this$Json.f(false);
        $this$Json.d(true);
        return plc.a;
    }

    public static final Double asDouble(ay5 $this$asDouble) {
        return parseFiniteDouble($this$asDouble);
    }

    public static final String asString(ay5 $this$asString) {
        return parseString($this$asString);
    }

    /**
     * Used wherever a stack root is required. Each call builds a new instance, so normalized trees
     * never share a root object.
     */
    public static final PaywallStackNode createDefaultStack() {
        PaywallScroll scroll = new PaywallScroll("normal", null, null, null, null, 30, null);
        PaywallEdges padding = new PaywallEdges(Double.valueOf(20.0), null, null, null, null, 30, null);
        PaywallStyle style = new PaywallStyle(null, null, null, null, null, null, null, null, padding, null, null, null, null, null, null, true, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, -33025, 7, null);
        List list = pm1.l();
        return new PaywallStackNode("root", "vertical", null, "stretch", Double.valueOf(12.0), null, scroll, list, style, null, null, null, null, 7716, null);
    }

    /**
     * NaN and the infinities are mapped to null, so callers only ever get a finite value or null.
     * When e() holds, the content is parsed as text first.
     */
    private static final Double parseFiniteDouble(ay5 $this$parseFiniteDouble) {
        Double value;
        boolean finite = false;
        if ($this$parseFiniteDouble.e()) {
            value = hlb.o($this$parseFiniteDouble.c());
        } else {
            value = ow5.h($this$parseFiniteDouble);
        }
        if (value != null && !Double.isInfinite((double) value) && !Double.isNaN((double) value)) {
            finite = true;
        }
        if (finite) {
            return value;
        }
        return null;
    }

    /**
     * Content "null" gives null only when e() is false. When e() is true, the same content is
     * returned as the string "null".
     */
    private static final String parseString(ay5 $this$parseString) {
        if (!$this$parseString.e() && or5.e($this$parseString.c(), "null")) {
            return null;
        }
        return $this$parseString.c();
    }

    /**
     * Any Throwable raised while decoding is swallowed and produces an empty default tree. Only a
     * successfully decoded tree goes through normalizeTree.
     */
    public static final PaywallTree decodeTree(kw5 element) {
        Object result;
        or5.j(element, "element");
        try {
            t3a.a companion = t3a.b;
            result = t3a.c((PaywallTree) json.d(PaywallTree.Companion.serializer(), element));
        } catch (Throwable error) {
            t3a.a companion2 = t3a.b;
            result = t3a.c(c4a.a(error));
        }
        PaywallTree tree = null;
        if (!t3a.i(result)) {
            tree = (PaywallTree) result;
        }
        PaywallTree decoded = tree;
        if (decoded == null) {
            // The fallback tree is returned as is and is not normalized.
            return new PaywallTree(0, null, null, null, null, null, null, null, 255, null);
        }
        return PaywallJsonUtils.normalizeTree(decoded);
    }

    /**
     * Ensures the tree root and every page root are stack nodes, replacing any other node with a
     * default stack. Pages with an empty id are dropped. A null page list stays null.
     */
    public static final PaywallTree normalizeTree(PaywallTree $this$normalizeTree) {
        PaywallStackNode rootStack;
        or5.j($this$normalizeTree, "<this>");
        PaywallNode root = $this$normalizeTree.getRoot();
        if (root instanceof PaywallStackNode) {
            rootStack = (PaywallStackNode) root;
        } else {
            rootStack = null;
        }
        PaywallStackNode normalizedRoot = rootStack != null ? rootStack : PaywallJsonUtils.createDefaultStack();
        List pages = $this$normalizeTree.getPages();
        if (pages != null) {
            Iterable allPages = (Iterable) pages;
            ArrayList nonEmptyPages = new ArrayList();
            Iterator iterator = allPages.iterator();
            while (iterator.hasNext()) {
                Object page = iterator.next();
                // Filtering happens before roots are normalized. Example: pages with ids "a", "",
                // "b" give two pages.
                if (((PaywallPageNode) page).getId().length() > 0) {
                    nonEmptyPages.add(page);
                }
            }
            ArrayList normalizedPages = new ArrayList(pm1.v(nonEmptyPages, 10));
            Iterator pageIterator = nonEmptyPages.iterator();
            while (pageIterator.hasNext()) {
                PaywallPageNode page = (PaywallPageNode) pageIterator.next();
                PaywallNode pageRoot = page.getRoot();
                PaywallStackNode pageStack;
                if (pageRoot instanceof PaywallStackNode) {
                    pageStack = (PaywallStackNode) pageRoot;
                } else {
                    pageStack = null;
                }
                if (pageStack == null) {
                    pageStack = PaywallJsonUtils.createDefaultStack();
                }
                // Only the page root is replaced; the other page fields carry over from the
                // decoded page.
                normalizedPages.add(PaywallPageNode.copy$default(page, null, null, pageStack, null, 11, null));
            }
            pages = normalizedPages;
        }
        return PaywallTree.copy$default($this$normalizeTree, 2, null, null, null, normalizedRoot, null, pages, null, 174, null);
    }
}
