/*
 * Draws live readings from a DeviceMb onto Android views: the heart rate text, the percent with a
 * % sign, whole calories, and a pair of zone background colors. update is the entry point and
 * calls the four helpers in turn. updateColor is also public, so callers can change only the
 * colors. The object keeps no state, and because it sets view properties its methods belong on the
 * UI thread.
 */
package com.melritix.claro.mybeat.auxiliares

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.model.DeviceMb

object ViewAux {

    /**
     * Calories come in as a separate argument, while heart rate, percent and color code are all
     * read from myBeat.
     */
    fun update(freqCardiaca: TextView, percentTextView: TextView, caloriasTextView: TextView, calorias: Double, layoutFundoZona: View, layoutFundoZonaTop: View, myBeat: DeviceMb, context: Context) {
        updateFrequencia(freqCardiaca, myBeat.frequenciaCardiaca)
        updatePercent(percentTextView, myBeat.percent)
        updateColor(layoutFundoZona, layoutFundoZonaTop, context, myBeat.cor)
        updateCalorias(caloriasTextView, calorias)
    }

    private fun updateCalorias(caloriasText: TextView, caloriasValue: Double) {
        // toInt cuts off toward zero, so 152.9 shows as "152" and -0.5 as "0".
        caloriasText.text = caloriasValue.toInt().toString()
    }

    private fun updateFrequencia(freqCardiacaText: TextView, freqCardiacaValue: String) {
        freqCardiacaText.text = freqCardiacaValue
    }

    private fun updatePercent(percentTextView: TextView, percentValue: String?) {
        // Kotlin string concatenation prints a null value as "null", so null gives "null%", and
        // "72" gives "72%".
        percentTextView.text = percentValue + "%"
    }

    fun updateColor(view: View, viewTop: View, context: Context, indiceCor: String) {
        // The codes "0" to "5" and "7" each pick a light color for view and a darker one for
        // viewTop. Any other string, "6" included, leaves both backgrounds as they were.
        when (indiceCor) {
            "0" -> {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoCinza))
                // After setBackgroundColor the view's background is a color drawable, so
                // background is not null here, and the tint uses the same color.
                view.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoCinza))
                viewTop.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoCinzaEscuro))
                viewTop.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoCinzaEscuro))
            }
            "1" -> {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoAzul))
                view.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoAzul))
                viewTop.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoAzulEscuro))
                viewTop.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoAzulEscuro))
            }
            "2" -> {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoVerde))
                view.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoVerde))
                viewTop.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoVerdeEscuro))
                viewTop.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoVerdeEscuro))
            }
            "3" -> {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoAmarelo))
                view.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoAmarelo))
                viewTop.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoAmareloEscuro))
                viewTop.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoAmareloEscuro))
            }
            "4" -> {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoLaranja))
                view.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoLaranja))
                viewTop.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoLaranjaEscuro))
                viewTop.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoLaranjaEscuro))
            }
            "5" -> {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoVermelho))
                view.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoVermelho))
                viewTop.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoVermelhoEscuro))
                viewTop.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoVermelhoEscuro))
            }
            "7" -> {
                // Code "7" pairs its main color with the same dark gray top color that code "0"
                // uses.
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoPreto))
                view.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoPreto))
                viewTop.setBackgroundColor(ContextCompat.getColor(context, R.color.zonaFundoCinzaEscuro))
                viewTop.background.setTint(ContextCompat.getColor(context, R.color.zonaFundoCinzaEscuro))
            }
        }
    }
}
