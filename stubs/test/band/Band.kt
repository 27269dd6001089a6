// Stand-in for the heart-rate band, a device that is not rebuilt. Robolectric's Bluetooth shadows have
// no peripheral side, so this plays the band for the app's own code: it advertises its readings to
// the app's active BLE scans, and answers the app's GATT connections with the services of
// auxiliares/UUIDkeys.kt, keeping what the app writes. Used by the tests.
package band

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.melritix.claro.mybeat.auxiliares.UUIDkeys
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * A band with the given id, group (room) and battery level. Its GATT callbacks come at once, as
 * Robolectric gives them; only the connection is reported later, on the main looper, as a real
 * link comes up after connectGatt returns.
 */
class Band(id: Int, group: Int, battery: Int, val address: String = "00:11:22:33:44:55") {

    /** Services this band lacks, for example UUIDkeys.SERVICE_METRICS. */
    val missingServices = mutableSetOf<UUID>()

    /** When set, every connection fails (status 133, disconnected). */
    var refusesConnection = false

    /** Each stored training: its heart rate samples, one every 2 s. */
    val storedTrainings = mutableListOf<List<Int>>()

    /** The link drops at this read of CHAR_METRICS. */
    var dropAtMetricsRead = Int.MAX_VALUE

    private val adapter = (RuntimeEnvironment.getApplication()
        .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    val device: BluetoothDevice = adapter.getRemoteDevice(address)

    private val services = mapOf(
        UUIDkeys.SERVICE_BATERIA to listOf(UUIDkeys.CHAR_BATERIA),
        UUIDkeys.SERVICE_USER_DATA to listOf(
            UUIDkeys.CHAR_NAME, UUIDkeys.CHAR_AGE, UUIDkeys.CHAR_GENDER, UUIDkeys.CHAR_WEIGHT,
            UUIDkeys.CHAR_COND_FIS, UUIDkeys.CHAR_RESTHRATE, UUIDkeys.CHAR_AEROBICTHRESHOLD,
            UUIDkeys.CHAR_ANAEROBICTHRESHOLD
        ),
        UUIDkeys.SERVICE_MB to listOf(UUIDkeys.CHAR_ID, UUIDkeys.CHAR_SALA),
        UUIDkeys.SERVICE_METRICS to listOf(UUIDkeys.CHAR_METRICS, UUIDkeys.CHAR_METRICS_DATE)
    ).map { (service, chars) ->
        // Each characteristic starts with a value of its size (the weight is a UINT16): the shadow
        // answers no read of a characteristic without one.
        BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            chars.forEach {
                addCharacteristic(BluetoothGattCharacteristic(
                    it,
                    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                ).apply { value = ByteArray(if (it == UUIDkeys.CHAR_WEIGHT) 2 else 1) })
            }
        }
    }

    /** The metrics stream served over the reads of CHAR_METRICS after a write of 4. */
    private var stream = ByteArray(0)
    private var metricsReads = 0

    init {
        shadowOf(device).setName("mbeat")
        characteristic(UUIDkeys.CHAR_ID).value = byteArrayOf(id.toByte())
        characteristic(UUIDkeys.CHAR_SALA).value = byteArrayOf(group.toByte())
        characteristic(UUIDkeys.CHAR_BATERIA).value = byteArrayOf(battery.toByte())
        shadowOf(device).setGattConnectionInterceptor { gatt -> connect(gatt) }
    }

    fun characteristic(uuid: UUID): BluetoothGattCharacteristic =
        services.firstNotNullOf { it.getCharacteristic(uuid) }

    val id: Int get() = characteristic(UUIDkeys.CHAR_ID).value[0].toInt() and 0xFF
    val group: Int get() = characteristic(UUIDkeys.CHAR_SALA).value[0].toInt() and 0xFF

    /**
     * One advertisement, heard by the scans running now: name "mbeat", the heart rate service and
     * manufacturer data [id, group, colour index, bpm, percent].
     */
    fun advertise(colour: Int, bpm: Int, percent: Int, id: Int = this.id) {
        val payload = byteArrayOf(id.toByte(), group.toByte(), colour.toByte(), bpm.toByte(), percent.toByte())
        val record = ScanRecord.parseFromBytes(
            byteArrayOf(3, 0x03, 0x0D, 0x18, (3 + payload.size).toByte(), 0xFF.toByte(), 0x59, 0x00) + payload
        )
        val result = ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos())
        shadowOf(adapter.bluetoothLeScanner).activeScans
            .filter { scan -> scan.scanFilters().all { it.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    private fun connect(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val main = Handler(Looper.getMainLooper())
        if (refusesConnection) {
            main.post { app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        services.filter { it.uuid !in missingServices }.forEach(shadow::addDiscoverableService)
        shadow.gattCallback = Link(app)
        main.post { shadow.notifyConnection(address) }
    }

    /** The band's side of a link: it acts on what the app writes and serves what it reads. */
    private inner class Link(private val app: BluetoothGattCallback) : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            app.onServicesDiscovered(gatt, status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid == UUIDkeys.CHAR_METRICS) {
                when (characteristic.value[0].toInt()) {
                    UUIDkeys.VALUE_TRAINING_FINISHED -> {
                        stream = metricsStream()
                        metricsReads = 0
                    }
                    UUIDkeys.VALUE_UPLOAD_DONE -> {
                        storedTrainings.clear()
                        stream = ByteArray(0)
                    }
                }
            }
            app.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (characteristic.uuid == UUIDkeys.CHAR_METRICS) {
                if (++metricsReads >= dropAtMetricsRead) {
                    shadowOf(gatt).notifyDisconnection(address)
                    return
                }
                val from = (metricsReads - 1) * CHUNK
                characteristic.value = ByteArray(CHUNK) { stream.getOrElse(from + it) { 0xFF.toByte() } }
            }
            app.onCharacteristicRead(gatt, characteristic, status)
        }
    }

    /**
     * Each stored training: its samples, the 16-character date last written to
     * CHAR_METRICS_DATE, then the end-of-training marker.
     */
    private fun metricsStream(): ByteArray {
        val date = characteristic(UUIDkeys.CHAR_METRICS_DATE).value
        return storedTrainings.fold(ByteArray(0)) { bytes, samples ->
            bytes + samples.map { it.toByte() } + date + END_OF_TRAINING
        }
    }

    private companion object {
        const val CHUNK = 20
        val END_OF_TRAINING = "DEADBEEFBADCAFE".toByteArray()
    }
}
