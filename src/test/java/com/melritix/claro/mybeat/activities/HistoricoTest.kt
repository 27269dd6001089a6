/*
 * Robolectric tests of the result, history, record and metrics screens. Each test first builds its
 * state: a chosen band and a stored user through usuarioEBanda or Telas.registrar, rows written
 * straight through the DAO, or zone times put into GraficoDeZonasFragment's shared map. It then
 * opens a screen with Telas.abrir and checks texts, colours, saved rows and started intents. Image
 * sharing is checked through compartilhar, which holds the background task on a paused executor.
 * Uploads read the samples stored on a Band, which the tests see emptied afterwards.
 */
package com.melritix.claro.mybeat.activities

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import band.Band
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.Telas
import com.melritix.claro.mybeat.Telas.texto
import com.melritix.claro.mybeat.TesteApp
import com.melritix.claro.mybeat.auxiliares.Converters
import com.melritix.claro.mybeat.fragments.GraficoDeZonasFragment
import com.melritix.claro.mybeat.fragments.HistoricoRecordeFragment
import com.melritix.claro.mybeat.fragments.HistoricoSessoesFragment
import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.model.room.AppDatabase
import com.melritix.claro.mybeat.model.room.TreinoInfo
import com.melritix.claro.mybeat.model.room.ZonaInfo
import com.melritix.claro.mybeat.utils.Preferencias
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HistoricoTest : TesteApp() {

    /**
     * The cast assumes the view's background is a plain ColorDrawable.
     */
    private fun cor(view: View, id: Int) = (view.findViewById<View>(id).background as ColorDrawable).color

    /**
     * Each time becomes a ZonaInfo named by its index. For example, zonas(0, 60_000) gives zone
     * "0" with 0 ms and zone "1" with 60 000 ms, converted to the JSON the app stores.
     */
    private fun zonas(vararg tempos: Long) =
        Converters.zonasListToJson(tempos.mapIndexed { i, t -> ZonaInfo(i.toString(), t) }.toMutableList())

    /**
     * Writes a row as if a session had been saved dias days after the epoch; dias = 3 gives data
     * 259 200 000 ms. The id is null so the table's AUTOINCREMENT assigns it. Band id "7", mean
     * frequency "130" and mean percent "70" are the same in every row.
     */
    private fun salvar(dias: Long, kcal: String, duracao: String, zonas: String) {
        val dao = AppDatabase.getDatabase(Telas.app).infoTreinoDao()
        dao.insert(TreinoInfo(null, dias * 86_400_000L, duracao, "7", "130", "70", kcal, zonas))
    }

    /**
     * Picks band 7 through the scan screen and stores user Rui, so that screens showing the band
     * id and the user name have both.
     */
    private fun usuarioEBanda() {
        Telas.escolherBanda(Band(id = 7, group = 1, battery = 80))
        Preferencias().setUsuario(Telas.app, Usuario("Rui", "30", "70", "Mas"))
    }

    /**
     * requireView throws if the first fragment of that class has no view yet.
     */
    private fun fragmento(historico: AppCompatActivity, classe: Class<*>) =
        historico.supportFragmentManager.fragments.first { classe.isInstance(it) }.requireView()

    /** Shares [tela]'s image: the chooser's SEND intent and the file its content URI names. */
    private fun compartilhar(tela: Activity, botao: View): Pair<Intent, File> {
        // Storage must read as mounted before the tap, because the image goes to the activity's
        // external Pictures directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Holds the AsyncTask's background work, so the test can see the screen between the tap
        // and the saving of the image.
        val executor = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(executor)
        botao.performClick()
        // While the task is held, tvMeuTreino is visible on the screen being captured.
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.tvMeuTreino).visibility)
        // Runs the held work, then idles the main looper so what the task posts back is delivered.
        // After that, the chooser must have been started.
        executor.runAll()
        Telas.esperar(Duration.ZERO)
        val chooser = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the SEND intent in EXTRA_INTENT.
        val envio = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Only the part up to the file name is fixed: the provider authority and its pictures
        // root.
        assertEquals("content://com.raestore.mybeat2.provider/pictures/", uri.toString().substringBeforeLast('/') + "/")
        // The URI's last segment names the file inside the external Pictures directory. A
        // non-empty file there shows the image was written.
        val arquivo = File(tela.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.lastPathSegment!!)
        assertTrue(arquivo.length() > 0)
        return envio to arquivo
    }

    /**
     * Opens ResultadoActivity with the extras of a session that had 60 s in zone "1" and 30 s in
     * zone "2" of the shared zone map.
     */
    private fun resultado(): Activity {
        usuarioEBanda()
        GraficoDeZonasFragment.tempoTotalBarras =
            mutableMapOf("0" to 0L, "1" to 60_000L, "2" to 30_000L, "3" to 0L, "4" to 0L, "5" to 0L, "6" to 0L, "7" to 0L)
        // Both the chronometer base and the stop time are offsets from this one clock reading.
        val parou = SystemClock.elapsedRealtime()
        // As TreinoActivity sends it: 100 s since the base, stopped for the last 10 s.
        return Telas.abrir(Intent(Telas.app, ResultadoActivity::class.java)
            .putExtra("cronometroBase", parou - 90_000)
            .putExtra("tempoTotal", parou + 10_000)
            .putExtra("tempoPausado", 10_000L)
            .putExtra("caloriasAcumulada", 9.67)
            .putExtra("mediaFrequencia", 120)
            .putExtra("mediaPorcent", 65)
            .putExtra("ultimaCor", "2"))
    }

    @Test
    fun resultadoMostraMediasESalvarGuardaOTreinoEAbreHistorico() {
        val resultado = resultado()
        val tela = resultado.window.decorView
        assertEquals("7", texto(tela, R.id.tvId))
        assertEquals("Rui", texto(tela, R.id.tvNome))
        // Calories arrive as 9.67 and show as "9", so the fraction is cut off, not rounded.
        assertEquals("9", texto(tela, R.id.tvKcal))
        assertEquals("120", texto(tela, R.id.tvFreqCardiaca))
        assertEquals("65", texto(tela, R.id.tvPercentual))
        // The last colour extra, "2", gives the details panel the green zone background.
        assertEquals(ContextCompat.getColor(resultado, R.color.zonaFundoVerde), cor(tela, R.id.layoutDetalhes))
        // Zone "1" holds 60 000 of 90 000 ms, 66.7%, shown as "66%". Zone "2" holds 30 000 ms,
        // 33.3%, shown as "33%". Both are cut down to whole percents.
        assertEquals("66%", texto(tela, R.id.txtHeightAzul))
        assertEquals("33%", texto(tela, R.id.txtHeightVerde))

        // Saving asks for confirmation. confirmar taps the dialog's positive button and idles the
        // looper, so the row is written before it is read.
        resultado.findViewById<View>(R.id.btnSalvar).performClick()
        Telas.confirmar()
        val salvo = AppDatabase.getDatabase(resultado).infoTreinoDao().getAll()!!.single()
        // 100 s since the base minus 10 s paused leaves 90 s, stored as "00:01:30".
        assertEquals("00:01:30", salvo.duracao)
        // The band id comes from the chosen band; the averages and the cut-down calories come from
        // the extras.
        assertEquals(listOf("7", "120", "65", "9"), listOf(salvo.idMyBeat, salvo.frequenciaMedia, salvo.percentualMedio, salvo.calorias))
        // The zone map is stored as JSON, and zone "1" keeps its 60 000 ms.
        assertTrue(ZonaInfo("1", 60_000L) in Converters.jsonZonasToList(salvo.zonas))
        assertEquals(HistoricoActivity::class.java.name, shadowOf(resultado).nextStartedActivity.component!!.className)
    }

    @Test
    fun resultadoCompartilhaAImagemPorUriDeConteudo() {
        val resultado = resultado()
        // The result screen's share button sends the image with a fixed text.
        val (envio, _) = compartilhar(resultado, resultado.findViewById(R.id.btnCompartilhar))
        assertEquals("Meu treino com MyBeat", envio.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun sessoesListamDoMaiorIdESelecionarMostraGraficoEDetalhes() {
        usuarioEBanda()
        // Session 1 has 300 000 ms over its zones, 240 000 of them in zone 3. Session 2 is written
        // second and so gets the higher id.
        salvar(dias = 1, kcal = "300", duracao = "00:30:00", zonas = zonas(0, 60_000, 0, 240_000, 0, 0))
        salvar(dias = 2, kcal = "150", duracao = "00:15:00", zonas = zonas(0, 0, 90_000, 0, 0, 0))
        val historico = Telas.abrir(Intent(Telas.app, HistoricoActivity::class.java)) as AppCompatActivity
        val sessoes = fragmento(historico, HistoricoSessoesFragment::class.java)
        // No band connection was made through PrincipalActivity in this test, and the upload
        // button is expected hidden.
        assertEquals(View.GONE, sessoes.findViewById<View>(R.id.btnUpload).visibility)
        val lista = sessoes.findViewById<RecyclerView>(R.id.recyclerViewRecentes)
        // Rows come highest id first, so "TREINO 2" is at position 0 and session 1 at position 1.
        assertEquals(listOf("TREINO 2", "TREINO 1"), (0..1).map { texto(lista.findViewHolderForAdapterPosition(it)!!.itemView, R.id.tvTipo) })
        val linha = lista.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("00:30:00", texto(linha, R.id.tvDuracao))
        // The date cell shows data, 86 400 000 ms for dias = 1, in the default time zone and with
        // seconds.
        assertEquals(SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date(86_400_000L)), texto(linha, R.id.textView14))
        val abas = historico.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Sessões", "Recorde Pessoal"), (0..1).map { abas.getTabAt(it)!!.text.toString() })
        // Every row that salvar writes has mean frequency "130".
        assertEquals("130", texto(linha, R.id.tvFrequencia))

        // Looper time passes before and after the tap, so work posted on the main looper within
        // that time has run before the chart is read.
        Telas.esperar(Duration.ofSeconds(1))
        linha.performClick()
        Telas.esperar(Duration.ofMillis(500))
        assertEquals(View.VISIBLE, sessoes.findViewById<View>(R.id.layoutGrafico).visibility)
        // Session 1 has 240 000 of 300 000 ms in zone 3, 80%, shown on the yellow bar.
        assertEquals("80%", texto(sessoes, R.id.txtHeightAmarela))
        val detalhes = sessoes.findViewById<View>(R.id.btnDetails)
        assertEquals(View.VISIBLE, detalhes.visibility)

        // Details opens MetricasActivity with the selected row's duration and calories as string
        // extras.
        detalhes.performClick()
        val metricas = shadowOf(historico).nextStartedActivity
        assertEquals(MetricasActivity::class.java.name, metricas.component!!.className)
        assertEquals("00:30:00", metricas.getStringExtra("TEMPO"))
        assertEquals("300", metricas.getStringExtra("CALORIAS"))

        Telas.esperar(Duration.ofSeconds(1))
        // A second tap on the same row hides the chart and the details button again.
        linha.performClick()
        assertEquals(View.GONE, sessoes.findViewById<View>(R.id.layoutGrafico).visibility)
        assertEquals(View.GONE, detalhes.visibility)
    }

    @Test
    fun recordeMostraSessoesDataMaisAntigaEOTreinoDeMaisCalorias() {
        usuarioEBanda()
        // The dates, 20, 3 and 9 days after the epoch, are not in insert order. The oldest date
        // therefore has to be found over all rows, not taken from the first one.
        salvar(dias = 20, kcal = "150", duracao = "00:15:00", zonas = zonas(0, 0, 90_000, 0, 0, 0))
        salvar(dias = 3, kcal = "420", duracao = "00:45:00", zonas = zonas(0, 30_000, 0, 0, 0, 120_000))
        salvar(dias = 9, kcal = "90", duracao = "00:09:00", zonas = zonas(0, 1, 0, 0, 0, 0))
        val historico = Telas.abrir(Intent(Telas.app, HistoricoActivity::class.java)) as AppCompatActivity
        Telas.esperar(Duration.ofSeconds(1))
        val recorde = fragmento(historico, HistoricoRecordeFragment::class.java)
        assertEquals("3 Sessões", texto(recorde, R.id.tvSessoes))
        // Day 3 after the epoch, formatted as dd/MM/yyyy.
        assertEquals("04/01/1970", texto(recorde, R.id.tvData))
        assertEquals("00:45:00", texto(recorde, R.id.tvDuracao))
        // The record is the 420 kcal row. Compared as strings, "90" would beat "420", so the
        // expected result requires a numeric comparison.
        assertEquals("420", texto(recorde, R.id.tvKcal))
        assertEquals(View.VISIBLE, recorde.findViewById<View>(R.id.txtTituloGrafico).visibility)
        // The record's zones put 120 000 of 150 000 ms in zone 5, 80%, shown on the red bar.
        assertEquals("80%", texto(recorde, R.id.txtHeightVermelha))
    }

    @Test
    fun metricasMostraOTreinoComACorDaZonaMaisLongaECompartilha() {
        usuarioEBanda()
        // These are the same string extra keys that the history's details button sends.
        val metricas = Telas.abrir(Intent(Telas.app, MetricasActivity::class.java)
            .putExtra("TEMPO", "00:30:00").putExtra("CALORIAS", "300").putExtra("PERCENTUAL_MEDIO", "70")
            .putExtra("FREQUENCIA_MEDIA", "130").putExtra("ZONAS", zonas(0, 60_000, 0, 240_000, 0, 0)))
        val tela = metricas.window.decorView
        assertEquals(listOf("00:30:00", "7", "Rui", "300", "70", "130"),
            listOf(R.id.tempoDeTreino, R.id.tvId, R.id.tvNome, R.id.tvKcal, R.id.tvPercentual, R.id.tvFreqCardiaca).map { texto(tela, it) })
        // Zone 3 holds the most time, 240 000 ms, and the details panel gets the yellow
        // background.
        assertEquals(ContextCompat.getColor(metricas, R.color.zonaFundoAmarelo), cor(tela, R.id.layoutDetalhes))
        Telas.esperar(Duration.ofMillis(500))
        // Zone 1 holds 60 000 of 300 000 ms, 20%, shown on the blue bar once half a second has
        // passed.
        assertEquals("20%", texto(tela, R.id.txtHeightAzul))
        // On this screen btnSalvar shares the image, and it goes through the same chooser checks.
        compartilhar(metricas, metricas.findViewById(R.id.btnSalvar))
    }

    @Test
    fun uploadLeOsTreinosDaBandaESalvaEReabreOHistorico() {
        val band = Band(id = 7, group = 1, battery = 80)
        // The band stores 60 samples at 120 and 30 at 150, 90 in all. Their mean is (7200 + 4500)
        // / 90 = 130.
        band.storedTrainings += List(60) { 120 } + List(30) { 150 }
        // The user registers through the full flow, so the history is opened from
        // PrincipalActivity.
        val principal = Telas.registrar(band, nome = "Rui", idade = "30", peso = "70")
        principal.findViewById<View>(R.id.btnHistorico).performClick()
        // The started intent is kept so the history's result can be delivered back against it.
        val pedido = shadowOf(principal).nextStartedActivity
        val historico = Telas.abrir(pedido) as AppCompatActivity
        val upload = fragmento(historico, HistoricoSessoesFragment::class.java).findViewById<View>(R.id.btnUpload)
        assertEquals(View.VISIBLE, upload.visibility)

        upload.performClick()
        Telas.esperar(Duration.ZERO)
        // After the upload, the history finishes with result code 12.
        assertEquals(12, shadowOf(historico).resultCode)
        assertTrue(historico.isFinishing)
        // The samples on the band are used up by the read.
        assertTrue(band.storedTrainings.isEmpty())
        val salvo = AppDatabase.getDatabase(historico).infoTreinoDao().getAll()!!.single()
        // 90 samples give "00:03:00", which is 180 s, so each sample counts as 2 s. The stored
        // mean is the 130 worked out above.
        assertEquals("00:03:00", salvo.duracao)
        assertEquals("130", salvo.frequenciaMedia)

        // Delivering result 12 makes PrincipalActivity open the history again, and the new history
        // lists the uploaded row.
        shadowOf(principal).receiveResult(pedido, 12, null)
        val recarregado = Telas.proxima(principal) as AppCompatActivity
        val sessoes = fragmento(recarregado, HistoricoSessoesFragment::class.java)
        assertEquals(View.GONE, sessoes.findViewById<View>(R.id.btnUpload).visibility)
        val linha = sessoes.findViewById<RecyclerView>(R.id.recyclerViewRecentes).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("00:03:00", texto(linha, R.id.tvDuracao))
    }

    @Test
    fun bandaQueCaiNoUploadDaAvisoENadaSalvaEONovoUploadLeDoInicio() {
        val band = Band(id = 7, group = 1, battery = 80)
        // 60 samples, with dropAtMetricsRead set to 3 so the upload fails partway.
        band.storedTrainings += List(60) { 120 }
        band.dropAtMetricsRead = 3
        val principal = Telas.registrar(band)
        principal.findViewById<View>(R.id.btnHistorico).performClick()
        val historico = Telas.proxima(principal) as AppCompatActivity
        val upload = fragmento(historico, HistoricoSessoesFragment::class.java).findViewById<View>(R.id.btnUpload)
        upload.performClick()
        Telas.esperar(Duration.ZERO)
        // A failed read shows a toast, saves nothing, keeps the history open and starts no screen.
        assertEquals("Falha ao obter dados de treino", ShadowToast.getTextOfLatestToast())
        assertEquals(0, AppDatabase.getDatabase(historico).infoTreinoDao().countTreinos())
        assertTrue(!historico.isFinishing)
        assertNull(shadowOf(historico).nextStartedActivity)

        // With the drop moved out of reach, a second tap on the same button uploads again.
        band.dropAtMetricsRead = Int.MAX_VALUE
        upload.performClick()
        Telas.esperar(Duration.ZERO)
        // One row of 60 samples × 2 s = 120 s, "00:02:00". The second upload read every sample
        // from the start, and the failed one left no partial row.
        assertEquals("00:02:00", AppDatabase.getDatabase(historico).infoTreinoDao().getAll()!!.single().duracao)
    }
}
