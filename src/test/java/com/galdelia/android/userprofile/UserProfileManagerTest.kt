package com.galdelia.android.userprofile

import android.app.Activity
import com.galdelia.android.config.GaldeliaConsts
import com.galdelia.android.store.GaldeliaDatasource
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The profile manager as its caller uses it: with a datasource it hands in, under the app's activity lifecycle. */
@RunWith(RobolectricTestRunner::class)
class UserProfileManagerTest {
  /** Keeps the profile JSON in memory and counts the manager's saves, which run on its own thread. */
  private class Store : GaldeliaDatasource {
    private val saves = Semaphore(0)
    override var userProfileData: String? = null
      set(value) { field = value; saves.release() }

    fun awaitSaves(count: Int) = assertTrue(saves.tryAcquire(count, 10, TimeUnit.SECONDS))
  }

  private val app = RuntimeEnvironment.getApplication()

  @After
  fun tearDown() {
    UserProfileManager.clearInstance()
    UserProfileManager.sessionTimeoutMs = GaldeliaConsts.SESSION_TIMEOUT_MS
  }

  @Test
  fun newSessionOnlyWhenTheAppReturnsAfterTheTimeout() {
    val store = Store()
    val manager = UserProfileManager.getInstance(app, store)
    val activity = Robolectric.buildActivity(Activity::class.java).create().start()
    store.awaitSaves(2) // the manager's start, the activity's start
    val sessions = manager.profileDictionary["session_count"] as Int
    assertEquals(1, sessions) // both starts resume one session

    activity.stop().restart() // back within the timeout: the same session goes on
    store.awaitSaves(2)
    assertEquals(sessions, manager.profileDictionary["session_count"])

    UserProfileManager.sessionTimeoutMs = 0
    activity.stop().restart() // back after the timeout: a new session
    store.awaitSaves(2)
    assertEquals(sessions + 1, manager.profileDictionary["session_count"])
    assertTrue(manager.profileDictionary.containsKey("last_session_date"))

    UserProfileManager.sessionTimeoutMs = GaldeliaConsts.SESSION_TIMEOUT_MS
    manager.endSession() // ended in the foreground, then back within the timeout: a new session
    activity.stop().restart()
    store.awaitSaves(3)
    assertEquals(sessions + 2, manager.profileDictionary["session_count"])
  }

  @Test
  fun revenueIsStoredKeptByTheNextManagerAndReset() {
    val store = Store()
    UserProfileManager.getInstance(app, store).apply {
      recordIAPTransaction("pro.month", "usd", 1.25)
      recordIAPTransaction("pro.year", "USD", 2.5)
      recordILRDRevenue("admob", 0.5)
    }
    store.awaitSaves(4)

    UserProfileManager.clearInstance()
    val manager = UserProfileManager.getInstance(app, store)
    store.awaitSaves(1)
    val profile = manager.profileDictionary
    assertEquals(mapOf("USD" to 3.75), profile["iap_revenue_by_currency"])
    assertEquals(2, profile["iap_transaction_count"])
    assertEquals(listOf("pro.month", "pro.year"), profile["purchased_product_ids"])
    assertEquals(mapOf("admob" to 0.5), profile["ilrd_revenue_by_network"])
    assertEquals("2", manager.scalarProfileMap["iap_transaction_count"])

    manager.resetProfile()
    store.awaitSaves(1)
    assertFalse(manager.profileDictionary.containsKey("iap_revenue_by_currency"))
    assertEquals(1, manager.profileDictionary["session_count"])
    assertFalse(UserProfileData.fromJson(store.userProfileData).toDictionary().containsKey("ilrd_revenue_by_network"))
  }
}
