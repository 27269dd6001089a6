/*
 * A user's profile. Every field is text, and the two heart-rate thresholds can be changed after
 * creation.
 */
package com.melritix.claro.mybeat.model

data class Usuario(
    val nome: String,
    val idade: String,
    val peso: String,
    val sexo: String,
    val freqCardiacaDeRepouso: String = "50",
    val condicionamento: String = "1",
    var limAerobico: String = "0",
    var limAnaerobico: String = "0"
)
