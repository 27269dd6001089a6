/*
 * Wraps one value to write to a BLE characteristic on a connected BluetoothGatt.
 * writeCharacteristic finds the characteristic by service and characteristic UUID, sets either the
 * integer value in the given format or the string, and starts the write.
 */
package com.melritix.claro.mybeat.model

import android.bluetooth.BluetoothGatt
import com.melritix.claro.mybeat.auxiliares.UUIDkeys
import java.util.UUID

class UserDataCharacteristic(
    val name: String, val service: UUID, val char: UUID, val stringValue: String?,val intValue: Int?, val characteristicFormat: Int?
) {

    fun writeCharacteristic(gatt: BluetoothGatt) {
        val characteristic = gatt.getService(service).getCharacteristic(char)
        if (service == UUIDkeys.SERVICE_USER_DATA) {
            if(intValue != null && characteristicFormat != null) {
                // The integer is written at offset 0 in the given format.
                characteristic.setValue(intValue, characteristicFormat, 0)
            }else {
                characteristic.setValue(stringValue)
            }
            gatt.writeCharacteristic(characteristic)

        }else if (service == UUIDkeys.SERVICE_MB) {
            if(intValue != null && characteristicFormat != null) {
                characteristic.setValue(intValue, characteristicFormat, 0)
            }
            gatt.writeCharacteristic(characteristic)
        } else if (service == UUIDkeys.SERVICE_METRICS){
            if (intValue != null && characteristicFormat != null) {
                characteristic.setValue(intValue, characteristicFormat, 0)
            } else {
                characteristic.setValue(stringValue)
            }
            gatt.writeCharacteristic(characteristic)
        }
    }
}
