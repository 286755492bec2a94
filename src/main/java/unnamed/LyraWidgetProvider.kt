/*
 * Draws the app's home-screen widgets in four variants, chosen by the type string a subclass
 * passes in: a player, and small, medium and large history grids. updateWidget reads one JSON
 * state from SharedPreferences and falls back to built-in items and texts. It measures the widget
 * in pixels, then builds RemoteViews either for the unlocked layouts, with media buttons and
 * artwork, or for a locked premium prompt. Bitmap work runs on short-lived thread pools whose
 * tasks count down a CountDownLatch. The calling thread waits on that latch, collects the futures
 * and only then pushes the views to AppWidgetManager.
 */
package unnamed

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.brivaro.LyraWidgetBroadcastReceiver
import com.musicapp.lyra.R
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

/**
 * widgetType selects the variant: "player", "historySm", "historyMd" or "historyLg" set the
 * matching flags in updateWidget. Any other string gets the player layouts with every type flag
 * false.
 */
abstract class LyraWidgetProvider(private val widgetType: String) : AppWidgetProvider() {
    // Internal data class for widget items
    private class WidgetItem(
        val id: String,
        val url: String,
        val name: String,
        val deeplink: String,
        val isArtist: Boolean,
        val description: String?,
        val artistName: String?
    ) {
        /**
         * Compares all seven fields, so two items parsed from identical JSON entries are equal;
         * hashCode mixes the same fields, which keeps the two consistent.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WidgetItem) return false

            if (id != other.id) return false
            if (deeplink != other.deeplink) return false
            if (name != other.name) return false
            if (url != other.url) return false
            if (isArtist != other.isArtist) return false
            if (description != other.description) return false
            if (artistName != other.artistName) return false

            return true
        }

        /**
         * Folds each field into the result with the usual multiply-by-31 step, in declaration
         * order; the nullable description and artistName contribute 0 when null.
         */
        override fun hashCode(): Int {
            var result = id.hashCode()
            result = 31 * result + url.hashCode()
            result = 31 * result + name.hashCode()
            result = 31 * result + deeplink.hashCode()
            result = 31 * result + isArtist.hashCode()
            result = 31 * result + (description?.hashCode() ?: 0)
            result = 31 * result + (artistName?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Item(id=$id, url=$url, name=$name, deeplink=$deeplink, isArtist=$isArtist, " +
                    "description=$description, artistName=$artistName)"
        }
    }

    // Internal data class for texts
    private class WidgetTexts(
        private val widgetOpenApp: String,
        private val widgetPremium1: String,
        private val widgetPremium2: String,
        private val widgetPremium3: String
    ) {
        /**
         * Getters expose the open-app prompt and the first two premium texts, which updateWidget
         * shows in the title line and on the locked layout.
         */
        fun getOpenApp(): String = widgetOpenApp
        fun getPremium1(): String = widgetPremium1
        fun getPremium2(): String = widgetPremium2
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is WidgetTexts) return false

            if (widgetOpenApp != other.widgetOpenApp) return false
            if (widgetPremium1 != other.widgetPremium1) return false
            if (widgetPremium2 != other.widgetPremium2) return false
            if (widgetPremium3 != other.widgetPremium3) return false

            return true
        }

        override fun hashCode(): Int {
            var result = widgetOpenApp.hashCode()
            result = 31 * result + widgetPremium1.hashCode()
            result = 31 * result + widgetPremium2.hashCode()
            result = 31 * result + widgetPremium3.hashCode()
            return result
        }

        override fun toString(): String {
            return "Texts(widgetOpenApp=$widgetOpenApp, widgetPremium1=$widgetPremium1, " +
                    "widgetPremium2=$widgetPremium2, widgetPremium3=$widgetPremium3)"
        }
    }

    /**
     * Rebuilds every requested widget id in turn, then makes sure the media-button receiver is
     * registered, passing the application context rather than the broadcast's own context.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        // Register broadcast receiver when widget is updated
        registerBroadcastReceiver(context.applicationContext)
    }

    /**
     * A resize or other options change reruns the full build for that one widget, because
     * WidgetSizeCalculator takes its sizes from these options.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * Runs when the first instance of this provider is placed. Registering here as well as in
     * onUpdate lets the receiver exist before any update, and the companion's flag keeps a second
     * call from registering again.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // Register broadcast receiver when first widget is added
        registerBroadcastReceiver(context.applicationContext)
    }

    /**
     * Only delegates to AppWidgetProvider.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    /**
     * Delegates to AppWidgetProvider, whose onReceive dispatches widget broadcasts to onUpdate,
     * onEnabled, onDisabled and onAppWidgetOptionsChanged above.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
    }

    /**
     * Builds and pushes the full RemoteViews for one widget id: parse state, pick texts, size in
     * pixels, then take either the unlocked or the locked branch. Everything sits inside one try,
     * so malformed JSON, a missing required key or any other exception ends the call without
     * updateAppWidget for that id. The caller blocks on the latch until its worker tasks finish,
     * so the call returns only after the bitmaps are built.
     */
    protected fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int
    ) {
        try {
            // Type flags
            val isPlayer = widgetType == "player"
            val isHistorySm = widgetType == "historySm"
            val isHistoryMd = widgetType == "historyMd"
            val isHistoryLg = widgetType == "historyLg"

            // Read data from SharedPreferences, fallback to default data
            val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A null value, when the key was never written, keeps every default below: the
            // open-app deep link, empty titles, pro rendering and the play button.
            val stateJson: String? = prefs.getString("streamingWidgetState", null)

            // Default data
            val defaultItem = WidgetItem(
                id = "",
                url = "",
                name = "",
                deeplink = "lyramusic://app",
                isArtist = false,
                description = null,
                artistName = null
            )
            // Nine slots is the most any variant uses: history-large has one top item plus two
            // rows of four. Every slot shares the same default instance.
            val defaultItems = Array(9) { defaultItem }

            // Default texts (used when not pro)
            val defaultTexts = WidgetTexts(
                widgetOpenApp = "Open Lyra and start listening",
                widgetPremium1 = "Unlock with Premium",
                widgetPremium2 = "Unlock all the exclusive features with Lyra Premium now",
                widgetPremium3 = "Unlock all the exclusive features"
            )

            // Parse state if available
            var items: Array<WidgetItem> = defaultItems
            // With no stored state the playing item stays this default, and its empty name makes
            // the title line show the open-app prompt.
            var playingItem: WidgetItem = defaultItem
            var texts: WidgetTexts = defaultTexts

            // Be pro by default, depending on if JSON is available or not we will get the info
            var isPro = true
            // Be paused by default, depending on if JSON is available or not we will get the info
            var paused = true

            // Top-level keys are optional, since each is checked with has. Inside an entry, the
            // playingItem object or the copy object, however, getString and getBoolean throw when
            // a required field is missing, and that aborts the whole update.
            if (stateJson != null) {
                val json = JSONObject(stateJson)

                if (json.has("entries")) {
                    val entriesArray = json.getJSONArray("entries")
                    // The array takes the length of the stored entries, so it can hold fewer items
                    // than the history tasks ask for. An out-of-range index then fails inside that
                    // task and leaves its slot empty.
                    items = Array(entriesArray.length()) { index ->
                        val obj = entriesArray.getJSONObject(index)
                        WidgetItem(
                            id = obj.getString("ident"),
                            url = obj.getString("imageUrl"),
                            name = obj.getString("title"),
                            deeplink = obj.getString("link"),
                            isArtist = obj.getBoolean("circular"),
                            description = obj.optString("desc", ""),
                            artistName = obj.optString("author", "")
                        )
                    }
                }

                // Read for every type, but only the player keeps it; the assignment further down
                // replaces it for the history types.
                if (json.has("playingItem")) {
                    val playingItemObj = json.getJSONObject("playingItem")
                    playingItem = WidgetItem(
                        id = playingItemObj.getString("ident"),
                        url = playingItemObj.getString("imageUrl"),
                        name = playingItemObj.getString("title"),
                        deeplink = playingItemObj.getString("link"),
                        isArtist = playingItemObj.getBoolean("circular"),
                        description = playingItemObj.optString("desc", ""),
                        artistName = playingItemObj.optString("author", "")
                    )
                }

                // Check if texts are provided in the state
                if (json.has("copy")) {
                    // All four copy strings are required once the copy object is present; with no
                    // copy key the built-in English defaults stay.
                    val textsObj = json.getJSONObject("copy")
                    texts = WidgetTexts(
                        widgetOpenApp = textsObj.getString("openApp"),
                        widgetPremium1 = textsObj.getString("pro1"),
                        widgetPremium2 = textsObj.getString("pro2"),
                        widgetPremium3 = textsObj.getString("pro3")
                    )
                }

                // Without this key the widget renders as pro; only an explicit false switches to
                // the locked premium layout.
                if (json.has("isPro")) {
                    isPro = json.getBoolean("isPro")
                }

                // paused defaults to true, so a state without this key shows the play button.
                if (json.has("paused")) {
                    paused = json.getBoolean("paused")
                }

                playingItem = if (isPlayer) {
                    playingItem
                } else {
                    // Non-player widgets show the first history entry as the playing item, so a
                    // "playingItem" key only matters for the player type. An empty "entries" array
                    // leaves the default item, which shows the open-app prompt.
                    items.getOrElse(0) { defaultItem }
                }
            }

            // Derived values
            val isPlayingItemLyrics = !playingItem.description.isNullOrEmpty()
            // optString falls back to an empty string rather than null, so isNullOrEmpty covers
            // both an absent field and that default. For example, an entry with desc "" and author
            // "Band" gives isPlayingItemLyrics false and isPlayingItemAuthor true, so the second
            // text line shows the author.
            val isPlayingItemAuthor = !playingItem.artistName.isNullOrEmpty()

            // Device manufacturer checks
            val manufacturerIsXiaomi: Boolean = Build.MANUFACTURER.lowercase().contains("xiaomi") ||
                    Build.BRAND.lowercase().contains("xiaomi")
            // Each check looks for the name as a substring of either the lower-cased manufacturer
            // or the lower-cased brand, so a match in only one of the two still counts.
            val manufacturerIsHuawei = Build.MANUFACTURER.lowercase().contains("huawei") ||
                    Build.BRAND.lowercase().contains("huawei")
            val manufacturerIsSamsung = Build.MANUFACTURER.lowercase().contains("samsung") ||
                    Build.BRAND.lowercase().contains("samsung")

            // Calculate size
            val widgetSize = WidgetSizeCalculator(context).getSize(widgetId)
            // Both values are already in pixels here, so the manufacturer offsets below are raw
            // pixels, not dp.
            var width = widgetSize.first
            var height = widgetSize.second

            // Extra width
            if (manufacturerIsHuawei && (isHistoryMd || isHistoryLg)) {
                // Adds 72 px of width on these devices, for the medium and large history grids
                // only.
                width += 72
            }

            // Extra height
            if (manufacturerIsHuawei && isPlayer) {
                // Player widgets on these devices only: 24 px more height.
                height += 24
            }
            if (manufacturerIsSamsung) {
                // Applies to every widget type and is taken before the square check below, so it
                // can tip a widget under the 250 px threshold.
                height -= 24
            }

            // Small dimension
            val isSquareWidget = height < 250

            // isSquareWidget compares pixels, not dp: at a density of 2.75, a 90 dp tall widget
            // measures 247 px and counts as square, which forces the single title line. The pro
            // branch uses the unlocked layouts with media controls; the else branch shows the
            // locked premium prompt.
            if (isPro) {
                // Pro rendering
                // Use the right layout
                var layoutId = R.layout.lyra_widget_player
                // The player layout is the default; only one history flag can be true, because
                // widgetType matches a single string.
                if (isHistorySm) layoutId = R.layout.lyra_widget_history_sm
                else if (isHistoryMd) layoutId = R.layout.lyra_widget_history_md
                else if (isHistoryLg) layoutId = R.layout.lyra_widget_history_lg
                // A fresh RemoteViews is built on every call, so each update describes the whole
                // widget rather than patching the previous one.
                val views = RemoteViews(context.packageName, layoutId)

                // Set the Lyra icon
                views.setImageViewResource(R.id.logo, R.mipmap.ic_logo_white_foreground)

                // Determine which text/icon to show
                if ((!isPlayingItemLyrics && !isPlayingItemAuthor) ||
                    ((manufacturerIsXiaomi || manufacturerIsHuawei) && isPlayer) || isSquareWidget) {
                    // Single title line: used when there is no second line to show, on Xiaomi and
                    // Huawei players, and on square widgets. An empty name, as in the default
                    // item, is replaced by the open-app prompt, and the two-line container is
                    // hidden in both cases.
                    if (playingItem.name != "") {
                        views.setViewVisibility(R.id.song_info_layout_descr, android.view.View.INVISIBLE)
                        views.setTextViewText(R.id.name, playingItem.name)

                        views.setViewVisibility(R.id.song_info_layout, android.view.View.VISIBLE)
                    } else {
                        views.setViewVisibility(R.id.song_info_layout_descr, android.view.View.INVISIBLE)
                        views.setTextViewText(R.id.name, texts.getOpenApp())

                        views.setViewVisibility(R.id.song_info_layout, android.view.View.VISIBLE)
                    }
                } else {
                    // Two-line mode: the title plus a second line that prefers the lyrics
                    // description and falls back to the artist name. The ?: only guards against
                    // null, since the condition above guarantees one of them is non-empty.
                    views.setViewVisibility(R.id.song_info_layout, android.view.View.INVISIBLE)
                    views.setTextViewText(R.id.name_descr, playingItem.name)
                    views.setTextViewText(R.id.description, (if (isPlayingItemLyrics) playingItem.description else playingItem.artistName) ?: "")

                    views.setViewVisibility(R.id.song_info_layout_descr, android.view.View.VISIBLE)
                }

                // On these players R.id.song_info_layout_single_line replaces R.id.song_info_layout
                // with the same title or prompt.
                if ((manufacturerIsXiaomi || manufacturerIsHuawei || isSquareWidget) && isPlayer) {
                    // Applies to the player only. For Xiaomi, Huawei and square players the first
                    // branch above already hid the two-line container, so after this only the
                    // single-line view stays visible.
                    views.setViewVisibility(R.id.song_info_layout, android.view.View.INVISIBLE)
                    if (playingItem.name != "") {
                        views.setTextViewText(R.id.name_single_line, playingItem.name)
                        views.setViewVisibility(R.id.song_info_layout_single_line, android.view.View.VISIBLE)
                    } else {
                        views.setTextViewText(R.id.name_single_line, texts.getOpenApp())
                        views.setViewVisibility(R.id.song_info_layout_single_line, android.view.View.VISIBLE)
                    }
                } else if (isPlayer) {
                    // Other players hide the single-line view; the history layouts never touch it.
                    views.setViewVisibility(R.id.song_info_layout_single_line, android.view.View.INVISIBLE)
                }

                // media controls
                views.setImageViewResource(R.id.previous_button, R.mipmap.ic_skip_previous_foreground)
                views.setImageViewResource(R.id.next_button, R.mipmap.ic_skip_next_foreground)

                // Set play/pause based on the playback state and whether the player is active
                val shouldShowPlay = !(!paused && WidgetUtils.isPlayerActive(context))
                // Shows pause only when the stored state says playing and WidgetUtils reports an
                // active player. Being paused, or playing with no active player, both show play,
                // and the icon and the action sent below always agree.
                val pausePlayResId = if (shouldShowPlay) R.mipmap.ic_play_foreground else R.mipmap.ic_pause_foreground
                views.setImageViewResource(R.id.play_pause_button, pausePlayResId)

                // Set up play/pause button click
                val playPauseAction = if (shouldShowPlay) ACTION_PLAY else ACTION_PAUSE
                // The extra mirrors the action as a plain word: play, pause, next or previous.
                val playPauseData = if (shouldShowPlay) "play" else "pause"
                val playPauseIntent = Intent(playPauseAction)
                playPauseIntent.setPackage(context.packageName)
                playPauseIntent.putExtra(EXTRA_DATA, playPauseData)
                // Request codes 1, 2 and 3 separate the three media broadcasts. setPackage limits
                // delivery to this app's own package, in line with the not-exported registration
                // in registerBroadcastReceiver.
                val playPausePendingIntent = PendingIntent.getBroadcast(
                    context, 1, playPauseIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.play_pause_button, playPausePendingIntent)

                // next skip button
                val skipNextIntent = Intent(ACTION_SKIP_NEXT)
                skipNextIntent.setPackage(context.packageName)
                skipNextIntent.putExtra(EXTRA_DATA, "next")
                val skipNextPendingIntent = PendingIntent.getBroadcast(
                    context, 2, skipNextIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.next_button, skipNextPendingIntent)

                // previous skip button
                val skipPrevIntent = Intent(ACTION_SKIP_PREV)
                skipPrevIntent.setPackage(context.packageName)
                skipPrevIntent.putExtra(EXTRA_DATA, "previous")
                val skipPrevPendingIntent = PendingIntent.getBroadcast(
                    context, 3, skipPrevIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.previous_button, skipPrevPendingIntent)

                // History-medium builds one top item and one row of four, five tasks in all;
                // history-large adds a second row, nine tasks. Each task builds the item for its
                // own entry index.
                if (isHistoryMd || isHistoryLg) {
                    // Build history logic
                    val threadCount = if (isHistoryMd) 5 else 9
                    // One thread per item, so all artwork loads in parallel; the pool is shut down
                    // after the results are read.
                    val executor = Executors.newFixedThreadPool(threadCount)
                    // Sized to the task count; every task counts down in its finally block, so the
                    // await below returns even when tasks fail.
                    val latch = CountDownLatch(threadCount)
                    val futures = mutableListOf<Future<RemoteViews?>>()

                    for (i in 0 until threadCount) {
                        futures.add(executor.submit(Callable {
                            // Worker threads also write into the shared views. Only index 0
                            // touches them, through R.id.background and R.id.top_layout, so no
                            // two tasks set the same view.
                            buildHistoryItemViews(
                                items = items, index = i, provider = this, context = context, width = width,
                                isHistoryLg = isHistoryLg,
                                manufacturerIsXiaomi = manufacturerIsXiaomi, height = height,
                                isHistoryMd = isHistoryMd, isHistorySm = isHistorySm, views = views, latch = latch
                            )
                        }))
                    }

                    try {
                        // Blocks the caller until every item task has finished, so if task 0
                        // succeeded the shared views already hold its background and top-area
                        // click. An interrupt is swallowed and the code moves on to the futures.
                        latch.await()
                    } catch (e: InterruptedException) {
                        // Ignore
                    }

                    // Clear all layouts
                    views.removeAllViews(R.id.top_image_layout)
                    // The containers are cleared before adding, so the layout holds only the items
                    // built in this pass, in index order.
                    views.removeAllViews(R.id.history_first_row_layout)
                    if (isHistoryLg) {
                        views.removeAllViews(R.id.history_second_row_layout)
                    }

                    // Collect results and add to appropriate layouts
                    for (i in futures.indices) {
                        try {
                            // The latch has already released, so get returns a finished result. A
                            // task that hit an error returned null instead of failing, and such
                            // slots are skipped.
                            val itemViews = futures[i].get()
                            if (itemViews != null) {
                                // Slot mapping: index 0 goes to R.id.top_image_layout, 1–4 to
                                // R.id.history_first_row_layout and 5–8 to
                                // R.id.history_second_row_layout. History-medium submits only five
                                // tasks, so the second row is filled only for history-large.
                                if (i == 0) {
                                    // Playing item goes to R.id.top_image_layout
                                    views.addView(R.id.top_image_layout, itemViews)
                                } else if (i < 5) {
                                    // Items 1-4 go to R.id.history_first_row_layout
                                    views.addView(R.id.history_first_row_layout, itemViews)
                                } else {
                                    // Items 5-8 go to R.id.history_second_row_layout
                                    views.addView(R.id.history_second_row_layout, itemViews)
                                }
                            }
                        } catch (e: Exception) {
                            // Ignore
                        }
                    }

                    // shutdown lets the pool threads exit; every task has finished by now.
                    executor.shutdown()

                    // Update widget with all views
                    appWidgetManager.updateAppWidget(widgetId, views)
                } else {
                    // Player/SmallHistory logic with multithreading
                    // Submit player views building to thread pool
                    val executor = Executors.newFixedThreadPool(1)
                    // Player and history-small each build only the one top item, on a
                    // single-thread pool with the same latch-then-future pattern as the history
                    // branch.
                    val latch = CountDownLatch(1)

                    val future = executor.submit(Callable {
                        buildPlayerViews(
                            provider = this, context = context, item = playingItem, isPlayer = isPlayer, height = height,
                            manufacturerIsXiaomi = manufacturerIsXiaomi,
                            manufacturerIsHuawei = manufacturerIsHuawei, isPlayingItemLyrics = isPlayingItemLyrics,
                            isPlayingItemAuthor = isPlayingItemAuthor, width = width, isHistorySm = isHistorySm,
                            views = views, latch = latch
                        )
                    })

                    // Wait for completion
                    try {
                        latch.await()
                    } catch (e: InterruptedException) {
                        // Ignore
                    }

                    // Get result and apply it
                    views.removeAllViews(R.id.top_image_layout)
                    try {
                        // A null result leaves the top container empty; the background and click
                        // set inside the task are kept only if the task got that far.
                        val playerViews = future.get()
                        if (playerViews != null) {
                            views.addView(R.id.top_image_layout, playerViews)
                        }
                    } catch (e: Exception) {
                        // Ignore
                    }

                    executor.shutdown()

                    // Update widget with all views
                    appWidgetManager.updateAppWidget(widgetId, views)
                }
            } else {
                // Unlock with Premium widget
                var layoutId = R.layout.lyra_widget_player_locked  // Default player layout
                // Locked counterparts of the four layouts, picked the same way as the unlocked
                // ones.
                if (isHistorySm) layoutId = R.layout.lyra_widget_history_locked_sm
                else if (isHistoryMd) layoutId = R.layout.lyra_widget_history_locked_md
                else if (isHistoryLg) layoutId = R.layout.lyra_widget_history_locked_lg
                val views = RemoteViews(context.packageName, layoutId)

                // Set the Lyra icon
                views.setImageViewResource(R.id.logo, R.mipmap.ic_logo_white_foreground)
                views.setTextViewText(R.id.unlock_title, texts.getPremium1()) // Use custom premium texts
                views.setTextViewText(R.id.unlock_description, texts.getPremium2())

                // Opens the premium page through the app's deep link; FLAG_ACTIVITY_SINGLE_TOP
                // reuses the target activity when it is already on top.
                val premiumIntent = Intent(Intent.ACTION_VIEW, Uri.parse("lyramusic://app/pro"))
                premiumIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                // The whole locked widget is one click target, with request code 20.
                val pendingIntent = PendingIntent.getActivity(
                    context, 20, premiumIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.full_layout, pendingIntent)

                // Submit pro image building to thread pool
                val executor = Executors.newFixedThreadPool(1)
                val latch = CountDownLatch(1)

                // The worker sets the cropped background on views itself and returns the premium
                // icon, which this thread applies after the wait.
                val future = executor.submit(Callable {
                    buildProImage(
                        context = context, width = width, height = height, provider = this, views = views,
                        isHistoryLg = isHistoryLg, manufacturerIsXiaomi = manufacturerIsXiaomi,
                        isHistoryMd = isHistoryMd, isHistorySm = isHistorySm, latch = latch
                    )
                })

                // Wait for completion
                try {
                    latch.await()
                } catch (e: InterruptedException) {
                    // Ignore
                }

                // Get result and apply it
                try {
                    // When the task failed, the icon is left as the layout defines it.
                    val proImage = future.get()
                    if (proImage != null) {
                        views.setImageViewBitmap(R.id.premium, proImage)
                    }
                } catch (e: Exception) {
                    // Ignore
                }

                executor.shutdown()

                // Update widget with all views
                appWidgetManager.updateAppWidget(widgetId, views)
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Helper class to calculate widget size
     */
    class WidgetSizeCalculator(private val context: Context) {
        /**
         * Measures a widget from the option bundle AppWidgetManager keeps for each id, and returns
         * pixels.
         */
        private val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)

        /**
         * Portrait takes the minimum width and maximum height, landscape the maximum width and
         * minimum height. For example, in portrait with appWidgetMinWidth 320 and
         * appWidgetMaxHeight 180 at density 2.625, the result is 840 by 472 px.
         */
        fun getSize(widgetId: Int): Pair<Int, Int> {
            val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

            var width = if (isPortrait) {
                getWidgetOption(widgetId, "appWidgetMinWidth")
            } else {
                getWidgetOption(widgetId, "appWidgetMaxWidth")
            }

            var height = if (isPortrait) {
                getWidgetOption(widgetId, "appWidgetMaxHeight")
            } else {
                getWidgetOption(widgetId, "appWidgetMinHeight")
            }

            // Convert dp to pixels
            width = dpToPx(context, width)
            height = dpToPx(context, height)

            return width to height
        }

        private fun getWidgetOption(widgetId: Int, key: String): Int {
            // A missing key gives 0, which becomes a zero size and later a failed bitmap scale
            // inside the workers' try blocks.
            return appWidgetManager.getAppWidgetOptions(widgetId).getInt(key, 0)
        }

        private fun dpToPx(context: Context, dp: Int): Int {
            val displayMetrics: DisplayMetrics = context.resources.displayMetrics
            // Truncates toward zero, so 180 dp at density 2.625 gives 472 px, not 473.
            return (dp * displayMetrics.density).toInt()
        }
    }

    // Helper functions for image processing
    private fun createPlaceholderBitmap(): Bitmap {
        // Used when loadArtwork returns null: a 480 px square filled with the parsed colour, since
        // a zero corner radius draws a plain rectangle. Callers rescale it to the item size.
        val color = Color.parseColor("#807D7D7D")
        val width = 480
        val height = 480
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rectF, 0f, 0f, paint)
        return bitmap
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN so only
     * pixels inside the mask keep their colour. The corners end fully transparent; the radius is
     * in pixels and the output has the input's size.
     */
    private fun roundCorners(bitmap: Bitmap, cornerRadius: Int): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        paint.isAntiAlias = true
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawRoundRect(rectF, cornerRadius.toFloat(), cornerRadius.toFloat(), paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)
        return output
    }

    /**
     * BitmapShader paints the source into a circle centred on the bitmap, with a radius of half
     * its shorter side, and everything outside stays transparent. For a 300 by 200 bitmap the
     * radius is 100 and the left and right strips stay empty.
     */
    private fun toCircleBitmap(bitmap: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val radius = bitmap.width.coerceAtMost(bitmap.height) / 2f
        canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, radius, paint)
        return output
    }

    /**
     * Moves each colour channel toward 255 by the given fraction and keeps alpha; with factor 0.2
     * a channel of 50 becomes 50 + 205 × 0.2 = 91.
     */
    private fun lightenColor(color: Int, factor: Float): Int {
        val alpha = Color.alpha(color)
        val r = Color.red(color) + (255 - Color.red(color)) * factor
        val g = Color.green(color) + (255 - Color.green(color)) * factor
        val b = Color.blue(color) + (255 - Color.blue(color)) * factor
        return Color.argb(alpha, r.toInt(), g.toInt(), b.toInt())
    }

    /**
     * Scales each channel toward 0 by the fraction and keeps alpha; with factor 0.52 a channel of
     * 200 becomes 200 × 0.48 = 96.
     */
    private fun darkenColor(color: Int, factor: Float): Int {
        val alpha = Color.alpha(color)
        val r = Color.red(color) * (1 - factor)
        val g = Color.green(color) * (1 - factor)
        val b = Color.blue(color) * (1 - factor)
        return Color.argb(alpha, r.toInt(), g.toInt(), b.toInt())
    }

    /**
     * Returns a mutable copy with a brightness-dependent tint applied row by row: dark sources are
     * lightened and all others darkened. halfSize is a row index in pixels. isPlayer, which
     * callers pass as !isHistorySm, decides whether rows above and below that index get different
     * strengths.
     */
    private fun applyShading(
        bitmap: Bitmap,
        isPlayer: Boolean,
        halfSize: Int,
        avgBrightness: Int
    ): Bitmap {
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)

        // Clamping to 20–200 keeps the ratio between 0.1 and 1.0 before the band lookup below.
        val brightness = avgBrightness.coerceIn(20, 200)
        var intensity = brightness / 200f

        // Determines the intensity of the vignette
        intensity = if (intensity <= 0.2) {
            -0.2f // light
        } else if (intensity <= 0.30) {
            // Maps the ratio to a strength band. For example, an average brightness of 100 gives a
            // ratio of 0.5, which lands in the 0.65 band, while 30 gives 0.15 and the negative
            // value that switches to lightening.
            0.4f // medium
        } else if (intensity <= 0.35) {
            0.45f
        } else if (intensity <= 0.45) {
            0.5f
        } else if (intensity <= 0.6) {
            0.65f
        } else {
            0.75f // very dark
        }

        // Modulates the intensity for Light Vignette
        val darkmod = if (intensity < 0) 0.7f else 0.8f

        // Visits every pixel through getPixel and setPixel, so the cost grows with the full widget
        // area.
        for (y in 0 until result.height) {
            for (x in 0 until result.width) {
                val pixel = result.getPixel(x, y)
                // inRegion only matters for the lightening path; the darkening path tests the rows
                // itself.
                val inRegion = y <= halfSize && isPlayer

                // Lightening uses full strength inside the region and 0.7 of it elsewhere: with
                // intensity −0.2, the top rows of a split bitmap lighten by 0.2 and the rest by
                // 0.14.
                val newPixel = if (intensity < 0) {
                    lightenColor(pixel, -intensity * if (inRegion) 1f else darkmod)
                } else {
                    // Darkening uses the reduced darkmod strength at or above halfSize, and on
                    // every row when isPlayer is false; below halfSize in split mode it uses full
                    // strength. With intensity 0.65 and darkmod 0.8, top rows darken by 0.52 and
                    // bottom rows by 0.65.
                    darkenColor(pixel, intensity * if (y <= halfSize || !isPlayer) darkmod else 1f)
                }

                result.setPixel(x, y, newPixel)
            }
        }

        return result
    }

    /**
     * Averages red, green and blue over every fifth entry of the row-major pixel array, ignoring
     * alpha, and returns an opaque colour. A 10 by 10 bitmap samples indices 0, 5, …, 95, which is
     * 20 pixels.
     */
    private fun averageColor(bitmap: Bitmap): Int {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        var rSum = 0
        var gSum = 0
        var bSum = 0
        var count = 0

        val step = 5
        for (i in pixels.indices step step) {
            val color = pixels[i]
            rSum += Color.red(color)
            gSum += Color.green(color)
            bSum += Color.blue(color)
            count++
        }

        return Color.rgb(rSum / count, gSum / count, bSum / count)
    }

    /**
     * Mean of the three channels over every pixel, ignoring alpha, giving 0–255. Transparent
     * pixels, such as the corners cleared by roundCorners, count as zero.
     */
    private fun averageBrightness(bitmap: Bitmap): Int {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        var rSum = 0
        var gSum = 0
        var bSum = 0
        var count = 0

        for (color in pixels) {
            rSum += Color.red(color)
            gSum += Color.green(color)
            bSum += Color.blue(color)
            count++
        }

        return (rSum + gSum + bSum) / (count * 3)
    }

    private fun colorToHex(color: Int): String {
        // Masks off alpha and prints six upper-case hex digits, so 0xFF3366CC becomes #3366CC,
        // which Color.parseColor reads back as opaque.
        return String.format("#%06X", 0xFFFFFF and color)
    }

    /**
     * Packs the sampled average and four Palette swatches into a React Native WritableMap of hex
     * strings; any swatch Palette cannot find falls back to light grey.
     */
    private fun buildPaletteMap(bitmap: Bitmap): WritableMap {
        val palette = Palette.from(bitmap).generate()
        val map = Arguments.createMap()
        map.putString("averageColor", colorToHex(averageColor(bitmap)))

        val fallbackColor = Color.LTGRAY
        // dominantColor is the only key the builders in this class read back.
        map.putString("dominantColor", colorToHex(palette.getDominantColor(fallbackColor)))
        map.putString("vibrantColor", colorToHex(palette.getVibrantColor(fallbackColor)))
        map.putString("darkVibrantColor", colorToHex(palette.getDarkVibrantColor(fallbackColor)))
        map.putString("lightVibrantColor", colorToHex(palette.getLightVibrantColor(fallbackColor)))
        return map
    }

    /**
     * Decodes local artwork only. Blank URLs and any scheme other than none, file or content
     * return null. Any decoding or I/O failure also returns null, and callers then use the
     * placeholder.
     */
    private fun loadArtwork(context: Context, url: String): Bitmap? {
        if (url.isBlank()) return null

        return try {
            val uri = Uri.parse(url)
            when (uri.scheme) {
                null, "file" -> {
                    // Without a scheme the value is a plain file path
                    val filePath = if (uri.scheme != null) uri.path else url
                    // A file URI with no path, or an empty string, yields null instead of opening
                    // a file.
                    if (filePath.isNullOrEmpty()) null
                    else FileInputStream(File(filePath)).use { input ->
                        BitmapFactory.decodeStream(input)
                    }
                }
                "content" -> {
                    // openInputStream may return null, and BitmapFactory returns null for
                    // undecodable data; both reach the caller as null.
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        BitmapFactory.decodeStream(input)
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * Guards the one-time receiver registration, shared by all provider subclasses and widget
         * ids in the process.
         */
        private val registerLock = Any()

        // Use a simple flag to avoid multiple registrations
        @Volatile
        private var receiverRegistered = false
        /**
         * Keeps the registered instance; the fast path checks only the flag above.
         */
        @Volatile
        private var receiver: LyraWidgetBroadcastReceiver? = null

        /**
         * Registers one receiver for the four media actions at most once per process. A volatile
         * read skips the lock once registration has succeeded, and the second check under the lock
         * stops two racing callers from both registering. The flag is set only after
         * registerReceiver returns, so a failed attempt is retried on the next update.
         */
        private fun registerBroadcastReceiver(context: Context) {
            // Use a simple double-checked locking pattern to prevent multiple registrations
            if (receiverRegistered) {
                return
            }

            synchronized(registerLock) {
                if (!receiverRegistered) {
                    val filter = IntentFilter().apply {
                        addAction(ACTION_PLAY)
                        addAction(ACTION_PAUSE)
                        addAction(ACTION_SKIP_NEXT)
                        addAction(ACTION_SKIP_PREV)
                    }

                    try {
                        val widgetReceiver = LyraWidgetBroadcastReceiver()
                        // On Android 14+ targets the receiver is registered as not exported
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                            context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            // On Android 14 devices with a matching target SDK, the platform
                            // method is called with the not-exported flag directly; every other
                            // case goes through ContextCompat with the same flag.
                            context.registerReceiver(widgetReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
                        } else {
                            ContextCompat.registerReceiver(context, widgetReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                        }
                        receiver = widgetReceiver
                        // Set last, after the receiver reference, so the fast-path check never
                        // sees true before registration has completed.
                        receiverRegistered = true
                    } catch (e: Exception) {
                        // If registration fails, just ignore
                    }
                }
            }
        }

        // Helper functions for multithreaded view building
        private fun buildHistoryItemViews(
            items: Array<WidgetItem>,
            index: Int,
            provider: LyraWidgetProvider,
            context: Context,
            width: Int,
            isHistoryLg: Boolean,
            manufacturerIsXiaomi: Boolean,
            height: Int,
            isHistoryMd: Boolean,
            isHistorySm: Boolean,
            views: RemoteViews,
            latch: CountDownLatch
        ): RemoteViews? {
            // Builds one history tile for the given entry index on a worker thread and returns its
            // RemoteViews, or null on any failure. Index 0 is the large top tile and also writes
            // the shared background and top-area click onto views; other indexes build only their
            // own row item.
            return try {
                val item = items[index]
                val image = provider.loadArtwork(context, item.url) ?: provider.createPlaceholderBitmap()

                // Items in the rows share the width minus padding, four per row
                val rowItemSize = (width - (12 * context.resources.displayMetrics.density).toInt()) / 4

                // Determine size
                val itemSize = if (index == 0) {
                    // Playing item takes the height left above the item rows
                    val availableHeight = if (manufacturerIsXiaomi)
                        height - (12 * context.resources.displayMetrics.density).toInt()
                    else
                        height
                    val rows = if (isHistoryLg) 2 else 1
                    val spacing = (36 * context.resources.displayMetrics.density).toInt()
                    // Row tiles share the width minus 12 dp, four to a row; the top tile gets the
                    // height left after the rows and 36 dp of spacing. With width 1000 px, height
                    // 700 px and density 3, a row tile is (1000 − 36) / 4 = 241 px. The medium top
                    // tile is then 700 − 241 − 108 = 351 px, and large, which subtracts two rows,
                    // gets 110 px.
                    availableHeight - rowItemSize * rows - spacing
                } else {
                    rowItemSize
                }

                // A zero or negative size makes this throw, and the catch turns that into an empty
                // slot.
                val scaledImage = Bitmap.createScaledBitmap(image, itemSize, itemSize, true)
                // Radii are in pixels: 24 for the medium top tile, 26 for the large top tile and
                // for every row tile.
                val radius = if (index == 0 && isHistoryMd) 24 else 26
                var finalImage = provider.roundCorners(scaledImage, radius)
                // Artist entries replace the rounded version with a circle cut from the unrounded
                // scaled image.
                if (item.isArtist) {
                    finalImage = provider.toCircleBitmap(scaledImage)
                }

                // Use different layouts for playing item vs other items
                val itemLayoutId = if (index == 0) R.layout.lyra_widget_history_top_item else R.layout.lyra_widget_history_row_item
                val itemViews = RemoteViews(context.packageName, itemLayoutId)

                // Apply vignette to playing item background (runs on background thread)
                if (index == 0) {
                    // The tile's dominant colour becomes a solid background the size of the whole
                    // widget, rounded by 30 px and then shaded.
                    val avgColorJson = provider.buildPaletteMap(finalImage)
                    val avgColor = Color.parseColor(avgColorJson.getString("dominantColor"))
                    val gradientBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    gradientBitmap.eraseColor(avgColor)
                    val roundedGradientBitmap = provider.roundCorners(gradientBitmap, 30)
                    // halfSize is the top tile's height plus 24 dp, or 30 dp on Xiaomi; a 351 px
                    // tile at density 3 gives 351 + 72 = 423 px. This builder runs only for medium
                    // and large, so !isHistorySm is true and the split shading applies.
                    val shadedBitmap = provider.applyShading(roundedGradientBitmap, !isHistorySm, itemSize + ((24 + (if (manufacturerIsXiaomi) 6 else 0)) * context.resources.displayMetrics.density).toInt(), provider.averageBrightness(roundedGradientBitmap))
                    views.setImageViewBitmap(R.id.background, shadedBitmap)
                }

                // Set the artwork
                itemViews.setImageViewBitmap(R.id.item, finalImage)

                // Set up click handler for each item
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.deeplink))
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                // Request code 21 + index gives each tile its own PendingIntent: 21 for the top
                // tile, up to 29 for the last large-grid tile.
                val pendingIntent = PendingIntent.getActivity(
                    context, 21 + index, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                itemViews.setOnClickPendingIntent(R.id.item, pendingIntent)

                // Set click handler on the whole playing item widget
                if (index == 0)
                    // Clicking anywhere in the top area opens the same deep link as the top tile.
                    views.setOnClickPendingIntent(R.id.top_layout, pendingIntent)

                itemViews
            } catch (e: Exception) {
                // Return null on error
                null
            } finally {
                // Runs on success and failure alike, so updateWidget's await never waits on a task
                // that threw.
                latch.countDown()
            }
        }

        /**
         * Builds the single top item for the player and history-small widgets on a worker thread,
         * returning its RemoteViews or null on failure. Like the history builder, it also writes
         * the shaded background and the whole-widget click onto the shared views, and it always
         * counts down the latch.
         */
        private fun buildPlayerViews(
            provider: LyraWidgetProvider,
            context: Context,
            item: WidgetItem,
            isPlayer: Boolean,
            height: Int,
            manufacturerIsXiaomi: Boolean,
            manufacturerIsHuawei: Boolean,
            isPlayingItemLyrics: Boolean,
            isPlayingItemAuthor: Boolean,
            width: Int,
            isHistorySm: Boolean,
            views: RemoteViews,
            latch: CountDownLatch
        ): RemoteViews? {
            return try {
                val image = provider.loadArtwork(context, item.url) ?: provider.createPlaceholderBitmap()

                // Determine size
                val itemSize = if (isPlayer) {
                    // Spacing is in dp and is scaled by density before it is subtracted: 48 on
                    // Xiaomi, 40 on Huawei and 42 otherwise. At height 500 px and density 3, a
                    // player on any other device gets 500 − 126 = 374 px of artwork.
                    val spacing = if (manufacturerIsXiaomi) 6 + 18 + 24 else if (manufacturerIsHuawei) 16 + 24 else 18 + 24
                    height - (spacing * context.resources.displayMetrics.density).toInt()
                } else {
                    // Calculate size based on height and text content
                    val availableHeight = height - 24 * context.resources.displayMetrics.density // subtract padding
                    // History-small divides the height left after 24 dp of padding. With 400 px
                    // height and density 3 that leaves 328 px: 192 px of artwork when a
                    // description, an author or an empty title is present, and 218 px otherwise.
                    // Xiaomi divides by 2.0 and 1.6 instead.
                    if (isPlayingItemLyrics || isPlayingItemAuthor || item.name.isEmpty()) {
                        // 2 text lines
                        (availableHeight / (if (manufacturerIsXiaomi) 2.0 else 1.7)).toInt()
                    } else {
                        // 3 text lines
                        (availableHeight / (if (manufacturerIsXiaomi) 1.6 else 1.5)).toInt()
                    }
                }

                val scaledImage = Bitmap.createScaledBitmap(image, itemSize, itemSize, true)
                // Player artwork gets a 16 px radius and history-small 32 px; artist entries are
                // cut to a circle instead.
                var finalImage = provider.roundCorners(scaledImage, if (isPlayer) 16 else 32)
                if (item.isArtist) {
                    finalImage = provider.toCircleBitmap(scaledImage)
                }

                val itemViews = RemoteViews(context.packageName, R.layout.lyra_widget_history_top_item)

                // Apply vignette to playing item background (runs on background thread)
                val avgColorJson = provider.buildPaletteMap(finalImage)
                val avgColor = Color.parseColor(avgColorJson.getString("dominantColor"))
                val gradientBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                gradientBitmap.eraseColor(avgColor)
                val roundedGradientBitmap = provider.roundCorners(gradientBitmap, 30)
                // halfSize is the artwork size plus twice a dp margin: 8 for a non-Xiaomi player,
                // 0 for the remaining Huawei cases and 12 otherwise. A 374 px player artwork at
                // density 3 gives 374 + 48 = 422 px. The isPlayer argument is !isHistorySm, so
                // history-small gets uniform darkening.
                val shadedBitmap = provider.applyShading(roundedGradientBitmap, !isHistorySm, itemSize + ((if (isPlayer && !manufacturerIsXiaomi) 8 else if (manufacturerIsHuawei) 0 else 12) * 2 * context.resources.displayMetrics.density).toInt(), provider.averageBrightness(roundedGradientBitmap))
                views.setImageViewBitmap(R.id.background, shadedBitmap)

                // Set the artwork
                itemViews.setImageViewBitmap(R.id.item, finalImage)

                // Set up click handler
                // If we are in player, we set click to open player if active and otherwise open Lyra

                val widgetUrl = if (isPlayer) {
                    // The player opens the player screen only while WidgetUtils reports an active
                    // player, and the app's start link otherwise; history-small opens the entry's
                    // own deep link.
                    if (WidgetUtils.isPlayerActive(context)) {
                        "lyramusic://app/openPlayer"
                    } else {
                        "lyramusic://app"
                    }
                } else {
                    item.deeplink
                }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(widgetUrl))
                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // One PendingIntent serves both the artwork click and the whole-widget click.
                val pendingIntent = PendingIntent.getActivity(
                    context, 20, intent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                itemViews.setOnClickPendingIntent(R.id.item, pendingIntent)
                // History-small takes the whole-widget click on R.id.full_layout, the other types
                // on R.id.top_layout.
                views.setOnClickPendingIntent(if (isHistorySm) R.id.full_layout else R.id.top_layout, pendingIntent)

                itemViews
            } catch (e: Exception) {
                // Return null on error
                null
            } finally {
                latch.countDown()
            }
        }

        /**
         * Prepares the locked layout's images on a worker thread. The unlock background is scaled
         * to cover the widget, centre-cropped, rounded and set on the shared views. The returned
         * premium icon is a square sized from the height. Returns null on failure and always
         * counts down the latch.
         */
        private fun buildProImage(
            context: Context,
            width: Int,
            height: Int,
            provider: LyraWidgetProvider,
            views: RemoteViews,
            isHistoryLg: Boolean,
            manufacturerIsXiaomi: Boolean,
            isHistoryMd: Boolean,
            isHistorySm: Boolean,
            latch: CountDownLatch
        ): Bitmap? {
            return try {
                // Load and prepare pro background image
                val originalBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.unlock_background)
                val originalWidth = originalBitmap.width
                val originalHeight = originalBitmap.height
                // Takes the larger of the two ratios so the image covers both dimensions: a 1000
                // by 500 source for a 400 by 400 widget scales by max(0.4, 0.8) = 0.8, to 800 by
                // 400.
                val scale = (width / originalWidth.toFloat()).coerceAtLeast(height / originalHeight.toFloat())
                val newWidth = (originalWidth * scale).toInt()
                val newHeight = (originalHeight * scale).toInt()
                val resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true)
                // Centres the crop and clamps its origin into the bitmap; for the 800 by 400
                // example the crop starts at x 200, y 0.
                val cropX = ((newWidth - width) / 2).coerceIn(0, (newWidth - 1).coerceAtLeast(0))
                val cropY = ((newHeight - height) / 2).coerceIn(0, (newHeight - 1).coerceAtLeast(0))
                // The crop size is capped to the pixels remaining from the origin, so createBitmap
                // stays inside the resized image even when truncation left it a pixel short.
                val cropWidth = width.coerceAtMost(newWidth - cropX)
                val cropHeight = height.coerceAtMost(newHeight - cropY)
                val newImage = Bitmap.createBitmap(resizedBitmap, cropX, cropY, cropWidth, cropHeight)
                val roundedNewImage = provider.roundCorners(newImage, 30)
                views.setImageViewBitmap(R.id.background, roundedNewImage)

                // Load and prepare pro icon
                val proIcon = BitmapFactory.decodeResource(context.resources, R.drawable.premium)
                // Icon side by type: height / 3.5 for large, / 2.5 for medium, / 3 for small and /
                // 2 for the player, with Xiaomi first subtracting 12 dp. A 700 px large widget
                // gets a 200 px icon.
                val divider = if (isHistoryLg)
                    if (manufacturerIsXiaomi)
                        ((height - (12 * context.resources.displayMetrics.density).toInt()) / 3.5).toInt()
                    else
                        (height / 3.5).toInt()
                else if (isHistoryMd)
                    if (manufacturerIsXiaomi)
                        ((height - (12 * context.resources.displayMetrics.density).toInt()) / 2.5).toInt()
                    else
                        (height / 2.5).toInt()
                else if (isHistorySm)
                    if (manufacturerIsXiaomi)
                        ((height - (12 * context.resources.displayMetrics.density).toInt()) / 3)
                    else
                        (height / 3)
                else
                    (height / 2)
                Bitmap.createScaledBitmap(proIcon, divider, divider, true)
            } catch (e: Exception) {
                // Return null on error
                null
            } finally {
                latch.countDown()
            }
        }

        /**
         * Name of the SharedPreferences file that holds the streamingWidgetState JSON read by
         * updateWidget.
         */
        private const val PREFS_NAME = "group.musicapp.lyra"

        // Broadcast action constants
        private const val ACTION_PLAY = "com.brivaro.widget_play"
        /**
         * These actions serve both as the registered receiver's filter and as the actions of the
         * media-button intents built in updateWidget.
         */
        private const val ACTION_PAUSE = "com.brivaro.widget_pause"
        private const val ACTION_SKIP_NEXT = "com.brivaro.widget_skip_next"
        private const val ACTION_SKIP_PREV = "com.brivaro.widget_skip_prev"
        /**
         * Extra key carrying play, pause, next or previous alongside the action.
         */
        private const val EXTRA_DATA = "data"
    }
}
