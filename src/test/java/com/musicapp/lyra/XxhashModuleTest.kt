package com.musicapp.lyra

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The "xxhash" module, called synchronously as the JS side calls it through the React Native host (whose start
 * runs initialize(), which skips the JSI install: no JS runtime). Expected values: Debian's `xxhsum -H3` and
 * `xxhsum -H2` of the same UTF-8 bytes.
 */
@RunWith(RobolectricTestRunner::class)
class XxhashModuleTest {
  @Test
  fun hashesMatchXxhsum() {
    val manager = (RuntimeEnvironment.getApplication() as MainApplication).reactNativeHost.reactInstanceManager
    manager.createReactContext()
    val hash = { method: String, input: String -> manager.callMethod("xxhash", method, input) }
    assertEquals("6fe1afcbe30e9e01", hash("hash64", "lyra"))
    assertEquals("17fe80112154baf3", hash("hash64", "Grüße 🎵"))
    assertEquals("d7efa1bbcf976514b00cdc0ed125daac", hash("hash128", "lyra"))
    assertEquals("6bb7f379e7818a82ccb0e9c778d55549", hash("hash128", "Grüße 🎵"))
  }
}
