/*
 * Pairs a color index string with a running millisecond total that can be updated in place.
 */
package com.melritix.claro.mybeat.model.room

data class ZonaInfo(val indiceCor: String, var tempoTotalMilli: Long)
