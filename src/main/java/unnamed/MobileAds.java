/*
 * Static entry point that forwards ad loading, version lookup, initialization and request
 * configuration to one shared Controller. Controller.initialize builds or reuses the SDK component
 * kept in gt0.a under that holder's monitor. It then applies the init config's request
 * configuration, runs mc1 with the listener, and marks MobileAds initialized under the shared
 * lock. Every other Controller method except getVersionInfo and setAppVolume first throws if gt0.b
 * is true. They then fetch the component through gt0.a, passing a message saying initialize must
 * come first.
 */
package unnamed;

import ads_mobile_sdk.e23;
import ads_mobile_sdk.eq;
import ads_mobile_sdk.et0;
import ads_mobile_sdk.fb0;
import ads_mobile_sdk.fq;
import ads_mobile_sdk.ft0;
import ads_mobile_sdk.gt0;
import ads_mobile_sdk.mc1;
import ads_mobile_sdk.ni1;
import ads_mobile_sdk.oi;
import ads_mobile_sdk.pc1;
import ads_mobile_sdk.pt0;
import ads_mobile_sdk.q90;
import ads_mobile_sdk.qc1;
import ads_mobile_sdk.qq2;
import ads_mobile_sdk.sd3;
import ads_mobile_sdk.uc1;
import ads_mobile_sdk.vb3;
import ads_mobile_sdk.vt0;
import ads_mobile_sdk.yc0;
import ads_mobile_sdk.yv;
import ads_mobile_sdk.zd0;
import ads_mobile_sdk.zv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function1;

public abstract class MobileAds {

    /**
     * Written only through setInitialized. It is volatile so a write made under the lock is
     * visible to threads that read it without taking the lock.
     */
    private static volatile boolean initialized;
    /**
     * Shared Controller that every static method here delegates to; the int argument is ignored.
     */
    public static final Controller instance = new Controller(0);
    /**
     * Monitor that updateInitialized holds while writing the flag; handed out through getLock.
     */
    private static final Object lock = new Object();

    public static final Object getLock() {
        return lock;
    }

    public static final void setInitialized(boolean initialized) {
        MobileAds.initialized = initialized;
    }

    public static final void loadAd(AdLoadRequest request, AdLoadCallback callback) {
        instance.loadAd(request, callback);
    }

    public static final SdkVersion getVersionInfo() {
        return instance.getVersionInfo();
    }

    public static final void initialize(Context context, InitConfig initializationConfig) {
        instance.initialize(context, initializationConfig);
    }

    public static final void initialize(Context context, InitConfig initializationConfig, InitListener initializationListener) {
        instance.initialize(context, initializationConfig, initializationListener);
    }

    public static final void setRequestConfiguration(RequestConfig requestConfiguration) {
        instance.setRequestConfiguration(requestConfiguration);
    }

    public static final class Controller {
        private Controller() {
        }

        /**
         * The argument is never read; this only chains to the private constructor.
         */
        public Controller(int i) {
            this();
        }

        private static void updateInitialized(boolean initialized) {
            synchronized (MobileAds.getLock()) {
                MobileAds.setInitialized(initialized);
            }
        }

        public final void loadAd(AdLoadRequest request, AdLoadCallback callback) {
            // The same stopped check runs again after validation, just before the component is
            // fetched a second time for the actual load.
            if (ads_mobile_sdk.gt0.b) {
                throw new IllegalStateException("The Google Mobile Ads SDK is stopped. Please call MobileAds.initialize again.");
            }
            ni1 sdkHolder = ads_mobile_sdk.gt0.a;
            ((uc1) ((fb0) (SdkComponent) sdkHolder.a("MobileAds.initialize must be called before using the Google Mobile Ads SDK.")).T2.get()).getClass();
            // Requests that are not SizedAdRequest, and sized requests with an empty size list,
            // pass with a vt0 wrapping UnitValue. Only a non-empty size list goes through
            // AdSizeValidator.
            ValidationResult validation;
            if (!(request instanceof SizedAdRequest)) {
                validation = new vt0(UnitValue.INSTANCE);
            } else {
                SizedAdRequest sizedRequest = (SizedAdRequest) request;
                List adSizes = sizedRequest.getAdSizes();
                if (adSizes.isEmpty()) {
                    validation = new vt0(UnitValue.INSTANCE);
                } else {
                    validation = AdSizeValidator.validate(adSizes, sizedRequest.getOptions(), sizedRequest.getAdSize(), null);
                }
            }
            // A pt0 result fails the load through the callback with INVALID_REQUEST and the
            // validator's message. It returns without throwing and without building a loader.
            if (validation instanceof pt0) {
                callback.onFailure(new AdLoadError(AdLoadError.Code.INVALID_REQUEST, ValidationMessages.messageOf((pt0) validation)));
                return;
            }
            if (ads_mobile_sdk.gt0.b) {
                throw new IllegalStateException("The Google Mobile Ads SDK is stopped. Please call MobileAds.initialize again.");
            }
            SdkComponent sdk = (SdkComponent) sdkHolder.a("MobileAds.initialize must be called before using the Google Mobile Ads SDK.");
            // The loader is built on the calling thread, so buildAdLoader's own stopped checks and
            // lookups can throw here before anything is handed to the request handler.
            e23 adLoader = buildAdLoader(request);
            ((uc1) ((fb0) sdk).T2.get()).a((Function1) new LoadAdBlock(adLoader, callback, null));
        }

        /**
         * Reads through the same a1 provider and qq2 that setRequestConfiguration and initialize
         * pass configurations to.
         */
        public final RequestConfig getRequestConfiguration() {
            if (ads_mobile_sdk.gt0.b) {
                throw new IllegalStateException("The Google Mobile Ads SDK is stopped. Please call MobileAds.initialize again.");
            }
            return ((qq2) ((fb0) (SdkComponent) ads_mobile_sdk.gt0.a.a("MobileAds.initialize must be called before using the Google Mobile Ads SDK.")).a1.get()).a();
        }

        public final SdkVersion getVersionInfo() {
            fq buildInfo = eq.a;
            // Always a new SdkVersion of 1.2.1, fixed in code.
            return new SdkVersion(1, 2, 1);
        }

        public final void initialize(Context context, InitConfig initializationConfig) {
            // Same as the three-argument form with a null listener.
            initialize(context, initializationConfig, null);
        }

        public final void initialize(Context context, InitConfig initializationConfig, InitListener initializationListener) {
            // Only an Application context is accepted. A context whose getApplicationContext is
            // not an Application fails here, before any holder or flag changes.
            Context applicationContext = context.getApplicationContext();
            if (!(applicationContext instanceof Application)) {
                throw new IllegalArgumentException("The provided application context is not an instance of Application. The Google Mobile Ads SDK should not be used from contexts like BroadcastReceivers, only Services and Activities.");
            }
            ni1 sdkHolder = gt0.a;
            // When sdkHolder.b() is false, a one-thread executor is built with an unbounded queue
            // and a factory given "WebView". Its keep-alive is the idle timeout in whole seconds.
            // et0 is then launched on a coroutine scope over that executor, with the application
            // context.
            if (!sdkHolder.b()) {
                int k = zv.k;
                long keepAlive = TimeSpan.Companion.idleTimeout();
                vb3 threadFactory = new vb3(null, "WebView");
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, TimeSpan.toWholeSeconds(keepAlive), TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
                CoroutineLauncher.launchWithDefaults(ScopeFactory.create(ExecutorDispatchers.fromExecutor(new yv(threadPoolExecutor))), null, null, new et0(applicationContext, null), 3, null);
            }
            // Clears gt0.b, the flag every stopped check in this class tests.
            gt0.b = false;
            ft0 function0 = new ft0(context, applicationContext, initializationConfig);
            Object component;
            // The holder's monitor lets ft0 run only while gt0.a is still null; concurrent or
            // later initialize calls reuse the stored component. A later call's context and config
            // therefore reach only the request configuration applied below.
            synchronized (sdkHolder) {
                if (sdkHolder.a == null) {
                    sdkHolder.a = function0.invoke();
                }
                component = sdkHolder.a;
                // A null result from ft0 is reported through NullChecks.throwUninitialized.
                if (component == null) {
                    NullChecks.throwUninitialized("backingField");
                    component = UnitValue.INSTANCE;
                }
            }
            fb0 sdk = (fb0) (SdkComponent) component;
            ((qq2) sdk.a1.get()).a(initializationConfig.getRequestConfig());
            // The init config's request configuration is applied before mc1 runs with the
            // listener; the listener is null when called through the two-argument overload.
            uc1 requestHandler = (uc1) sdk.T2.get();
            requestHandler.getClass();
            CoroutineLauncher.runWithDefaults(null, new mc1(requestHandler, initializationListener, null), 1, null);
            // Reached only if everything above returned without throwing; the flag is written
            // under MobileAds' lock.
            updateInitialized(true);
        }

        public final void openAdDebugView(Activity activity, String adUnitId) {
            if (gt0.b) {
                throw new IllegalStateException("The Google Mobile Ads SDK is stopped. Please call MobileAds.initialize again.");
            }
            uc1 requestHandler = (uc1) ((fb0) (SdkComponent) gt0.a.a("MobileAds.initialize must be called before using the Google Mobile Ads SDK.")).T2.get();
            requestHandler.getClass();
            // Hands qc1, carrying the activity and ad unit id, wrapped in sd3, to a launch on the
            // handler's b scope with LaunchContext.INSTANCE.
            CoroutineLauncher.launchWithDefaults(requestHandler.b, LaunchContext.INSTANCE, null, new sd3(new qc1(requestHandler, activity, adUnitId, null), null), 2, null);
        }

        public final void setAppEventListener(AppEventHandler listener) {
            if (gt0.b) {
                throw new IllegalStateException("The Google Mobile Ads SDK is stopped. Please call MobileAds.initialize again.");
            }
            uc1 requestHandler = (uc1) ((fb0) (SdkComponent) gt0.a.a("MobileAds.initialize must be called before using the Google Mobile Ads SDK.")).T2.get();
            requestHandler.getClass();
            // Same pattern as openAdDebugView, with pc1 carrying the listener.
            CoroutineLauncher.launchWithDefaults(requestHandler.b, LaunchContext.INSTANCE, null, new sd3(new pc1(requestHandler, listener, null), null), 2, null);
        }

        public final void setAppMuted(boolean muted) {
            if (gt0.b) {
                throw new IllegalStateException("The Google Mobile Ads SDK is stopped. Please call MobileAds.initialize again.");
            }
            oi muteState = (oi) ((fb0) (SdkComponent) gt0.a.a("MobileAds.initialize must be called before using the Google Mobile Ads SDK.")).H0.get();
            muteState.d = muted;
        }

        public final void setAppVolume(float volume) {
            // There is no stopped check here. The range is inclusive, so 0.0 and 1.0 pass and 1.01
            // throws. NaN fails both comparisons and also throws.
            if (0.0d <= volume && volume <= 1.0d) {
                ((fb0) gt0.a()).a().a(volume);
                return;
            }
            throw new IllegalArgumentException("App volume: " + volume + " is not in the range [0, 1]");
        }

        public final void setRequestConfiguration(RequestConfig requestConfiguration) {
            if (gt0.b) {
                throw new IllegalStateException("The Google Mobile Ads SDK is stopped. Please call MobileAds.initialize again.");
            }
            ((qq2) ((fb0) (SdkComponent) gt0.a.a("MobileAds.initialize must be called before using the Google Mobile Ads SDK.")).a1.get()).a(requestConfiguration);
        }

        // Picks the loader builder that matches the request type.
        private static e23 buildAdLoader(AdLoadRequest request) {
            AdComponentBuilder builder;
            // StandardAdRequest is tested before SizedAdRequest, so a request that is both gets
            // q90. Any other type gets zd0, and the request is stored in no builder field.
            if (request instanceof StandardAdRequest) {
                if (gt0.b) {
                    throw new IllegalStateException("The Google Mobile Ads SDK is stopped. Please call MobileAds.initialize again.");
                }
                fb0 sdk = (fb0) ((SdkComponent) gt0.a.a("MobileAds.initialize must be called before using the Google Mobile Ads SDK."));
                q90 standardBuilder = new q90(sdk.c);
                builder = standardBuilder;
                standardBuilder.f = (StandardAdRequestData) request;
            } else if (request instanceof SizedAdRequest) {
                if (gt0.b) {
                    throw new IllegalStateException("The Google Mobile Ads SDK is stopped. Please call MobileAds.initialize again.");
                }
                fb0 sdk = (fb0) ((SdkComponent) gt0.a.a("MobileAds.initialize must be called before using the Google Mobile Ads SDK."));
                yc0 sizedBuilder = new yc0(sdk.c);
                builder = sizedBuilder;
                sizedBuilder.f = (SizedAdRequestData) request;
            } else {
                if (gt0.b) {
                    throw new IllegalStateException("The Google Mobile Ads SDK is stopped. Please call MobileAds.initialize again.");
                }
                fb0 sdk = (fb0) ((SdkComponent) gt0.a.a("MobileAds.initialize must be called before using the Google Mobile Ads SDK."));
                builder = new zd0(sdk.c);
            }
            // All three builders go through the same chain, with the request passed both as
            // RequestDetails and as itself. An AdLoadRequest that is not also a RequestDetails
            // makes the cast throw ClassCastException.
            return builder.setDetails((RequestDetails) request).setRequest(request).build().adLoaderComponent().adLoaderFactory().create();
        }
    }
}
