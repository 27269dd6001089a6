// Stand-in for the DotLoader view of the com.bhargavms.dotloader library, which no registry
// serves: a View that shows a row of three dots, the only part of it the app uses.
package com.bhargavms.dotloader

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class DotLoader(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(height / 2f, width / 8f)
        for (i in 1..3) {
            canvas.drawCircle(width * i / 4f, height / 2f, radius, paint)
        }
    }
}
