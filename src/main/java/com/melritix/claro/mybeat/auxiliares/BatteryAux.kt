/*
 * Shows a 0–100 battery level: atualizarProgresso sets a ProgressBar and tints its drawable
 * (MULTIPLY) with the colour alterarCor picks for that level, and atualizarTexto shows the value
 * with a percent sign.
 */
package com.melritix.claro.mybeat.auxiliares

import android.graphics.PorterDuff
import android.widget.ProgressBar
import android.widget.TextView

object BatteryAux {

    fun atualizarProgresso(progressBar: ProgressBar, status: Int) {
        progressBar.progress = status
        progressBar.progressDrawable.setColorFilter(
            alterarCor(status), PorterDuff.Mode.MULTIPLY
        )
    }

    fun atualizarTexto(textView: TextView, valor: String) {
        textView.text = "$valor%"
    }

    fun alterarCor(status: Int): Int {
        // A level of 30 falls in the 26–50 band; any value outside 0–100 gives 0.
        return when (status) {
            in 51..100 -> {
                0xFF00FF00.toInt()
            }
            in 26..50 -> {
                0xFFFFFF00.toInt()
            }
            in 0..25 -> {
                0xFFFF0000.toInt()
            }
            else -> {
                0
            }
        }
    }
}
