/*
 * The three display states of a chart: hidden, loading or shown.
 */
package com.melritix.claro.mybeat.enums

enum class GraphicSessionState {
    GONE,
    LOADING,
    VISIBLE
}
