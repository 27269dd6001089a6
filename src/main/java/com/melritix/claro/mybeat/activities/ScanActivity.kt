/*
 * Finds nearby Bluetooth LE devices that advertise the SERVICE_MONITOR_CARDIACO service, lists
 * them, and lets the user pick one. onCreate turns the adapter on if needed, starts a filtered
 * scan and posts a timeout. leScanCallback decodes each result and appends new devices to
 * devicesList, which ScanListAdapter shows. Tapping an entry stops the scan, stores the choice and
 * opens the registration screen. Failures open the connection-failure screen, and onDestroy
 * cancels the timeout, the receiver and the scan.
 */
package com.melritix.claro.mybeat.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.ParcelUuid
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bhargavms.dotloader.DotLoader
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.auxiliares.Permissions
import com.melritix.claro.mybeat.auxiliares.ScanListAdapter
import com.melritix.claro.mybeat.auxiliares.UUIDkeys
import com.melritix.claro.mybeat.interfaces.OnClickListener
import com.melritix.claro.mybeat.model.DeviceMb
import com.melritix.claro.mybeat.utils.Preferencias

class ScanActivity : AppCompatActivity() {

    companion object {
        /**
         * Set from the tapped entry in OnClick; as a companion field it stays set after this
         * activity finishes.
         */
        var selectedDevice: BluetoothDevice? = null
    }

    /**
     * Assigned only once the adapter reports enabled; when onCreate returns early to wait for
     * Bluetooth it stays unset, which is why onDestroy checks isInitialized.
     */
    lateinit var bleScanner: BluetoothLeScanner

    private lateinit var listAdapter: ScanListAdapter

    /**
     * Created with the instance on the main thread, so the delayed timeout runs there and can
     * touch views; onDestroy removes anything still pending.
     */
    private val handler = Handler()

    /**
     * Non-null only while this instance waits for the adapter to turn on; onDestroy unregisters it
     * if set.
     */
    private var bluetoothLigando: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        val grid: RecyclerView = findViewById(R.id.listScan)
        grid.layoutManager = GridLayoutManager(this, 4)

        // devicesList is declared lower down, but as a property it is built with the instance, so
        // the adapter shares that same list and sees each later addition.
        listAdapter = ScanListAdapter(devicesList, OnClick())


        //Checa as permissões necessarias para o app funcionar
        Permissions.check(this)

        // Any exception while getting the service, adapter or scanner ends in the catch, which
        // opens the failure screen and returns before a scan is started.
        try {
            //Inicia instancia do BLE scan
            val manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = manager.adapter

            //Ativa o Bluetooth se não estiver ativado
            if (!adapter.isEnabled) {
                adapter.enable()
            }

            // enable() only begins turning the adapter on, and it has no scanner until it is on:
            // this screen starts again then.
            if (!adapter.isEnabled) {
                bluetoothLigando = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // A missing extra reads as 0, which is not STATE_ON, so only the switch to
                        // on triggers recreate(); the old instance's onDestroy then unregisters
                        // this receiver.
                        if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0) == BluetoothAdapter.STATE_ON) recreate()
                    }
                }
                registerReceiver(bluetoothLigando, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
                return
            }

            bleScanner = adapter.bluetoothLeScanner
        } catch (e: Exception) {
            val iFalhaConexao = Intent(this, FalhaConexaoActivity::class.java)
            iFalhaConexao.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            iFalhaConexao.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(iFalhaConexao)
            finish()
            return
        }

        //Inicia o Scan
        startScan()

        // After 12000 ms (12 s) with no device found, the list is cleared and the failure screen
        // opens. Otherwise the header switches to the selection prompt, the retry button shows and
        // scanning stops. Leaving the screen first cancels it.
        handler.postDelayed({

            if (devicesList.isEmpty()) {

                stopScan()

                val btnRetry = findViewById<ImageView>(R.id.btnRetryScanSegundos)
                btnRetry.visibility = View.GONE


                val header = findViewById<ImageView>(R.id.imgDetectando)
                header.setImageResource(R.drawable.txt_detectando_mb)

                val iFalhaConexao = Intent(this, FalhaConexaoActivity::class.java)
                iFalhaConexao.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                iFalhaConexao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(iFalhaConexao)
                finish()
            }

            val imgText = findViewById<ImageView>(R.id.imgDetectando)
            imgText.setImageResource(R.drawable.txt_selecione_mb)

            val btnRetry = findViewById<ImageView>(R.id.btnRetryScanSegundos)
            btnRetry.visibility = View.VISIBLE

            bleScanner.stopScan(leScanCallback)


        }, 12000)

        val listView = findViewById<RecyclerView>(R.id.listScan)
        listView.adapter = listAdapter


        val btnRetry = findViewById<ImageView>(R.id.btnRetryScanSegundos)
        // Retry starts a fresh ScanActivity and finishes this one, whose onDestroy cancels the
        // pending timeout and the running scan.
        btnRetry.setOnClickListener {
            val iScan = Intent(this, ScanActivity::class.java)
            iScan.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            iScan.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(iScan)
            finish()
        }
    }

    /**
     * Handles taps from ScanListAdapter; position indexes devicesList, which only fills after
     * bleScanner was set, so the stopScan call here runs with it initialized.
     */
    inner class OnClick : OnClickListener {
        override fun onClick(position: Int) {
            val deviceMb = devicesList[position]

            bleScanner.stopScan(leScanCallback)

            Preferencias().setDeviceMb(this@ScanActivity, deviceMb)

            selectedDevice = deviceMb.device

            val iRegistro = Intent(this@ScanActivity, RegistroActivity::class.java)
            iRegistro.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(iRegistro)
            finish()
        }
    }

    private fun startScan() {
        // Only advertisements carrying this service UUID reach leScanCallback; the empty builder
        // leaves scan mode and report type at the platform defaults.
        val scanFilter: ScanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(UUIDkeys.SERVICE_MONITOR_CARDIACO))
            .build()
        val filters: MutableList<ScanFilter> = ArrayList()
        filters.add(scanFilter)
        val settings: ScanSettings = ScanSettings.Builder().build()
        try {
            bleScanner.startScan(filters, settings, leScanCallback)
        } catch (e: Exception) {
            val iFalhaConexao = Intent(this, FalhaConexaoActivity::class.java)
            iFalhaConexao.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            iFalhaConexao.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(iFalhaConexao)
            finish()
        }
    }

    private val leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            updateList(result)
        }

        private fun updateList(result: ScanResult) {
            // The device name is null when unknown; null, or any name other than exactly "mbeat",
            // drops the result.
            val name: String? = result.device.name
            //Pega os dados do BLE

            if (name == "mbeat") {
                val scanRecord = result.scanRecord
                val manufacturerData = scanRecord?.manufacturerSpecificData
                // Reads the first manufacturer data entry. Byte 0 is the id, 2 the colour, 3 the
                // frequency and 4 the percent. Byte 1 is not read.
                val manufacturerDataBytes: ByteArray = manufacturerData?.valueAt(0) as ByteArray
                // An id of 0 drops the result before the other bytes are read.
                val id = byteToInt(manufacturerDataBytes[0])

                //identificação
                if (id == 0) {
                    return
                }

                val cor = byteToInt(manufacturerDataBytes[2])

                //Pega os dados do Byte e transforma em string
                val percent = byteToInt(manufacturerDataBytes[4]).toString()
                val frequencia = byteToInt(manufacturerDataBytes[3]).toString()

                // The battery field is not taken from the advertisement and is always "0" here.
                val bateria = "0"

                //Joga os valores na classe para exibir na lista do Scan
                val newDevice: DeviceMb =
                    DeviceMb(result.device, id.toString(), percent, bateria, frequencia, cor.toString())

                // Duplicates are found by BluetoothDevice equality, which compares hardware
                // addresses, so a device seen again is not added twice and its first readings stay
                // in the list.
                var isExist: Boolean = false

                for (deviceMb: DeviceMb in devicesList) {
                    if (deviceMb.device == newDevice.device) {
                        isExist = true
                    }
                }

                //Adiciona se o device não estiver cadastrado
                if (!isExist) {
                    devicesList.add(newDevice)
                    listAdapter.notifyDataSetChanged()
                    val imgLoad = findViewById<DotLoader>(R.id.loadDots)
                    imgLoad.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Besides stopping the scan, empties the list and refreshes the adapter, so the grid shows
     * nothing afterwards.
     */
    private fun stopScan() {
        bleScanner.stopScan(leScanCallback)
        devicesList.clear()
        listAdapter.notifyDataSetChanged()
    }

    private val devicesList: ArrayList<DeviceMb> = ArrayList()

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        bluetoothLigando?.let { unregisterReceiver(it) }
        // The scanner stays unset when onCreate waited for Bluetooth, so stopScan is only called
        // if it was assigned.
        if (::bleScanner.isInitialized) bleScanner.stopScan(leScanCallback)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Back ends the screen; the key still goes on to the default handling below.
            KeyEvent.KEYCODE_BACK -> finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun byteToInt(b: Byte): Int {
        // Masks the sign so a byte reads as 0–255: for example -56 becomes 200.
        return b.toInt() and 0xFF
    }
}
