package unnamed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Handler
import com.brivaro.LyraWidgetHistoryLg
import com.brivaro.LyraWidgetHistoryMd
import com.brivaro.LyraWidgetHistorySm
import com.brivaro.LyraWidgetPlayer

object WidgetUpdater {
    /**
     * Redraws every placed widget of the four types from the saved state, as the system's update
     * does: on the main thread once the caller's work is done, each provider updating the ids of
     * its own widgets.
     */
    fun updateWidgets(context: Context) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        Handler(context.mainLooper).post {
            for (provider in listOf(LyraWidgetPlayer(), LyraWidgetHistorySm(), LyraWidgetHistoryMd(), LyraWidgetHistoryLg())) {
                val appWidgetIds = appWidgetManager.getAppWidgetIds(ComponentName(context, provider.javaClass))
                provider.onUpdate(context, appWidgetManager, appWidgetIds)
            }
        }
    }
}
