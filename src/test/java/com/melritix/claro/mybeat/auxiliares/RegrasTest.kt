/*
 * Unit tests, with no Android runtime, for the helpers behind workout figures. They cover
 * splitting stored hex metrics into trainings, stripping the date, building a TreinoInfo, zones,
 * calories, percent of maximum, battery colour and the Room converters.
 */
package com.melritix.claro.mybeat.auxiliares

import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.model.room.ZonaInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RegrasTest {

    /**
     * Marker that ends one training inside the stored metrics string; used only as given.
     */
    private val fim = "444541444245454642414443414645"
    // "17/12/2026 10:30" as hex: positions 4-5 and 10-11 are "2F" ('/').
    private val data = "17/12/2026 10:30".toByteArray().joinToString("") { "%02X".format(it) }

    @Test
    fun metricsSeparaTreinosPeloMarcadorETiraAData() {
        // Each marker closes one training: text after the last marker ("50") is dropped, a string
        // with no marker gives an empty list, and a leading marker gives an empty first training.
        assertEquals(listOf("7878", "9696"), MetricsAux.filterEndOfTraining("7878${fim}9696${fim}50"))
        assertEquals(emptyList<String>(), MetricsAux.filterEndOfTraining("787878"))
        assertEquals(listOf("7878", "967878"), MetricsAux.filterEndOfTraining("7878${fim}967878${fim}"))
        assertEquals(listOf("", "7878"), MetricsAux.filterEndOfTraining("${fim}7878${fim}"))
        // The trailing hex date is removed, while strings with no date, short or long, come back
        // unchanged.
        assertEquals("7878", MetricsAux.filterDateValues("7878$data"))
        val semData = "78".repeat(20)
        assertEquals(semData, MetricsAux.filterDateValues(semData))
        assertEquals("7878", MetricsAux.filterDateValues("7878"))
        // FF bytes are removed, leaving only the readings.
        assertEquals("7880", MetricsAux.cleanMetricsValue("78FF80FF"))
    }

    @Test
    fun metricsViraTreinoComDuracaoMediaZonasECalorias() {
        val usuario = Usuario("Rui", "30", "70", "Mas")
        // A reading every 2 s: 120 s at 120 bpm (0x78) and 60 s at 150 bpm (0x96); maximum 208 - 21 = 187.
        val treino = MetricsAux.metricsToInfoTreino("78".repeat(60) + "96".repeat(30), "7", usuario)!!
        // Worked out: 90 readings × 2 s = 180 s = "00:03:00"; (60·120 + 30·150) / 90 = 130; 130 /
        // 187 = 69.5%, shown truncated as "69".
        assertEquals("00:03:00", treino.duracao)
        assertEquals("130", treino.frequenciaMedia)
        assertEquals("69", treino.percentualMedio)
        assertEquals("7", treino.idMyBeat)
        assertEquals(MetricsAux.calcCalorias(usuario, 130, 180).toInt().toString(), treino.calorias)
        val zonas = Converters.jsonZonasToList(treino.zonas)
        // 120 bpm is 64% of 187 (zone 1) and 150 bpm is 80% (zone 3), at 2000 ms per reading: 60 ×
        // 2000 and 30 × 2000.
        assertEquals(ZonaInfo("1", 120_000), zonas[1])
        assertEquals(ZonaInfo("3", 60_000), zonas[3])
        // An empty string and a non-hex string ("7G") give null rather than a training.
        assertNull(MetricsAux.metricsToInfoTreino("", "7", usuario))
        assertNull(MetricsAux.metricsToInfoTreino("7G", "7", usuario))
    }

    @Test
    fun zonasPelosLimitesDoMaximoEstimado() {
        // Age 30: maximum 187. 93 bpm = 49% (no zone), 94 = 50%, 109 = 58%, 124 = 66%, 143 = 76%, 158 = 84%, 173 = 92%.
        val zonas = MetricsAux.calcZones(arrayListOf(93, 94, 109, 124, 143, 158, 173, 173), 30)
        // Each reading adds 2000 ms to its zone, 93 adds nothing, and the two readings of 173 give
        // the last zone 4000.
        assertEquals(listOf(2000L, 2000L, 2000L, 2000L, 2000L, 4000L), zonas.map { it.tempoTotalMilli })
        // 94 / 187 = 50.3%, returned as 50.
        assertEquals(50, MetricsAux.calcAvgPercent(arrayListOf(94), 30))
        assertTrue(MetricsAux.getMetricsDate().matches(Regex("""\d\d/\d\d/\d{4} \d\d:\d\d""")))
    }

    @Test
    fun caloriasPorSexoENuncaNegativas() {
        // The last argument, 1/60f, is the one-minute duration; a reading too low for its weight
        // and age is held at 0, and an unrecognised sex gives 0.
        assertEquals(9.672, CaloriaAux.calcular("Mas", 120, 70, 30, 1 / 60f), 0.001)
        assertEquals(6.669, CaloriaAux.calcular("Fem", 120, 60, 30, 1 / 60f), 0.001)
        assertEquals(0.0, CaloriaAux.calcular("Mas", 40, 50, 20, 1f), 0.0)
        assertEquals(0.0, CaloriaAux.calcular("Outro", 120, 70, 30, 1f), 0.0)
    }

    @Test
    fun percentualDoMaximoLimitadoA100() {
        assertEquals("78", PercentAux.calcular(150, 30))
        // 200 bpm at age 30 goes past the maximum and is capped at "100".
        assertEquals("100", PercentAux.calcular(200, 30))
    }

    @Test
    fun corDaBateriaPorFaixa() {
        val verde = 0xFF00FF00.toInt()
        val amarelo = 0xFFFFFF00.toInt()
        val vermelho = 0xFFFF0000.toInt()
        // Ranges are 51–100 green, 26–50 yellow and 0–25 red; anything outside 0..100 gives 0.
        assertEquals(listOf(verde, verde, amarelo, amarelo, vermelho, vermelho, 0, 0),
            listOf(100, 51, 50, 26, 25, 0, 101, -1).map { BatteryAux.alterarCor(it) })
    }

    @Test
    fun zonasIdaEVoltaEmJsonEDatas() {
        val zonas = mutableListOf(ZonaInfo("0", 0), ZonaInfo("5", 4000))
        // Zones survive a JSON round trip unchanged, timestamps round-trip through Date, and null
        // maps to null.
        assertEquals(zonas, Converters.jsonZonasToList(Converters.zonasListToJson(zonas)))
        assertEquals(1234L, Converters.dateToTimestamp(Converters.fromTimestamp(1234L)))
        assertNull(Converters.fromTimestamp(null))
    }
}
