/*
 * Tests the zone chart fragment inside a running TreinoActivity. atualizarGrafico is driven as
 * live readings would drive it, and popularGrafico as a saved training would. Results are read
 * through the legend texts, the bar heights and the static tempoTotalBarras.
 */
package com.melritix.claro.mybeat.fragments

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import band.Band
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.Telas
import com.melritix.claro.mybeat.TesteApp
import com.melritix.claro.mybeat.activities.TreinoActivity
import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.model.room.ZonaInfo
import com.melritix.claro.mybeat.utils.Preferencias
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GraficoDeZonasFragmentTest : TesteApp() {

    /**
     * Stores a chosen band and a user, opens TreinoActivity, and returns its chart fragment
     * together with that fragment's view.
     */
    private fun graficoDoTreino(): Pair<GraficoDeZonasFragment, View> {
        Telas.escolherBanda(Band(id = 7, group = 1, battery = 80))
        Preferencias().setUsuario(Telas.app, Usuario("Rui", "30", "70", "Mas"))
        val treino = Telas.abrir(Intent(Telas.app, TreinoActivity::class.java)) as AppCompatActivity
        val grafico = treino.supportFragmentManager.findFragmentById(R.id.graficoDeZonas) as GraficoDeZonasFragment
        return grafico to grafico.requireView()
    }

    @Test
    fun barraZeraDepoisDe5sSemAtualizarMasOTotalContinua() {
        val (grafico, tela) = graficoDoTreino()
        val legenda = tela.findViewById<TextView>(R.id.txtHeightVerde)
        grafico.atualizarGrafico("2")
        Telas.esperar(Duration.ofSeconds(2))
        // Each update adds 2 s, so two updates 2 s apart read 4".
        grafico.atualizarGrafico("2")
        assertEquals("4\"", legenda.text.toString())
        Telas.esperar(Duration.ofSeconds(5))
        // After 5 s with no update, the next update resets the bar's legend to 0" while the zone
        // total still gains it: 3 × 2000 = 6000 ms.
        grafico.atualizarGrafico("2")
        assertEquals("0\"", legenda.text.toString())
        assertEquals(6000L, GraficoDeZonasFragment.tempoTotalBarras["2"])
        // Counting resumes from the reset, giving 2".
        grafico.atualizarGrafico("2")
        assertEquals("2\"", legenda.text.toString())
    }

    @Test
    fun graficoSalvoMostraParteDeCadaZonaEAlturaRelativaAMaior() {
        val (grafico, tela) = graficoDoTreino()
        // Each legend is the zone's share of the 100 000 ms total, and each height is relative to
        // the largest zone: 60 000 → 100, 30 000 → 50, 10 000 → 16 (16.7 truncated).
        grafico.popularGrafico(listOf(ZonaInfo("0", 30_000), ZonaInfo("1", 60_000), ZonaInfo("2", 10_000)))
        assertEquals(listOf("30%", "60%", "10%"),
            listOf(R.id.txtHeightCinza, R.id.txtHeightAzul, R.id.txtHeightVerde).map { tela.findViewById<TextView>(it).text.toString() })
        assertEquals(listOf(50, 100, 16),
            listOf(R.id.barraCinza, R.id.barraAzul, R.id.barraVerde).map { tela.findViewById<View>(it).layoutParams.height })
        // A zone with zero time keeps its legend invisible.
        grafico.popularGrafico(listOf(ZonaInfo("3", 0)))
        assertEquals(View.INVISIBLE, tela.findViewById<View>(R.id.txtHeightAmarela).visibility)
    }
}
