/*
 * Estimates calories from heart rate, weight, age and training hours with one linear formula per
 * sexo ("Mas" or "Fem"); any other sexo, and any negative result, gives 0.0.
 */
package com.melritix.claro.mybeat.auxiliares

object CaloriaAux {
    fun calcular(sexo: String, frequenciaCardiaca: Int, peso: Int, idade: Int, horasTreino: Float): Double {
        return if (sexo == "Mas") {
            // E.g. 150 bpm, weight 70, age 30, one hour: (−55.0969 + 94.5 + 13.916 + 6.051) /
            // 4.184 × 60 ≈ 851.4.
            val result = (-55.0969 + 0.63 * frequenciaCardiaca + 0.1988 * peso + 0.2017 * idade) / 4.184 * 60 * horasTreino
            if (result >= 0) result else 0.0
        } else if (sexo == "Fem") {
            val result = (-20.4022 + 0.4472 * frequenciaCardiaca - 0.1263 * peso + 0.074 * idade) / 4.184 * 60 * horasTreino
            if (result >= 0) result else 0.0
        } else 0.0
    }
}
