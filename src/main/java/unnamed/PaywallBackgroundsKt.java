/*
 * Draws a paywall's full-screen background in Compose from a theme. dynamicBackground reads the
 * theme's background type and hands the matching gradient, Lottie or video settings, together with
 * the color j, to one of three drawing functions. A null or unknown type, or a type whose settings
 * object is missing, draws nothing. The Lottie and video variants build one full-size box whose
 * modifier also takes j, then layer an optional poster image, the animation or player view, and an
 * optional overlay color in that order. Each function uses its change flags to skip unchanged work
 * and registers a lambda that re-runs it with the same arguments. The video path keeps one
 * ExoPlayer per URL and hands its release to PlayerReleaser.
 */
package unnamed;

import android.content.Context;

import androidx.compose.foundation.BackgroundKt;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import io.beltefen.purchases.PaywallBackgroundLottie;
import io.beltefen.purchases.PaywallBackgroundVideo;
import io.beltefen.purchases.PaywallGradient;
import io.beltefen.purchases.PaywallTheme;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class PaywallBackgroundsKt {
    /**
     * The caller's flags in i hold three bits per argument: the theme in mask 6 and j in mask 48.
     * A 4 or 32 means changed, a 2 or 16 means unchanged, and an empty slot means the answer must
     * be worked out here.
     */
    public static final void dynamicBackground(final PaywallTheme paywallTheme, final long j, Composer composer, final int i) {
        int i2;
        Intrinsics.checkNotNullParameter(paywallTheme, "theme");
        Composer composerStartRestartGroup = composer.startRestartGroup(-26998489);
        // No flag for the theme was given, so the composer compares it with the value from the
        // last composition and records 4 (changed) or 2 (same).
        if ((i & 6) == 0) {
            i2 = (composerStartRestartGroup.changed(paywallTheme) ? 4 : 2) | i;
        } else {
            i2 = i;
        }
        // Same for j: 32 if it differs from last time, 16 if not.
        if ((i & 48) == 0) {
            i2 |= composerStartRestartGroup.changed(j) ? 32 : 16;
        }
        // Mask 19 covers the low force bit plus the unchanged markers 2 and 16. With theme and j
        // both unchanged and no force, i2 & 19 is 2 + 16 = 18, and the body is skipped if the
        // composer allows it. Any other value redraws everything.
        if (((i2 & 19) != 18) || !composerStartRestartGroup.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-26998489, i2, -1, "io.beltefen.purchases.PaywallDynamicBackground (PaywallBackgrounds.kt:47)");
            }
            // Switch on the background type: "lottie", "gradient" or "video"
            String backgroundType = paywallTheme.getBackgroundType();
            if (backgroundType != null) {
                // The hash only narrows the choice and equals confirms it, so a string that merely
                // shares a hash falls through to the empty group.
                int iHashCode = backgroundType.hashCode();
                if (iHashCode != -1096937569) {
                    if (iHashCode != 89650992) {
                        if (iHashCode == 112202875 && backgroundType.equals("video")) {
                            // Each type opens a replace group with its own key, so switching type
                            // replaces the old background's subtree instead of reusing its slots.
                            composerStartRestartGroup.startReplaceGroup(558566779);
                            PaywallBackgroundVideo backgroundVideo = paywallTheme.getBackgroundVideo();
                            // A type without its settings object draws nothing; the gradient and
                            // Lottie branches behave the same way.
                            if (backgroundVideo != null) {
                                // Only the j flags (mask 112) are forwarded, because the first
                                // argument is now the video settings, not the theme. Passing 0
                                // with default mask 4 lets videoBackground pick its own resize
                                // mode.
                                videoBackground(backgroundVideo, j, 0, composerStartRestartGroup, i2 & 112, 4);
                                Unit unit = Unit.INSTANCE;
                            }
                            composerStartRestartGroup.endReplaceGroup();
                        } else {
                            // Unknown types and a null type still open and close an empty group
                            // under one shared key, keeping the group structure consistent while
                            // drawing nothing.
                            composerStartRestartGroup.startReplaceGroup(-120524446);
                            composerStartRestartGroup.endReplaceGroup();
                        }
                    } else if (backgroundType.equals("gradient")) {
                        composerStartRestartGroup.startReplaceGroup(558480568);
                        PaywallGradient backgroundGradient = paywallTheme.getBackgroundGradient();
                        if (backgroundGradient != null) {
                            gradientBackground(backgroundGradient, j, composerStartRestartGroup, i2 & 112);
                            Unit unit2 = Unit.INSTANCE;
                        }
                        composerStartRestartGroup.endReplaceGroup();
                    } else {
                        composerStartRestartGroup.startReplaceGroup(-120524446);
                        composerStartRestartGroup.endReplaceGroup();
                    }
                } else if (backgroundType.equals("lottie")) {
                    composerStartRestartGroup.startReplaceGroup(558652122);
                    PaywallBackgroundLottie backgroundLottie = paywallTheme.getBackgroundLottie();
                    if (backgroundLottie != null) {
                        // null with default mask 4 makes lottieBackground substitute its own
                        // default content scale.
                        lottieBackground(backgroundLottie, j, null, composerStartRestartGroup, i2 & 112, 4);
                        Unit unit3 = Unit.INSTANCE;
                    }
                    composerStartRestartGroup.endReplaceGroup();
                } else {
                    composerStartRestartGroup.startReplaceGroup(-120524446);
                    composerStartRestartGroup.endReplaceGroup();
                }
            } else {
                composerStartRestartGroup.startReplaceGroup(-120524446);
                composerStartRestartGroup.endReplaceGroup();
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composerStartRestartGroup.skipToGroupEnd();
        }
        // A non-null scope means this call can be recomposed on its own. The lambda registered on
        // it re-enters the function with the captured theme, color and flags.
        ScopeUpdateScope scopeUpdateScopeEndRestartGroup = composerStartRestartGroup.endRestartGroup();
        if (scopeUpdateScopeEndRestartGroup != null) {
            scopeUpdateScopeEndRestartGroup.updateScope((obj, obj2) -> redrawDynamicBackground(paywallTheme, j, i, (Composer) obj, (Integer) obj2));
        }
    }

    /**
     * The composer passes the slot argument i2, which is ignored. i | 1 sets the low force bit,
     * and the skip test treats that as "must run", because i2 & 19 can then never equal 18.
     */
    private static final Unit redrawDynamicBackground(PaywallTheme paywallTheme, long j, int i, Composer composer, int i2) {
        dynamicBackground(paywallTheme, j, composer, RecomposeScopeImplKt.updateChangedFlags(i | 1));
        return Unit.INSTANCE;
    }

    /**
     * Fills the available space with a brush built from two colors. Each color comes from
     * parseColor, given one end of the gradient and j. The direction comes from gradientForAngle.
     */
    public static final void gradientBackground(final PaywallGradient paywallGradient, final long j, Composer composer, final int i) {
        int i2 = i;
        Intrinsics.checkNotNullParameter(paywallGradient, "gradient");
        Composer composerStartRestartGroup = composer.startRestartGroup(-1897063551);
        // Flags work as in dynamicBackground: mask 6 for the gradient and mask 48 for j.
        if ((i & 6) == 0) {
            i2 = (composerStartRestartGroup.changed(paywallGradient) ? 4 : 2) | i;
        }
        if ((i & 48) == 0) {
            i2 |= composerStartRestartGroup.changed(j) ? 32 : 16;
        }
        if (((i2 & 19) != 18) || !composerStartRestartGroup.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1897063551, i2, -1, "io.beltefen.purchases.PaywallGradientBackground (PaywallBackgrounds.kt:58)");
            }
            Color[] colors = new Color[2];
            PaywallRenderer renderer = PaywallRenderer.instance;
            long fromColor = renderer.parseColor(paywallGradient.getFrom(), j);
            long toColor = renderer.parseColor(paywallGradient.getTo(), j);
            // Start and end points of the gradient, each a pair of coordinates
            Pair pairGradientForAngle = renderer.gradientForAngle(paywallGradient.getAngle());
            Pair start = (Pair) pairGradientForAngle.component1();
            Pair end = (Pair) pairGradientForAngle.component2();
            Modifier modifier = SizeKt.fillMaxSize$default(Modifier.Companion, 0.0f, 1, null);
            Brush.Companion brushCompanion = Brush.Companion;
            colors[0] = Color.g(fromColor);
            colors[1] = Color.g(toColor);
            // Both pairs are multiplied by 4000 before becoming brush offsets, so a start pair (0,
            // 0.5) becomes Offset(0, 2000) and an end pair (1, 0.5) becomes Offset(4000, 2000).
            BoxKt.Box(BackgroundKt.background$default(modifier,
                    Brush.Companion.b(brushCompanion, CollectionsKt.listOf(colors),
                    OffsetKt.Offset(((Number) start.getFirst()).floatValue() * 4000.0f, ((Number) start.getSecond()).floatValue() * 4000.0f),
                    OffsetKt.Offset(((Number) end.getFirst()).floatValue() * 4000.0f, ((Number) end.getSecond()).floatValue() * 4000.0f), 0, 8,
                    null), null, 0.0f, 6, null), composerStartRestartGroup, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composerStartRestartGroup.skipToGroupEnd();
        }
        ScopeUpdateScope scopeUpdateScopeEndRestartGroup = composerStartRestartGroup.endRestartGroup();
        if (scopeUpdateScopeEndRestartGroup != null) {
            scopeUpdateScopeEndRestartGroup.updateScope((obj, obj2) -> redrawGradientBackground(paywallGradient, j, i, (Composer) obj, (Integer) obj2));
        }
    }

    private static final Unit redrawGradientBackground(PaywallGradient paywallGradient, long j, int i, Composer composer, int i2) {
        gradientBackground(paywallGradient, j, composer, RecomposeScopeImplKt.updateChangedFlags(i | 1));
        return Unit.INSTANCE;
    }

    /**
     * i2 is a default mask. Bits 1, 2 and 4 mark lottie, j and contentScale as omitted. An omitted
     * argument gets its slot filled as unchanged (6, 48 or 384), so it never blocks skipping.
     */
    public static final void lottieBackground(final PaywallBackgroundLottie paywallBackgroundLottie, final long j, ContentScale contentScale, Composer composer, final int i, final int i2) {
        int i3 = i;
        Intrinsics.checkNotNullParameter(paywallBackgroundLottie, "lottie");
        Composer composerStartRestartGroup = composer.startRestartGroup(-2128812618);
        if ((i2 & 1) != 0) {
            i3 = i | 6;
        } else if ((i & 6) == 0) {
            i3 = (composerStartRestartGroup.changed(paywallBackgroundLottie) ? 4 : 2) | i;
        }
        if ((i2 & 2) != 0) {
            i3 |= 48;
        } else if ((i & 48) == 0) {
            i3 |= composerStartRestartGroup.changed(j) ? 32 : 16;
        }
        int i4 = i2 & 4;
        ContentScale contentScale2;
        if (i4 != 0) {
            i3 |= 384;
            contentScale2 = contentScale;
        } else if ((i & 384) == 0) {
            contentScale2 = contentScale;
            i3 |= composerStartRestartGroup.changed(contentScale) ? 256 : 128;
        } else {
            contentScale2 = contentScale;
        }
        // Mask 147 covers the force bit 1 plus the markers 2, 16 and 128. The value 146 = 2 + 16 +
        // 128 means all three arguments are unchanged and nothing forces a run.
        if ((i3 & 147) == 146 && composerStartRestartGroup.getSkipping()) {
            composerStartRestartGroup.skipToGroupEnd();
        } else {
            // The default scale is applied only when the caller omitted it. A value passed in,
            // even null, is kept.
            contentScale2 = i4 != 0 ? ContentScale.Companion.a() : contentScale2;
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-2128812618, i3, -1, "io.beltefen.purchases.PaywallLottieBackground (PaywallBackgrounds.kt:145)");
            }
            Modifier.Companion companion = Modifier.Companion;
            Modifier modifier = BackgroundKt.d(SizeKt.fillMaxSize$default(companion, 0.0f, 1, null), j, null, 2, null);
            MeasurePolicy measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.o(), false);
            int currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composerStartRestartGroup, 0);
            CompositionLocalMap compositionLocalMap = composerStartRestartGroup.getCurrentCompositionLocalMap();
            Modifier materializedModifier = androidx.compose.ui.ComposedModifierKt.materializeModifier(composerStartRestartGroup, modifier);
            ComposeUiNode.Companion nodeCompanion = ComposeUiNode.Companion;
            Function0 constructor = nodeCompanion.getConstructor();
            if (composerStartRestartGroup.getApplier() == null) {
                ComposablesKt.invalidApplier();
            }
            // Emits the box's layout node inline. A new node is created on first composition and
            // the existing one is reused afterwards. Then the measure policy, composition locals,
            // key hash and modifier are written to it, and everything emitted before endNode
            // becomes its children.
            composerStartRestartGroup.startReusableNode();
            if (composerStartRestartGroup.getInserting()) {
                composerStartRestartGroup.createNode(constructor);
            } else {
                composerStartRestartGroup.useNode();
            }
            Composer updater = Updater.a(composerStartRestartGroup);
            Updater.b(updater, measurePolicy, nodeCompanion.getSetMeasurePolicy());
            Updater.b(updater, compositionLocalMap, nodeCompanion.getSetResolvedCompositionLocals());
            Function2 setCompositeKeyHash = nodeCompanion.getSetCompositeKeyHash();
            // The key hash is remembered in the slot table, so it is pushed to the node only on
            // insertion or when it differs from the stored value.
            if (updater.getInserting() || !Intrinsics.areEqual(updater.rememberedValue(), currentCompositeKeyHash)) {
                updater.updateRememberedValue(currentCompositeKeyHash);
                updater.apply(currentCompositeKeyHash, setCompositeKeyHash);
            }
            Updater.b(updater, materializedModifier, nodeCompanion.getSetModifier());
            BoxScopeInstance boxScope = BoxScopeInstance.INSTANCE;
            String posterUrl = paywallBackgroundLottie.getPosterUrl();
            composerStartRestartGroup.startReplaceGroup(-640104342);
            // The poster is emitted first, so it sits beneath the animation and shows wherever the
            // animation does not cover it. The replace group keeps later slots stable whether or
            // not a poster exists.
            if (posterUrl != null) {
                ContentScale posterScale = ContentScale.Companion.a();
                AsyncImages.load(posterUrl, null, SizeKt.fillMaxSize$default(companion, 0.0f, 1, null), null, null, null, posterScale, 0.0f, null, 0, false, null, composerStartRestartGroup, 1573296, 0, 4024);
            }
            composerStartRestartGroup.endReplaceGroup();
            // The composition is loaded from the URL through Lottie's remembered state. Its value
            // may be null until loading finishes, which is why it is read through the nullable
            // helper below.
            LottieCompositionState compositionState = RememberLottieCompositionKt.rememberLottieComposition(
                    LottieCompositionSpec.a.a(LottieCompositionSpec.a.b(paywallBackgroundLottie.getUrl())), null, null, null, null, null,
                    composerStartRestartGroup, 0, 62);
            LottieComposition composition = lottieBackground$lambda$4(compositionState);
            Boolean autoplay = paywallBackgroundLottie.getAutoplay();
            Boolean boolFalse = Boolean.FALSE;
            // Autoplay is on unless it is explicitly false, so a null autoplay still plays.
            boolean isPlaying = !Intrinsics.areEqual(autoplay, boolFalse);
            // Loops forever unless looping is switched off
            int iterations = !Intrinsics.areEqual(paywallBackgroundLottie.getLoop(), boolFalse) ? Integer.MAX_VALUE : 1;
            Double speed = paywallBackgroundLottie.getSpeed();
            // A missing speed means 1.0; a speed of 2.0 becomes 2f and plays twice as fast.
            float speedValue = (float) (speed != null ? speed.doubleValue() : 1.0);
            // The clip spans progress 0 to 1, the whole animation. One iteration is used when loop
            // is false, otherwise Integer.MAX_VALUE iterations.
            final ProgressState progressState = AnimateLottieCompositionAsStateKt.animateLottieCompositionAsState(composition, isPlaying, false, false,
                    new LottieClipSpec.Progress(0.0f, 1.0f), speedValue, iterations, null, false, false, composerStartRestartGroup,
                    LottieClipSpec.Progress.$stable << 12, 908);
            LottieComposition animatedComposition = lottieBackground$lambda$4(compositionState);
            Modifier animationModifier = SizeKt.fillMaxSize$default(companion, 0.0f, 1, null);
            composerStartRestartGroup.startReplaceGroup(-640080313);
            // The progress supplier is remembered per progressState. It reads the value only when
            // LottieAnimation calls it, not while this function composes.
            boolean zChanged = composerStartRestartGroup.changed(progressState);
            Object objRememberedValue = composerStartRestartGroup.rememberedValue();
            if (zChanged || objRememberedValue == Composer.Companion.getEmpty()) {
                objRememberedValue = (Function0) () -> lottieBackground$lambda$8$lambda$7(progressState);
                composerStartRestartGroup.updateRememberedValue(objRememberedValue);
            }
            Function0 progress = (Function0) objRememberedValue;
            composerStartRestartGroup.endReplaceGroup();
            // i3 >> 6 & 14 moves contentScale's flag slot (mask 384) down to mask 14, the first
            // slot of LottieAnimation's second flag integer. Example: an omitted scale gives 384
            // >> 6 = 6.
            LottieAnimationKt.LottieAnimation(animatedComposition, progress, animationModifier, false, false, false, null, false, null, null, contentScale2,
                    false, false, null, null, false, composerStartRestartGroup, 384, i3 >> 6 & 14, 64504);
            String overlay = paywallBackgroundLottie.getOverlay();
            composerStartRestartGroup.startReplaceGroup(-640075838);
            // The overlay is emitted last so it covers the animation. Its color uses parseColor's
            // default for the second argument, not j.
            if (overlay != null) {
                BoxKt.Box(BackgroundKt.d(SizeKt.fillMaxSize$default(companion, 0.0f, 1, null),
                        PaywallRenderer.parseColor$default(PaywallRenderer.instance, overlay, 0L, 2, null), null, 2, null), composerStartRestartGroup, 0);
            }
            composerStartRestartGroup.endReplaceGroup();
            // Closes the box node; the poster, animation and overlay emitted above are its
            // children, in drawing order.
            composerStartRestartGroup.endNode();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        ScopeUpdateScope scopeUpdateScopeEndRestartGroup = composerStartRestartGroup.endRestartGroup();
        if (scopeUpdateScopeEndRestartGroup != null) {
            // The resolved scale is captured, so a redraw passes the same value, and the unchanged
            // default mask i2 still lets an omitted scale be replaced again.
            final ContentScale contentScale3 = contentScale2;
            scopeUpdateScopeEndRestartGroup.updateScope((obj, obj2) -> redrawLottieBackground(paywallBackgroundLottie, j, contentScale3, i, i2, (Composer) obj, (Integer) obj2));
        }
    }

    private static final LottieComposition lottieBackground$lambda$4(LottieCompositionState lottieCompositionState) {
        // Returns the loaded composition, or null while loading.
        return (LottieComposition) lottieCompositionState.getValue();
    }

    private static final float lottieBackground$lambda$6(ProgressState progressState) {
        return ((Number) progressState.getValue()).floatValue();
    }

    /**
     * The body of the remembered progress supplier; it fetches the current animation progress at
     * call time.
     */
    private static final float lottieBackground$lambda$8$lambda$7(ProgressState progressState) {
        return lottieBackground$lambda$6(progressState);
    }

    private static final Unit redrawLottieBackground(PaywallBackgroundLottie paywallBackgroundLottie, long j, ContentScale contentScale, int i, int i2, Composer composer, int i3) {
        lottieBackground(paywallBackgroundLottie, j, contentScale, composer, RecomposeScopeImplKt.updateChangedFlags(i | 1), i2);
        return Unit.INSTANCE;
    }

    /**
     * i is the resize mode handed to PlayerView.setResizeMode, and i3 is a default mask as in
     * lottieBackground. The flag layout matches there: mask 6 for video, 48 for j, 384 for the
     * resize mode.
     */
    public static final void videoBackground(final PaywallBackgroundVideo paywallBackgroundVideo, final long j, final int i, Composer composer, final int i2, final int i3) {
        int i6 = i2;
        Intrinsics.checkNotNullParameter(paywallBackgroundVideo, "video");
        Composer composerStartRestartGroup = composer.startRestartGroup(1247088444);
        int i4 = 4;
        if ((i3 & 1) != 0) {
            i6 = i2 | 6;
        } else if ((i2 & 6) == 0) {
            i6 = (composerStartRestartGroup.changed(paywallBackgroundVideo) ? 4 : 2) | i2;
        }
        if ((i3 & 2) != 0) {
            i6 |= 48;
        } else if ((i2 & 48) == 0) {
            i6 |= composerStartRestartGroup.changed(j) ? 32 : 16;
        }
        int i5 = i3 & 4;
        if (i5 != 0) {
            i6 |= 384;
        } else if ((i2 & 384) == 0) {
            i6 |= composerStartRestartGroup.changed(i) ? 256 : 128;
        }
        if (((i6 & 147) == 146) && composerStartRestartGroup.getSkipping()) {
            composerStartRestartGroup.skipToGroupEnd();
            // On skip i4 just echoes i for the redraw lambda. Because i3 is passed along too, an
            // omitted mode is still replaced by 4 on the next full run.
            i4 = i;
        } else {
            // The resize mode defaults to 4 when it is not passed
            if (i5 == 0) {
                i4 = i;
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1247088444, i6, -1, "io.beltefen.purchases.PaywallVideoBackground (PaywallBackgrounds.kt:94)");
            }
            // The current Android context builds the player, so reading LocalContext here ties the
            // player to this composition's context.
            Context context = (Context) composerStartRestartGroup.consume(AndroidCompositionLocals_androidKt.getLocalContext());
            Modifier.Companion companion = Modifier.Companion;
            Modifier modifier = BackgroundKt.d(SizeKt.fillMaxSize$default(companion, 0.0f, 1, null), j, null, 2, null);
            MeasurePolicy measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.o(), false);
            int currentCompositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composerStartRestartGroup, 0);
            CompositionLocalMap compositionLocalMap = composerStartRestartGroup.getCurrentCompositionLocalMap();
            Modifier materializedModifier = androidx.compose.ui.ComposedModifierKt.materializeModifier(composerStartRestartGroup, modifier);
            ComposeUiNode.Companion nodeCompanion = ComposeUiNode.Companion;
            Function0 constructor = nodeCompanion.getConstructor();
            if (composerStartRestartGroup.getApplier() == null) {
                ComposablesKt.invalidApplier();
            }
            composerStartRestartGroup.startReusableNode();
            if (composerStartRestartGroup.getInserting()) {
                composerStartRestartGroup.createNode(constructor);
            } else {
                composerStartRestartGroup.useNode();
            }
            Composer updater = Updater.a(composerStartRestartGroup);
            Updater.b(updater, measurePolicy, nodeCompanion.getSetMeasurePolicy());
            Updater.b(updater, compositionLocalMap, nodeCompanion.getSetResolvedCompositionLocals());
            Function2 setCompositeKeyHash = nodeCompanion.getSetCompositeKeyHash();
            if (updater.getInserting() || !Intrinsics.areEqual(updater.rememberedValue(), currentCompositeKeyHash)) {
                updater.updateRememberedValue(currentCompositeKeyHash);
                updater.apply(currentCompositeKeyHash, setCompositeKeyHash);
            }
            Updater.b(updater, materializedModifier, nodeCompanion.getSetModifier());
            BoxScopeInstance boxScope = BoxScopeInstance.INSTANCE;
            String posterUrl = paywallBackgroundVideo.getPosterUrl();
            composerStartRestartGroup.startReplaceGroup(-2140623704);
            // The poster goes beneath the player view. It shows through the transparent shutter
            // set in the view factory until video frames are drawn.
            if (posterUrl != null) {
                ContentScale posterScale = ContentScale.Companion.a();
                AsyncImages.load(posterUrl, null, SizeKt.fillMaxSize$default(companion, 0.0f, 1, null), null, null, null, posterScale, 0.0f, null, 0, false, null, composerStartRestartGroup, 1573296, 0, 4024);
            }
            composerStartRestartGroup.endReplaceGroup();
            // The player is created again only when the video URL changes
            String url = paywallBackgroundVideo.getUrl();
            composerStartRestartGroup.startReplaceGroup(-2140615074);
            boolean zChanged = composerStartRestartGroup.changed(url);
            Object objRememberedValue = composerStartRestartGroup.rememberedValue();
            if (zChanged || objRememberedValue == Composer.Companion.getEmpty()) {
                // A new player is built only on first composition or when the URL changes. The
                // previous instance is released by the disposable effect keyed on the player.
                ExoPlayer exoPlayerH = new ExoPlayer.Builder(context).build();
                objRememberedValue = exoPlayerH;
                exoPlayerH.setMediaItem(MediaItem.fromUri(paywallBackgroundVideo.getUrl()));
                // Only an explicit false turns repeat off. Null or true gives REPEAT_MODE_ALL, which
                // repeats the whole item.
                exoPlayerH.setRepeatMode(Intrinsics.areEqual(paywallBackgroundVideo.getLoop(), Boolean.FALSE) ^ true ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
                // Volume follows the same rule: muted null or true gives 0, and only an explicit
                // false plays at full volume 1.0.
                exoPlayerH.setVolume(Intrinsics.areEqual(paywallBackgroundVideo.getMuted(), Boolean.FALSE) ^ true ? 0.0f : 1.0f);
                // playWhenReady is set before prepare, so playback starts on its own once the
                // media is ready, with no separate play call.
                exoPlayerH.setPlayWhenReady(true);
                exoPlayerH.prepare();
                composerStartRestartGroup.updateRememberedValue(objRememberedValue);
            }
            final ExoPlayer exoPlayer = (ExoPlayer) objRememberedValue;
            composerStartRestartGroup.endReplaceGroup();
            Intrinsics.checkNotNull(exoPlayer);
            composerStartRestartGroup.startReplaceGroup(-2140601774);
            // The effect callback is remembered per player instance and returns a PlayerReleaser.
            // When a new URL produces a new player, or the background leaves composition, the old
            // effect disposes and releases the old player.
            boolean zChangedInstance = composerStartRestartGroup.changedInstance(exoPlayer);
            Object objRememberedValue2 = composerStartRestartGroup.rememberedValue();
            if (zChangedInstance || objRememberedValue2 == Composer.Companion.getEmpty()) {
                objRememberedValue2 = (Function1) obj -> videoBackground$lambda$15$lambda$14(exoPlayer, (DisposableEffectScope) obj);
                composerStartRestartGroup.updateRememberedValue(objRememberedValue2);
            }
            Function1 disposeEffect = (Function1) objRememberedValue2;
            composerStartRestartGroup.endReplaceGroup();
            EffectsKt.DisposableEffect(exoPlayer, disposeEffect, composerStartRestartGroup, 0);
            composerStartRestartGroup.startReplaceGroup(-2140598275);
            // (i6 & 896) == 256 is true when the resize-mode slot was marked changed. The view
            // factory is rebuilt for a new mode or a new player.
            boolean zChangedInstance2 = composerStartRestartGroup.changedInstance(exoPlayer) | ((i6 & 896) == 256);
            Object objRememberedValue3 = composerStartRestartGroup.rememberedValue();
            if (zChangedInstance2 || objRememberedValue3 == Composer.Companion.getEmpty()) {
                final int resizeMode = i4;
                objRememberedValue3 = (Function1) obj -> videoBackground$lambda$17$lambda$16(exoPlayer, resizeMode, (Context) obj);
                composerStartRestartGroup.updateRememberedValue(objRememberedValue3);
            }
            Function1 factory = (Function1) objRememberedValue3;
            composerStartRestartGroup.endReplaceGroup();
            // The factory builds the PlayerView shown full size inside the box, above the poster.
            androidx.compose.ui.viewinterop.AndroidView_androidKt.AndroidView(factory, SizeKt.fillMaxSize$default(companion, 0.0f, 1, null), null, composerStartRestartGroup, 48, 4);
            String overlay = paywallBackgroundVideo.getOverlay();
            composerStartRestartGroup.startReplaceGroup(-2140586464);
            if (overlay != null) {
                // The overlay is drawn last, on top of the video, using parseColor's default
                // second argument.
                BoxKt.Box(BackgroundKt.d(SizeKt.fillMaxSize$default(companion, 0.0f, 1, null),
                        PaywallRenderer.parseColor$default(PaywallRenderer.instance, overlay, 0L, 2, null), null, 2, null), composerStartRestartGroup, 0);
            }
            composerStartRestartGroup.endReplaceGroup();
            // Closes the box node; poster, player view and overlay are its children in that order.
            composerStartRestartGroup.endNode();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        ScopeUpdateScope scopeUpdateScopeEndRestartGroup = composerStartRestartGroup.endRestartGroup();
        if (scopeUpdateScopeEndRestartGroup != null) {
            // The resolved resize mode is captured so a redraw gets the same value along with the
            // original flags and default mask.
            final int finalResizeMode = i4;
            scopeUpdateScopeEndRestartGroup.updateScope((obj, obj2) -> redrawVideoBackground(paywallBackgroundVideo, j, finalResizeMode, i2, i3, (Composer) obj, (Integer) obj2));
        }
    }

    private static final DisposableEffectResult videoBackground$lambda$15$lambda$14(ExoPlayer exoPlayer, DisposableEffectScope disposableEffectScope) {
        // Runs when the effect enters composition; the returned releaser's dispose releases this
        // exact player.
        Intrinsics.checkNotNullParameter(disposableEffectScope, "$this$DisposableEffect");
        return new PlayerReleaser(exoPlayer);
    }

    private static final PlayerView videoBackground$lambda$17$lambda$16(ExoPlayer exoPlayer, int i, Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        // The view is wired to the remembered player, has its playback controls turned off, and
        // uses the chosen resize mode.
        PlayerView playerView = new PlayerView(context);
        playerView.setPlayer(exoPlayer);
        playerView.setUseController(false);
        playerView.setResizeMode(i);
        // 0 is the fully transparent color int, so the shutter shown before the first frame does
        // not hide the poster.
        playerView.setShutterBackgroundColor(0);
        return playerView;
    }

    private static final Unit redrawVideoBackground(PaywallBackgroundVideo paywallBackgroundVideo, long j, int i, int i2, int i3, Composer composer, int i4) {
        // As with the other redraw helpers, i | 1 forces a full run, and i3 keeps the original
        // default mask.
        videoBackground(paywallBackgroundVideo, j, i, composer, RecomposeScopeImplKt.updateChangedFlags(i2 | 1), i3);
        return Unit.INSTANCE;
    }
}
