/*
 * Keeps a per-user profile of foreground session time, in-app purchase counts and revenue, and
 * ad-level revenue, and turns it into maps or JSON. Every change and read of state takes the
 * instance's monitor, so the start, pause and end steps of a session see consistent values, and
 * the maps and product set are handed out only as copies. Session time runs from the start
 * timestamp, minus any background gaps shorter than the timeout; a gap longer than the timeout
 * ends the session at the moment the app was backgrounded. Gson writes every backing field,
 * including the private session-tracking ones, so a restored profile still carries an open
 * session.
 */
package com.galdelia.android.userprofile

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

class UserProfileData {
    @SerializedName("session_count")
    @Volatile
    var sessionCount: Int = 0
        private set

    /**
     * Holds only sessions that have ended; the open session's time is added on read by
     * totalSessionTimeIncludingCurrent.
     */
    @SerializedName("total_session_time")
    @Volatile
    var totalSessionTime: Long = 0
        private set

    @SerializedName("last_session_length")
    @Volatile
    var lastSessionLength: Long = 0
        private set

    /**
     * Set once, by the first genuinely new session, and never overwritten after that.
     */
    @SerializedName("first_session_date")
    @Volatile
    var firstSessionDate: Long? = null
        private set

    /**
     * Set when a session ends: to the background moment when a timed-out session is closed, or to
     * the current time when endSession is called.
     */
    @SerializedName("last_session_date")
    @Volatile
    var lastSessionDate: Long? = null
        private set

    @SerializedName("total_ilrd_revenue_usd")
    @Volatile
    var totalILRDRevenueUSD: Double = 0.0
        private set

    @SerializedName("iap_revenue_by_currency")
    private val _iapRevenueByCurrency: MutableMap<String, Double> = mutableMapOf()
    /**
     * toMap builds a new map inside the lock, so callers get a snapshot that later updates do not
     * change.
     */
    val iapRevenueByCurrency: Map<String, Double>
        get() = synchronized(this) { _iapRevenueByCurrency.toMap() }

    @SerializedName("ilrd_revenue_by_network")
    private val _ilrdRevenueByNetwork: MutableMap<String, Double> = mutableMapOf()
    val ilrdRevenueByNetwork: Map<String, Double>
        get() = synchronized(this) { _ilrdRevenueByNetwork.toMap() }

    @SerializedName("iap_transaction_count")
    @Volatile
    var iapTransactionCount: Int = 0
        private set

    @SerializedName("purchased_product_ids")
    private val _purchasedProductIDs: MutableSet<String> = mutableSetOf()
    /**
     * The set keeps each product id once; sorted returns a new list in natural string order.
     */
    val purchasedProductIDs: List<String>
        get() = synchronized(this) { _purchasedProductIDs.sorted() }

    // Foreground session tracking — only counting active app time
    @SerializedName("current_session_start_time")
    @Volatile
    private var currentSessionStartTime: Long? = null

    // Timestamp when the app was last backgrounded
    @SerializedName("last_background_time")
    @Volatile
    private var lastBackgroundTime: Long? = null

    // Total milliseconds paused during the current foreground session
    @SerializedName("current_session_paused_time")
    @Volatile
    private var currentSessionPausedTime: Long = 0

    // MARK: - Session Management

    fun resumeOrStartSession(timeoutMs: Long) {
        // Example with a timeout of 30000: backgrounded at 100000 and resumed at 110000 gives an
        // elapsed time of 10000, which is added to the paused time, and the same session goes on.
        // A resume at 140000 instead gives 40000, so the old session is closed at 100000 and a new
        // one starts.
        synchronized(this) {
            val now = System.currentTimeMillis()
            val backgroundTime = lastBackgroundTime
            // A background time without a session (ended in the foreground) starts a new one.
            if (backgroundTime != null && currentSessionStartTime != null) {
                val elapsed = now - backgroundTime
                if (elapsed < timeoutMs) {
                    currentSessionPausedTime += elapsed
                    lastBackgroundTime = null
                    return
                } else {
                    // Closes the old session up to the background stamp, so the timed-out gap is
                    // not counted, and then falls through to start a new session.
                    endBackgroundedSession()
                }
            } else if (currentSessionStartTime != null) {
                // Never backgrounded: the session already runs (the manager's start and the first
                // activity start both resume it) and goes on.
                return
            }
            currentSessionStartTime = now
            // Counts only genuinely new sessions; resumes inside the timeout or of a running
            // session return early above.
            sessionCount++
            lastBackgroundTime = null
            // Paused time belongs to one session, so it restarts at zero together with the start
            // time.
            currentSessionPausedTime = 0
            if (firstSessionDate == null) {
                firstSessionDate = now
            }
        }
    }

    /**
     * Only stamps the time and banks no duration; the gap is settled by the next resume or end. A
     * second pause before a resume overwrites the earlier stamp.
     */
    fun pauseSession() {
        synchronized(this) {
            lastBackgroundTime = System.currentTimeMillis()
        }
    }

    /**
     * Returns null when no session is open and Unit otherwise. Because currentSessionDuration
     * stops at the background stamp, ending while backgrounded leaves out the background gap,
     * although lastSessionDate is still the current time.
     */
    fun endSession(): Unit? {
        synchronized(this) {
            if (currentSessionStartTime == null) return null
            val duration = currentSessionDuration
            totalSessionTime += duration
            lastSessionLength = duration
            lastSessionDate = System.currentTimeMillis()
            currentSessionStartTime = null
            lastBackgroundTime = null
            currentSessionPausedTime = 0
            return Unit
        }
    }

    /**
     * Example: start 0, paused 5000, background at 60000 gives 55000. max keeps the result from
     * going negative if the clock runs backwards.
     */
    private fun endBackgroundedSession() {
        synchronized(this) {
            val start = currentSessionStartTime ?: return
            val bgTime = lastBackgroundTime ?: return
            val duration = max(0L, bgTime - start - currentSessionPausedTime)
            totalSessionTime += duration
            lastSessionLength = duration
            lastSessionDate = bgTime
            currentSessionStartTime = null
            lastBackgroundTime = null
            currentSessionPausedTime = 0
        }
    }

    // MARK: - IAP Tracking

    fun recordIAPTransaction(productId: String?, currencyCode: String?, revenue: Double): Boolean? {
        // The count grows on every call, even when the product or currency is missing. Currency
        // codes are upper-cased with Locale.US, so "usd" and "USD" share a bucket. Returns true
        // for a newly seen product, false for a repeat, and null when there is no product id.
        synchronized(this) {
            iapTransactionCount++
            if (!currencyCode.isNullOrEmpty()) {
                val code = currencyCode.uppercase(Locale.US)
                _iapRevenueByCurrency[code] = _iapRevenueByCurrency.getOrDefault(code, 0.0) + revenue
            }
            if (!productId.isNullOrEmpty()) {
                return _purchasedProductIDs.add(productId)
            }
            return null
        }
    }

    // MARK: - ILRD Revenue Tracking

    fun recordILRDRevenue(network: String?, revenueUSD: Double): Unit? {
        // The total always grows, but a per-network bucket is updated only for a non-empty name.
        // That name keeps its case, unlike currency codes. Returns Unit when a bucket was updated
        // and null otherwise.
        synchronized(this) {
            totalILRDRevenueUSD += revenueUSD
            if (!network.isNullOrEmpty()) {
                _ilrdRevenueByNetwork[network] = _ilrdRevenueByNetwork.getOrDefault(network, 0.0) + revenueUSD
                return Unit
            }
            return null
        }
    }

    // MARK: - Dictionary Serialization

    val averageSessionLength: Long
        get() = synchronized(this) {
            // Includes the open session's time in the average; the zero check covers a profile
            // that has never started a session.
            if (sessionCount == 0) 0L else totalSessionTimeIncludingCurrent / sessionCount
        }

    /**
     * Returns 0 with no open session; while the app is backgrounded, it stops at the background
     * stamp. Example: start 1000, paused 2000, now 10000 gives 7000.
     */
    val currentSessionDuration: Long
        get() = synchronized(this) {
            val start = currentSessionStartTime ?: return@synchronized 0L
            val now = System.currentTimeMillis()
            val endTime = lastBackgroundTime ?: now
            max(0L, endTime - start - currentSessionPausedTime)
        }

    val totalSessionTimeIncludingCurrent: Long
        get() = synchronized(this) {
            totalSessionTime + currentSessionDuration
        }

    /**
     * Here total_session_time covers only ended sessions, whereas toScalarMap includes the open
     * one. Dates become UTC ISO strings, current_session_length appears only while a session is
     * open, and empty collections are left out. Nested synchronized calls on the same monitor
     * reenter.
     */
    fun toDictionary(): Map<String, Any> {
        val dict = mutableMapOf<String, Any>()
        synchronized(this) {
            dict["session_count"] = sessionCount
            dict["total_session_time"] = totalSessionTime
            dict["average_session_length"] = averageSessionLength
            dict["last_session_length"] = lastSessionLength
            dict["iap_transaction_count"] = iapTransactionCount
            dict["total_ilrd_revenue_usd"] = totalILRDRevenueUSD

            firstSessionDate?.let { dict["first_session_date"] = formatISO8601(it) }
            lastSessionDate?.let { dict["last_session_date"] = formatISO8601(it) }

            currentSessionStartTime?.let { dict["current_session_length"] = currentSessionDuration }
            if (_iapRevenueByCurrency.isNotEmpty()) dict["iap_revenue_by_currency"] = _iapRevenueByCurrency.toMap()
            if (_ilrdRevenueByNetwork.isNotEmpty()) dict["ilrd_revenue_by_network"] = _ilrdRevenueByNetwork.toMap()
            if (_purchasedProductIDs.isNotEmpty()) dict["purchased_product_ids"] = _purchasedProductIDs.sorted()
        }
        return dict
    }

    /**
     * Same figures as toDictionary but all as strings and without the collections; the total here
     * includes the open session.
     */
    fun toScalarMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        synchronized(this) {
            map["session_count"] = sessionCount.toString()
            map["total_session_time"] = totalSessionTimeIncludingCurrent.toString()
            map["average_session_length"] = averageSessionLength.toString()
            map["last_session_length"] = lastSessionLength.toString()
            map["iap_transaction_count"] = iapTransactionCount.toString()
            map["total_ilrd_revenue_usd"] = totalILRDRevenueUSD.toString()
            firstSessionDate?.let { map["first_session_date"] = formatISO8601(it) }
            lastSessionDate?.let { map["last_session_date"] = formatISO8601(it) }
            currentSessionStartTime?.let { map["current_session_length"] = currentSessionDuration.toString() }
        }
        return map
    }

    // MARK: - JSON Serialization

    fun toJson(): String = synchronized(this) {
        // Holding the monitor keeps the maps and fields from changing while Gson writes them under
        // their @SerializedName keys.
        Gson().toJson(this)
    }

    companion object {
        @JvmStatic
        fun fromJson(json: String?): UserProfileData {
            // Null, empty or unparsable JSON all yield an empty profile, so stored data that
            // cannot be read is replaced rather than reported.
            if (json.isNullOrEmpty()) return UserProfileData()
            return try {
                Gson().fromJson(json, UserProfileData::class.java)
            } catch (e: Exception) {
                UserProfileData()
            }
        }
    }

    private fun formatISO8601(timestamp: Long): String {
        // A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe;
        // 'Z' is a literal with a UTC zone, so 0 formats as 1970-01-01T00:00:00Z.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(timestamp))
    }
}
