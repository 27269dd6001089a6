/*
 * Exercises the workout flow: the countdown after play, the live screen fed by band
 * advertisements, pause, resume and stop, the button stopwatch, and the paths taken when Bluetooth
 * is off. Tests store a chosen band and a user in Preferencias, open TreinoActivity and move time
 * with Telas.esperar. They read texts through Telas.texto, the zone chart's shared
 * tempoTotalBarras, the shadow scanner, and the extras of the intent that opens ResultadoActivity.
 */
package com.melritix.claro.mybeat.activities

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import band.Band
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.Telas
import com.melritix.claro.mybeat.Telas.texto
import com.melritix.claro.mybeat.TesteApp
import com.melritix.claro.mybeat.fragments.GraficoDeZonasFragment
import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.utils.Preferencias
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TreinoActivityTest : TesteApp() {

    @Test
    fun playContaQuatroSegundosEAbreTreino() {
        // Play on the main screen opens TransicaoActivity, whose countdown starts at "3".
        val principal = Telas.registrar(Band(id = 7, group = 1, battery = 80))
        principal.findViewById<View>(R.id.btnPlay).performClick()
        val transicao = Telas.proxima(principal)
        assertEquals("3", texto(transicao, R.id.countDown))
        // Waiting 3900 ms and then 100 ms more pins the switch to TreinoActivity at exactly 4 s,
        // with the transition screen finishing.
        Telas.esperar(Duration.ofMillis(3900))
        assertNull(shadowOf(transicao).peekNextStartedActivity())
        Telas.esperar(Duration.ofMillis(100))
        assertEquals(TreinoActivity::class.java.name, shadowOf(transicao).nextStartedActivity.component!!.className)
        assertTrue(transicao.isFinishing)

        val cancelada = Telas.abrir(Intent(principal, TransicaoActivity::class.java))
        // Pressing back during the countdown means nothing opens even after 5 s, so the pending
        // switch is dropped.
        cancelada.onBackPressed()
        Telas.esperar(Duration.ofSeconds(5))
        assertNull(shadowOf(cancelada).nextStartedActivity)
    }

    @Test
    fun leituraDaBandaMostraFrequenciaZonaECaloriasEPararAbreResultado() {
        val band = Band(id = 7, group = 1, battery = 80)
        Telas.escolherBanda(band)
        Preferencias().setUsuario(Telas.app, Usuario("Rui", "30", "70", "Mas"))
        val treino = Telas.abrir(Intent(Telas.app, TreinoActivity::class.java))
        // The minute that passes here is the training time the calorie figure is worked from.
        Telas.esperar(Duration.ofMinutes(1))

        band.advertise(colour = 1, bpm = 100, percent = 55)
        band.advertise(colour = 1, bpm = 140, percent = 75)
        // The third reading carries id 9, not the chosen band's 7, and is ignored: the screen
        // keeps 140 and 75%, and the later averages 120 = (100 + 140) / 2 and 65 = (55 + 75) / 2
        // count only the first two readings.
        band.advertise(colour = 5, bpm = 190, percent = 99, id = 9)
        // The id is shown padded to two digits, 7 as "07".
        assertEquals("07", texto(treino, R.id.tvId))
        assertEquals("Rui", texto(treino, R.id.tvNome))
        assertEquals("140", texto(treino, R.id.tvFreqCardiaca))
        assertEquals("75%", texto(treino, R.id.tvPercentual))
        // Mas, 70 kg, 30 years, average 120 bpm over one minute: 9.67 kcal.
        assertEquals("9", texto(treino, R.id.tvKcal))
        // Colour 1 from the band selects the blue zone background.
        assertEquals(ContextCompat.getColor(treino, R.color.zonaFundoAzul),
            (treino.findViewById<View>(R.id.layoutDetalhes).background as ColorDrawable).color)

        // The chart's Timer runs every 2 s of real time.
        val limite = System.currentTimeMillis() + 5000
        // Waits at most 5 s of real time, in 100 ms sleeps, for zone "1" to reach 2000 ms; each
        // pass also lets the screen process what is due.
        while (GraficoDeZonasFragment.tempoTotalBarras["1"]!! < 2000 && System.currentTimeMillis() < limite) {
            Thread.sleep(100)
            Telas.esperar(Duration.ZERO)
        }
        assertTrue(GraficoDeZonasFragment.tempoTotalBarras["1"]!! >= 2000)
        assertEquals(View.VISIBLE, treino.findViewById<View>(R.id.txtHeightAzul).visibility)
        // The blue legend must read a positive whole number with no leading zero.
        assertTrue(texto(treino, R.id.txtHeightAzul).matches(Regex("""[1-9]\d*"""")))

        val scanner = Telas.adaptador.bluetoothLeScanner
        // Pause stops every scan and shows the resume/stop controls.
        treino.findViewById<ImageView>(R.id.btnPausar).performClick()
        assertTrue(shadowOf(scanner).activeScans.isEmpty())
        assertEquals(View.VISIBLE, treino.findViewById<View>(R.id.layoutRetomarParar).visibility)
        val base = treino.findViewById<Chronometer>(R.id.tempoDeTreino).base
        Telas.esperar(Duration.ofSeconds(30))
        treino.findViewById<ImageView>(R.id.btnRetomar).performClick()
        // After 30 s paused, resume moves the chronometer base 30 000 ms later (within 100 ms), so
        // paused time is not counted, and exactly one scan runs again.
        assertEquals(base + 30_000.0, treino.findViewById<Chronometer>(R.id.tempoDeTreino).base.toDouble(), 100.0)
        assertEquals(1, shadowOf(scanner).activeScans.size)
        treino.findViewById<ImageView>(R.id.btnPausar).performClick()

        // Stop is pressed while paused, and Telas.confirmar accepts the confirmation before
        // ResultadoActivity is checked.
        treino.findViewById<ImageView>(R.id.btnParar).performClick()
        Telas.confirmar()
        val resultado = shadowOf(treino).nextStartedActivity
        assertEquals(ResultadoActivity::class.java.name, resultado.component!!.className)
        assertEquals(120, resultado.getIntExtra("mediaFrequencia", 0))
        assertEquals(65, resultado.getIntExtra("mediaPorcent", 0))
        // The extras carry the unrounded 9.67 kcal that tvKcal showed as "9", and "1" as the last
        // colour seen.
        assertEquals(9.67, resultado.getDoubleExtra("caloriasAcumulada", 0.0), 0.01)
        assertEquals("1", resultado.getStringExtra("ultimaCor"))
        assertTrue(treino.isFinishing)
    }

    @Test
    fun cronometroDoBotaoComecaEParaDoZero() {
        Telas.escolherBanda(Band(id = 7, group = 1, battery = 80))
        Preferencias().setUsuario(Telas.app, Usuario("Rui", "30", "70", "Mas"))
        val treino = Telas.abrir(Intent(Telas.app, TreinoActivity::class.java))
        val botao = treino.findViewById<ImageView>(R.id.btnEstadosCronometro)
        val cronometro = treino.findViewById<Chronometer>(R.id.tvDuracao)
        // Ten seconds pass first, so a base equal to the current clock shows the stopwatch starts
        // from zero rather than from when the screen opened.
        Telas.esperar(Duration.ofSeconds(10))
        botao.performClick()
        assertEquals(SystemClock.elapsedRealtime().toDouble(), cronometro.base.toDouble(), 100.0)
        // The first click starts the stopwatch with the stop icon; the second shows the play icon
        // and sets the base back to now.
        assertEquals(R.drawable.ic_stop_white_24dp, shadowOf(botao.drawable).createdFromResId)
        botao.performClick()
        assertEquals(android.R.drawable.ic_media_play, shadowOf(botao.drawable).createdFromResId)
        assertEquals(SystemClock.elapsedRealtime().toDouble(), cronometro.base.toDouble(), 100.0)
    }

    @Test
    fun bluetoothDesligadoMostraErroQueFechaEPedeParaLigarAntesDeLer() {
        val band = Band(id = 7, group = 1, battery = 80)
        Telas.escolherBanda(band)
        Preferencias().setUsuario(Telas.app, Usuario("Rui", "30", "70", "Mas"))
        val adaptador = shadowOf(Telas.adaptador)
        // With the adapter off and BLE scanning unavailable, the first instance shows an error
        // AlertDialog whose positive button, once confirmed, closes it.
        adaptador.setEnabled(false)
        adaptador.setBleScanAlwaysAvailable(false)
        val intent = Intent(Telas.app, TreinoActivity::class.java)
        val semScanner = Robolectric.buildActivity(TreinoActivity::class.java, intent).setup()
        val erro = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(View.VISIBLE, erro.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        Telas.confirmar()
        assertFalse(erro.isShowing)
        // Pause is pressed on the instance that never started a scan before it is torn down.
        semScanner.get().findViewById<ImageView>(R.id.btnPausar).performClick()
        semScanner.pause().stop().destroy()

        val controle = Robolectric.buildActivity(TreinoActivity::class.java, intent).setup()
        val treino = controle.get()
        // A second instance asks for ACTION_REQUEST_ENABLE through startActivityForResult.
        val pedido = shadowOf(treino).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedido.intent.action)
        // The adapter is turned on before RESULT_OK is delivered, so the screen finds Bluetooth on
        // when it reacts; the following 100 bpm reading then reaches tvFreqCardiaca.
        adaptador.setEnabled(true)
        shadowOf(treino).receiveResult(pedido.intent, Activity.RESULT_OK, null)
        band.advertise(colour = 1, bpm = 100, percent = 55)
        assertEquals("100", texto(treino, R.id.tvFreqCardiaca))
        // Its chart Timer would go on into the next tests.
        controle.pause().stop().destroy()
    }
}
