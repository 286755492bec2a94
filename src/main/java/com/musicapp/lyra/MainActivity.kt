package com.musicapp.lyra

import com.facebook.react.ReactActivity

/**
 * The React Native activity; the lyramusic://app deep links of the widgets open it.
 */
class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "Lyra"
}
