/*
 * Holds the Bluetooth GATT service and characteristic UUIDs used to talk to the heart-rate device,
 * plus two Int codes. Kotlin creates each value once, when the object is first accessed.
 * UUID.fromString parses hex without regard to case, so the mixed upper- and lower-case strings
 * still compare equal by value.
 */
package com.melritix.claro.mybeat.auxiliares

import java.util.UUID

object UUIDkeys {
    /**
     * Entries shaped 0000xxxx-0000-1000-8000-00805f9b34fb follow the Bluetooth base UUID form,
     * with a 16-bit number in place of xxxx.
     */
    val SERVICE_NAME = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb") // Generic Access service
    val SERVICE_USER_DATA = UUID.fromString("0000181C-0000-1000-8000-00805F9B34FB") // Biometric data service

    val CHAR_NAME = UUID.fromString("00002a8A-0000-1000-8000-00805f9b34fb") // Characteristic user name
    val CHAR_AGE = UUID.fromString("00002a80-0000-1000-8000-00805f9b34fb") // Characteristic user age
    val CHAR_GENDER = UUID.fromString("00002a8C-0000-1000-8000-00805f9b34fb") // Characteristic gender
    val CHAR_WEIGHT = UUID.fromString("00002a98-0000-1000-8000-00805f9b34fb") // Characteristic weight
    val CHAR_RESTHRATE = UUID.fromString("00002a92-0000-1000-8000-00805f9b34fb") // Characteristic Resting Heart Rate
    val CHAR_COND_FIS = UUID.fromString("0000e184-0000-1000-8000-00805f9b34fb") // Characteristic physical condition
    val CHAR_AEROBICTHRESHOLD = UUID.fromString("00002a7f-0000-1000-8000-00805f9b34fb") // Aerobic threshold
    val CHAR_ANAEROBICTHRESHOLD = UUID.fromString("00002a83-0000-1000-8000-00805f9b34fb") // Anaerobic threshold

    val SERVICE_MONITOR_CARDIACO = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb") // Cardiac Heart Monitor
    val SERVICE_BATERIA = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    val CHAR_BATERIA = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb") // Characteristic Battery

    /**
     * This service and the three characteristics below it share the suffix
     * -3953-46a4-a404-7d103915e417 and differ only in their first group.
     */
    val SERVICE_MB = UUID.fromString("7ca10294-3953-46a4-a404-7d103915e417") // Mb Device
    val CHAR_IDADE = UUID.fromString("7ca146f9-3953-46a4-a404-7d103915e417")
    val CHAR_ID = UUID.fromString("7ca190f2-3953-46a4-a404-7d103915e417")
    val CHAR_SALA = UUID.fromString("7ca191f2-3953-46a4-a404-7d103915e417")

    val SERVICE_METRICS = UUID.fromString("6bd10e5a-a705-443b-b648-51eee5cd171f")
    /**
     * The two metrics characteristics share a suffix with each other but not with SERVICE_METRICS.
     */
    val CHAR_METRICS = UUID.fromString("28f50e5b-9691-4725-8173-520e5420464f")
    val CHAR_METRICS_DATE = UUID.fromString("28f50e5c-9691-4725-8173-520e5420464f")

    /**
     * These are plain Ints, not UUIDs. Only their values are fixed here, so any code that writes
     * or compares them must use these same numbers.
     */
    val VALUE_UPLOAD_DONE = 1
    val VALUE_TRAINING_FINISHED = 4
}
