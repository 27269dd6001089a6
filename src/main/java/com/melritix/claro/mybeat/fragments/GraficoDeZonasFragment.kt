/*
 * Draws six colored bars keyed "0" to "5", in two modes chosen by the host activity. In live mode,
 * a caller invokes atualizarGrafico once per tick. Each tick adds 2000 ms to that key's
 * current-streak time and to its running total, and grows the bar from the streak. In summary
 * mode, popularGrafico sizes every bar against the largest total and labels it with its share of
 * the sum. The companion map tempoTotalBarras carries totals between fragment instances: the
 * fragment hosted in TreinoActivity zeroes and fills it, and the one in ResultadoActivity reads
 * it.
 */
package com.melritix.claro.mybeat.fragments

import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.activities.ResultadoActivity
import com.melritix.claro.mybeat.activities.TreinoActivity
import com.melritix.claro.mybeat.auxiliares.Converters
import com.melritix.claro.mybeat.model.room.ZonaInfo

/**
 * Bars and legends are lateinit and bound in onCreateView, so atualizarGrafico or the public
 * popularGrafico must not run before the view exists.
 */
class GraficoDeZonasFragment : Fragment() {
    private lateinit var barraAmarela: LinearLayout
    private lateinit var barraVerde: LinearLayout
    private lateinit var barraLaranja: LinearLayout
    private lateinit var barraCinza: LinearLayout
    private lateinit var barraAzul: LinearLayout
    private lateinit var barraVermelha: LinearLayout

    private lateinit var txtHeightVerde: TextView
    private lateinit var txtHeightAmarela: TextView
    private lateinit var txtHeightLaranja: TextView
    private lateinit var txtHeightCinza: TextView
    private lateinit var txtHeightAzul: TextView
    private lateinit var txtHeightVermelha: TextView

    /**
     * A key not updated for at least this many milliseconds restarts its streak on the next
     * update.
     */
    private val LIMITE_PERMANENCIA: Long = 5000
    /**
     * 180000 ms converts to 180, which is the largest corrected height incrementarBarra still
     * applies.
     */
    private val TEMPO_MAX: Long = 180000
    /**
     * Milliseconds credited to a key on every atualizarGrafico call, whatever real time passed.
     */
    private val TEMPO_ITERACAO: Long = 2000

    /**
     * Per key, the elapsedRealtime of its last update; 0 means the key has not been updated since
     * populaTempos.
     */
    private var ultimaAtualizacaoBarras = mutableMapOf<String, Long>()

    /**
     * Per key, the streak time in milliseconds that drives live bar height; verificaReset zeroes
     * it.
     */
    private var tempoAtualBarras = mutableMapOf<String, Long>()

    companion object {
        // Companion storage lives as long as the class, not the fragment, so totals built during
        // training are still there when a later instance draws the summary.
        var tempoTotalBarras = mutableMapOf<String, Long>()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_grafico_de_zonas, container, false)

        initViews(view)

        // Must run before any atualizarGrafico call, because the update path uses !! on the map
        // entries it creates.
        populaTempos()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the summary host draws automatically, from the shared totals; the training host
        // starts with empty bars.
        if (activity is ResultadoActivity) {
            popularGrafico()
        }
    }

    private fun initViews(view: View) {
        barraCinza = view.findViewById(R.id.barraCinza)
        barraAzul = view.findViewById(R.id.barraAzul)
        barraVerde = view.findViewById(R.id.barraVerde)
        barraAmarela = view.findViewById(R.id.barraAmarela)
        barraLaranja = view.findViewById(R.id.barraLaranja)
        barraVermelha = view.findViewById(R.id.barraVermelha)

        txtHeightCinza = view.findViewById(R.id.txtHeightCinza)
        txtHeightAzul = view.findViewById(R.id.txtHeightAzul)
        txtHeightVerde = view.findViewById(R.id.txtHeightVerde)
        txtHeightAmarela = view.findViewById(R.id.txtHeightAmarela)
        txtHeightLaranja = view.findViewById(R.id.txtHeightLaranja)
        txtHeightVermelha = view.findViewById(R.id.txtHeightVermelha)
    }

    /**
     * Keys other than "0" to "7" throw on the !! in addTempoMaxBarra. Keys "6" and "7" are counted
     * and timestamped but draw nothing.
     */
    fun atualizarGrafico(indiceCor: String) {
        // The credit is added before the reset check. If the key then resets, this tick is lost
        // from the streak but kept in the total. Example: streak 10000 and a gap of 6000 ms gives
        // 12000, then 0, so the legend shows 0".
        addTempoMaxBarra(indiceCor)

        val tempoDoIncremento = SystemClock.elapsedRealtime()

        when(indiceCor) {
            "0" -> {
                verificaReset(tempoDoIncremento, indiceCor, barraCinza, txtHeightCinza)
                incrementarBarra(tempoAtualBarras[indiceCor]!!, barraCinza)
                incrementarValor(tempoAtualBarras[indiceCor]!!, txtHeightCinza)
            }
            "1" -> {
                verificaReset(tempoDoIncremento, indiceCor, barraAzul, txtHeightAzul)
                incrementarBarra(tempoAtualBarras[indiceCor]!!, barraAzul)
                incrementarValor(tempoAtualBarras[indiceCor]!!, txtHeightAzul)
            }
            "2" -> {
                verificaReset(tempoDoIncremento, indiceCor, barraVerde, txtHeightVerde)
                incrementarBarra(tempoAtualBarras[indiceCor]!!, barraVerde)
                incrementarValor(tempoAtualBarras[indiceCor]!!, txtHeightVerde)
            }
            "3" -> {
                verificaReset(tempoDoIncremento, indiceCor, barraAmarela, txtHeightAmarela)
                incrementarBarra(tempoAtualBarras[indiceCor]!!, barraAmarela)
                incrementarValor(tempoAtualBarras[indiceCor]!!, txtHeightAmarela)
            }
            "4" -> {
                verificaReset(tempoDoIncremento, indiceCor, barraLaranja, txtHeightLaranja)
                incrementarBarra(tempoAtualBarras[indiceCor]!!, barraLaranja)
                incrementarValor(tempoAtualBarras[indiceCor]!!, txtHeightLaranja)
            }
            "5" -> {
                verificaReset(tempoDoIncremento, indiceCor, barraVermelha, txtHeightVermelha)
                incrementarBarra(tempoAtualBarras[indiceCor]!!, barraVermelha)
                incrementarValor(tempoAtualBarras[indiceCor]!!, txtHeightVermelha)
            }
        }
        // A fresh timestamp is stored after drawing, so the next call measures its gap from here.
        setUltimaAtualizacaoBarra(indiceCor, SystemClock.elapsedRealtime())

    }

    /**
     * Height is the streak divided by 1800, then capped at 100 dp. Example: 18000 ms gives 10 dp,
     * and 180000 ms reaches the 100 dp cap. Past 324000 ms the height is no longer updated and
     * stays at the cap.
     */
    private fun incrementarBarra(valorBarra: Long, barra: LinearLayout) {
        val alturaCorrigida = (valorBarra / 1800)

        if (alturaCorrigida <= converteMilliParaSeg(TEMPO_MAX)) {
            barra.layoutParams.height = Converters.dpToPx((alturaCorrigida).toInt(), activity)
            if(barra.layoutParams.height > Converters.dpToPx(100, activity)) {
                barra.layoutParams.height = Converters.dpToPx(100, activity)
            }

            barra.requestLayout()
        }
    }

    /**
     * Shows whole seconds followed by a double-quote mark, e.g. 7999 ms becomes 7". This also
     * re-shows a legend that zerarBarra hid.
     */
    private fun incrementarValor(valorBarra: Long, legenda: TextView) {
        if (legenda.visibility == View.INVISIBLE) {
            legenda.visibility = View.VISIBLE
        }

        legenda.text = (valorBarra / 1000).toString() + "\""
        legenda.requestLayout()
    }

    /**
     * The divisor is the sum of all totals, including keys "6" and "7". The dividend is the
     * largest total, so the longest zone draws at 100 dp. Example: "0" at 30000 and "1" at 10000
     * give 75% at 100 dp and 25% at 33 dp.
     */
    private fun popularGrafico() {
        var valorDivisor = 0L
        var valorDividendo = 0L

        tempoTotalBarras.forEach { (_, value) ->
            valorDivisor += value
        }

        // Finds the maximum total; the labelled continue only skips to the next entry.
        loop@ for (i in tempoTotalBarras.entries) {
            if (valorDividendo < i.value) {
                valorDividendo = i.value
                continue@loop
            }

        }

        // If every total is zero, the division throws and is caught here, leaving the bars as
        // inflated. A throw stops the remaining keys from being drawn.
        try {
            for (i in 0..5) {
                when(i.toString()) {
                    "0" -> {
                        incrementarPercentual((((tempoTotalBarras[i.toString()]!! * 100) / valorDivisor)).toInt(),
                            (tempoTotalBarras[i.toString()]!! * 100) / valorDividendo, barraCinza, txtHeightCinza)
                    }
                    "1" -> {
                        incrementarPercentual((((tempoTotalBarras[i.toString()]!! * 100) / valorDivisor)).toInt(),
                            (tempoTotalBarras[i.toString()]!! * 100) / valorDividendo, barraAzul, txtHeightAzul)
                    }
                    "2" -> {
                        incrementarPercentual((((tempoTotalBarras[i.toString()]!! * 100) / valorDivisor)).toInt(),
                            (tempoTotalBarras[i.toString()]!! * 100) / valorDividendo, barraVerde, txtHeightVerde)
                    }
                    "3" -> {
                        incrementarPercentual((((tempoTotalBarras[i.toString()]!! * 100) / valorDivisor)).toInt(),
                            (tempoTotalBarras[i.toString()]!! * 100) / valorDividendo, barraAmarela, txtHeightAmarela)
                    }
                    "4" -> {
                        incrementarPercentual((((tempoTotalBarras[i.toString()]!! * 100) / valorDivisor)).toInt(),
                            (tempoTotalBarras[i.toString()]!! * 100) / valorDividendo, barraLaranja, txtHeightLaranja)
                    }
                    "5" -> {
                        incrementarPercentual((((tempoTotalBarras[i.toString()]!! * 100) / valorDivisor)).toInt(),
                            (tempoTotalBarras[i.toString()]!! * 100) / valorDividendo, barraVermelha, txtHeightVermelha)
                    }
                }
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Applies the same percentage and height rules to a stored list, using each item's indiceCor
     * and tempoTotalMilli. Items whose index is outside "0" to "5" still count toward the sum and
     * maximum.
     */
    fun popularGrafico(zonas: List<ZonaInfo>) {
        var valorDivisor = 0L
        var valorDividendo = 0L

        // The first destructured component is ignored; only the second, the total in milliseconds,
        // is used.
        zonas.forEach { (_, tempoTotalMilli) ->
            valorDivisor += tempoTotalMilli
        }

        zonas.forEach { (_, tempoTotalMilli) ->
            if (valorDividendo < tempoTotalMilli) {
                valorDividendo = tempoTotalMilli
            }
        }

        try {
            // Bars are set in list order, so a repeated indiceCor leaves the bar showing its last
            // item.
            for (i in zonas) {
                when (i.indiceCor) {
                    "0" -> {
                        // Skips drawing when the sum or maximum is zero, instead of throwing a
                        // division error.
                        if (valorDivisor.toInt() != 0 && valorDividendo.toInt() != 0) {
                            incrementarPercentual(
                                (((i.tempoTotalMilli * 100) / valorDivisor)).toInt(),
                                (i.tempoTotalMilli * 100) / valorDividendo,
                                barraCinza,
                                txtHeightCinza
                            )
                        }
                    }
                    "1" -> {
                        if (valorDivisor.toInt() != 0 && valorDividendo.toInt() != 0) {
                            incrementarPercentual(
                                (((i.tempoTotalMilli * 100) / valorDivisor)).toInt(),
                                (i.tempoTotalMilli * 100) / valorDividendo,
                                barraAzul,
                                txtHeightAzul
                            )
                        }
                    }
                    "2" -> {
                        if (valorDivisor.toInt() != 0 && valorDividendo.toInt() != 0) {
                            incrementarPercentual(
                                (((i.tempoTotalMilli * 100) / valorDivisor)).toInt(),
                                (i.tempoTotalMilli * 100) / valorDividendo,
                                barraVerde,
                                txtHeightVerde
                            )
                        }
                    }
                    "3" -> {
                        if (valorDivisor.toInt() != 0 && valorDividendo.toInt() != 0) {
                            incrementarPercentual(
                                (((i.tempoTotalMilli * 100) / valorDivisor)).toInt(),
                                (i.tempoTotalMilli * 100) / valorDividendo,
                                barraAmarela,
                                txtHeightAmarela
                            )
                        }
                    }
                    "4" -> {
                        if (valorDivisor.toInt() != 0 && valorDividendo.toInt() != 0) {
                            incrementarPercentual(
                                (((i.tempoTotalMilli * 100) / valorDivisor)).toInt(),
                                (i.tempoTotalMilli * 100) / valorDividendo,
                                barraLaranja,
                                txtHeightLaranja
                            )
                        }
                    }
                    "5" -> {
                        if (valorDivisor.toInt() != 0 && valorDividendo.toInt() != 0) {
                            incrementarPercentual(
                                (((i.tempoTotalMilli * 100) / valorDivisor)).toInt(),
                                (i.tempoTotalMilli * 100) / valorDividendo,
                                barraVermelha,
                                txtHeightVermelha
                            )
                        }
                    }
                }
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Sets the label to the percentage and the bar height to valorBarra in dp, converted by
     * Converters.dpToPx. A zero percentage keeps the legend's current visibility and text size.
     */
    fun incrementarPercentual(percentualBarra: Int, valorBarra: Long, barra: LinearLayout, legenda: TextView) {
        legenda.text = percentualBarra.toString() + "%"
        if (percentualBarra > 0) {
            legenda.textSize = 12F
            legenda.visibility = View.VISIBLE
        }
        barra.layoutParams.height = Converters.dpToPx(valorBarra.toInt(), activity)
        barra.requestLayout()
        legenda.requestLayout()
    }

    /**
     * Returns at once for a key that has never been updated. Otherwise it clears the bar and
     * streak when the gap since the last update is at least LIMITE_PERMANENCIA, e.g. 6000 ms after
     * the previous tick.
     */
    private fun verificaReset(tempoDoIncremento: Long, indiceCor: String, barra: LinearLayout, legenda: TextView) {
        if (ultimaAtualizacaoBarras[indiceCor]!!.toInt() == 0) {
            return
        }
        else if ((tempoDoIncremento - ultimaAtualizacaoBarras[indiceCor]!!) >= LIMITE_PERMANENCIA) {
            zerarBarra(barra, legenda)
            zerarTempoMaxBarra(indiceCor)
        }
    }

    /**
     * Collapses the bar to height 0 and hides the legend after resetting its text to the initial
     * string resource.
     */
    private fun zerarBarra(barra: LinearLayout, legenda: TextView) {
        barra.layoutParams.height = 0
        barra.requestLayout()
        legenda.text = getString(R.string.valor_barra_inicial)
        legenda.visibility = View.INVISIBLE
        legenda.requestLayout()
    }

    private fun setUltimaAtualizacaoBarra(indiceCor: String, horario: Long) {
            ultimaAtualizacaoBarras[indiceCor] = horario
    }

    /**
     * Creates entries for keys "0" to "7", two more than the bars drawn. Shared totals are zeroed
     * only under TreinoActivity, so a summary instance keeps the previous training's totals.
     */
    private fun populaTempos() {
        for (i in 0..7) {
            tempoAtualBarras[i.toString()] = 0L
            ultimaAtualizacaoBarras[i.toString()] = 0L
        }

        if (activity is TreinoActivity) {
            for (i in 0..7) {
                tempoTotalBarras[i.toString()] = 0L
            }
        }
    }

    private fun addTempoMaxBarra(indiceCor: String) {
        // A missing key makes !! throw, so populaTempos must have run first.
        tempoAtualBarras[indiceCor] = tempoAtualBarras[indiceCor]!! + TEMPO_ITERACAO
        tempoTotalBarras[indiceCor] = tempoTotalBarras[indiceCor]!! + TEMPO_ITERACAO
    }

    /**
     * Only the streak is cleared; the shared total keeps accumulating across resets.
     */
    private fun zerarTempoMaxBarra(indiceCor: String) {
        tempoAtualBarras[indiceCor] = 0L
    }

    /**
     * Integer division truncates, e.g. 180000 becomes 180 and 1999 becomes 1.
     */
    private fun converteMilliParaSeg(valor: Long): Int {
        return valor.toInt() / 1000
    }
}
