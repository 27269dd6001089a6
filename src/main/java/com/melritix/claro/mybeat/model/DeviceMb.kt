package com.melritix.claro.mybeat.model

import android.bluetooth.BluetoothDevice

/**
 * All readings are kept as text; only id can be reassigned.
 * The device is left out of the stored JSON, since Gson can't read a BluetoothDevice back;
 * ScanActivity.selectedDevice carries it.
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
