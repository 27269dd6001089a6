package com.melritix.claro.mybeat.model

import android.bluetooth.BluetoothDevice

/**
 * All readings are kept as text; only id can be reassigned.
 */
class DeviceMb(
    @Transient val device: BluetoothDevice,
    var id: String,
    val percent: String,
    val bateria: String,
    val frequenciaCardiaca: String,
    val cor: String
) {

}
