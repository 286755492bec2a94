package unnamed

import android.content.Context
import com.brivaro.WidgetHelper

object WidgetUtils {
    /**
     * The player is active while the React Native side has registered for widget actions: only
     * then can a pause tap reach it and the player screen be opened in place.
     */
    fun isPlayerActive(context: Context): Boolean {
        return WidgetHelper.isLocalBroadcastManagerInitialized()
    }
}
