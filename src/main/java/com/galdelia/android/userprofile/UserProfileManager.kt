/*
 * Owns one shared profile, loads it from the datasource when built, and saves it as JSON after
 * every change. All changes run in order on a single background thread, and each one is followed
 * by a save. Activity start and stop callbacks count started activities: the first start resumes
 * or starts a session, and the last stop pauses it. The profile reference is replaced only on that
 * thread, while reads of its maps go through the profile's own synchronized methods.
 */
package com.galdelia.android.userprofile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.galdelia.android.config.GaldeliaConsts
import com.galdelia.android.store.GaldeliaDatasource
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class UserProfileManager private constructor(
    context: Context,
    private val datasource: GaldeliaDatasource
) : Application.ActivityLifecycleCallbacks {

    companion object {
        @JvmStatic
        var sessionTimeoutMs: Long = GaldeliaConsts.SESSION_TIMEOUT_MS

        @Volatile
        private var instance: UserProfileManager? = null

        @JvmStatic
        fun getInstance(context: Context, datasource: GaldeliaDatasource): UserProfileManager {
            // Double-checked creation on a volatile field; once an instance exists, later calls
            // ignore their context and datasource arguments.
            return instance ?: synchronized(this) {
                instance ?: UserProfileManager(context, datasource).also { instance = it }
            }
        }

        @JvmStatic
        internal fun clearInstance() {
            // Destroying first unregisters the callbacks and shuts the executor down, so the next
            // getInstance builds a fresh manager.
            instance?.destroy()
            instance = null
        }
    }

    /**
     * If the application context is not an Application, this holds null and no lifecycle callbacks
     * are ever registered.
     */
    private val applicationReference = WeakReference(context.applicationContext as? Application)
    /**
     * One thread means tasks run in the order they are submitted, so a save never races another
     * update.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private val activeActivityCount = AtomicInteger(0)

    /**
     * Loaded on the thread that constructs the manager, before any queued task runs.
     */
    var profileData: UserProfileData = loadFromStorage()
        private set

    val profileDictionary: Map<String, Any>
        get() = profileData.toDictionary()

    val scalarProfileMap: Map<String, String>
        get() = profileData.toScalarMap()

    init {
        setupLifecycleCallbacks()

        // Begin tracking the current foreground session
        executorService.execute {
            // When the first activity start also queues a resume, the second call finds a running
            // session that was never backgrounded and returns early.
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }

    private fun loadFromStorage(): UserProfileData {
        val json = datasource.userProfileData
        return UserProfileData.fromJson(json)
    }

    private fun saveToStorage() {
        // Rewrites the whole profile each time; it is only called from executor tasks.
        datasource.userProfileData = profileData.toJson()
    }

    private fun setupLifecycleCallbacks() {
        try {
            applicationReference.get()?.registerActivityLifecycleCallbacks(this)
        } catch (e: Exception) {
            // Activity lifecycle monitoring not available
        }
    }

    fun destroy() {
        try {
            applicationReference.get()?.unregisterActivityLifecycleCallbacks(this)
        } catch (e: Exception) {
        }
        // Tasks already queued still run, but any submission after shutdown is rejected by the
        // executor.
        executorService.shutdown()
    }

    /**
     * Clears the open session, so the next resume starts a new session and increases the count.
     */
    fun endSession() {
        executorService.execute {
            profileData.endSession()
            saveToStorage()
        }
    }

    // MARK: - Activity Lifecycle Callbacks

    override fun onActivityStarted(activity: Activity) {
        // Only the change from zero to one started activities counts as coming to the foreground.
        val count = activeActivityCount.incrementAndGet()
        if (count == 1) {
            // Transitioning from background to foreground
            executorService.execute {
                profileData.resumeOrStartSession(sessionTimeoutMs)
                saveToStorage()
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        val count = activeActivityCount.decrementAndGet()
        // Only pauses; a return within the timeout folds the gap into the same session.
        if (count == 0) {
            // Transitioning from foreground to background
            executorService.execute {
                profileData.pauseSession()
                saveToStorage()
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    // MARK: - IAP Tracking

    fun recordIAPTransaction(productId: String?, currencyCode: String?, revenue: Double) {
        // Runs without waiting, and the new-product result from the profile is dropped.
        executorService.execute {
            profileData.recordIAPTransaction(productId, currencyCode, revenue)
            saveToStorage()
        }
    }

    fun recordILRDRevenue(network: String?, revenueUSD: Double) {
        executorService.execute {
            profileData.recordILRDRevenue(network, revenueUSD)
            saveToStorage()
        }
    }

    fun resetProfile() {
        executorService.execute {
            // The fresh profile zeroes all counts and revenue, and the immediate resume makes it
            // start with a session count of 1.
            profileData = UserProfileData()
            profileData.resumeOrStartSession(sessionTimeoutMs)
            saveToStorage()
        }
    }
}
