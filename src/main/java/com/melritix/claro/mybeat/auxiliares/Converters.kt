/*
 * Stateless conversions: Date to epoch-millisecond timestamps and back with null passed through,
 * ZonaInfo lists to and from JSON through Gson, dp to pixels by screen density, and a View drawn
 * into a bitmap.
 */
package com.melritix.claro.mybeat.auxiliares

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.melritix.claro.mybeat.model.room.ZonaInfo
import com.google.gson.Gson
import java.util.Date
import kotlin.math.roundToInt

object Converters {

    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    fun zonasListToJson(zonas: MutableList<ZonaInfo>): String = Gson().toJson(zonas)

    fun jsonZonasToList(jsonZonas: String): MutableList<ZonaInfo> {
        val objects = Gson().fromJson(jsonZonas, Array<ZonaInfo>::class.java)
        return objects.toMutableList()
    }

    /**
     * função para converter dpi em pixel de acordo com a tela do aparelho usado
     */
    fun dpToPx(dp: Int, context: Context?): Int {
        val density : Float? = context?.resources?.displayMetrics?.density
        // Context must not be null, or the !! throws; e.g. 16 dp at density 2.0 gives 32 px.
        return (dp.toFloat() * density!!).roundToInt()
    }

    fun viewToBitmap(view: View): Bitmap {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val bgDrawable = view.background
        // The background, or plain white when there is none, is painted first so the view's own
        // drawing lands on top.
        if (bgDrawable != null) bgDrawable.draw(canvas)
        else canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }
}
