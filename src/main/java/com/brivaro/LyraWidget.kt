/*
 * Renders the app's home-screen widgets from a JSON state string stored in SharedPreferences. A
 * widget type string picks one of four layouts, and a premium flag picks either the normal views
 * or a locked upsell view. Each update reads the size from the widget options and parses the
 * stored state, then runs the image work on worker threads. The calling thread blocks on a latch
 * until that work ends, assembles the RemoteViews and pushes them in one updateAppWidget call. One
 * broadcast receiver for the play, pause and skip actions is registered once per process, guarded
 * by companion-object state.
 */
package com.brivaro

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.net.toUri
import androidx.palette.graphics.Palette
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.musicapp.lyra.R
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject
import unnamed.WidgetUtils

/**
 * widgetType decides both layout and content: "player" shows the playing item, while "historySm",
 * "historyMd" and "historyLg" show stored entries. Any other value gets the player layout, but
 * with isPlayer false it shows the first entry. Almost every failure during an update is
 * swallowed, so the widget simply keeps what it last showed.
 */
open class LyraWidget(private val widgetType: String) : AppWidgetProvider() {

    /**
     * One displayable entry parsed from the stored JSON. When isArtist is true its image is cut to
     * a circle instead of having rounded corners. An empty description or artistName counts as
     * absent when choosing the text layout.
     */
    private data class Item(val id: String, val url: String, val name: String, val deeplink: String, val isArtist: Boolean, val description: String?, val artistName: String?)
    /**
     * User-facing strings: widgetOpenApp is shown when there is no item name, and widgetPremium1
     * and widgetPremium2 fill the locked layout's title and description.
     */
    private data class Texts(val widgetOpenApp: String, val widgetPremium1: String, val widgetPremium2: String, val widgetPremium3: String)

    /**
     * Placeholder with empty name and url, so it renders the open-app text and a fallback image,
     * and a tap goes to the app root deeplink.
     */
    private val emptyItem = Item("", "", "", "lyramusic://app", false, null, null)
    /**
     * Nine copies of the placeholder, enough for the largest history layout, so every slot can be
     * filled before any state has been stored.
     */
    private val emptyItemsArray = Array(9) { emptyItem }
    /**
     * Default English copy, used until the stored state supplies a "copy" object.
     */
    private val engTexts = Texts("Open Lyra and start listening", "Unlock with Premium", "Unlock all the exclusive features with Lyra Premium now", "Unlock all the exclusive features")

    /**
     * Name of the SharedPreferences file that holds the serialized widget state under the key
     * "streamingWidgetState".
     */
    private val groupName = "group.early.streaming"
    /**
     * Colour that Palette returns for a swatch it cannot find, which then becomes the widget
     * background when no dominant colour is found.
     */
    private val defaultColor = Color.LTGRAY

    /**
     * Converts a widget's size from the AppWidgetManager options into pixels, choosing the min or
     * max bound by screen orientation.
     */
    class WidgetSizeProvider(private val context: Context) {

        private val appWidgetManager = AppWidgetManager.getInstance(context)

        /**
         * Converts dp to pixels by scaling with display density and truncating; for example 110 dp
         * at density 2.75 gives 302 px.
         */
        private fun dip(context: Context, dp: Int): Int {
            val scale: Float = context.resources.displayMetrics.density
            return (dp * scale).toInt()
        }

        /**
         * In portrait the widget's maximum reported height is used, in landscape its minimum.
         */
        private fun getWidgetHeight(isPortrait: Boolean, widgetID: Int): Int {
            return if (isPortrait) {
                getWidgetSizeInDp(widgetID, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            } else {
                getWidgetSizeInDp(widgetID, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            }
        }

        /**
         * Reads one size option for the widget and returns 0 when that option is absent, which
         * makes every later size calculation start from zero.
         */
        private fun getWidgetSizeInDp(widgetID: Int, option: String): Int {
            return appWidgetManager.getAppWidgetOptions(widgetID).getInt(option, 0)
        }

        /**
         * Mirror of the height rule: portrait uses the minimum width, landscape the maximum.
         */
        private fun getWidgetWidth(isPortrait: Boolean, widgetID: Int): Int {
            return if (isPortrait) {
                getWidgetSizeInDp(widgetID, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            } else {
                getWidgetSizeInDp(widgetID, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            }
        }

        /**
         * Returns (width, height) in pixels for the given widget id, at the current orientation.
         */
        fun getWidgetsSize(widgetID: Int): Pair<Int, Int> {
            val config = context.resources.configuration
            val isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT
            val widgetWidthInDp = getWidgetWidth(isPortrait, widgetID)
            val widgetHeightInDp = getWidgetHeight(isPortrait, widgetID)
            val widgetWidth = dip(context, widgetWidthInDp)
            val widgetHeight = dip(context, widgetHeightInDp)
            return Pair(widgetWidth, widgetHeight)
        }
    }

    /**
     * Every listed widget id is redrawn in sequence on the calling thread, and each redraw blocks
     * until its image work finishes.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidgetContent(context, appWidgetManager, appWidgetId)
        }
        // The application context is passed because a context handed to a broadcast callback is
        // not allowed to register receivers.
        ensureReceiverRegistered(context.applicationContext)
    }

    /**
     * A resize changes the size options, so the whole widget is rebuilt to recompute image sizes
     * and backgrounds.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        updateAppWidgetContent(context, appWidgetManager, appWidgetId)
    }

    /**
     * Registers one receiver per process for the four widget button actions, using double-checked
     * locking on the companion flag.
     */
    private fun ensureReceiverRegistered(context: Context) {
        // Cheap volatile check first, so repeated updates skip the lock once registration has
        // succeeded.
        if (receiverRegistered) return

        // Re-checked inside the lock, so two threads racing past the first check still register
        // only one receiver.
        synchronized(receiverLock) {
            if (receiverRegistered) return

            val actionFilter = IntentFilter().apply {
                addAction("com.brivaro.widget_play")
                addAction("com.brivaro.widget_pause")
                addAction("com.brivaro.widget_skip_next")
                addAction("com.brivaro.widget_skip_prev")
            }

            try {
                val receiver = LyraWidgetBroadcastReceiver()
                // Apps targeting API 34 that run on API 34 or later must pass an explicit export
                // flag when registering for non-system broadcasts, or registration throws. This
                // branch passes RECEIVER_EXPORTED; older setups go through ContextCompat with
                // RECEIVER_NOT_EXPORTED.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ) {
                    context.registerReceiver(receiver, actionFilter, Context.RECEIVER_EXPORTED)
                } else {
                    ContextCompat.registerReceiver(
                        context,
                        receiver,
                        actionFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                }
                // The flag is set only after registration returns. If registration throws, the
                // empty catch leaves it false and the next onUpdate or onEnabled tries again.
                sharedReceiver = receiver
                receiverRegistered = true
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Scales each RGB channel toward zero and keeps alpha; a channel of 200 with darkenPercent 0.5
     * becomes 100.
     */
    private fun darkenColor(color: Int, darkenPercent: Float): Int {
        val alpha = Color.alpha(color)
        val red = (Color.red(color) * (1 - darkenPercent)).toInt()
        val green = (Color.green(color) * (1 - darkenPercent)).toInt()
        val blue = (Color.blue(color) * (1 - darkenPercent)).toInt()
        return Color.argb(alpha, red, green, blue)
    }

    /**
     * Returns a copy of the bitmap clipped to a rounded rectangle with corner radius `pixels`;
     * outside the corners every pixel is fully transparent, with RGB all zero.
     */
    private fun getRoundedCornerBitmap(bitmap: Bitmap, pixels: Int): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)

        val paint = Paint()
        val rect = Rect(0, 0, bitmap.width, bitmap.height)
        val rectF = RectF(rect)
        val roundPx = pixels.toFloat()

        paint.isAntiAlias = true
        // Clears the output to transparent, so only the rounded-rectangle mask drawn next is
        // opaque.
        canvas.drawARGB(0, 0, 0, 0)
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint)

        // SRC_IN keeps source pixels only where the mask already has alpha, which cuts the bitmap
        // to the rounded shape.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, rect, rect, paint)

        return output
    }

    /**
     * Returns a same-size bitmap showing only a centred circle of the source, with radius half the
     * shorter side; the rest stays transparent.
     */
    private fun getCircularBitmap(bitmap: Bitmap): Bitmap {
        val output: Bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint()

        paint.isAntiAlias = true
        // The shader paints the source pixels at their own positions inside the drawn circle.
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val radius = (bitmap.width.coerceAtMost(bitmap.height) / 2f)
        canvas.drawCircle(bitmap.width / 2f, bitmap.height / 2f, radius, paint)

        return output
    }

    /**
     * Moves each RGB channel toward 255 by the given fraction; a channel of 100 with
     * lightenPercent 0.2 becomes 100 + 155 × 0.2 = 131.
     */
    private fun lightenColor(color: Int, lightenPercent: Float): Int {
        val alpha = Color.alpha(color)
        val red = (Color.red(color) + (255 - Color.red(color)) * lightenPercent).toInt()
        val green = (Color.green(color) + (255 - Color.green(color)) * lightenPercent).toInt()
        val blue = (Color.blue(color) + (255 - Color.blue(color)) * lightenPercent).toInt()
        return Color.argb(alpha, red, green, blue)
    }

    /**
     * Returns a mutable copy whose pixels are darkened, or for very dark inputs lightened, in one
     * of two strengths. When divide is true, rows at or below divideY get one strength and the
     * rows after it the other. When divide is false every row gets the weaker strength.
     */
    private fun lightenDarkenBitmap(originalBitmap: Bitmap, divide: Boolean, divideY: Int, brightness: Int): Bitmap {
        val bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)

        // Brightness is clamped to 20..200 and divided by 200. For example, brightness 60 gives
        // 0.3 and intensity 0.4, so top rows darken by 0.32 and, with divide on, the lower rows by
        // 0.4.
        val clamped = brightness.coerceIn(20, 200).toFloat()
        val normalized = (clamped / 200f).toDouble()

        // Very dark backgrounds get lightened (negative intensity), brighter ones get darkened
        val intensity = when {
            normalized <= 0.20 -> -0.2f
            normalized <= 0.3 -> 0.4f
            normalized <= 0.35 -> 0.45f
            normalized <= 0.45 -> 0.5f
            normalized <= 0.6 -> 0.65f
            else -> 0.75f
        }
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val color = bitmap.getPixel(x, y)
                // A negative intensity means lighten: with brightness 30 the intensity is -0.2, so
                // the top part is lightened by 0.2 and the rest by 0.14. Pixels are handled one by
                // one through getPixel and setPixel, so the cost grows with the widget's pixel
                // area.
                val newColor = if (intensity < 0) {
                    if (y <= divideY && divide) lightenColor(color, -(1f*intensity)) else lightenColor(color, -(0.7f*intensity))
                } else {
                    if (y > divideY && divide) darkenColor(color, 1f*intensity) else darkenColor(color, 0.8f*intensity)
                }
                bitmap.setPixel(x, y, newColor)
            }
        }
        return bitmap
    }

    /**
     * Averages RGB over every fifth pixel of the flattened pixel array and ignores alpha.
     */
    private fun calculateAvgColor(bm: Bitmap): Int {
        val pixelSpacing = 5
        val height = bm.height
        val width = bm.width
        var n = 0
        val pixels = IntArray(width * height)

        bm.getPixels(pixels, 0, width, 0, 0, width, height)
        var r = 0
        var g = 0
        var b = 0
        val lastPixelIndex = (pixels.size - 1)
        // The last sampled index is the last index rounded down to a multiple of 5; for 12 pixels
        // that is 10, so indices 0, 5 and 10 are sampled and n is 3.
        val limit = if (lastPixelIndex > 0) lastPixelIndex - lastPixelIndex % pixelSpacing else lastPixelIndex

        // Sample every fifth pixel
        IntProgression.fromClosedRange(0, limit, pixelSpacing).forEach { i ->
            val color = pixels[i]
            r += Color.red(color)
            g += Color.green(color)
            b += Color.blue(color)
            n++
        }

        // Integer division truncates each channel average.
        return Color.rgb(r/n, g/n, b/n)
    }

    /**
     * Returns the mean of all R, G and B values over every pixel, from 0 to 255. Transparent
     * corner pixels count as zero and pull the estimate down.
     */
    private fun calculateBrightnessEstimate(bitmap: Bitmap): Int {
        val bitmapHeight = bitmap.height
        val bitmapWidth = bitmap.width
        var n = 0
        val pixels = IntArray(bitmapWidth * bitmapHeight)

        bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight)
        var red = 0
        var green = 0
        var blue = 0

        for (i in pixels.indices) {
            val color = pixels[i]
            red += Color.red(color)
            green += Color.green(color)
            blue += Color.blue(color)
            n++
        }

        // For example, a bitmap whose pixels are all pure red gives 255 / 3 = 85.
        return (red + blue + green)/(n * 3)
    }

    /**
     * Single entry point for brightness, used when choosing the background's lighten or darken
     * intensity.
     */
    private fun calculateBrightness(bitmap: Bitmap): Int {
        return calculateBrightnessEstimate(bitmap)
    }

    /**
     * Masks off alpha and prints six upper-case hex digits; for example 0xFF336699 becomes
     * "#336699".
     */
    private fun intColorToHex(color: Int): String {
        return String.format("#%06X", color and 0xFFFFFF)
    }

    /**
     * Builds a React Native map of five hex colour strings for the bitmap: the sampled average
     * plus four Palette swatches, each falling back to defaultColor.
     */
    private fun mapColors(bm: Bitmap): WritableMap{

        // Palette samples the whole bitmap, including any transparent corners.
        val palette = Palette.from(bm).generate()
        val colorsMap = Arguments.createMap()

        val avgColor = intColorToHex(calculateAvgColor(bm))
        val dominantColor = intColorToHex(palette.getDominantColor(defaultColor))
        val vibrantColor = intColorToHex(palette.getVibrantColor(defaultColor))
        val darkVibrantColor = intColorToHex(palette.getDarkVibrantColor(defaultColor))
        val lightVibrantColor = intColorToHex(palette.getLightVibrantColor(defaultColor))

        colorsMap.putString("averageColor", avgColor)
        colorsMap.putString("dominantColor", dominantColor)
        colorsMap.putString("vibrantColor", vibrantColor)
        colorsMap.putString("darkVibrantColor", darkVibrantColor)
        colorsMap.putString("lightVibrantColor", lightVibrantColor)

        return colorsMap
    }

    /**
     * Creates a 480×480 bitmap filled with the parsed grey colour. It stands in whenever an item's
     * image cannot be decoded, so image layout and colour extraction always have input.
     */
    private fun createFallbackBitmap(): Bitmap {
        val grayColor = Color.parseColor("#807D7D7D")
        val bitmap = createBitmap(480, 480)
        bitmap.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(bitmap)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = grayColor
        canvas.drawRoundRect(RectF(0f, 0f, 480f, 480f), 0f, 0f, paint)

        return bitmap
    }

    /**
     * Loads a bitmap from a content URI, a file URI or a bare path, and returns null for blank
     * input, any other scheme, or any exception. Callers replace null with the fallback bitmap.
     */
    private fun decodeBitmap(context: Context, url: String): Bitmap? {
        if (url.isBlank()) {
            return null
        }

        return try {
            val uri = Uri.parse(url)
            // BitmapFactory.decodeStream returns null for data it cannot decode, so a readable but
            // invalid file also ends up null.
            when (uri.scheme) {
                ContentResolver.SCHEME_CONTENT -> {
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                }
                ContentResolver.SCHEME_FILE, null -> {
                    val path = if (uri.scheme == null) url else uri.path
                    if (path.isNullOrEmpty()) {
                        return null
                    }
                    FileInputStream(File(path)).use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                }
                else -> {
                    // Other schemes, network URLs included, are not fetched.
                    return null
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Rebuilds one widget end to end: read its size, parse the stored state, choose the premium or
     * locked layout, compute images on worker threads, then push the views. Any exception outside
     * the worker tasks, including a missing required JSON key, skips updateAppWidget, and the
     * widget keeps its previous content.
     */
    protected fun updateAppWidgetContent(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            val isPlayer = widgetType == "player"
            val isHistorySm = widgetType == "historySm"
            val isHistoryMd = widgetType == "historyMd"
            val isHistoryLg = widgetType == "historyLg"

            // Width and height are pixels and feed every image-size and background calculation
            // below.
            val widgetSizeProvider = WidgetSizeProvider(context)
            val (initialWidth, initialHeight) = widgetSizeProvider.getWidgetsSize(appWidgetId)
            var width = initialWidth
            var height = initialHeight

            // The state is written elsewhere under the shared group name; here it is only read.
            val sharedPreferences = context.getSharedPreferences(groupName, Context.MODE_PRIVATE)
            val serializedState = sharedPreferences.getString("streamingWidgetState", null)

            // Defaults used when no state is stored: nine placeholder entries, a placeholder
            // playing item, English copy, premium on and paused.
            var parsedEntries = emptyItemsArray
            var parsedPlayingItem = emptyItem
            var parsedCopy = engTexts
            var parsedIsPro = true
            var parsedIsPaused = true

            if (serializedState != null) {
                val json = JSONObject(serializedState)

                if (json.has("entries")) {
                    val entriesArray = json.getJSONArray("entries")
                    // The parsed array takes the stored array's length, which can be shorter than
                    // a history layout needs.
                    parsedEntries = Array(entriesArray.length()) { index ->
                        val obj = entriesArray.getJSONObject(index)
                        // "ident", "imageUrl", "title", "link" and "circular" are required and
                        // throw when missing. "desc" and "author" default to empty, which counts
                        // as absent.
                        Item(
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

                if (json.has("playingItem")) {
                    val playingObj = json.getJSONObject("playingItem")
                    parsedPlayingItem = Item(
                        id = playingObj.getString("ident"),
                        url = playingObj.getString("imageUrl"),
                        name = playingObj.getString("title"),
                        deeplink = playingObj.getString("link"),
                        isArtist = playingObj.getBoolean("circular"),
                        description = playingObj.optString("desc", ""),
                        artistName = playingObj.optString("author", "")
                    )
                }

                if (json.has("copy")) {
                    val copyObj = json.getJSONObject("copy")
                    parsedCopy = Texts(
                        widgetOpenApp = copyObj.getString("openApp"),
                        widgetPremium1 = copyObj.getString("pro1"),
                        widgetPremium2 = copyObj.getString("pro2"),
                        widgetPremium3 = copyObj.getString("pro3")
                    )
                }

                // Missing flags default to premium on and paused, so the layout stays unlocked and
                // shows the play button.
                parsedIsPro = if (json.has("isPro")) json.getBoolean("isPro") else true
                parsedIsPaused = if (json.has("paused")) json.getBoolean("paused") else true
            }

            val entriesArr = parsedEntries
            val itemPlaying = parsedPlayingItem
            val texts = parsedCopy
            val isPro = parsedIsPro
            val isPaused = parsedIsPaused

            // If the stored entries array is empty, the empty item stands in for the first entry.
            val item = if (isPlayer) itemPlaying else entriesArr.getOrElse(0) { emptyItem }

            // These two flags choose between the name-only text block and the
            // name-plus-description block.
            val hasDescription = !item.description.isNullOrEmpty()
            val hasArtist = !item.artistName.isNullOrEmpty()

            val manufacturerLower = Build.MANUFACTURER.lowercase(Locale.ROOT)
            val brandLower = Build.BRAND.lowercase(Locale.ROOT)

            val isXiaomi = manufacturerLower.contains("xiaomi") || brandLower.contains("xiaomi")
            val isHuawei = manufacturerLower.contains("huawei") || brandLower.contains("huawei")
            val isSamsung = manufacturerLower.contains("samsung") || brandLower.contains("samsung")

            // Vendor launchers report widget sizes that need correcting
            if (isHuawei && (isHistoryMd || isHistoryLg)) {
                width += 72
            }
            if (isHuawei && isPlayer) {
                height += 24
            }
            if (isSamsung) {
                height -= 24
            }

            // The threshold is in pixels, after the vendor corrections above; it is computed for
            // every widget type and also affects the history text block.
            val isSmallPlayer = height < 250

            // Premium users get the full interactive layout; otherwise the locked layout in the
            // else branch is shown.
            if (isPro) {
                val remoteViewsId = when {
                    isHistorySm -> R.layout.lyra_widget_history_sm
                    isHistoryMd -> R.layout.lyra_widget_history_md
                    isHistoryLg -> R.layout.lyra_widget_history_lg
                    else -> R.layout.lyra_widget_player
                }

                val remoteViews = RemoteViews(context.packageName, remoteViewsId)

                remoteViews.setImageViewResource(R.id.logo, R.mipmap.ic_logo_white_foreground)

                // The name-only block is used when the item has neither description nor artist,
                // when the player runs on either of the first two vendors, or when the widget is
                // short. An empty name falls back to the open-app text.
                if ((!hasDescription && !hasArtist) || ((isXiaomi || isHuawei) && isPlayer) || isSmallPlayer) {
                    if (item.name != "") {
                        remoteViews.setViewVisibility(R.id.song_info_layout_descr, View.INVISIBLE)
                        remoteViews.setTextViewText(R.id.name, item.name)
                        remoteViews.setViewVisibility(R.id.song_info_layout, View.VISIBLE)
                    } else {
                        remoteViews.setViewVisibility(R.id.song_info_layout_descr, View.INVISIBLE)
                        remoteViews.setTextViewText(R.id.name, texts.widgetOpenApp)
                        remoteViews.setViewVisibility(R.id.song_info_layout, View.VISIBLE)
                    }
                } else {
                    remoteViews.setViewVisibility(R.id.song_info_layout, View.INVISIBLE)
                    remoteViews.setTextViewText(R.id.name_descr, item.name)
                    remoteViews.setTextViewText(R.id.description, (if (hasDescription) item.description else item.artistName) ?: "")
                    remoteViews.setViewVisibility(R.id.song_info_layout_descr, View.VISIBLE)
                }

                // The player on those vendors or at small heights uses a single-line title and
                // hides the other name-only block. Otherwise the player hides the single-line
                // block so only one title block is visible.
                if ((isXiaomi || isHuawei || isSmallPlayer) && isPlayer) {
                    remoteViews.setViewVisibility(R.id.song_info_layout, View.INVISIBLE)
                    if (item.name != "") {
                        remoteViews.setTextViewText(R.id.name_single_line, item.name)
                        remoteViews.setViewVisibility(R.id.song_info_layout_single_line, View.VISIBLE)
                    } else {
                        remoteViews.setTextViewText(R.id.name_single_line, texts.widgetOpenApp)
                        remoteViews.setViewVisibility(R.id.song_info_layout_single_line, View.VISIBLE)
                    }
                } else if (isPlayer) {
                    remoteViews.setViewVisibility(R.id.song_info_layout_single_line, View.INVISIBLE)
                }

                remoteViews.setImageViewResource(R.id.previous_button, R.mipmap.ic_skip_previous_foreground)
                remoteViews.setImageViewResource(R.id.next_button, R.mipmap.ic_skip_next_foreground)

                // The play icon and action appear whenever the state says paused or
                // WidgetUtils.isPlayerActive reports false. Only when both show playing does the
                // button offer pause.
                val showPlay = isPaused || !WidgetUtils.isPlayerActive(context)
                val playPauseButtonDrawable: Int
                val playPauseAction: String
                val data: String

                if (showPlay) {
                    playPauseAction = "com.brivaro.widget_play"
                    playPauseButtonDrawable = R.mipmap.ic_play_foreground
                    data = "play"
                } else {
                    playPauseAction = "com.brivaro.widget_pause"
                    playPauseButtonDrawable = R.mipmap.ic_pause_foreground
                    data = "pause"
                }

                remoteViews.setImageViewResource(R.id.play_pause_button, playPauseButtonDrawable)

                val playPauseIntent = Intent(playPauseAction).also {
                    it.putExtra("data", data)
                }
                // Request codes 1, 2 and 3 keep the three button broadcasts as separate
                // PendingIntents. FLAG_IMMUTABLE fixes the "data" extra at creation.
                val playPausePendingIntent = PendingIntent.getBroadcast(
                    context,
                    1,
                    playPauseIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                remoteViews.setOnClickPendingIntent(R.id.play_pause_button, playPausePendingIntent)

                val skipNextIntent = Intent("com.brivaro.widget_skip_next").also {
                    it.putExtra("data", "next")
                }
                val skipNextPendingIntent = PendingIntent.getBroadcast(
                    context,
                    2,
                    skipNextIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                remoteViews.setOnClickPendingIntent(R.id.next_button, skipNextPendingIntent)

                val skipPrevIntent = Intent("com.brivaro.widget_skip_prev").also {
                    it.putExtra("data", "previous")
                }
                val skipPrevPendingIntent = PendingIntent.getBroadcast(
                    context,
                    3,
                    skipPrevIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                remoteViews.setOnClickPendingIntent(R.id.previous_button, skipPrevPendingIntent)


                // The player and historySm show one image, made by a single worker. historyMd and
                // historyLg fill a top slot plus one or two rows of images.
                if (!isHistoryMd && !isHistoryLg) {
                    // The latch is counted down in finally, so await returns whether the task
                    // succeeds or throws. future.get after that does not block.
                    val executor = Executors.newFixedThreadPool(1)
                    val latch = CountDownLatch(1)

                    val future = executor.submit(Callable {
                        try {
                            var imageView: RemoteViews? = null
                            val density = context.resources.displayMetrics.density
                            // A missing or undecodable image falls back to the grey bitmap, so
                            // sizing and colour extraction still run.
                            val bitmap = decodeBitmap(context, item.url) ?: createFallbackBitmap()
                            var imageSize: Int

                            // For the player, the image is the height minus a vendor-specific dp
                            // margin. For example, height 400 px at density 2 with margin 25 gives
                            // 400 − 57 × 2 = 286 px.
                            if (isPlayer) {
                                val widthAdjustment: Int = if (isXiaomi) 30 else if (isHuawei) 20 else 25
                                imageSize = height - ((32+widthAdjustment) * density).toInt()
                            } else {
                                // historySm divides the usable height by a vendor factor, and a
                                // smaller factor gives a larger image when only a name is shown.
                                // For example, (300 − 48) / 1.7 gives 148 px.
                                var widthAdjustment = if (isXiaomi) 2.0 else 1.7
                                if (!hasDescription && !hasArtist && item.name.isNotEmpty()) {
                                    widthAdjustment = if (isXiaomi) 1.6 else 1.5
                                }
                                imageSize = ((height - (24 * density)) / widthAdjustment).toInt()
                            }

                            // A non-positive imageSize makes createScaledBitmap throw, which the
                            // catch turns into an empty image slot.
                            val imageBitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, false)
                            val imageWithRoundedCorners = getRoundedCornerBitmap(imageBitmap, if (isPlayer) 16 else 32)
                            // Artist items are cut to a circle from the scaled image; the
                            // rounded-corner copy is used only for other items.
                            val finalImageBitmap = if (item.isArtist) getCircularBitmap(imageBitmap) else imageWithRoundedCorners

                            imageView = RemoteViews(context.packageName, R.layout.lyra_widget_history_top_item)

                            // The background colour is taken from the final shaped image,
                            // transparent corners included.
                            val colors = mapColors(finalImageBitmap)
                            val dominantColor = Color.parseColor(colors.getString("dominantColor"))

                            // A widget-sized bitmap filled with the dominant colour, rounded, then
                            // shaded becomes the widget background.
                            val colorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            colorBitmap.eraseColor(dominantColor)

                            val colorWithRoundedCorners = getRoundedCornerBitmap(colorBitmap, 30)

                            // The shading boundary sits below the image by twice this many dp: 8
                            // for the player except on the first vendor, otherwise 12 unless on
                            // the second vendor, where it is 0.
                            val adjustment: Int = if (isPlayer && !isXiaomi) 8 else if (!isHuawei) 12 else 0
                            val brightness = calculateBrightness(colorWithRoundedCorners)
                            // divide is false for historySm, so its whole background gets one
                            // strength; other types get a stronger band below the image.
                            val lightenedBitmap = lightenDarkenBitmap(colorWithRoundedCorners, !isHistorySm, (imageSize+(2 * adjustment * density)).toInt(), brightness)

                            remoteViews.setImageViewBitmap(R.id.background, lightenedBitmap)

                            imageView.setImageViewBitmap(R.id.item, finalImageBitmap)

                            // The player opens the player screen only while a player is active,
                            // otherwise the app root. History widgets open the item's own
                            // deeplink.
                            val deeplink = if (isPlayer) (if (WidgetUtils.isPlayerActive(context)) "lyramusic://app/openPlayer" else "lyramusic://app") else item.deeplink
                            val openIntent = Intent(Intent.ACTION_VIEW, deeplink.toUri())
                            openIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            val openIntentPendingIntent = PendingIntent.getActivity(
                                context,
                                20,
                                openIntent,
                                PendingIntent.FLAG_IMMUTABLE
                            )

                            imageView.setOnClickPendingIntent(R.id.item, openIntentPendingIntent)
                            // historySm makes the whole widget tappable; other types attach the
                            // tap to the top area only.
                            remoteViews.setOnClickPendingIntent(if (isHistorySm) R.id.full_layout else R.id.top_layout, openIntentPendingIntent)
                            imageView
                        } catch (_: Exception) {
                            // On failure no image view is returned, and because the slot is
                            // cleared below it stays empty while the rest of the widget still
                            // updates.
                            null
                        } finally {
                            latch.countDown()
                        }
                    })

                    try {
                        // Blocks the calling thread until the worker finishes. This also makes the
                        // background bitmap and click intent, set on remoteViews from the worker,
                        // visible here before the views are pushed.
                        latch.await()
                    } catch (_: InterruptedException) {
                    }

                    // Cleared first, so a rebuild does not stack a new image on top of the old
                    // one.
                    remoteViews.removeAllViews(R.id.top_image_layout)

                    try {
                        val remoteViewsItem = future.get()
                        remoteViewsItem?.let {
                            remoteViews.addView(R.id.top_image_layout, it)
                        }
                    } catch (_: java.lang.Exception) {
                    }

                    executor.shutdown()

                    // RemoteViews are applied as a whole, so text, buttons, background and image
                    // all arrive in one update.
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                } else {
                    // historyMd uses 5 slots (top plus one row of 4), historyLg uses 9 (top plus
                    // two rows of 4), and each slot gets its own thread.
                    val itemCount = if (isHistoryMd) 5 else 9

                    // The latch counts one per task, so await returns only after every slot's task
                    // has finished, whether it succeeded or failed.
                    val executor = Executors.newFixedThreadPool(itemCount)
                    val latch = CountDownLatch(itemCount)
                    val futures = mutableListOf<Future<RemoteViews?>>()

                    for (index in 0 until itemCount) {
                        val future = executor.submit(Callable {
                            try {
                                var imageView: RemoteViews? = null
                                val density = context.resources.displayMetrics.density
                                // An entries array shorter than itemCount makes this lookup throw,
                                // and the catch leaves that slot empty.
                                val item = entriesArr[index]
                                val bitmap = decodeBitmap(context, item.url) ?: createFallbackBitmap()

                                // Row images split the width, less 12 dp, into four; for example
                                // (800 − 24) / 4 = 194 px at density 2.
                                var imageSize = ((width - (12f * density).toInt()) / 4)
                                val historyLayoutId = if (index == 0) R.layout.lyra_widget_history_top_item else R.layout.lyra_widget_history_row_item

                                // The top item takes the height left over by the rows below it
                                if (index == 0) {
                                    // For example, historyLg with height 900 px at density 2 gives
                                    // 900 − 2 × 194 − 72 = 440 px for the top image.
                                    imageSize = (if (isXiaomi) height - (12f * density).toInt() else height) - imageSize * (if (isHistoryMd) 1 else 2) - (36 * density).toInt()
                                }

                                val imageBitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, false)
                                // The top image of historyMd gets radius 24; every other slot gets
                                // 26.
                                val imageWithRoundedCorners = getRoundedCornerBitmap(imageBitmap, if (index == 0 && isHistoryMd) 24 else 26)
                                val finalBitmap = if (item.isArtist) getCircularBitmap(imageBitmap) else imageWithRoundedCorners

                                imageView = RemoteViews(context.packageName, historyLayoutId)

                                if (index == 0) {
                                    val colors = mapColors(finalBitmap)
                                    val dominantColor = Color.parseColor(colors.getString("dominantColor"))

                                    val colorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                    colorBitmap.eraseColor(dominantColor)

                                    val colorWithRoundedCorners = getRoundedCornerBitmap(colorBitmap, 30)
                                    val brightness = calculateBrightness(colorWithRoundedCorners)
                                    // The shading boundary is the top image's height plus 24 dp,
                                    // or 30 dp on the first vendor.
                                    val lightenedBitmap = lightenDarkenBitmap(colorWithRoundedCorners, !isHistorySm, (imageSize+((24+(if (isXiaomi) 6 else 0)) * density)).toInt(), brightness)

                                    remoteViews.setImageViewBitmap(R.id.background, lightenedBitmap)
                                }

                                imageView.setImageViewBitmap(R.id.item, finalBitmap)

                                val openIntent = Intent(Intent.ACTION_VIEW, item.deeplink.toUri())
                                openIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                                // Codes 21 to 29, one per slot and distinct from 20, keep each
                                // slot's deeplink intent a separate PendingIntent.
                                val openIntentPendingIntent = PendingIntent.getActivity(
                                    context,
                                    index + 21,
                                    openIntent,
                                    PendingIntent.FLAG_IMMUTABLE
                                )

                                imageView.setOnClickPendingIntent(R.id.item, openIntentPendingIntent)
                                // The top slot's intent is also attached to the top area, so taps
                                // outside the image open the same item.
                                if (index == 0) {
                                    remoteViews.setOnClickPendingIntent(R.id.top_layout, openIntentPendingIntent)
                                }
                                imageView
                            } catch (_: Exception) {
                                null
                            } finally {
                                latch.countDown()
                            }
                        })
                        futures.add(future)
                    }

                    try {
                        latch.await()
                    } catch (_: InterruptedException) {
                    }

                    // All containers are cleared before re-adding. historyMd has no second row,
                    // and its indices never exceed 4.
                    remoteViews.removeAllViews(R.id.top_image_layout)
                    remoteViews.removeAllViews(R.id.history_first_row_layout)
                    if (isHistoryLg) {
                        remoteViews.removeAllViews(R.id.history_second_row_layout)
                    }

                    // Futures are read in submission order, so slot index decides placement: 0
                    // goes on top, 1 to 4 into the first row, 5 to 8 into the second. Failed slots
                    // are skipped.
                    futures.forEachIndexed { index, future ->
                        try {
                            val remoteViewsItem = future.get()
                            remoteViewsItem?.let {
                                if (index == 0) {
                                    remoteViews.addView(R.id.top_image_layout, it)
                                } else if (index < 5) {
                                    remoteViews.addView(R.id.history_first_row_layout, it)
                                } else {
                                    remoteViews.addView(R.id.history_second_row_layout, it)
                                }
                            }
                        } catch (_: Exception) {
                        }
                    }

                    executor.shutdown()

                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                }
            } else {
                // Non-premium users see a locked layout with upsell text, and every tap opens the
                // premium deeplink.
                val remoteViewsId = when {
                    isHistorySm -> R.layout.lyra_widget_history_locked_sm
                    isHistoryMd -> R.layout.lyra_widget_history_locked_md
                    isHistoryLg -> R.layout.lyra_widget_history_locked_lg
                    else -> R.layout.lyra_widget_player_locked
                }

                val remoteViews = RemoteViews(context.packageName, remoteViewsId)
                remoteViews.setImageViewResource(R.id.logo, R.mipmap.ic_logo_white_foreground)

                // Only the first two premium strings are placed on the locked layout.
                remoteViews.setTextViewText(R.id.unlock_title, texts.widgetPremium1)
                remoteViews.setTextViewText(R.id.unlock_description, texts.widgetPremium2)

                val openIntent = Intent(Intent.ACTION_VIEW, "lyramusic://app/pro".toUri())
                openIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                val openIntentPendingIntent = PendingIntent.getActivity(
                    context,
                    20,
                    openIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
                remoteViews.setOnClickPendingIntent(R.id.full_layout, openIntentPendingIntent)

                // One worker builds the background and returns the premium icon; the background is
                // set on remoteViews from inside the task.
                val executor = Executors.newFixedThreadPool(1)
                val latch = CountDownLatch(1)

                val future = executor.submit(Callable {
                    try {
                        val density = context.resources.displayMetrics.density

                        // The background comes from a bundled drawable rather than item images.
                        val originalBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.unlock_background)
                        val origWidth = originalBitmap.width
                        val origHeight = originalBitmap.height

                        val scaleX = width.toFloat() / origWidth.toFloat()
                        val scaleY = height.toFloat() / origHeight.toFloat()

                        // Scale to cover the widget, then crop the centre
                        val scale = maxOf(scaleX, scaleY)

                        // Cover scaling: a 1000×500 source for a 600×600 widget uses scale
                        // max(0.6, 1.2) = 1.2, giving 1200×600.
                        val scaledWidth = (origWidth * scale).toInt()
                        val scaledHeight = (origHeight * scale).toInt()

                        val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true)

                        // Offsets centre the crop and are clamped to stay inside the scaled
                        // bitmap; in the example xOffset is 300 and yOffset 0.
                        val xOffset = ((scaledWidth - width) / 2).coerceIn(0, (scaledWidth - 1).coerceAtLeast(0))
                        val yOffset = ((scaledHeight - height) / 2).coerceIn(0, (scaledHeight - 1).coerceAtLeast(0))

                        // The crop is limited to what remains past the offset, so createBitmap
                        // stays within the scaled image's bounds; the example yields 600×600.
                        val croppedWidth = width.coerceAtMost(scaledWidth - xOffset)
                        val croppedHeight = height.coerceAtMost(scaledHeight - yOffset)

                        val croppedBitmap = Bitmap.createBitmap(scaledBitmap, xOffset, yOffset, croppedWidth, croppedHeight)

                        val colorWithRoundedCorners = getRoundedCornerBitmap(croppedBitmap, 30)

                        remoteViews.setImageViewBitmap(R.id.background, colorWithRoundedCorners)

                        val iconBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.premium)
                        // Mixing Double and Int branches types the result as Number. toInt
                        // truncates, so historyLg at height 700 gives a 200 px square icon.
                        val newWidth: Number = when {
                            isHistoryLg -> if (isXiaomi) (height - (12 * density).toInt()) / 3.5 else height / 3.5
                            isHistoryMd -> if (isXiaomi) (height - (12 * density).toInt()) / 2.5 else height / 2.5
                            isHistorySm -> if (isXiaomi) (height - (12 * density).toInt()) / 3 else height / 3
                            else -> height / 2
                        }

                        // The icon is square and its side comes from the widget height alone.
                        Bitmap.createScaledBitmap(iconBitmap, newWidth.toInt(), newWidth.toInt(), false)
                    } catch (_: Exception) {
                        null
                    } finally {
                        latch.countDown()
                    }
                })

                try {
                    latch.await()
                } catch (_: InterruptedException) {
                }

                try {
                    // A failed task yields null, and the premium image view then keeps the
                    // layout's own content.
                    val remoteViewsItem = future.get()
                    remoteViewsItem?.let {
                        remoteViews.setImageViewBitmap(R.id.premium, it)
                    }
                } catch (_: Exception) {
                }

                executor.shutdown()

                // The locked layout is pushed even when the background or icon step failed.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
            }

        } catch (_: Exception) {
        }
    }

    /**
     * Registers the button receiver when the first instance of this provider is added.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        ensureReceiverRegistered(context.applicationContext)
    }

    /**
     * Registration is not undone here, so the receiver stays registered for the life of the
     * process.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
    }

    /**
     * Delegates to AppWidgetProvider, which dispatches system widget broadcasts to onUpdate,
     * onEnabled and the other callbacks.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
    }

    /**
     * Stored once per class rather than per instance, so every provider created from this class
     * shares one registration in the process.
     */
    companion object {
        private val receiverLock = Any()
        /**
         * Volatile so the unlocked first check in ensureReceiverRegistered sees a write made by
         * another thread inside the lock.
         */
        @Volatile
        private var receiverRegistered = false
        @Volatile
        private var sharedReceiver: LyraWidgetBroadcastReceiver? = null
    }

}
