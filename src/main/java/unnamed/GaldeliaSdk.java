/*
 * Tracks app events, purchases, ad impressions and conversion updates, and sends them over HTTP
 * from background AsyncTasks. Each public track call validates its input and applies a per-key
 * throttle; while connected it starts an EventTask, and otherwise it queues a PendingEvent and
 * starts a ConnectTask. A successful connect sets the shared connected flag and replays the queue
 * in insertion order. Every request's parameters pass through finishParams, which merges listener
 * fields, session data and attribution extras, filters them by consent and signs them. Failed
 * sends are re-queued in memory, and retriable ones are also stored as retry items that are resent
 * before later sends.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class GaldeliaSdk {
    /**
     * Process-wide gate for handleInstallData. Once a call sets it, every later call returns
     * before parsing or invoking its callback.
     */
    private static final AtomicBoolean referrerRequestActive = new AtomicBoolean(false);
    // Static instance variable
    private static GaldeliaSdk instance;
    /**
     * Holds the opt-in state and the consent keys. finishParams runs every parameter map through
     * its filterParams before signing, so changes here affect the next request built.
     */
    private final ConsentManager consentManager = new ConsentManager();
    /**
     * Monitor held by the startup runnable while startup runs, and by ConnectTask while it builds
     * and sends the connect request. A connect started during startup therefore waits until
     * startup releases it.
     */
    private final Object startupLock;
    // Flag indicating whether the connect request has succeeded
    private static final AtomicBoolean connected = new AtomicBoolean(false);
    private static final AtomicBoolean initializedFlag = new AtomicBoolean(false);
    private Context context;
    private String apiKey;
    private String signatureKey;
    private Integer appSubversion;
    private String sessionId;
    private FlagDefaults flagDefaults;
    // the destination URL of deeplink
    private String deeplinkUrl = null;
    // Keep track of whether the install referrer has been sent
    private boolean installReferrerSent = false;
    /**
     * Minimum gap in milliseconds between "connect" attempts, checked by isThrottled. At 0 the
     * elapsed time is never below it unless the clock moves backwards, so connect is never
     * throttled by time; a running connectTask is what stops repeat connects.
     */
    private long connectTimeout = 0;
    /**
     * Throttle window in milliseconds for every key other than "connect". A second call with the
     * same key within 1000 ms of the recorded one counts as a duplicate.
     */
    private long eventTimeout = 1000;
    /**
     * Maps a cache key to the epoch milliseconds of its last allowed attempt; isThrottled reads
     * and writes it. Replays and finished sends remove entries, so the next call with that key
     * counts as a first attempt.
     */
    private Map lastSentTimes = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * Maps a cache key to a PendingEvent that waits for a successful connect. The linked map keeps
     * insertion order, so sendPendingEvents replays entries in the order they were queued, and
     * synchronizing on it makes each check-then-put atomic.
     */
    private Map pendingEvents = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * Ids of stored retry items whose resend has not finished yet.
     */
    private final Set retryItemsInFlight = Collections.synchronizedSet(new HashSet());
    /**
     * EventListener instances that each add fields in notifyListeners. The list starts with the
     * four from createDestinations and may gain two more when startup completes, so every access
     * synchronizes on it.
     */
    private final List listeners;
    /**
     * Last non-empty install response, with every value as a string; handleInstallData replaces it
     * and passes it to the deeplink callback.
     */
    private Map installData = new HashMap<>();
    /**
     * Last non-empty attribution result. It is passed to the attribution callback and keeps its
     * old value when a newer response cannot be parsed.
     */
    private Map attributionData = new HashMap<>();
    /**
     * The running connect task, or null. Null lets the next track call start a connect, and
     * onConnectResult clears it whether or not the request succeeded.
     */
    private AsyncTask connectTask = null;
    private AttributionTracker attributionTracker;
    /**
     * Static, so setStore on the singleton and getStore without an instance read and write the
     * same value.
     */
    private static Store store;
    private EventStorage storage;
    /**
     * Read by addSandbox. Only setSandboxMode sets it, so every new instance starts with it false.
     */
    private boolean sandbox = false;
    private StartupManager startupManager;
    public static String tag = "";

    /**
     * Get the configured store.
     */

    public static Store getStore() {
        return store;
    }

    /**
     * Builds the listener list from the context as given, then keeps the application context for
     * all later work. Every construction overwrites the stored initialized_at value with the
     * current epoch milliseconds, and addInitializedAt sends that value with each request.
     */
    private GaldeliaSdk(Context context, String apiKey, String signatureKey, Integer subversion) {
        this(createDestinations(context), apiKey, signatureKey, subversion);
        this.context = context.getApplicationContext();

        // Initialize the EventStorage instance
        storage = new EventStorage(this.context);
        
        // Store initialized_at when the SDK is created
        String initTimestamp = String.valueOf(new java.util.Date().getTime());
        storage.setInitializedAt(initTimestamp);
        Log.d("GaldeliaSDK", "Stored initialized_at timestamp: " + initTimestamp);
        
        // Initialize AttributionTracker with shared storage
        attributionTracker = AttributionTracker.getInstance(this.context, storage);
    }

    /**
     * Sets the fields that need no Context. Each instance gets a new random session id, which is
     * sent as session_id and also goes into ad impression cache keys, so duplicate impressions are
     * only detected within one session.
     */
    private GaldeliaSdk(List destinations, String apiKey, String signatureKey, Integer subversion) {
        this.apiKey = apiKey;
        this.signatureKey = signatureKey;
        this.appSubversion = subversion;
        startupLock = new Object();
        sessionId = UUID.randomUUID().toString();
        flagDefaults = new FlagDefaults();
        listeners = destinations;
        // Mark the time that this instance was instantiated.
        SignatureUtil.initTime = new Date().getTime();
    }

    /**
     * Reads customer_user_id from preferences on every call, so a value set later is picked up by
     * the next request. If no id was ever set, the key is still added, with a null value.
     */
    private void addCustomerUserId(Map eventParams) {
        String customerUserId = this.getCustomerUserId();
        eventParams.put("customer_user_id", customerUserId);
    }

    /**
     * Adds deeplink_url only after connectWithDeeplink has stored a URL. encodeDeeplink brings it
     * to exactly one level of encoding first.
     */
    private void addDeeplinkUrl(Map eventParams) {
        if (this.deeplinkUrl != null) {
            String encodedDeeplinkUrl = encodeDeeplink(this.deeplinkUrl);
            eventParams.put("deeplink_url", encodedDeeplinkUrl);
        }
    }

    /**
     * sent_at is the wall-clock time when the parameters are built. A task that waits, or a queued
     * event, therefore reports when it was assembled, not when the request was first made.
     */
    private void addSessionInfo(Map eventParams) {
        eventParams.put("session_id", this.sessionId);
        eventParams.put("sent_at", String.valueOf(new Date().getTime()));
    }

    /**
     * Skipped when storage is absent or holds no value. Otherwise it sends the timestamp written
     * by the constructor.
     */
    private void addInitializedAt(Map eventParams) {
        if (this.storage != null) {
            String initializedAt = this.storage.getInitializedAt();
            if (initializedAt != null) {
                eventParams.put("initialized_at", initializedAt);
            }
        }
    }
    /**
     * Puts a failed EventTask back into pendingEvents by its event type, so it is replayed after
     * the next successful connect, and returns whether a new entry was added. A type with no case
     * here returns false and queues nothing.
     */
    private boolean dispatchStoredEvent(EventTask task) {
        String eventType = task.eventType;
        switch (eventType) {
            case "eventName":
                return this.queueEvent(task.eventName);
            case "eventNameValue":
                return this.queueValueEvent(task.eventName, task.stringValue);
            case "eventNameIntValue":
                return this.queueIntEvent(task.eventName, task.value);
            case "eventNameTransaction":
                return this.queueTransaction(task.productId, task.currency, task.quantity, task.price);
            case "eventNameTransactionData":
                // The task keeps the transaction id in its receipt field and the receipt data in
                // its signature field, so this argument order rebuilds the original call.
                return this.queueTransactionData(task.productId, task.currency, task.quantity, task.price, task.receipt, task.signature);
            case "eventAdImpressionData":
            case "eventAdImpressionDataIronSource":
            case "eventAdImpressionDataAdMob":
            case "eventAdImpressionDataAppLovin":
            case "eventAdImpressionDataHyperBid":
            case "eventAdImpressionDataTopOn":
            case "eventAdImpressionDataTradPlus":
            case "eventAdImpressionDataCAS":
                // Every ad impression type shares one queue method. The mediation string kept on
                // the task restores the network when the entry is replayed.
                return this.queueAdImpression(task.mediation, task.revenueJson);
        }
        return false;
    }

    /**
     * Queues a receipt-id purchase under its EventKeys key. If an entry with the same key is
     * already waiting, that entry is kept, this purchase is dropped and the method returns false.
     */
    private boolean queueAmazonPurchase(AmazonPurchase purchase) {
        synchronized (pendingEvents) {
            final String cacheKey = EventKeys.forAmazonPurchase(purchase);
            if (!pendingEvents.containsKey(cacheKey)) {
                PendingEvent event = new PendingEvent(purchase);
                pendingEvents.put(cacheKey, event);
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the main thread after a deeplink or attribution fetch. A non-empty JSON object
     * clears any waiting callback entry for this type; a null, empty, unparsable or "{}" response
     * queues the callback under the type string, to be fetched again after the next successful
     * connect.
     */
    private void routeEvent(String response, String eventType, EventCallback callback) {
        if (this.hasValidJson(response)) {
            this.removePendingEvent(eventType);
        } else {
            this.queueCallbackEvent(eventType, callback);
        }
    }

    /**
     * Queues a plain event while disconnected. The EventKeys key removes duplicates: a second
     * identical event before connect keeps the first entry and returns false. The other queue
     * methods below follow the same pattern with their own key builders.
     */
    private boolean queueEvent(String eventName) {
        synchronized (pendingEvents) {
            final String cacheKey = EventKeys.forEvent(eventName);
            if (!pendingEvents.containsKey(cacheKey)) {
                PendingEvent event = new PendingEvent(eventName);
                pendingEvents.put(cacheKey, event);
                return true;
            }
        }
        return false;
    }

    /**
     * Called from onConnectResult after connected is set to true, so each track call made here
     * sends directly instead of queueing back into this map. Entries replay in insertion order
     * while the map's lock is held. The map is cleared afterwards, so an entry whose type matches
     * no branch is dropped.
     */
    private void sendPendingEvents() {
        synchronized (pendingEvents) {
            Iterator<Map.Entry<String, PendingEvent>> iterator = pendingEvents.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PendingEvent> entry = iterator.next();
                PendingEvent event = entry.getValue();
                String eventType = event.getType();
                if (eventType.equals("eventName")) {
                    // Removing the throttle timestamp first makes isThrottled treat the replay as
                    // a first attempt. The purchase and callback paths have no pending override,
                    // so without this a replay inside the throttle window would be dropped.
                    this.removeTimestamp(EventKeys.forEvent(event.getEventName()));
                    this.trackEvent(event.getEventName());
                } else if (eventType.equals("eventNameValue")) {
                    this.removeTimestamp(EventKeys.forValueEvent(event.getEventName(), event.getStringValue()));
                    this.trackValueEvent(event.getEventName(), event.getStringValue());
                } else if (eventType.equals("eventNameIntValue")) {
                    this.removeTimestamp(EventKeys.forIntEvent(event.getEventName(), event.getIntValue()));
                    this.trackIntEvent(event.getEventName(), event.getIntValue());
                } else if (eventType.equals("eventNameTransaction")) {
                    this.removeTimestamp(EventKeys.forPurchase(event.getProductId(), event.getCurrency(), event.getQuantity(), event.getPrice()));
                    this.trackPurchase(event.getProductId(), event.getCurrency(), event.getQuantity(), event.getPrice());
                } else if (eventType.equals("eventNameTransactionData")) {
                    this.removeTimestamp(EventKeys.forPurchaseData(event.getProductId(), event.getCurrency(), event.getQuantity(), event.getPrice(), event.getReceipt(), event.getSignature()));
                    this.trackPurchaseWithData(event.getProductId(), event.getCurrency(), event.getQuantity(), event.getPrice(), event.getReceipt(), event.getSignature());
                } else if (eventType.equals("eventNameTransactionAmazon")) {
                    this.removeTimestamp(EventKeys.forAmazonFields(event.getProductId(), event.getCurrency(), event.getQuantity(), event.getPrice(), event.getReceiptId(), event.getUserId(), event.getReceipt()));
                    this.trackAmazonPurchase(event.getAmazonPurchase());
                } else if (eventType.equals("eventGetDeeplink")) {
                    this.removeTimestamp("eventGetDeeplink");
                    // The waiting callback is passed on, so the caller's original DeeplinkCallback
                    // receives the eventual result.
                    this.getDeeplink(event.getDeeplinkCallback());
                } else if (eventType.equals("eventGetAttributionInfo")) {
                    this.removeTimestamp("eventGetAttributionInfo");
                    this.getAttributionInfo(event.getAttributionCallback());
                } else if (eventType.equals("eventAdImpressionDataAppLovin")) {
                    this.removeTimestamp(EventKeys.forAdImpression(event.getMediation(), event.getImpressionData(), sessionId));
                    this.trackApplovin(event.getImpressionData());
                } else if (eventType.equals("eventAdImpressionDataIronSource")) {
                    this.removeTimestamp(EventKeys.forAdImpression(event.getMediation(), event.getImpressionData(), sessionId));
                    this.trackIronSource(event.getImpressionData());
                } else if (eventType.equals("eventAdImpressionDataHyperBid")) {
                    this.removeTimestamp(EventKeys.forAdImpression(event.getMediation(), event.getImpressionData(), sessionId));
                    this.trackHyperBid(event.getImpressionData());
                } else if (eventType.equals("eventAdImpressionDataAdMob")) {
                    this.removeTimestamp(EventKeys.forAdImpression(event.getMediation(), event.getImpressionData(), sessionId));
                    this.trackAdMob(event.getImpressionData());
                } else if (eventType.equals("eventAdImpressionDataTopOn")) {
                    this.removeTimestamp(EventKeys.forAdImpression(event.getMediation(), event.getImpressionData(), sessionId));
                    this.trackTopOn(event.getImpressionData());
                } else if (eventType.equals("eventAdImpressionDataCAS")) {
                    this.removeTimestamp(EventKeys.forAdImpression(event.getMediation(), event.getImpressionData(), sessionId));
                    this.trackCas(event.getImpressionData());
                } else if (eventType.equals("eventAdImpressionDataTradPlus")) {
                    this.removeTimestamp(EventKeys.forAdImpression(event.getMediation(), event.getImpressionData(), sessionId));
                    this.trackTradPlus(event.getImpressionData());
                } else if (eventType.equals("eventAdImpressionData") && event.getMediation() != null) {
                    this.removeTimestamp(EventKeys.forAdImpression(event.getMediation(), event.getImpressionData(), sessionId));
                    this.trackAdImpression(event.getMediation(), event.getImpressionData());
                } else if (eventType.equals("requestConversionUpdate")) {
                    this.removeTimestamp(EventKeys.forEvent(event.getEventName()));
                    // Goes through updateConversionValue, which starts a ConversionTask now that
                    // connected is true.
                    this.updateConversionValue(event.getIntValue());
                }
            }
            // Cleared only after the loop. A task started above that fails re-queues from its
            // onPostExecute, which runs on the main thread after this method returns, so that
            // entry survives the clear.
            pendingEvents.clear();
        }
    }

    private boolean queueIntEvent(String eventName, int eventValue) {
        synchronized (pendingEvents) {
            final String cacheKey = EventKeys.forIntEvent(eventName, eventValue);
            if (!pendingEvents.containsKey(cacheKey)) {
                PendingEvent event = new PendingEvent(eventName, eventValue);
                pendingEvents.put(cacheKey, event);
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns true. The stored time is the starting point isThrottled measures elapsed time
     * from.
     */
    private boolean recordTimestamp(String cacheKey) {
        final Date now = new Date();
        final Long epoch = now.getTime();
        lastSentTimes.put(cacheKey, epoch);
        return true;
    }

    /**
     * Queues a deeplink or attribution callback under its event type string, so at most one
     * callback of each type waits at a time. A request made while one is waiting is dropped, and
     * its callback is never invoked.
     */
    private boolean queueCallbackEvent(String cacheKey, EventCallback callback) {
        synchronized (pendingEvents) {
            if (!pendingEvents.containsKey(cacheKey)) {
                PendingEvent event = new PendingEvent(cacheKey, callback);
                pendingEvents.put(cacheKey, event);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether an entry existed. Removing the entry lets the next call with this key pass
     * isThrottled as a first attempt.
     */
    private boolean removeTimestamp(String cacheKey) {
        if (lastSentTimes.containsKey(cacheKey)) {
            lastSentTimes.remove(cacheKey);
            return true;
        }
        return false;
    }

    private boolean queueValueEvent(String eventName, String eventValue) {
        synchronized (pendingEvents) {
            final String cacheKey = EventKeys.forValueEvent(eventName, eventValue);
            if (!pendingEvents.containsKey(cacheKey)) {
                PendingEvent event = new PendingEvent(eventName, eventValue);
                pendingEvents.put(cacheKey, event);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether an entry was removed. Each call on the synchronized map is atomic on its
     * own.
     */
    private boolean removePendingEvent(String cacheKey) {
        if (pendingEvents.containsKey(cacheKey)) {
            pendingEvents.remove(cacheKey);
            return true;
        }
        return false;
    }

    /**
     * Queues a purchase without receipt data under the same key that trackPurchase uses for
     * throttling.
     */
    private boolean queueTransaction(String productId, String currencyCode, int quantity, double unitPrice) {
        synchronized (pendingEvents) {
            final String cacheKey = EventKeys.forPurchase(productId, currencyCode, quantity, unitPrice);
            if (!pendingEvents.containsKey(cacheKey)) {
                PendingEvent event = new PendingEvent(productId, currencyCode, quantity, unitPrice);
                pendingEvents.put(cacheKey, event);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the key was last allowed less than its timeout ago. The first call for a
     * key records the current time and returns false. A later call inside the window returns true
     * and leaves the timestamp unchanged. A call after the window removes the timestamp and
     * returns false without recording a new one. With the 1000 ms window, calls at 0, 400, 1200
     * and 1300 ms return false, true, false and false, and a fresh timestamp is recorded at 0 and
     * at 1300.
     */
    private boolean isThrottled(String eventType) {
        if (lastSentTimes.containsKey(eventType)) {
            final Date now = new Date();
            final Long currentTimestamp = now.getTime();
            // The unboxing relies on every stored value being a Long, which recordTimestamp
            // provides.
            long timestamp = (Long) lastSentTimes.get(eventType);
            boolean willThrottleEvent;
            if (eventType.equals("connect")) {
                willThrottleEvent = (currentTimestamp - timestamp) < connectTimeout;
            } else {
                willThrottleEvent = (currentTimestamp - timestamp) < eventTimeout;
            }
            if (willThrottleEvent == false) {
                // This event has passed the timeout period, so remove it from the cache.
                this.removeTimestamp(eventType);
            }
            return willThrottleEvent;
        }
        // This is the first time this event is being attempted, so update the cache and allow it through.
        this.recordTimestamp(eventType);
        return false;
    }

    /**
     * The transaction id and receipt data arrive here already URL-encoded by
     * trackPurchaseWithData, and they are part of the dedup key.
     */
    private boolean queueTransactionData(
            String productId,
            String currencyCode,
            int quantity,
            double unitPrice,
            String transactionId,
            String receiptData) {

        synchronized (pendingEvents) {
            final String cacheKey = EventKeys.forPurchaseData(productId, currencyCode, quantity, unitPrice, transactionId, receiptData);
            if (!pendingEvents.containsKey(cacheKey)) {
                PendingEvent event = new PendingEvent(productId, currencyCode, quantity, unitPrice, transactionId, receiptData);
                pendingEvents.put(cacheKey, event);
                return true;
            }
        }
        return false;
    }

    /**
     * The key includes sessionId, matching the key trackAdImpression uses to check isPending.
     */
    private boolean queueAdImpression(String mediationNetwork, JSONObject impressionData) {
        synchronized (pendingEvents) {
            final String cacheKey = EventKeys.forAdImpression(mediationNetwork, impressionData, sessionId);
            if (!pendingEvents.containsKey(cacheKey)) {
                PendingEvent event = new PendingEvent(mediationNetwork, impressionData);
                pendingEvents.put(cacheKey, event);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads nine fixed fields from the response; optString with a null fallback stores null for
     * any field that is absent. The attributionData field is replaced only when the response is a
     * non-empty object. On null, empty or malformed input the callback still runs, with the
     * previous data.
     */
    private void handleAttribution(final AttributionCallback callback, String response) {
        Map attributionData = new HashMap<>();
        if (response != null) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.length() > 0) {

                    String adNetwork = object.optString("ad_network", null);
                    attributionData.put("ad_network", adNetwork);

                    String campaignName = object.optString("campaign_name", null);
                    attributionData.put("campaign_name", campaignName);

                    String campaignId = object.optString("campaign_id", null);
                    attributionData.put("campaign_id", campaignId);

                    String advertisingId = object.optString("advertising_id", null);
                    attributionData.put("advertising_id", advertisingId);

                    String creativeName = object.optString("creative_name", null);
                    attributionData.put("creative_name", creativeName);

                    String siteId = object.optString("site_id", null);
                    attributionData.put("site_id", siteId);

                    String remoteCampaignId = object.optString("remote_campaign_id", null);
                    attributionData.put("remote_campaign_id", remoteCampaignId);

                    String deepLinkUrl = object.optString("deferred_deeplink_url", null);
                    attributionData.put("deferred_deeplink_url", deepLinkUrl);

                    String clickId = object.optString("click_id", null);
                    attributionData.put("click_id", clickId);

                    this.attributionData = attributionData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Deliver the stored attribution data via the callback on the main application thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(GaldeliaSdk.this.attributionData);
            }
        });
    }

    /**
     * Reads the stored retry switch through a new EventStorage on each call and sends its string
     * form.
     */
    private void addRetryEnabled(Map eventParams) {
        EventStorage storage = new EventStorage(context);
        eventParams.put("retry_enabled", storage.isRetryEnabled().toString());
    }

    /**
     * Copies every top-level field of the install response into installData as strings, then works
     * out installReferrerSent. The stored preference is the starting value, and an ad_network
     * field overrides it: true for any value except "organic". For example, ad_network "organic"
     * gives false even when the stored flag is true, and a response without ad_network keeps the
     * stored flag.
     */
    private void handleInstallData(final DeeplinkCallback callback, String response, boolean isFirstLaunch) {
        if (GaldeliaSdk.referrerRequestActive.get()) {
            return;
        }
        // Set before parsing, so only the first call that finds the flag clear continues. Every
        // later call returns without invoking its callback.
        GaldeliaSdk.referrerRequestActive.set(true);
        Map installData = new HashMap<>();
        if (response != null) {
            try {
                JSONObject object = new JSONObject(response);
                if (object.length() > 0) {
                    JSONArray names = object.names();
                    for (int i = 0; i < names.length(); i++) {
                        // An exception stops the copy and leaves the installData field unchanged.
                        // The partly filled local map is still used for the ad_network check
                        // below.
                        installData.put(names.getString(i), object.getString(names.getString(i)));
                    }
                    this.installData = installData;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences prefs = this.context.getSharedPreferences("galdeliaInstallPreferences", Context.MODE_PRIVATE);
            installReferrerSent = prefs.getBoolean("galdeliaInstallReferrerSent", false);
            if (installData.get("ad_network") != null) {
                // any ad network other than organic counts as a sent referrer
                installReferrerSent = !Objects.equals(installData.get("ad_network"), "organic");
            }
        }

        // Deliver the install data via the callback on the main application thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(installReferrerSent, GaldeliaSdk.this.installData);
            }
        });
    }

    private void addSandbox(Map eventParams) {
        if (this.sandbox) {
            eventParams.put("sandbox", "true");
        }
    }

    /**
     * Signs the map as it stands after consent filtering and before sandbox is added. With no
     * signature key, no signature is sent.
     */
    private void addSignature(Map eventParams) {
        if (this.signatureKey != null) {
            String signature = SignatureUtil.sign(eventParams, this.signatureKey);
            eventParams.put("signature", signature);
        }
    }

    /**
     * Extras from the attribution tracker are merged after every other SDK field, and putAll lets
     * them overwrite earlier keys with the same name.
     */
    private void addAttributionExtras(Map eventParams) {
        if (attributionTracker != null) {
            Map attributionExtras = attributionTracker.getAttributionExtras();
            if (attributionExtras != null && !attributionExtras.isEmpty()) {
                eventParams.putAll(attributionExtras);
            }
        }
    }

    /**
     * Each listener writes its fields into the shared map in list order, so a later listener
     * overwrites an earlier one's value for the same key.
     */
    private void notifyListeners(Map params) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();
            while (iterator.hasNext()) {
                ((EventListener) iterator.next()).addParams(params);
            }
        }
    }

    /**
     * Starts the matching task on the thread pool and returns at once. Only the two type strings
     * passed by the public getters are expected; any other string throws.
     */
    private void executeCallbackRequest(String eventType, EventCallback callback) {
        switch (eventType) {
            case "eventGetDeeplink":
                Callbacks.check(callback);
                // The empty array only satisfies the varargs signature; the task uses the callback
                // passed to its constructor.
                new DeeplinkTask((DeeplinkCallback) callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DeeplinkCallback[0]);
                return;
            case "eventGetAttributionInfo":
                AttributionCallback attributionCallback = (AttributionCallback) callback;
                new AttributionTask(attributionCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DeeplinkCallback[0]);
                return;
            default:
                throw new IllegalStateException("Unexpected event name in executing request with callback: " + eventType);
        }
    }

    /**
     * Reads the revenue handed to the attribution tracker. The micros-based network divides
     * value_micros by one million, so 2500 becomes 0.0025. Two networks read publisher_revenue,
     * and the rest read revenue. A network with its own key never falls back to revenue. A missing
     * key or a non-numeric value returns 0.0, which trackAdImpression treats as no revenue.
     */
    private double extractRevenue(String network, JSONObject revenueData) {
        try {
            String revenueKey = "revenue";

            // Different networks use different revenue keys
            if ("admob".equals(network)) {
                if (revenueData.has("value_micros")) {
                    double micros = revenueData.getDouble("value_micros");
                    return micros / 1000000.0;
                }
            } else if ("hyperbid".equals(network) || "topon".equals(network)) {
                if (revenueData.has("publisher_revenue")) {
                    return revenueData.getDouble("publisher_revenue");
                }
            } else if (revenueData.has(revenueKey)) {
                return revenueData.getDouble(revenueKey);
            }
        } catch (Exception e) {
            Log.d("GaldeliaSDK", "Error parsing revenue from ad data: " + e.getMessage());
        }

        return 0.0;
    }

    /**
     * Decodes up to three times and re-encodes the first form that no longer changes. A URL
     * arriving raw, encoded once or encoded twice is therefore sent encoded exactly once. Example:
     * "a%2520b" decodes to "a%20b", then "a b", then "a b" again, so "a+b" is sent. If the third
     * pass still changes the string, the original input is encoded as it is. So is a URL with a
     * malformed "%" escape, which URLDecoder rejects with IllegalArgumentException.
     */
    private String encodeDeeplink(String encodedUrl) {
        try {
            String decodedUrl1 = URLDecoder.decode(encodedUrl, "UTF-8");
            String decodedUrl2 = URLDecoder.decode(decodedUrl1, "UTF-8");
            String decodedUrl3 = URLDecoder.decode(decodedUrl2, "UTF-8");
            if (encodedUrl.equals(decodedUrl1)) {
                return URLEncoder.encode(decodedUrl1, "UTF-8");
            }
            if (decodedUrl1.equals(decodedUrl2)) {
                return URLEncoder.encode(decodedUrl2, "UTF-8");
            }
            return decodedUrl2.equals(decodedUrl3) ? URLEncoder.encode(decodedUrl3, "UTF-8") : URLEncoder.encode(encodedUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        } catch (IllegalArgumentException e) {
            try {
                return URLEncoder.encode(encodedUrl, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                return "";
            }
        }
    }

    /**
     * Each call creates a new StartupManager, so every getInstance call runs startup again. The
     * listener is attached before the runnable is handed to SignatureUtil.execute, so the
     * listeners delivered on completion join the list that every later finishParams reads.
     */
    private void startStartupTask() {
        this.startupManager = new StartupManager(this.context, new ContextHolder(context));
        this.startupManager.listener = new StartupManager.StartupListener() {
            @Override
            public void onStartupComplete(ConfigListener configListener, InstallerListener installerListener) {
                Log.d("GaldeliaStartup", "Startup completed");
                synchronized (listeners) {
                    if (configListener != null) {
                        listeners.add(configListener);
                    }
                    if (installerListener != null) {
                        listeners.add(installerListener);
                    }
                }
            }
        };
        SignatureUtil.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (startupLock) {
                    // Once the startup manager is complete, we release the startup lock
                    // which will allow all pending event dispatches and the connect task
                    // to send data.
                    startupManager.runStartup();
                    Log.d("GaldeliaSDK", "Releasing startup lock");
                }
            }
        });
    }

    /**
     * Shared path for getDeeplink and getAttributionInfo. A throttled request returns without
     * calling back. A connected one starts its task now. Otherwise the callback is queued and a
     * connect is started unless one is already running.
     */
    private void dispatchRequest(String eventType, EventCallback callback) {
        if (isThrottled(eventType)) {

            return;
        }
        if (connected.get()) {
            this.executeCallbackRequest(eventType, callback);
        } else {
            this.queueCallbackEvent(eventType, callback);
            if (this.connectTask == null) {
                this.connect();
            }
        }
    }

    /**
     * True only for a non-empty JSON object. Null, empty text, "{}", arrays and malformed text all
     * give false.
     */
    private boolean hasValidJson(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return jsonObject.length() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isPending(String cacheKey) {
        return pendingEvents.containsKey(cacheKey);
    }

    /**
     * Builds the four base parameter contributors. Their order decides which contributor's value
     * wins for a shared key.
     */
    private static List createDestinations(Context context) {
        List destinations = new ArrayList<>();
        destinations.add(new AppParamsListener(context));
        destinations.add(new DeviceInfo(new ContextHolder(context)));
        destinations.add(new DeviceParamsListener(context));
        destinations.add(new PlatformParamsListener(context));
        return destinations;
    }

    /**
     * Gate for the per-network ad wrappers. A direct call to trackAdImpression does not pass
     * through it.
     */
    private boolean isIlrdEnabled() {
        if (flagDefaults.isEnabled(FeatureFlag.ILRD)) {
            return true;
        }
        Log.d("GaldeliaSDK", "Received ILRD data, but ILRD feature is not enabled");
        return false;
    }

    /**
     * Returns false before getInstance has created a startup manager, and the manager's ready flag
     * afterwards. DeeplinkTask waits 5 seconds when this is false, and AttributionTask skips
     * fetching on that attempt.
     */
    private boolean isStartupLocked() {
        if (this.startupManager == null) {
            return false;
        }
        return this.startupManager.getReadyFlag().get();
    }

    /**
     * A subversion of 0 is treated as unset and omitted.
     */
    private void addSubversion(Map eventParams) {
        if (this.appSubversion != null && this.appSubversion != 0) {
            eventParams.put("app_subversion", String.valueOf(this.appSubversion));
        }
    }

    /**
     * The key combines a fixed name with the value, so different values queue separately and a
     * repeated value is dropped.
     */
    private boolean queueConversionUpdate(int value) {
        synchronized (pendingEvents) {
            final String cacheKey = EventKeys.forIntEvent("requestConversionUpdate", value);
            if (!pendingEvents.containsKey(cacheKey)) {
                PendingEvent event = new PendingEvent(cacheKey, "requestConversionUpdate", value);
                pendingEvents.put(cacheKey, event);
                return true;
            }
        }
        return false;
    }

    /**
     * Every request starts from an empty map passed through finishParams. The connect request
     * sends exactly these parameters and nothing else.
     */
    private Map buildDefaultParams() {
        Map eventParams = new HashMap();
        return this.finishParams(eventParams);
    }

    /**
     * Listener fields go in first, then the SDK's own fields, then attribution extras, so each
     * later step overrides earlier keys with the same name. Consent filtering runs before signing,
     * so removed keys are never signed, and sandbox is added after the signature. If any step
     * throws, the error is logged and the map is returned as built so far.
     */
    private Map finishParams(Map eventParams) {
        try {
            this.notifyListeners(eventParams);
            this.addSessionInfo(eventParams);
            this.addSubversion(eventParams);
            this.addDeeplinkUrl(eventParams);
            this.addCustomerUserId(eventParams);
            this.addRetryEnabled(eventParams);
            this.addInitializedAt(eventParams);
            this.addAttributionExtras(eventParams);
            // filterParams returns the map used from here on, and the later steps write into that
            // returned map.
            eventParams = this.consentManager.filterParams(eventParams);
            this.addSignature(eventParams);
            this.addSandbox(eventParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventParams;
    }

    /**
     * Resends every stored failed request that is not already being resent, before each new send
     * while connected. Each item is tagged with the size of the batch it was loaded in; with 3
     * stored items, each gets retry_items "3".
     */
    private void sendRetryItems() {
        EventStorage storage = new EventStorage(this.context);
        if (storage.isRetryEnabled()) {
            // Loads every stored retry item and passes the list to this callback, which starts one
            // resend task for each item.
            storage.loadRetryItems((retryItems) -> {
                if (!retryItems.isEmpty()) {
                    for (final RetryItem retryItem : retryItems) {
                        // An item still being sent by an earlier call is not sent again.
                        if (!retryItemsInFlight.add(retryItem.getId())) {
                            continue;
                        }
                        retryItem.getParams()
                                .put("retry_items", Integer.toString(retryItems.size()));
                        // On success, the resend's sendEvent deletes the stored item. A failed
                        // resend stays stored and is tried again by the next call here.
                        new EventTask(retryItem).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }
                }
            });
        }
    }

    /**
     * Gets the singleton instance of the SDK. Returns null if either parameter is null.
     *
     * @param context a valid Android context (e.g. an Activity context)
     * @param apiKey  your API key
     */

    public static GaldeliaSdk getInstance(Context context, String apiKey) {
        if (context == null || apiKey == null) {
            return null;
        }
        // The first call fixes the API key. Later calls return the same instance with the original
        // key, and still restart startup.
        if (instance == null) {
            instance = new GaldeliaSdk(context, apiKey, null, null);
        }

        instance.startStartupTask();
        return instance;
    }

    /**
     * Reads the stored tracking setting and, as a side effect, pushes it into the consent manager
     * as opt-in or opt-out. From then on finishParams filters by the stored value.
     */
    public boolean isTrackingEnabled() {
        ConsentStore consentStore = new ConsentStore(this.context);
        boolean isEnabled = consentStore.isTrackingEnabled();
        if (isEnabled) {
            this.optInConsent();
        } else {
            this.optOutConsent();
        }
        return isEnabled;
    }

    /**
     * Keys added here change what consentManager.filterParams keeps, starting with the next
     * request built.
     */
    public void addConsentKeys(String[] keys) {
        consentManager.addKeys(keys);
    }

    public void optOutConsent() {
        consentManager.optOut();
    }

    /**
     * Only writes the stored setting. The in-memory consent state changes the next time
     * isTrackingEnabled runs.
     */
    public void enableLimitAdTracking() {
        ConsentStore consentStore = new ConsentStore(this.context);
        consentStore.setTrackingEnabled(false);
    }

    public void removeConsentKeys(String[] keys) {
        consentManager.removeKeys(keys);
    }

    public void resetAttribution() {
        if (attributionTracker != null) {
            attributionTracker.reset();
        }
    }

    /**
     * Assigns the static field through the instance, so the value is shared by the whole process.
     */
    public void setStore(Store store) {
        this.store = store;
    }

    /**
     * Stored, and read fresh by addRetryEnabled, sendRetryItems and sendEvent, so it takes effect
     * on the next request.
     */
    public void setRetryEnabled(Boolean enabled) {
        EventStorage storage = new EventStorage(this.context);
        storage.setRetryEnabled(enabled);
    }

    /**
     * Set a customer user id.
     */

    public void setCustomerUserId(String customerUserId) {
        // apply writes to disk asynchronously, but the preferences object holds the new value at
        // once, so getCustomerUserId sees it immediately.
        SharedPreferences prefs = this.context.getSharedPreferences("galdeliaInstallPreferences", Context.MODE_PRIVATE);
        Log.d("GaldeliaSDK", "Set customer user id " + customerUserId);
        prefs.edit().putString("customer_user_id", customerUserId).apply();
    }

    public void setAppSubversion(int subversion) {
        // Held only in memory. A value of 0 is omitted by addSubversion.
        this.appSubversion = new Integer(subversion);
    }

    /**
     * Boolean.TRUE.equals turns null into off for the in-memory flag, while storage receives the
     * argument as given.
     */
    public void setSandboxMode(Boolean sandbox) {
        EventStorage storage = new EventStorage(this.context);
        storage.setSandboxMode(sandbox);
        this.sandbox = Boolean.TRUE.equals(sandbox);
    }

    /**
     * Stores both consent settings. Nothing in this class reads them back.
     */
    public void setConsent(boolean iabSetting, boolean usPrivacySetting) {
        ConsentStore store = new ConsentStore(this.context);
        store.setConsent(iabSetting, usPrivacySetting);
    }

    /**
     * Same as connectWithDeeplink with no URL and no consent change.
     */
    public void connect() {
        connectWithDeeplink(null, null);
    }

    /**
     * Initialize the connection to the server. This will launch a background task that will
     * upload this session's install data.
     */

    public void connectWithDeeplink(String deeplinkUrl, String optInOut) {
        // The consent word is compared in lower case, so "OptIn" opts in, and any other value
        // changes nothing. The URL is stored before the throttle check, so even a dropped call
        // changes the deeplink sent with later requests. When a connect task is already running,
        // the call does nothing more; that task's success flushes the queue.
        Log.d("GaldeliaSDK", "Connecting...");
        if (optInOut != null) {
            if (optInOut.toLowerCase().equals("optin")) {
                this.optInConsent();
            } else if (optInOut.toLowerCase().equals("optout")) {
                this.optOutConsent();
            }
        }

        if (deeplinkUrl != null) {
            this.deeplinkUrl = deeplinkUrl;
        }
        if (isThrottled("connect")) {
            Log.d("GaldeliaSDK", "Dropping duplicate connect call");
            return;
        }
        if (this.connectTask == null) {
            this.connectTask = new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            Log.d("GaldeliaSDK", "Dropping duplicate connect call");
        }
    }

    /**
     * Reports the total value to the attribution tracker before validation, so a purchase rejected
     * here is still counted: quantity 2 at 4.99 reports 9.98. It then requires a product id, a
     * currency in the accepted list and a positive quantity. The price is not checked.
     */
    public void trackPurchase(String productId, String currencyCode, int quantity, double unitPrice) {
        // Track for attribution extras
        if (attributionTracker != null) {
            attributionTracker.trackPurchase(productId, currencyCode, unitPrice * quantity);
        }

        if (TextUtils.isEmpty(productId) ||
                TextUtils.isEmpty(currencyCode) ||
                !ValidEvents.getCurrencies().contains(currencyCode) ||
                quantity <= 0) {
            Log.d("GaldeliaSDK", "Galdelia WARNING: Your purchase was not sent because you didn't have valid parameters.");
            return;
        }
        final String eventType = EventKeys.forPurchase(productId, currencyCode, quantity, unitPrice);
        if (isThrottled(eventType)) {
            return;
        }
        // While connected, stored retry items are resent first, then this purchase goes to the
        // purchase endpoint. Otherwise it waits in pendingEvents until a connect succeeds.
        if (connected.get()) {
            this.sendRetryItems();
            new EventTask(productId, currencyCode, quantity, unitPrice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            this.queueTransaction(productId, currencyCode, quantity, unitPrice);
            if (this.connectTask == null) {
                this.connect();
            }
        }
    }

    /**
     * Revenue goes to the attribution tracker before the throttle check, so a duplicate impression
     * still counts its revenue.
     */
    public void trackAdImpression(final String type, JSONObject data) {
        // Track for attribution extras (ILRD)
        if (attributionTracker != null && data != null) {
            try {
                double revenue = extractRevenue(type, data);
                if (revenue > 0) {
                    attributionTracker.trackAdRevenue(type, revenue);
                }
            } catch (Exception e) {
                Log.d("GaldeliaSDK", "Error extracting ILRD revenue: " + e.getMessage());
            }
        }

        final String key = EventKeys.forAdImpression(type, data, sessionId);
        // A throttled impression goes on only when an identical one is still queued. In that case
        // queueing again is a no-op, and a connected send goes out now.
        if (this.isThrottled(key)) {
            if (!this.isPending(key)) {
                return;
            }
        }
        if (!connected.get()) {
            this.queueAdImpression(type, data);
            if (this.connectTask == null) {
                this.connect();
            }
            return;
        }
        this.sendRetryItems();
        new EventTask(type, data).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * The tracker is called first, as in trackPurchase. The ids are URL-encoded before validation
     * and before the cache key is built, so the key and the sent parameters both hold the encoded
     * form. If encoding fails, the purchase is sent without the ids through trackPurchase.
     */
    public void trackPurchaseWithData(String productId, String currencyCode, int quantity, double unitPrice, String transactionId, String receiptData) {
        // Track for attribution extras
        if (attributionTracker != null) {
            attributionTracker.trackPurchase(productId, currencyCode, unitPrice * quantity);
        }

        try {
            transactionId = URLEncoder.encode(transactionId, "UTF-8");
            receiptData = URLEncoder.encode(receiptData, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.trackPurchase(productId, currencyCode, quantity, unitPrice);
            return;
        }
        if (TextUtils.isEmpty(productId) ||
                TextUtils.isEmpty(currencyCode) ||
                !ValidEvents.getCurrencies().contains(currencyCode) ||
                quantity <= 0) {
            Log.d("GaldeliaSDK", "Galdelia WARNING: Your purchase was not sent because you didn't have valid parameters.");
            return;
        }
        final String cacheKey = EventKeys.forPurchaseData(productId, currencyCode, quantity, unitPrice, transactionId, receiptData);
        if (isThrottled(cacheKey)) {
            return;
        }
        if (connected.get()) {
            this.sendRetryItems();
            new EventTask(productId, currencyCode, quantity, unitPrice, transactionId, receiptData).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            this.queueTransactionData(productId, currencyCode, quantity, unitPrice, transactionId, receiptData);
            if (this.connectTask == null) {
                this.connect();
            }
        }
    }

    /**
     * Each wrapper below passes a fixed network string to trackAdImpression only when the ILRD
     * feature flag is on. EventTask uses the same string to choose the endpoint and the parameter
     * prefix.
     */
    public void trackAdMob(JSONObject data) {
        if (isIlrdEnabled() == false) {
            return;
        }
        trackAdImpression("admob", data);
    }

    /**
     * Unpacks the object and runs the full field path, so a queued replay is validated again.
     */
    public void trackAmazonPurchase(AmazonPurchase purchase) {
        trackAmazonPurchaseFields(purchase.getProductId(), purchase.getCurrency(),
                purchase.getQuantity(), purchase.getPrice(), purchase.getReceiptId(), purchase.getUserId(), purchase.getReceipt());
    }

    public void trackApplovin(JSONObject data) {
        if (isIlrdEnabled() == false) {
            return;
        }
        trackAdImpression("applovin", data);
    }

    /**
     * Builds the purchase with an empty last field, then replaces a non-empty receipt with its
     * URL-encoded form. Besides the checks shared with trackPurchase, it requires a non-empty
     * receipt id and user id.
     */
    public void trackAmazonPurchaseFields(String productId, String currencyCode, int quantity, double unitPrice, String transactionId, String userId, String receiptData) {
        // Track for attribution extras
        if (attributionTracker != null) {
            attributionTracker.trackPurchase(productId, currencyCode, unitPrice * quantity);
        }

        AmazonPurchase purchase = new AmazonPurchase(PurchasePlatform.AMAZON, productId, currencyCode, quantity, unitPrice, transactionId, userId, receiptData, "");
        if (!TextUtils.isEmpty(receiptData)) {
            try {
                String encoded = URLEncoder.encode(receiptData, "UTF-8");
                purchase.setReceipt(encoded);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Log.d("GaldeliaSDK", "Galdelia WARNING: Your purchase was not sent because purchaseData failed to be encoded.");
            }
        }
        if (TextUtils.isEmpty(purchase.getProductId()) ||
                TextUtils.isEmpty(purchase.getCurrency()) ||
                !ValidEvents.getCurrencies().contains(purchase.getCurrency()) ||
                purchase.getQuantity() <= 0 ||
                TextUtils.isEmpty(purchase.getReceiptId()) ||
                TextUtils.isEmpty(purchase.getUserId())) {
            Log.d("GaldeliaSDK", "Galdelia WARNING: Your purchase was not sent because you didn't have valid parameters.");
            return;
        }
        final String cacheKey = EventKeys.forAmazonPurchase(purchase);
        if (isThrottled(cacheKey)) {
            return;
        }
        if (connected.get() == false) {
            this.queueAmazonPurchase(purchase);
            if (this.connectTask == null) {
                this.connect();
            }
        } else {
            this.sendRetryItems();
            new EventTask(purchase).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    public void trackCas(JSONObject data) {
        if (isIlrdEnabled() == false) {
            return;
        }
        trackAdImpression("cas", data);
    }

    // updates conversion value to performing network
    public void updateConversionValue(int value) {
        // Goes ahead when the key is not throttled or an identical update is still queued.
        // isThrottled runs first, so a first call records its timestamp. The value itself is not
        // validated.
        Log.d("GaldeliaSDK", "update conversion value " + value);

        String key = EventKeys.forIntEvent("requestConversionUpdate", value);
        if (!isThrottled(key) || this.isPending(key)) {
            if (connected.get()) {
                ConversionTask conversionTask = new ConversionTask(value);
                conversionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                queueConversionUpdate(value);
                if (this.connectTask == null) {
                    this.connect();
                }
            }
        }
    }

    public void trackHyperBid(JSONObject data) {
        if (isIlrdEnabled() == false) {
            return;
        }
        trackAdImpression("hyperbid", data);
    }

    public void trackIronSource(JSONObject data) {
        if (isIlrdEnabled() == false) {
            return;
        }
        trackAdImpression("ironsource", data);
    }

    public void trackTopOn(JSONObject data) {
        if (isIlrdEnabled() == false) {
            return;
        }
        trackAdImpression("topon", data);
    }

    public void trackTradPlus(JSONObject data) {
        if (isIlrdEnabled() == false) {
            return;
        }
        trackAdImpression("tradplus", data);
    }

    /**
     * Only a null or empty name is rejected. A repeat within 1000 ms is dropped unless the same
     * event is still queued, in which case it is sent, or queued again as a no-op.
     */
    public void trackEvent(String eventName) {
        if (TextUtils.isEmpty(eventName)) {
            Log.d("GaldeliaSDK", "Galdelia WARNING: Your event was not sent because the eventName was not valid.");
            return;
        }
        final String eventType = EventKeys.forEvent(eventName);
        if (isThrottled(eventType)) {
            if (!isPending(eventType)) {
                return;
            }
        }
        if (connected.get()) {
            this.sendRetryItems();
            new EventTask(eventName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            this.queueEvent(eventName);
            if (this.connectTask == null) {
                this.connect();
            }
        }
    }

    /**
     * A value of 0 passes here, but EventTask adds a value parameter only for non-zero integers,
     * so 0 is sent without one.
     */
    public void trackIntEvent(String eventName, int eventValue) {
        if (TextUtils.isEmpty(eventName)) {
            Log.d("GaldeliaSDK", "Galdelia WARNING: Your event was not sent because the eventName or eventValue is not valid.");
            return;
        }
        final String eventType = EventKeys.forIntEvent(eventName, eventValue);
        if (isThrottled(eventType)) {
            if (!isPending(eventType)) {
                return;
            }
        }
        if (connected.get()) {
            this.sendRetryItems();
            new EventTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            this.queueIntEvent(eventName, eventValue);
            if (this.connectTask == null) {
                this.connect();
            }
        }
    }

    /**
     * Both name and value must be non-empty. The value is sent as a string, unchanged.
     */
    public void trackValueEvent(String eventName, String eventValue) {
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(eventValue)) {
            Log.d("GaldeliaSDK", "Galdelia WARNING: Your event was not sent because the eventName or eventValue was not valid.");
        } else {
            final String eventType = EventKeys.forValueEvent(eventName, eventValue);
            if (isThrottled(eventType)) {
                if (!isPending(eventType)) {
                    return;
                }
            }
            if (connected.get()) {
                this.sendRetryItems();
                new EventTask(eventName, eventValue).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                this.queueValueEvent(eventName, eventValue);
                if (this.connectTask == null) {
                    this.connect();
                }
            }
        }
    }

    /**
     * Builds a new DeviceInfo on every call and returns its device id.
     */
    public String getDeviceId() {
        return new DeviceInfo(new ContextHolder(context)).getDeviceId();
    }

    /**
     * Returns null only when no attribution tracker exists. The context constructor, which
     * getInstance always uses, creates one.
     */
    public Map getAttributionMap() {
        if (attributionTracker != null) {
            return attributionTracker.getAttributionMap();
        }
        return null;
    }

    /**
     * The result arrives through the callback after the background fetch. A throttled call never
     * calls back.
     */
    public void getAttributionInfo(AttributionCallback callback) {
        this.dispatchRequest("eventGetAttributionInfo", callback);
    }

    public String getCustomerUserId() {
        SharedPreferences prefs = this.context.getSharedPreferences("galdeliaInstallPreferences", Context.MODE_PRIVATE);
        Log.d("GaldeliaSDK", "Get customer user id");
        return prefs.getString("customer_user_id", null);
    }

    /**
     * The callback receives the referrer-sent flag and the install data through handleInstallData,
     * on the main thread.
     */
    public void getDeeplink(DeeplinkCallback callback) {
        this.dispatchRequest("eventGetDeeplink", callback);
    }

    /**
     * Changes only the in-memory consent state used by finishParams. isTrackingEnabled may
     * overwrite it from the stored setting.
     */
    public void optInConsent() {
        this.consentManager.optIn();
    }

    /**
     * Does the same as enableLimitAdTracking: it writes only the stored setting.
     */
    public void optOutTracking() {
        ConsentStore consentStore = new ConsentStore(this.context);
        consentStore.setTrackingEnabled(false);
    }

    public enum Store {
        unspecified,
        googleplay,
        amazon,
        other
    }

    /**
     * Sends one conversion value. Success removes its queued entry. Failure re-queues it, and the
     * queue is replayed only after the next successful connect.
     */
    private class ConversionTask extends AsyncTask {
        private Map params;
        private Integer conversionValue;
        private String key;

        private ConversionTask(Integer conversionValue) {
            this.conversionValue = conversionValue;
            this.key = EventKeys.forIntEvent("requestConversionUpdate", conversionValue);
        }

        protected Boolean sendConversion(Void... args) {
            Log.d("GaldeliaSDK", "Starting conversion task");
            boolean sent = false;
            try {
                // The header value is "Basic " followed by the URL-safe, unwrapped Base64 of the
                // API key bytes in the platform default charset.
                String auth = "Basic " + Base64.encodeToString(GaldeliaSdk.this.apiKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                Map headers = new HashMap<>();
                headers.put("Authorization", auth);
                Map params = new HashMap<>();
                params.put("conversion_value", this.conversionValue.toString());
                // The conversion value goes through the same merge, consent filter and signing as
                // events, and is kept on the task.
                this.params = GaldeliaSdk.this.finishParams(params);
                HttpClient httpClient = new HttpClient();
                sent = httpClient.send("https://track.galdelia.com/v0/conversion-values", this.params, headers, GaldeliaSdk.this.context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception leaves sent false, so the value is re-queued in onConversionResult.
            return sent;
        }

        /**
         * Runs on the main thread. Because of the isPending override in updateConversionValue, a
         * re-queued value can later be sent again even inside the throttle window.
         */
        protected void onConversionResult(Boolean result) {
            if (result) {
                GaldeliaSdk.this.removePendingEvent(this.key);
            } else {
                GaldeliaSdk.this.queueConversionUpdate(this.conversionValue);
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return sendConversion((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onConversionResult((Boolean) result);
        }
    }

    /**
     * Fetches the user record and passes it to handleInstallData from the background thread; that
     * method posts the callback to the main thread. onPostExecute then decides whether the
     * callback is queued for another try.
     */
    private class DeeplinkTask extends AsyncTask {
        private final DeeplinkCallback callback;

        public DeeplinkTask(DeeplinkCallback callback) {
            this.callback = callback;
        }

        protected String fetchDeeplink(DeeplinkCallback... callbacks) {
            String response = null;
            SharedPreferences prefs = GaldeliaSdk.this.context.getSharedPreferences("galdeliaInstallPreferences", Context.MODE_PRIVATE);
            // The first-launch flag defaults to true and is cleared on the first fetch, whichever
            // branch runs.
            boolean firstLaunch = prefs.getBoolean("galdeliaFirstLaunchKey", true);
            // When startup is not ready, the other branch waits 5 seconds and then fetches whether
            // or not startup has finished.
            if (GaldeliaSdk.this.isStartupLocked()) {
                if (firstLaunch) {
                    prefs.edit().putBoolean("galdeliaFirstLaunchKey", false).apply();
                }
                // api_key is added after finishParams, so it is neither signed nor filtered by
                // consent.
                Map eventParams = GaldeliaSdk.this.buildDefaultParams();
                eventParams.put("api_key", GaldeliaSdk.this.apiKey);
                HttpClient httpClient = new HttpClient();
                response = httpClient.fetch("https://track.galdelia.com/v0/user", eventParams, GaldeliaSdk.this.context);
                if (response != null) {
                    GaldeliaSdk.this.handleInstallData(this.callback, response, firstLaunch);
                }
            } else {
                try {
                    Thread.sleep(5000);
                    if (firstLaunch) {
                        prefs.edit().putBoolean("galdeliaFirstLaunchKey", false).apply();
                    }
                    Map eventParams = GaldeliaSdk.this.buildDefaultParams();
                    eventParams.put("api_key", GaldeliaSdk.this.apiKey);
                    HttpClient httpClient = new HttpClient();
                    response = httpClient.fetch("https://track.galdelia.com/v0/user", eventParams, GaldeliaSdk.this.context);
                    if (response != null) {
                        GaldeliaSdk.this.handleInstallData(this.callback, response, firstLaunch);
                    }
                } catch (InterruptedException e) {
                    // On interruption the response stays null, so onPostExecute queues the
                    // callback.
                    e.printStackTrace();
                }
            }
            return response;
        }

        protected void deliverDeeplink(String response) {
            GaldeliaSdk.this.routeEvent(response, "eventGetDeeplink", this.callback);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchDeeplink((DeeplinkCallback[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverDeeplink((String) result);
        }
    }

    /**
     * Fetches attribution data with retries. fetchAttribution calls back on a usable response, and
     * onPostExecute queues the callback when none arrived.
     */
    private class AttributionTask extends AsyncTask {
        private final AttributionCallback callback;

        public AttributionTask(AttributionCallback callback) {
            this.callback = callback;
        }

        private String fetchAttribution() {
            String response = null;
            // Parameters are rebuilt on every attempt, so sent_at and listener values are fresh
            // each time.
            Map eventParams = GaldeliaSdk.this.buildDefaultParams();
            eventParams.put("api_key", GaldeliaSdk.this.apiKey);
            HttpClient httpClient = new HttpClient();
            String urlString = "https://track.galdelia.com/v0/user";
            response = httpClient.fetch(urlString, eventParams, GaldeliaSdk.this.context);
            // Only a response that routeEvent counts as delivered reaches the callback, so one
            // request calls back once: on the attempt that got data, or on its queued replay.
            if (GaldeliaSdk.this.hasValidJson(response)) {
                GaldeliaSdk.this.handleAttribution(this.callback, response);
            }
            return response;
        }

        /**
         * Makes up to five attempts. An attempt fetches only when startup is ready, and the loop
         * stops at the first response other than null or an empty object. Between attempts it
         * sleeps 2^attempt seconds scaled by a random factor from 0.5 to 1.5, capped at 10 s:
         * attempt 0 sleeps 0.5 to 1.5 s, attempt 2 sleeps 2 to 6 s, and attempts 3 and 4 sleep at
         * most 10 s. A sleep also follows the fifth failure, so a run where every attempt fails
         * can take up to 30.5 s.
         */
        protected String fetchWithRetries(DeeplinkCallback... callbacks) {
            String response = null;
            int attempt = 0;
            while (attempt < 5) {
                try {
                    int nextAttempt = attempt + 1;
                    Log.d("GaldeliaSDK", "Attempting to retrieve getAttributionInfo, attempt "
                            + nextAttempt + " of 5");
                    if (GaldeliaSdk.this.isStartupLocked()) {
                        response = fetchAttribution();
                    }
                    // Whitespace is removed before the comparison, so "{ }" also counts as empty.
                    if (response != null && !response.replaceAll("[\\s]+", "").equals("{}")) {
                        break;
                    }
                    Thread.sleep(Math.min((long) (Math.pow(2.0d, attempt) * 1000.0d * (Math.random() + 0.5d)), 10000L));
                    attempt = nextAttempt;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Interruption ends the retries with null, which routeEvent queues.
                    return null;
                }
            }
            // Returns the last attempt's response, which may be null or "{}". routeEvent then
            // queues the callback.
            return response;
        }

        protected void deliverAttribution(String response) {
            GaldeliaSdk.this.routeEvent(response, "eventGetAttributionInfo", this.callback);
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchWithRetries((DeeplinkCallback[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverAttribution((String) result);
        }
    }

    /**
     * Sends one event, purchase, ad impression or stored retry item. Each constructor sets the
     * event type, cache key and endpoint. sendEvent builds and sends the parameters in the
     * background, and onSendResult clears or re-queues the event on the main thread.
     */
    private class EventTask extends AsyncTask {
        private String eventName;
        private JSONObject revenueJson;
        private String mediation;
        private String key;
        private String stringValue;
        private String eventType;
        private String productId;
        private String currency;
        private int quantity;
        private double price;
        private String receipt;
        private String signature;
        private String userId;
        private String receiptId;
        private RetryItem retryItem;
        /**
         * Non-null only for a retry item. Its stored parameters are sent as they are, without
         * passing through finishParams again.
         */
        private Map params;
        private String endpointUrl = "https://track.galdelia.com/v0/event";
        private int value = 0;

        /**
         * Resends a stored request to its stored URL. The key comes from the item id rather than
         * from an event, and onSendResult removes it.
         */
        private EventTask(RetryItem item) {
            this.params = item.getParams();
            this.endpointUrl = item.getUrl();
            this.retryItem = item;
            this.key = EventKeys.forEvent(Integer.toString(item.getId()));
        }

        // event
        private EventTask(String eventName) {
            this.eventType = "eventName";
            this.key = EventKeys.forEvent(eventName);
            this.eventName = eventName;
        }

        // event with int value
        private EventTask(String eventName, int eventValue) {
            this.eventType = "eventNameIntValue";
            this.key = EventKeys.forIntEvent(eventName, eventValue);
            this.eventName = eventName;
            this.value = eventValue;
        }

        // event with string value
        private EventTask(String eventName, String eventValue) {
            this.eventType = "eventNameValue";
            this.key = EventKeys.forValueEvent(eventName, eventValue);
            this.eventName = eventName;
            this.stringValue = eventValue;
        }

        // transaction
        private EventTask(String productId, String currencyCode, int quantity, double unitPrice) {
            this.eventType = "eventNameTransaction";
            this.key = EventKeys.forPurchase(productId, currencyCode, quantity, unitPrice);
            this.endpointUrl = "https://track.galdelia.com/v0/purchase";
            this.productId = productId;
            this.currency = currencyCode;
            this.quantity = quantity;
            this.price = unitPrice;
        }

        // transaction with data
        private EventTask(String productId, String currencyCode, int quantity, double unitPrice, String transactionId, String receiptData) {
            this.eventType = "eventNameTransactionData";
            this.key = EventKeys.forPurchaseData(productId, currencyCode, quantity, unitPrice, transactionId, receiptData);
            this.endpointUrl = "https://track.galdelia.com/v0/purchase";
            this.productId = productId;
            this.currency = currencyCode;
            this.quantity = quantity;
            this.price = unitPrice;
            // The transaction id and receipt data are stored in the receipt and signature fields
            // and sent under those parameter names.
            this.receipt = transactionId;
            this.signature = receiptData;
        }

        // ad impression
        private EventTask(String origin, JSONObject data) {
            // Picks the event type and endpoint from the network string. An unknown string uses
            // the generic impression endpoint and type. The key includes the session id, as in
            // trackAdImpression.
            switch (origin) {
                case "admob":
                    this.eventType = "eventAdImpressionDataAdMob";
                    this.endpointUrl = "https://track.galdelia.com/v0/ad_impressions/admob";
                    break;
                case "applovin":
                    this.eventType = "eventAdImpressionDataAppLovin";
                    this.endpointUrl = "https://track.galdelia.com/v0/ad_impressions/max";
                    break;
                case "ironsource":
                    this.eventType = "eventAdImpressionDataIronSource";
                    this.endpointUrl = "https://track.galdelia.com/v0/ad_impressions/ironsource";
                    break;
                case "hyperbid":
                    this.eventType = "eventAdImpressionDataHyperBid";
                    this.endpointUrl = "https://track.galdelia.com/v0/ad_impressions/hyperbid";
                    break;
                case "topon":
                    this.eventType = "eventAdImpressionDataTopOn";
                    this.endpointUrl = "https://track.galdelia.com/v0/ad_impressions/topon";
                    break;
                case "tradplus":
                    this.eventType = "eventAdImpressionDataTradPlus";
                    this.endpointUrl = "https://track.galdelia.com/v0/ad_impressions/tradplus";
                    break;
                case "cas":
                    this.eventType = "eventAdImpressionDataCAS";
                    this.endpointUrl = "https://track.galdelia.com/v0/ad_impressions/cas";
                    break;
                default:
                    this.eventType = "eventAdImpressionData";
                    this.endpointUrl = "https://track.galdelia.com/v0/ad_impression";
                    break;
            }
            this.mediation = origin;
            this.key = EventKeys.forAdImpression(origin, data, sessionId);
            this.revenueJson = data;
        }


        // amazon purchase
        private EventTask(AmazonPurchase purchase) {
            // The event type comes from the purchase object, and dispatchStoredEvent re-queues
            // only the types it lists.
            this.eventType = purchase.getEventType();
            this.key = EventKeys.forAmazonPurchase(purchase);
            this.endpointUrl = "https://track.galdelia.com/v0/purchase";
            this.productId = purchase.getProductId();
            this.currency = purchase.getCurrency();
            this.quantity = purchase.getQuantity();
            this.price = purchase.getPrice();
            this.receiptId = purchase.getReceiptId();
            this.userId = purchase.getUserId();
            this.receipt = purchase.getReceipt();
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return sendEvent((Void[]) args);
        }

        /**
         * A retry item reuses its stored parameters and gets no new event field. Every other task
         * builds default parameters and always gets an event field, which is empty when the task
         * has no name.
         */
        protected Boolean sendEvent(Void... args) {
            String event;
            Map eventParams;
            try {
                event = "";
                if (this.eventName != null) {
                    event = this.eventName;
                }
                eventParams = this.params;
                if (eventParams == null) {
                    eventParams = GaldeliaSdk.this.buildDefaultParams();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            try {
                if (this.params == null) {
                    eventParams.put("event", event);
                }
                // An integer value is added only when it is non-zero and no string value exists,
                // so 0 is never sent.
                if (this.stringValue == null && this.value != 0) {
                    eventParams.put("value", Integer.toString(this.value));
                }
                if (this.stringValue != null) {
                    eventParams.put("value", this.stringValue);
                }
                // Purchase fields are chosen by comparing the endpoint, which each purchase
                // constructor sets.
                if (this.endpointUrl.equals("https://track.galdelia.com/v0/purchase")) {
                    eventParams.put("currency", this.currency);
                    eventParams.put("product_id", this.productId);
                    eventParams.put("quantity", String.valueOf(this.quantity));
                    eventParams.put("price", String.valueOf(this.price));
                    if (this.signature != null) {
                        eventParams.put("signature", this.signature);
                    }
                    if (this.receipt != null) {
                        eventParams.put("receipt", this.receipt);
                    }
                    if (this.receiptId != null) {
                        eventParams.put("receipt_id", this.receiptId);
                    }
                    if (this.userId != null) {
                        eventParams.put("user_id", this.userId);
                    }
                }

                // impressions
                if (!TextUtils.isEmpty(this.mediation) && revenueJson != null) {
                    // Pick the parameter prefix and revenue key for this mediation network
                    String network = this.mediation;
                    // publisher_revenue stays the key for networks without their own case below.
                    // Those networks also keep their own name as the parameter prefix.
                    String revenueKey = "publisher_revenue";

                    // Chooses the revenue key and the parameter prefix. One network is sent under
                    // a different prefix than its mediation string; ad_revenue_mediation below
                    // still carries the original string.
                    switch (network) {
                        case "admob":
                            revenueKey = "value_micros";
                            network = "admob";
                            break;
                        case "applovin":
                            revenueKey = "revenue";
                            network = "max";
                            break;
                        case "hyperbid":
                            network = "hyperbid";
                            break;
                        case "ironsource":
                            revenueKey = "revenue";
                            network = "ironsource";
                            break;
                        case "topon":
                            network = "topon";
                            break;
                        case "tradplus":
                            revenueKey = "revenue";
                            network = "tradplus";
                            break;
                        case "cas":
                            revenueKey = "revenue";
                            network = "cas";
                            break;
                    }

                    eventParams.put("ad_revenue_mediation", this.mediation);
                    Double revenue;
                    Double revenueDecimal;

                    try {
                        // The micros network stores micros and divides by one million; the others
                        // store a decimal amount and multiply. For example, 0.0025 and 2500
                        // correspond in both directions.
                        if ("admob".equals(this.mediation)) {
                            revenue = this.revenueJson.getDouble(revenueKey);
                            revenueDecimal = revenue / 1000000.0d;
                        } else {
                            revenueDecimal = this.revenueJson.getDouble(revenueKey);
                            revenue = revenueDecimal * 1000000.0d;
                        }
                        // The English locale fixes "." as the decimal separator. The long
                        // all-optional pattern has no grouping and drops trailing zeros, so 2500.0
                        // formats as "2500" and 0.0025 as "0.0025", never in scientific notation.
                        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
                        df.applyPattern("################################################.###########################################");
                        String formattedRevenueDecimal = df.format(revenueDecimal);
                        if (formattedRevenueDecimal != null) {
                            eventParams.put(network + "[publisher_revenue_decimal]", formattedRevenueDecimal);
                        }
                        String formattedRevenue = df.format(revenue);
                        if (formattedRevenue != null) {
                            eventParams.put(network + "[publisher_revenue_micro]", formattedRevenue);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // add all impression data fields
                    Iterator keys = this.revenueJson.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = this.revenueJson.getString(key);
                        eventParams.put(network + "[" + key + "]", value);
                    }
                }

                String auth = "Basic " + Base64.encodeToString(GaldeliaSdk.this.apiKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                Map headers = new HashMap<>();
                headers.put("Authorization", auth);
                // first is the send result. On failure, second decides whether the request is
                // stored for retry.
                Pair response = new HttpClient().sendForStatus(this.endpointUrl, eventParams, headers, GaldeliaSdk.this.context);
                EventStorage storage = new EventStorage(GaldeliaSdk.this.context);

                // A successful resend deletes its stored item. A failed first send with retry
                // enabled and second true is stored. A failed resend stays stored for the next
                // sendRetryItems. An exception anywhere returns false without storing.
                if ((Boolean) response.first && storage.isRetryEnabled() && this.retryItem != null) {
                    storage.deleteRetryItem(this.retryItem);
                } else if (!(Boolean) response.first && (Boolean) response.second && storage.isRetryEnabled() && this.retryItem == null) {
                    RetryItem retryItem = new RetryItem();
                    retryItem.setCreatedAt(new Date());
                    retryItem.setUrl(this.endpointUrl);
                    retryItem.setParams(eventParams);
                    this.persistFailedEvent(retryItem);
                }
                return (Boolean) response.first;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Looks up stored items with these parameters and saves the new item only when the lookup
         * returns none.
         */
        void persistFailedEvent(RetryItem retryItem) {
            EventStorage storage = new EventStorage(GaldeliaSdk.this.context);
            storage.findRetryItems(retryItem.getParams(), (retryItems) -> {
                if (retryItems.isEmpty()) {
                    storage.saveRetryItem(retryItem);
                }
            });
        }

        @Override
        protected void onPostExecute(Object result) {
            onSendResult((Boolean) result);
        }

        /**
         * Runs on the main thread. It first releases the retry item's in-flight id so a later
         * sendRetryItems can try it again. Success, or any retry item, clears the queued entry and
         * the throttle timestamp. A failed new send is re-queued through dispatchStoredEvent and
         * waits for the next successful connect.
         */
        protected void onSendResult(Boolean result) {
            if (this.retryItem != null) {
                GaldeliaSdk.this.retryItemsInFlight.remove(this.retryItem.getId());
            }
            if (result || this.retryItem != null) {
                GaldeliaSdk.this.removePendingEvent(this.key);
                GaldeliaSdk.this.removeTimestamp(this.key);
                return;
            }
            GaldeliaSdk.this.dispatchStoredEvent(this);
        }
    }

    /**
     * Sends the connect request. Its result sets the shared connected flag that every track method
     * checks, and its success replays the queue.
     */
    private class ConnectTask extends AsyncTask {
        private Map params;

        protected Boolean connectRequest(Void... args) {
            Log.d("GaldeliaSDK", "Starting connect task");
            // This local shadows the static flag; only the returned value reaches onConnectResult.
            boolean connected = false;
            try {
                String auth = "Basic " + Base64.encodeToString(GaldeliaSdk.this.apiKey.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                Map headers = new HashMap<>();
                headers.put("Authorization", auth);
                Log.d("GaldeliaSDK", "Ready to connect - lock available? " + GaldeliaSdk.this.isStartupLocked());
                // Waiting on the lock holds the connect back while a startup run that already
                // holds it is still going. The parameters are built only after that run releases
                // it.
                synchronized (startupLock) {
                    Log.d("GaldeliaSDK", "Acquired startup lock, sending connect.");
                    params = GaldeliaSdk.this.buildDefaultParams();
                    HttpClient httpClient = new HttpClient();
                    // Success marks the SDK connected for all later calls. Failure leaves events
                    // queued until another connect is started.
                    connected = httpClient.send("https://track.galdelia.com/v0/event", params, headers, GaldeliaSdk.this.context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return connected;
        }

        /**
         * Runs on the main thread. The install referrer is marked as sent only when the connect
         * succeeded and its parameters contained a referrer, and the stored flag is written only
         * once.
         */
        protected void onConnectResult(Boolean result) {
            if (result && this.params != null && this.params.containsKey("referrer")) {
                SharedPreferences prefs = GaldeliaSdk.this.context.getSharedPreferences("galdeliaInstallPreferences", Context.MODE_PRIVATE);
                if (!prefs.getBoolean("galdeliaInstallReferrerSent", false)) {
                    Log.d("GaldeliaSDK", "Confirmed referral sent");
                    prefs.edit().putBoolean("galdeliaInstallReferrerSent", true).apply();
                }
            }
            // connected is set before sendPendingEvents, so the replayed track calls send directly
            // instead of queueing into the map being iterated. Clearing connectTask first lets the
            // next track call start a new connect after a failure.
            synchronized (connected) {
                connected.set(result);
            }
            GaldeliaSdk.this.connectTask = null;
            if (result) {
                GaldeliaSdk.this.sendPendingEvents();
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return connectRequest((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object result) {
            onConnectResult((Boolean) result);
        }
    }
}
