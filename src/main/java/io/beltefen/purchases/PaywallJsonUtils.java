/*
 * Turns a JSON element into a paywall tree and repairs its shape so that later code can rely on
 * stack roots. decodeTree decodes with one shared lenient Json instance and falls back to an empty
 * tree on any decoding failure. It passes every decoded tree to normalizeTree, which puts a
 * default stack from createDefaultStack in place of any root that is not a stack and drops pages
 * with empty ids. asDouble and asString are the primitive readers that the node and size
 * serializers call.
 */
package io.beltefen.purchases;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlinx.serialization.json.JsonPrimitive;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.json.JsonElement;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.json.JsonElementKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonBuilder;

public abstract class PaywallJsonUtils {
    private static final Set NODE_TYPES = SetsKt.setOf(new String[]{"text", "image", "video", "lottie", "button", "productSelector", "product", "timer", "spacer", "divider", "icon", "rating", "testimonial", "custom"});
    /**
     * Shared decoder for decodeTree, built once when the class initialises, with configureJson
     * applied.
     */
    private static final Json json = JsonKt.Json(Json.Default, builder -> configureJson(builder));

    /**
     * Unknown keys are ignored and lenient syntax such as unquoted strings is accepted. Null
     * properties are omitted on encode. coerceInputValues replaces a null for a non-nullable
     * property, or an unknown enum value, with the property's default.
     */
    private static final Unit configureJson(JsonBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "$this$Json");
        builder.setIgnoreUnknownKeys(true);
        builder.setLenient(true);
        builder.setExplicitNulls(false);
        builder.setCoerceInputValues(true);
        return Unit.INSTANCE;
    }

    public static final Double asDouble(JsonPrimitive primitive) {
        return parseFiniteDouble(primitive);
    }

    public static final String asString(JsonPrimitive primitive) {
        return parseString(primitive);
    }

    /**
     * Builds a new stack node on each call from fixed values such as "root", "vertical",
     * "stretch", 12.0, a "normal" scroll and an empty list. Its style has padding edges starting
     * at 20.0 and one flag set to true. Because each call builds its own instance, replaced roots
     * never share a node.
     */
    public static final PaywallStackNode createDefaultStack() {
        PaywallScroll scroll = new PaywallScroll("normal", null, null, null, null);
        PaywallEdges padding = new PaywallEdges(Double.valueOf(20.0), null, null, null, null);
        PaywallStyle style = new PaywallStyle(null, null, null, null, null, null, null, null, padding, null, null, null, null, null, null, true, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        List list = CollectionsKt.emptyList();
        return new PaywallStackNode("root", "vertical", null, "stretch", Double.valueOf(12.0), null, scroll, list, style, null, null, null, null);
    }

    /**
     * NaN and the infinities are mapped to null, so callers only ever get a finite value or null.
     * When isString() holds, the content is parsed as text first.
     */
    private static final Double parseFiniteDouble(JsonPrimitive primitive) {
        Double value;
        boolean finite = false;
        // Example: the string "12.5" gives 12.5, while "1e400" parses to Infinity and the check
        // below turns it into null. A bare true has no numeric content, so getDoubleOrNull yields
        // null.
        if (primitive.isString()) {
            value = StringsKt.toDoubleOrNull(primitive.getContent());
        } else {
            value = JsonElementKt.getDoubleOrNull(primitive);
        }
        if (value != null && !Double.isInfinite(value) && !Double.isNaN(value)) {
            finite = true;
        }
        if (finite) {
            return value;
        }
        return null;
    }

    /**
     * Content "null" gives null only when isString() is false. When isString() is true, the same content is
     * returned as the string "null".
     */
    private static final String parseString(JsonPrimitive primitive) {
        if (!primitive.isString() && Intrinsics.areEqual(primitive.getContent(), "null")) {
            return null;
        }
        return primitive.getContent();
    }

    public static final PaywallTree decodeTree(JsonElement element) {
        Object result;
        // This null check runs outside the try, so a null element still throws; only failures
        // inside decodeFromJsonElement are caught.
        Intrinsics.checkNotNullParameter(element, "element");
        try {
            result = json.decodeFromJsonElement(PaywallTree.Companion.serializer(), element);
        } catch (Throwable error) {
            result = null;
        }
        PaywallTree tree = null;
        if (result instanceof PaywallTree) {
            tree = (PaywallTree) result;
        }
        if (tree == null) {
            // The empty fallback tree is returned as built and does not pass through
            // normalizeTree.
            return new PaywallTree();
        }
        return PaywallJsonUtils.normalizeTree(tree);
    }

    public static final PaywallTree normalizeTree(PaywallTree tree) {
        PaywallStackNode rootStack;
        Intrinsics.checkNotNullParameter(tree, "<this>");
        PaywallNode root = tree.getRoot();
        if (root instanceof PaywallStackNode) {
            rootStack = (PaywallStackNode) root;
        } else {
            rootStack = null;
        }
        // A null root, or any node that is not a stack, is replaced, so the returned tree always
        // has a stack root.
        PaywallStackNode normalizedRoot = rootStack != null ? rootStack : PaywallJsonUtils.createDefaultStack();
        List pages = tree.getPages();
        // A null page list stays null, and an empty list becomes a new empty list.
        if (pages != null) {
            ArrayList nonEmptyPages = new ArrayList();
            Iterator iterator = pages.iterator();
            while (iterator.hasNext()) {
                Object page = iterator.next();
                // Pages with an empty id are dropped and the rest keep their order. Example: pages
                // "a" with a text root and "" with a stack root give one page "a" whose root is a
                // fresh default stack.
                if (((PaywallPageNode) page).getId().length() > 0) {
                    nonEmptyPages.add(page);
                }
            }
            ArrayList normalizedPages = new ArrayList(CollectionsKt.collectionSizeOrDefault(nonEmptyPages, 10));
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
                // Id, name and theme override are carried over unchanged; only the root may
                // change.
                normalizedPages.add(page.copy(page.getId(), page.getName(), pageStack, page.getThemeOverride()));
            }
            pages = normalizedPages;
        }
        // The first copy argument is always 2, whatever the input held. Theme, dark theme,
        // variables, products and translations are passed through as they are.
        return tree.copy(2, tree.getTheme(), tree.getDarkTheme(), tree.getVariables(), normalizedRoot, tree.getProducts(), pages, tree.getTranslations());
    }
}
