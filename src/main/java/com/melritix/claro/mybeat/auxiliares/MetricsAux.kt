/*
 * Turns the MyBeat hex heart-rate stream into training records. filterEndOfTraining splits the
 * stream at a fixed delimiter, and filterDateValues strips a trailing 32-character date block.
 * metricsToInfoTreino parses each two-character pair as one reading and derives duration, average
 * rate, time per zone, average effort percentage and calories into a TreinoInfo. Zones and
 * percentage both measure against a maximum of 208 − 0.7 × age, and each reading counts as two
 * seconds.
 */
package com.melritix.claro.mybeat.auxiliares

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import com.melritix.claro.mybeat.activities.HistoricoActivity
import com.melritix.claro.mybeat.activities.PrincipalActivity
import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.model.room.TreinoInfo
import com.melritix.claro.mybeat.model.room.ZonaInfo
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SimpleDateFormat")
object MetricsAux {

    /**
     * End-of-training delimiter, matched as plain text inside the hex stream.
     */
    private const val PATTERN_END_OF_TRAINING = "444541444245454642414443414645"

    fun getMetricsDate(): String {
        val date = Date()
        val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm")
        return sdf.format(date)
    }

    fun cleanMetricsValue(metrics: String): String {
        // Removes every "FF" wherever it falls, aligned to a pair or not: "A0FF12" becomes "A012".
        return metrics.replace("FF", "")
    }

    fun checkEndOfTraining(metrics: String): Boolean {
        return metrics.contains(PATTERN_END_OF_TRAINING)
    }

    /**
     * Separa as métricas de cada treino pelo padrão de fim de treino
     * */
    fun filterEndOfTraining(metrics: String): ArrayList<String> {
        // Without any delimiter the result is an empty list, not the whole input.
        if (!checkEndOfTraining(metrics)) return ArrayList()
        val list = ArrayList<String>()
        var tempMetrics: String = metrics
        // Each pass takes the text before the first delimiter as one training and goes on after
        // that delimiter. Text after the last delimiter is never added.
        do {
            val trainMetrics = tempMetrics.substringBefore(PATTERN_END_OF_TRAINING)
            list.add(trainMetrics)
            tempMetrics = tempMetrics.substringAfter(PATTERN_END_OF_TRAINING)
        } while (tempMetrics.contains(PATTERN_END_OF_TRAINING))
        return list
    }

    /**
     * Separa a data dos demais valores
     * */
    fun filterDateValues(metrics: String): String {

        // Too short to hold a date block, so it is returned unchanged.
        if (metrics.length < 32) return metrics

        val lastPartOfString = metrics.substring(metrics.length - 32)

        // Characters 4–5 and 10–11 of the last 32 must both read "2F" for the block to count as a
        // date.
        val firstSeparator = lastPartOfString.subSequence(4, 6)
        val secondSeparator = lastPartOfString.subSequence(10, 12)

        return if (firstSeparator == "2F" && secondSeparator == "2F") {
            // replace drops every occurrence of those 32 characters, not only the trailing one.
            metrics.replace(lastPartOfString, "")
        } else metrics

    }

    /**
     * Método que recebe uma String de metricas do MyBeat em HEX
     * e retorna a duração do treino em segundos
     * */
    fun trainingDuration(metrics: String): Int {
        // Counts two seconds per two-character reading, as calcZones does, so 120 characters give
        // 120.
        return metrics.length
    }

    /**
     * Método que recebe uma String de metricas do MyBeat em HEX
     * e retorna um Arraylist com os valores convertidos para frequencia cardiaca
     * */
    private fun hexStringToFreqList(metrics: String): ArrayList<Int> {
        if (metrics.isEmpty()) return ArrayList()
        val freqList = ArrayList<Int>()
        var i = 0
        // One reading per two characters in base 16, e.g. "5A" gives 90; an odd trailing character
        // is skipped, and non-hex text throws NumberFormatException.
        while (i <= metrics.length - 2) {
            val hexNumber = metrics.substring(i, i + 2)
            freqList.add(hexNumber.toInt(16))
            i += 2
        }
        return freqList
    }

    fun calcZones(freqList: ArrayList<Int>, age: Int):MutableList<ZonaInfo>{
        val result: MutableList<ZonaInfo> = ArrayList()
        result.add(ZonaInfo("0", 0))
        result.add(ZonaInfo("1", 0))
        result.add(ZonaInfo("2", 0))
        result.add(ZonaInfo("3", 0))
        result.add(ZonaInfo("4", 0))
        result.add(ZonaInfo("5", 0))
        // E.g. age 30 gives mf = 187, so a reading of 150 gives 15000 / 187 = 80.2, truncated to
        // 80, and adds 2000 ms to zone "3".
        val mf = 208 - age * 0.7
        freqList.forEach {
            val percFC = (it * 100 / mf).toInt()
            when {
                percFC >= 92 -> result[5].tempoTotalMilli += 2000
                percFC >= 84 -> result[4].tempoTotalMilli += 2000
                percFC >= 76 -> result[3].tempoTotalMilli += 2000
                percFC >= 66 -> result[2].tempoTotalMilli += 2000
                percFC >= 58 -> result[1].tempoTotalMilli += 2000
                // Readings below 50% of mf fall through every branch and are counted in no zone.
                percFC >= 50 -> result[0].tempoTotalMilli += 2000
            }
        }
        return result
    }

    fun calcAvgPercent(freqList: ArrayList<Int>, age: Int): Int {
        var result = 0
        val mf = 208 - age * 0.7
        freqList.forEach{
            val percFC = (it * 100 / mf).toInt()
            result += percFC
        }
        // Integer division of the summed, already truncated percentages; an empty list throws
        // ArithmeticException.
        return result / freqList.size
    }

    fun calcCalorias(usuario: Usuario, freqMedia: Int, timeInSeconds:Int): Double {
        // Seconds become hours for the formula, e.g. 1800 gives 0.5.
        return CaloriaAux.calcular(usuario.sexo, freqMedia, usuario.peso.toInt(), usuario.idade.toInt(), timeInSeconds.toFloat()/3600)
    }

    fun metricsToInfoTreino(metrics: String, myBeatId: String, usuario: Usuario): TreinoInfo? {

        // Any failure below, such as empty metrics (division by zero at the average) or non-hex
        // characters, makes the whole result null.
        return try{
            val segundos = trainingDuration(metrics)
            val listaFrequencias = hexStringToFreqList(metrics)
            val frequenciaMedia = listaFrequencias.sum() / listaFrequencias.size

            val listaZonas = calcZones(listaFrequencias, usuario.idade.toInt())
            val percentual = calcAvgPercent(listaFrequencias, usuario.idade.toInt())
            val calorias = calcCalorias(usuario,frequenciaMedia, segundos)
            // E.g. 3725 seconds gives "01:02:05".
            val duracao = String.format(
                "%02d:%02d:%02d",
                segundos / 3600,
                (segundos % 3600) /60,
                (segundos % 60)
            )

            val treinoInfo = TreinoInfo()
            // The record is stamped with the current time, not a time read from the metrics.
            treinoInfo.data = Converters.dateToTimestamp(Date())!!
            treinoInfo.duracao = duracao
            treinoInfo.idMyBeat = myBeatId
            treinoInfo.frequenciaMedia = frequenciaMedia.toString()
            treinoInfo.percentualMedio = percentual.toString()
            // Calories are truncated, not rounded, before being stored as text.
            treinoInfo.calorias = calorias.toInt().toString()
            treinoInfo.zonas = Converters.zonasListToJson(listaZonas)
            treinoInfo

        } catch (e: Exception){
            null
        }

    }

    fun reloadHistoryAfterUpload(activity: Activity) {
        // Opens HistoricoActivity with RESTART_FROM_UPLOAD_KEY set to true and waits for a result
        // under RELOAD_AFTER_UPLOAD.
        val intent = Intent(activity, HistoricoActivity::class.java)
        intent.putExtra(PrincipalActivity.RESTART_FROM_UPLOAD_KEY, true)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.flags =  Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        activity.startActivityForResult(intent, PrincipalActivity.RELOAD_AFTER_UPLOAD)
    }

}
