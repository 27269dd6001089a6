/*
 * Turns the device's Bluetooth adapter on when one exists and is off, and reports whether the
 * package manager lists Bluetooth Low Energy support.
 */
package com.melritix.claro.mybeat.auxiliares

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager

object BluetoothAux {

    fun enableBluetoothAdapter(activity: Activity) {
        val adapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // BluetoothManager gives a null adapter on a device without Bluetooth, and then nothing is
        // done. An adapter that is already on is left as it is.
        if (adapter != null && !adapter.isEnabled) {
            adapter.enable()
        }
    }

    fun isBLESupported(packageManager: PackageManager): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }
}
