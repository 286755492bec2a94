/*
 * Turns a paywall document plus runtime inputs into values the UI can draw: localized copies of
 * the document, page-overridden copies, filtered product lists, colours, icons, gradient points,
 * countdown text and filled templates. All methods are stateless and static, as the Kotlin
 * callers use them. The document-level steps compose: visibleProducts applies a page's overrides first,
 * then per-product visibility rules, then the tab filter. The text helpers (fillTemplate,
 * replacePlaceholder, lookupPath) form one pipeline that resolves {{ path }} tokens against a
 * nested map. Colour and timestamp parsing never throw; bad input yields the caller's fallback or
 * null.
 */
package unnamed;

import io.beltefen.purchases.PaywallCta;
import io.beltefen.purchases.PaywallDocument;
import io.beltefen.purchases.PaywallFeature;
import io.beltefen.purchases.PaywallFooter;
import io.beltefen.purchases.PaywallFreeTrialToggle;
import io.beltefen.purchases.PaywallHeader;
import io.beltefen.purchases.PaywallPage;
import io.beltefen.purchases.PaywallProduct;
import io.beltefen.purchases.PaywallProductVisibility;
import io.beltefen.purchases.PaywallTab;
import io.beltefen.purchases.PaywallTheme;
import io.beltefen.purchases.PaywallThemeOverride;
import io.beltefen.purchases.PaywallTranslation;
import io.beltefen.purchases.PaywallTranslationCta;
import io.beltefen.purchases.PaywallTranslationFooter;
import io.beltefen.purchases.PaywallTranslationHeader;
import io.beltefen.purchases.PaywallTranslationProduct;
import io.beltefen.purchases.PaywallTranslationText;
import io.beltefen.purchases.PaywallVisibility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.BoltKt;
import androidx.compose.material.icons.filled.CalendarTodayKt;
import androidx.compose.material.icons.filled.CheckKt;
import androidx.compose.material.icons.filled.CreditCardKt;
import androidx.compose.material.icons.filled.FavoriteKt;
import androidx.compose.material.icons.filled.HeadphonesKt;
import androidx.compose.material.icons.filled.LockOpenKt;
import androidx.compose.material.icons.filled.MusicNoteKt;
import androidx.compose.material.icons.filled.NotificationsKt;
import androidx.compose.material.icons.filled.ShieldKt;
import androidx.compose.material.icons.filled.StarKt;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.CharsKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class PaywallRenderer {
    /**
     * The one instance, for callers that reach the helpers through it; the renderer carries no
     * per-call state.
     */
    public static final PaywallRenderer instance = new PaywallRenderer();

    /**
     * Group 1 captures a token path of word characters and dots; whitespace inside the braces is
     * allowed, so "{{ user.name }}" and "{{user.name}}" both capture "user.name".
     */
    private static final Regex placeholderPattern = new Regex("\\{\\{\\s*([\\w.]+)\\s*}}");

    private PaywallRenderer() {
    }

    private static final String padTwoDigits(long value) {
        return StringsKt.padStart(String.valueOf(value), 2, '0');
    }

    /**
     * Regex callback for fillTemplate: resolves the captured path and returns the value's
     * toString(). If the path resolves to null, the whole matched text is returned, so unknown
     * tokens stay visible in the output instead of vanishing.
     */
    private static final CharSequence replacePlaceholder(final Map<String, ? extends Object> map, MatchResult m) {
        Intrinsics.checkNotNullParameter(m, "m");
        String path = m.getGroupValues().get(1);
        Object value = lookupPath(map, path);
        if (value != null) {
            CharSequence charSequence = value.toString();
            if (charSequence != null) {
                return charSequence;
            }
        }
        return m.getValue();
    }

    /**
     * Tries the whole path as a literal key before walking it, so a flat key such as "offer.pct"
     * wins over nesting; when that key is present but mapped to null, null is returned without
     * walking. Otherwise each dot-separated segment descends one map level, and the walk stops
     * with null at the first missing segment or non-map value. Example: {"offer": {"pct": 40}}
     * with "offer.pct" gives 40; with "offer.pct.x" it gives null because 40 is not a map.
     */
    private static Object lookupPath(Map<String, ? extends Object> root, String path) {
        Object value = root.get(path);
        if (root.containsKey(path)) {
            return value;
        }
        Object current = root;
        for (String segment : StringsKt.split(path, new char[]{'.'}, false, 0)) {
            Map level = current instanceof Map ? (Map) current : null;
            if (level == null) {
                return null;
            }
            current = level.get(segment);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    // One-argument form: a colour that can't be parsed is transparent.
    public static Color parseColor(String value) {
        return parseColor(value, PaywallColors.box(ColorKt.Color(0)));
    }

    private static final String matchValue(MatchResult it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.getValue();
    }

    /**
     * Returns doc unchanged when there are no translations, no language, or no matching
     * translation. Otherwise every translatable field takes the translated value when it is
     * non-null and keeps the original when it is null. Other fields are carried over by the copy
     * calls.
     */
    public static PaywallDocument localize(PaywallDocument doc, String language) {
        String subtitle;
        String title;
        String sublabel;
        String badge;
        String ctaText;
        String microtext;
        String label;
        String featureText;
        String translatedRestoreText;
        Intrinsics.checkNotNullParameter(doc, "doc");
        Map<String, PaywallTranslation> translations = doc.getTranslations();
        if (translations == null) {
            return doc;
        }
        if (language == null || language.length() == 0) {
            return doc;
        }
        PaywallTranslation translation = translations.get(language);
        if (translation == null) {
            // Second attempt with a key derived from language and '-', used when the exact
            // language key has no entry.
            translation = translations.get(StringsKt.substringBefore(language, '-', language));
            if (translation == null) {
                return doc;
            }
        }
        PaywallHeader header = doc.getHeader();
        PaywallTranslationHeader header2 = translation.getHeader();
        if (header2 == null || (title = header2.getTitle()) == null) {
            title = doc.getHeader().getTitle();
        }
        PaywallTranslationHeader header3 = translation.getHeader();
        if (header3 == null || (subtitle = header3.getSubtitle()) == null) {
            subtitle = doc.getHeader().getSubtitle();
        }
        // Only title and subtitle are replaced; the remaining header fields are kept from the
        // original.
        PaywallHeader paywallHeaderCopy = header.copy(title, subtitle, header.getLogoUrl(), header.getHeroImageUrl(), header.getHeroImageHeight(), header.getAlign());
        List<PaywallFeature> docFeatures = doc.getFeatures();
        ArrayList<PaywallFeature> localizedFeatures = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(docFeatures, 10));
        int i = 0;
        // Features are paired with translation entries by list position, not by id: translated
        // feature 0 applies to doc feature 0. A shorter translation list or a missing text leaves
        // the remaining originals untouched.
        for (PaywallFeature paywallFeature : docFeatures) {
            int next = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            List<PaywallTranslationText> features = translation.getFeatures();
            PaywallTranslationText translatedText;
            if (features == null || (translatedText = CollectionsKt.getOrNull(features, i)) == null
                    || (featureText = translatedText.getText()) == null) {
                featureText = paywallFeature.getText();
            }
            localizedFeatures.add(paywallFeature.copy(paywallFeature.getIcon(), featureText));
            i = next;
        }
        List<PaywallProduct> docProducts = doc.getProducts();
        ArrayList<PaywallProduct> localizedProducts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(docProducts, 10));
        int productIndex = 0;
        // Products are also matched by position, and label, sublabel and badge each fall back
        // independently. A translation entry with only a label therefore keeps the original
        // sublabel and badge.
        for (PaywallProduct paywallProduct : docProducts) {
            int nextProductIndex = productIndex + 1;
            if (productIndex < 0) {
                CollectionsKt.throwIndexOverflow();
            }
            List<PaywallTranslationProduct> products = translation.getProducts();
            PaywallTranslationProduct translatedProduct;
            if (products == null || (translatedProduct = CollectionsKt.getOrNull(products, productIndex)) == null
                    || (label = translatedProduct.getLabel()) == null) {
                label = paywallProduct.getLabel();
            }
            List<PaywallTranslationProduct> products2 = translation.getProducts();
            PaywallTranslationProduct translatedProduct2;
            if (products2 == null || (translatedProduct2 = CollectionsKt.getOrNull(products2, productIndex)) == null
                    || (sublabel = translatedProduct2.getSublabel()) == null) {
                sublabel = paywallProduct.getSublabel();
            }
            List<PaywallTranslationProduct> products3 = translation.getProducts();
            PaywallTranslationProduct translatedProduct3;
            if (products3 == null || (translatedProduct3 = CollectionsKt.getOrNull(products3, productIndex)) == null
                    || (badge = translatedProduct3.getBadge()) == null) {
                badge = paywallProduct.getBadge();
            }
            localizedProducts.add(paywallProduct.copy(paywallProduct.getIdentifier(), label, sublabel, badge, paywallProduct.getHighlight(), paywallProduct.getVisibility(), paywallProduct.getFeatureMatches(), paywallProduct.getTrialDays(), paywallProduct.getPrice()));
            productIndex = nextProductIndex;
        }
        PaywallCta paywallCta = doc.getCta();
        PaywallTranslationCta cta = translation.getCta();
        if (cta == null || (ctaText = cta.getText()) == null) {
            ctaText = doc.getCta().getText();
        }
        PaywallTranslationCta cta2 = translation.getCta();
        if (cta2 == null || (microtext = cta2.getMicrotext()) == null) {
            microtext = doc.getCta().getMicrotext();
        }
        PaywallCta localizedCta = paywallCta.copy(ctaText, paywallCta.getShape(), microtext);
        PaywallFooter footer = doc.getFooter();
        PaywallTranslationFooter footer2 = translation.getFooter();
        String restoreText = (footer2 == null || (translatedRestoreText = footer2.getRestoreText()) == null) ? doc.getFooter().getRestoreText() : translatedRestoreText;
        return doc.copy(doc.getVersion(), doc.getLayout(), doc.getTheme(), doc.getDarkTheme(), paywallHeaderCopy, localizedFeatures, localizedProducts, localizedCta, footer.copy(restoreText, footer.getTermsUrl(), footer.getPrivacyUrl()), doc.getVisibility(), doc.getAnimations(), doc.getTabs(), doc.getFreeTrialToggle(), doc.getUrgency(), doc.getTimeline(), doc.getSocialProof(), doc.getPages(), doc.getTranslations());
    }

    /**
     * A product option is enabled unless featureMatches maps the index's decimal string to FALSE.
     * Example: with {"2": false}, index 2 gives false, index 3 gives true, and a null map gives
     * true for every index.
     */
    public static boolean isOptionEnabled(PaywallProduct product, int index) {
        Intrinsics.checkNotNullParameter(product, "product");
        Map<String, Boolean> featureMatches = product.getFeatureMatches();
        return !(featureMatches != null ? Intrinsics.areEqual(featureMatches.get(String.valueOf(index)), Boolean.FALSE) : false);
    }

    /**
     * The name is lowercased with Locale.ROOT, so matching ignores case without depending on the
     * device locale. Null or unrecognized names fall through to the default icon at the end.
     */
    public static ImageVector featureIcon(String name) {
        String lowerCase;
        if (name != null) {
            lowerCase = name.toLowerCase(Locale.ROOT);
        } else {
            lowerCase = null;
        }
        if (lowerCase != null) {
            switch (lowerCase) {
                case "heart":
                case "favorite":
                    return FavoriteKt.getFavorite(Icons.Filled.INSTANCE);
                case "music_note":
                case "music":
                    return MusicNoteKt.getMusicNote(Icons.Filled.INSTANCE);
                case "bolt":
                case "lightning":
                    return BoltKt.getBolt(Icons.Filled.INSTANCE);
                case "auto_awesome":
                case "sparkles":
                    return androidx.compose.material.icons.outlined.AutoAwesomeKt.getAutoAwesome(Icons.Outlined.INSTANCE);
                case "headphones":
                    return HeadphonesKt.getHeadphones(Icons.Filled.INSTANCE);
                case "shield":
                case "security":
                    return ShieldKt.getShield(Icons.Filled.INSTANCE);
                case "star":
                    return StarKt.getStar(Icons.Filled.INSTANCE);
            }
        }
        return CheckKt.getCheck(Icons.Filled.INSTANCE);
    }

    /**
     * Negative input should not produce negative parts. Example: 90061000 ms gives 90061 s, so
     * days 1, hours 1 (3661 / 3600), minutes 1 (61 / 60) and seconds 1. Because days is above
     * zero, the day form is used and the seconds are not shown. For 3725 s, days is 0 and hours,
     * minutes and seconds (1, 2, 5) are joined with ':'.
     */
    public static String formatCountdown(long millis) {
        long totalSeconds = RangesKt.coerceAtLeast(millis / 1000, 0L);
        long secondsPerDay = 86400;
        long days = totalSeconds / secondsPerDay;
        long dayRemainder = totalSeconds % secondsPerDay;
        long secondsPerHour = 3600;
        long hours = dayRemainder / secondsPerHour;
        // Taking totalSeconds modulo an hour directly gives the seconds within the current hour.
        // This matches taking the day remainder first, because a day is a whole number of hours.
        long hourRemainder = totalSeconds % secondsPerHour;
        long secondsPerMinute = 60;
        long minutes = hourRemainder / secondsPerMinute;
        long seconds = totalSeconds % secondsPerMinute;
        if (days <= 0) {
            return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
        }
        return days + "d " + padTwoDigits(hours) + "h " + padTwoDigits(minutes) + "m";
    }

    /**
     * Picks which product is selected when the free-trial toggle is in a given state. Returns null
     * only for an empty list.
     */
    public static String pickDefaultProduct(PaywallFreeTrialToggle toggle, List<PaywallProduct> products, boolean preferOn) {
        Intrinsics.checkNotNullParameter(toggle, "toggle");
        Intrinsics.checkNotNullParameter(products, "products");
        if (products.isEmpty()) {
            return null;
        }
        // With the toggle on, the configured on-product wins if it exists in the list. Otherwise
        // the first product with trialDays above zero wins, and failing that a fallback product
        // from the list.
        if (preferOn) {
            String onProductId = toggle.getOnProductId();
            if (onProductId != null) {
                if (!(products instanceof Collection) || !products.isEmpty()) {
                    Iterator<PaywallProduct> it = products.iterator();
                    while (it.hasNext()) {
                        if (Intrinsics.areEqual(it.next().getIdentifier(), onProductId)) {
                            return onProductId;
                        }
                    }
                }
            }
            PaywallProduct match;
            Iterator<PaywallProduct> it2 = products.iterator();
            while (true) {
                if (!it2.hasNext()) {
                    match = null;
                    break;
                }
                PaywallProduct next = it2.next();
                Integer trialDays = next.getTrialDays();
                if ((trialDays != null ? trialDays.intValue() : 0) > 0) {
                    match = next;
                    break;
                }
            }
            if (match != null) {
                return match.getIdentifier();
            }
            return CollectionsKt.first(products).getIdentifier();
        }
        // With the toggle off, the rule mirrors the on branch. A null trialDays counts as 0, so a
        // product without trial data qualifies as a no-trial product.
        String offProductId = toggle.getOffProductId();
        if (offProductId != null) {
            if (!(products instanceof Collection) || !products.isEmpty()) {
                Iterator<PaywallProduct> it3 = products.iterator();
                while (it3.hasNext()) {
                    if (Intrinsics.areEqual(it3.next().getIdentifier(), offProductId)) {
                        return offProductId;
                    }
                }
            }
        }
        PaywallProduct match;
        Iterator<PaywallProduct> it4 = products.iterator();
        while (true) {
            if (!it4.hasNext()) {
                match = null;
                break;
            }
            PaywallProduct next2 = it4.next();
            Integer trialDays2 = next2.getTrialDays();
            if ((trialDays2 != null ? trialDays2.intValue() : 0) <= 0) {
                match = next2;
                break;
            }
        }
        if (match != null) {
            return match.getIdentifier();
        }
        return CollectionsKt.first(products).getIdentifier();
    }

    /**
     * Returns start and end points in unit coordinates, mirrored about the centre (0.5, 0.5).
     * Negating cos makes 0 degrees point upward. Example: 0 degrees gives a start of (0.5, 1.0)
     * and an end of (0.5, 0.0), bottom to top. 90 degrees gives (0.0, 0.5) to (1.0, 0.5), left to
     * right.
     */
    public static Pair<Pair<Float, Float>, Pair<Float, Float>> gradientForAngle(double degrees) {
        double radians = (degrees * Math.PI) / 180.0d;
        double sin = Math.sin(radians);
        double cos = -Math.cos(radians);
        return new Pair<>(new Pair<>((float) (0.5d - (sin * 0.5d)), (float) (0.5d - (0.5d * cos))), new Pair<>((float) ((sin * 0.5d) + 0.5d), (float) ((0.5d * cos) + 0.5d)));
    }

    public static String fillTemplate(String template, Map<String, ? extends Object> tokens) {
        // Nothing to substitute: a null template becomes "" and any other template is returned as
        // is. The regex runs only when there is both text and at least one token.
        if (template == null || template.length() == 0 || tokens == null || tokens.isEmpty()) {
            return template == null ? "" : template;
        }
        return placeholderPattern.replace(template, new Function1() {
            @Override // kotlin.jvm.functions.Function1
            public final Object invoke(Object obj) {
                return PaywallRenderer.replacePlaceholder(tokens, (MatchResult) obj);
            }
        });
    }

    /**
     * Every rule is skipped unless both the product's rule and the context's value are non-null. A
     * null visibility or a null context means the product is visible.
     */
    public static boolean isVisibleFor(PaywallProduct product, ProductVisibilityContext ctx) {
        Intrinsics.checkNotNullParameter(product, "product");
        PaywallProductVisibility visibility = product.getVisibility();
        if (visibility == null) {
            return true;
        }
        if (ctx == null) {
            return true;
        }
        if (visibility.getIsNewUser() != null && ctx.getIsNewUser() != null && !Intrinsics.areEqual(visibility.getIsNewUser(), ctx.getIsNewUser())) {
            return false;
        }
        if (visibility.getHasUsedTrial() != null && ctx.getHasUsedTrial() != null && !Intrinsics.areEqual(visibility.getHasUsedTrial(), ctx.getHasUsedTrial())) {
            return false;
        }
        // An empty countries list counts as no restriction. A non-empty list hides the product
        // when the context country matches none of its entries.
        List<String> countries = visibility.getCountries();
        if (countries != null) {
            if (countries.isEmpty()) {
                countries = null;
            }
            if (countries != null) {
                String country = ctx.getCountry();
                if (country != null) {
                    if (countries instanceof Collection && countries.isEmpty()) {
                        return false;
                    }
                    Iterator<String> it = countries.iterator();
                    do {
                        if (!it.hasNext()) {
                            return false;
                        }
                    } while (!StringsKt.equals(it.next(), country, true));
                }
            }
        }
        // Platforms follow the same rule as countries: an empty list is ignored and a non-empty
        // list must contain the context platform.
        List<String> platforms = visibility.getPlatforms();
        if (platforms != null) {
            if (platforms.isEmpty()) {
                platforms = null;
            }
            if (platforms != null) {
                String platform = ctx.getPlatform();
                if (platform != null) {
                    if (platforms instanceof Collection && platforms.isEmpty()) {
                        return false;
                    }
                    Iterator<String> it2 = platforms.iterator();
                    do {
                        if (!it2.hasNext()) {
                            return false;
                        }
                    } while (!StringsKt.equals(it2.next(), platform, true));
                }
            }
        }
        // Both install-age bounds are inclusive. Example: with min 3 and max 7, 3 and 7 days are
        // visible while 2 and 8 are hidden.
        if (visibility.getDaysSinceInstallMin() != null && ctx.getDaysSinceInstall() != null && ctx.getDaysSinceInstall().intValue() < visibility.getDaysSinceInstallMin().intValue()) {
            return false;
        }
        return visibility.getDaysSinceInstallMax() == null || ctx.getDaysSinceInstall() == null || ctx.getDaysSinceInstall().intValue() <= visibility.getDaysSinceInstallMax().intValue();
    }

    /**
     * Each page field replaces the document's field only when it is non-null. A theme override is
     * applied on top of the document theme rather than replacing it. Fields the page cannot set,
     * such as the footer and translations, come from doc unchanged.
     */
    public static PaywallDocument applyPageOverrides(PaywallDocument doc, PaywallPage page) {
        Intrinsics.checkNotNullParameter(doc, "doc");
        Intrinsics.checkNotNullParameter(page, "page");
        PaywallThemeOverride themeOverride = page.getThemeOverride();
        PaywallTheme overriddenTheme = themeOverride != null ? themeOverride.applyTo(doc.getTheme()) : null;
        if (overriddenTheme == null) {
            overriddenTheme = doc.getTheme();
        }
        PaywallHeader header = page.getHeader();
        if (header == null) {
            header = doc.getHeader();
        }
        List<PaywallFeature> features = page.getFeatures();
        if (features == null) {
            features = doc.getFeatures();
        }
        List<PaywallProduct> products = page.getProducts();
        if (products == null) {
            products = doc.getProducts();
        }
        PaywallCta cta = page.getCta();
        if (cta == null) {
            cta = doc.getCta();
        }
        PaywallVisibility visibility = page.getVisibility();
        if (visibility == null) {
            visibility = doc.getVisibility();
        }
        return doc.copy(doc.getVersion(), doc.getLayout(), overriddenTheme, doc.getDarkTheme(), header, features, products, cta, doc.getFooter(), visibility, doc.getAnimations(), doc.getTabs(), doc.getFreeTrialToggle(), doc.getUrgency(), doc.getTimeline(), doc.getSocialProof(), null, doc.getTranslations());
    }

    /**
     * Accepts "#RGB", "#RRGGBB", "#RRGGBBAA" and strings starting with "rgb". A null or blank
     * value, an unknown prefix, a wrong digit count, or any exception thrown while parsing returns
     * fallback. Surrounding whitespace is trimmed first.
     */
    public static Color parseColor(String value, Color fallback) {
        if (value != null && !StringsKt.isBlank(value)) {
            String trimmed = StringsKt.trim((CharSequence) value).toString();
            try {
                if (!StringsKt.startsWith(trimmed, "#", false)) {
                    if (StringsKt.startsWith(trimmed, "rgb", false)) {
                        // Extracts every number in the string, in order. Each of the first three
                        // is truncated to an int and bounded to 0..255. An optional fourth is
                        // treated as a 0..1 fraction and scaled by 255, so "rgba(255, 0, 0, 0.5)"
                        // gives alpha 127 (0.5 * 255 = 127.5, truncated). Fewer than three numbers
                        // returns fallback.
                        List numbers = SequencesKt.toList(SequencesKt.map(new Regex("[-+]?[0-9]*\\.?[0-9]+").findAll(trimmed, 0), new Function1() {
                            @Override // kotlin.jvm.functions.Function1
                            public final Object invoke(Object obj) {
                                return PaywallRenderer.matchValue((MatchResult) obj);
                            }
                        }));
                        return numbers.size() < 3 ? fallback : PaywallColors.box(ColorKt.Color(RangesKt.coerceIn((int) Float.parseFloat((String) numbers.get(0)), 0, 255), RangesKt.coerceIn((int) Float.parseFloat((String) numbers.get(1)), 0, 255), RangesKt.coerceIn((int) Float.parseFloat((String) numbers.get(2)), 0, 255), numbers.size() >= 4 ? RangesKt.coerceIn((int) (Float.parseFloat((String) numbers.get(3)) * 255), 0, 255) : 255));
                    }
                    return fallback;
                }
                String hex = trimmed.substring(1);
                int length = hex.length();
                if (length == 3) {
                    // In the three-digit form, each single digit is turned into a channel string
                    // before the base-16 parse, so "#f80" yields one value per channel.
                    return PaywallColors.box(ColorKt.Color(Integer.parseInt(StringsKt.repeat(String.valueOf(hex.charAt(0)), 2), CharsKt.checkRadix(16)), Integer.parseInt(StringsKt.repeat(String.valueOf(hex.charAt(1)), 2), CharsKt.checkRadix(16)), Integer.parseInt(StringsKt.repeat(String.valueOf(hex.charAt(2)), 2), CharsKt.checkRadix(16)), 255));
                }
                if (length == 6) {
                    String redHex = hex.substring(0, 2);
                    int red = Integer.parseInt(redHex, CharsKt.checkRadix(16));
                    String greenHex = hex.substring(2, 4);
                    int green = Integer.parseInt(greenHex, CharsKt.checkRadix(16));
                    String blueHex = hex.substring(4, 6);
                    return PaywallColors.box(ColorKt.Color(red, green, Integer.parseInt(blueHex, CharsKt.checkRadix(16)), 255));
                }
                if (length != 8) {
                    return fallback;
                }
                // Eight digits are read as RRGGBBAA.
                String redHex2 = hex.substring(0, 2);
                int red2 = Integer.parseInt(redHex2, CharsKt.checkRadix(16));
                String greenHex2 = hex.substring(2, 4);
                int green2 = Integer.parseInt(greenHex2, CharsKt.checkRadix(16));
                String blueHex2 = hex.substring(4, 6);
                int blue2 = Integer.parseInt(blueHex2, CharsKt.checkRadix(16));
                String alphaHex = hex.substring(6, 8);
                return PaywallColors.box(ColorKt.Color(red2, green2, blue2, Integer.parseInt(alphaHex, CharsKt.checkRadix(16))));
            } catch (Exception unused) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * Tries strict ISO-8601 instant parsing first. If that throws, it falls back to
     * parseIsoTimestamp, which also accepts offsets and strings with no zone. Returns null for
     * null or blank text.
     */
    public static Long parseTimestamp(String text) {
        if (text != null && !StringsKt.isBlank(text)) {
            try {
                return Instant.parse(text).toEpochMilli();
            } catch (Throwable th) {
                return parseIsoTimestamp(text);
            }
        }
        return null;
    }

    /**
     * Every "." followed by digits is removed first, so fractional seconds such as ".123" never
     * reach SimpleDateFormat. The first pattern requires an offset. The second has no zone and
     * reads the time as UTC. Each attempt's failure is captured rather than thrown, and null comes
     * back only when both fail.
     */
    public static Long parseIsoTimestamp(String iso) {
        Long firstResult;
        Long secondResult;
        Intrinsics.checkNotNullParameter(iso, "iso");
        String stripped = new Regex("\\.\\d+").replace(iso, "");
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(stripped);
            firstResult = date != null ? Long.valueOf(date.getTime()) : null;
        } catch (Throwable th) {
            firstResult = null;
        }
        if (firstResult != null) {
            return firstResult;
        }
        try {
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = simpleDateFormat.parse(stripped);
            secondResult = date != null ? Long.valueOf(date.getTime()) : null;
        } catch (Throwable th2) {
            secondResult = null;
        }
        return secondResult;
    }

    /**
     * A null tab, or a tab with no product ids, means no filtering, and the same list instance is
     * returned. Otherwise a new list is built that keeps the input order, not the tab's id order.
     * The ids go into a set first, so each membership test is a lookup rather than a list scan.
     */
    public static List<PaywallProduct> filterByTab(List<PaywallProduct> products, PaywallTab tab) {
        Intrinsics.checkNotNullParameter(products, "products");
        if (tab == null || tab.getProductIds().isEmpty()) {
            return products;
        }
        Set<String> productIds = CollectionsKt.toSet(tab.getProductIds());
        ArrayList<PaywallProduct> tabProducts = new ArrayList<>();
        for (PaywallProduct paywallProduct : products) {
            if (productIds.contains(paywallProduct.getIdentifier())) {
                tabProducts.add(paywallProduct);
            }
        }
        return tabProducts;
    }

    /**
     * The order matters. Page overrides can swap in a different product list, visibility rules
     * then drop products for this context, and the tab filter narrows whatever remains.
     */
    public static List<PaywallProduct> visibleProducts(PaywallDocument doc, PaywallPage page, PaywallTab tab, ProductVisibilityContext ctx) {
        PaywallDocument overridden;
        Intrinsics.checkNotNullParameter(doc, "doc");
        if (page != null && (overridden = applyPageOverrides(doc, page)) != null) {
            doc = overridden;
        }
        ArrayList<PaywallProduct> visible = new ArrayList<>();
        for (PaywallProduct paywallProduct : doc.getProducts()) {
            if (isVisibleFor(paywallProduct, ctx)) {
                visible.add(paywallProduct);
            }
        }
        return filterByTab(visible, tab);
    }

    /**
     * Matching is case-insensitive, as in featureIcon. Unmatched names are handed to featureIcon,
     * so feature icon names also work here, and its default icon covers everything else.
     */
    public static ImageVector actionIcon(String name) {
        String lowerCase;
        if (name != null) {
            lowerCase = name.toLowerCase(Locale.ROOT);
        } else {
            lowerCase = null;
        }
        if (lowerCase != null) {
            switch (lowerCase) {
                case "card":
                case "payment":
                case "billing":
                    return CreditCardKt.getCreditCard(Icons.Filled.INSTANCE);
                case "reminder":
                case "bell":
                case "notification":
                    return NotificationsKt.getNotifications(Icons.Filled.INSTANCE);
                case "access":
                case "unlock":
                case "lock_open":
                    return LockOpenKt.getLockOpen(Icons.Filled.INSTANCE);
                case "calendar":
                case "date":
                    return CalendarTodayKt.getCalendarToday(Icons.Filled.INSTANCE);
            }
        }
        return featureIcon(name);
    }

    /**
     * Unlike the icon lookups, matching is exact and case-sensitive: "Trial" returns fallback, as
     * does null.
     */
    public static Color badgeColor(String kind, Color fallback) {
        if (kind != null) {
            switch (kind) {
                case "trial":
                    return PaywallColors.box(ColorKt.Color(0xFF6366F1L));
                case "discount":
                    return PaywallColors.box(ColorKt.Color(0xFF10B981L));
                case "limited":
                    return PaywallColors.box(ColorKt.Color(0xFFF59E0BL));
                case "lastChance":
                    return PaywallColors.box(ColorKt.Color(0xFFEF4444L));
            }
        }
        return fallback;
    }

    /**
     * The alpha is scaled by 255 and bounded to 0..1 before it replaces the colour's alpha.
     * Example: 128 gives about 0.502, and 300 is held at 1.0.
     */
    public static Color withAlpha(Color color, int alpha) {
        return PaywallColors.withAlpha(color, RangesKt.coerceIn(alpha / 255.0f, 0.0f, 1.0f));
    }
}
