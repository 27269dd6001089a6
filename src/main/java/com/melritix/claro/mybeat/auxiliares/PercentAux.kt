/*
 * Gives a heart rate as a whole percentage of 220 − age, capped at "100"; 150 at age 20 gives
 * "75".
 */
package com.melritix.claro.mybeat.auxiliares

object PercentAux {
    fun calcular(frequenciaAtual: Int, idade: Int): String {
        val parcial = (frequenciaAtual * 100) / (220 - idade)
        return (if (parcial > 100) {
            100
        } else parcial).toString()
    }
}
