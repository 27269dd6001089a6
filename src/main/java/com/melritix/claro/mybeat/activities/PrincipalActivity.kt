/*
 * Shows the stored user's profile and the device battery, and syncs with the selected BLE device
 * whenever the screen resumes. onResume queues characteristic reads in the parallel lists
 * serviceList and charList, queues writes in userDataCharList, then opens a GATT connection.
 * Service discovery starts proximoChar, which reads the head of the read queue; each read callback
 * pops that head and calls proximoChar again. Once the read queue is empty,
 * getNextWriteCharacteristic writes the head of the write queue; each write callback pops it and
 * goes on, disconnecting when nothing is left. The settings button chains a password popup into an
 * id/room popup, whose values are added to both queues before a new connection is opened.
 */
package com.melritix.claro.mybeat.activities

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.auxiliares.BatteryAux
import com.melritix.claro.mybeat.auxiliares.MetricsAux
import com.melritix.claro.mybeat.auxiliares.UUIDkeys
import com.melritix.claro.mybeat.model.DeviceMb
import com.melritix.claro.mybeat.model.UserDataCharacteristic
import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.popup.PopupIdSala
import com.melritix.claro.mybeat.popup.PopupSenha
import com.melritix.claro.mybeat.utils.Preferencias

import java.text.DecimalFormat
import java.util.UUID

class PrincipalActivity : AppCompatActivity() {

    /**
     * Replaced by each connectGatt call in onResume or alterarIdSala, and disconnected and closed
     * in onPause.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Makes onServicesDiscovered issue the room characteristic read only once per activity
     * instance, because nothing in this class resets it.
     */
    private var verificouCharSala = false
    /**
     * Read queue of service UUIDs, kept index-aligned with charList: entry i of both lists names
     * one characteristic, and both heads are removed together.
     */
    val serviceList: MutableList<UUID> = mutableListOf()
    val charList: MutableList<UUID> = mutableListOf()
    /**
     * Write queue consumed head-first by getNextWriteCharacteristic and onCharacteristicWrite. It
     * is filled in onCreate, onResume and alterarIdSala and is not cleared between connections.
     */
    val userDataCharList: MutableList<UserDataCharacteristic> = mutableListOf()
    private lateinit var tvId: TextView
    private lateinit var tvNome: TextView
    private lateinit var tvIdade: TextView
    private lateinit var tvPeso: TextView
    private lateinit var tvSexo: TextView
    private lateinit var textAnos: TextView

    private lateinit var layoutLoadingDevice: RelativeLayout
    private lateinit var layoutAcoes: RelativeLayout
    private lateinit var btnPlay: ImageView
    private lateinit var btnHistorico: ImageView

    private lateinit var usuario: Usuario
    private lateinit var deviceMb: DeviceMb

    /**
     * New device id from the popup, held until the CHAR_ID read callback stores it. It is assigned
     * only in alterarIdSala, just before the CHAR_ID read is queued.
     */
    private lateinit var idTemp: String
    /**
     * Set once a room characteristic read comes back, then passed to PopupIdSala on its next
     * opening.
     */
    private var exibirLayoutSala = false
    private lateinit var progressBar: ProgressBar

    companion object {
        /**
         * Static flag set outside this class. When true, onResume shows the action buttons at once
         * and skips the metrics-date read and write; it is then reset to false.
         */
        var BACK_FROM_HISTORIC = false
        /**
         * Reset on each onCreate and set true once discovery finds the metrics service, so it
         * reflects the latest connection from this screen.
         */
        var METRICS_SERVICE_FOUND = false
        /**
         * Request code used to start HistoricoActivity. A RESTART_FROM_UPLOAD result for this
         * request triggers the history reload in onActivityResult.
         */
        const val RELOAD_AFTER_UPLOAD = 11
        const val RESTART_FROM_UPLOAD = 12
        const val RESTART_FROM_UPLOAD_KEY = "STARTED_FROM_UPLOAD"
    }

    private var verificarConexao = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_principal)
        // Cleared before any connection so that a value left from an earlier screen instance is
        // not carried over.
        METRICS_SERVICE_FOUND = false
        usuario = Preferencias().getUsuario(this)
        deviceMb = Preferencias().getDeviceMb(this)
        initViews()
        initListeners()
        initUserDataCharacteristicList()
        // The write queue must be filled before bindInfo and before onResume opens the connection,
        // because the writes run after the reads.
        bindInfo()
    }

    override fun onResume() {
        super.onResume()

        // The loading layout stays up until the disconnect callback or an empty write queue shows
        // the actions.
        if (BACK_FROM_HISTORIC) {
            exibeLayoutAcoes(true)
        } else {
            exibeLayoutAcoes(false)
        }
        // The battery read is queued on every resume, so the battery shown is refreshed by each
        // connection.
        serviceList.add(UUIDkeys.SERVICE_BATERIA)
        charList.add(UUIDkeys.CHAR_BATERIA)
        val metricsDate = MetricsAux.getMetricsDate()
        if (!BACK_FROM_HISTORIC) {
            serviceList.add(UUIDkeys.SERVICE_METRICS)
            charList.add(UUIDkeys.CHAR_METRICS_DATE)
            // The metrics date goes at the tail of the write queue, after the user-data entries
            // added in onCreate.
            userDataCharList.add(
                UserDataCharacteristic(
                    "",
                    UUIDkeys.SERVICE_METRICS,
                    UUIDkeys.CHAR_METRICS_DATE,
                    metricsDate,
                    null,
                    null
                )
            )
        }
        BACK_FROM_HISTORIC = false
        // connectGatt with autoConnect false starts a direct connection; the callbacks run on a
        // binder thread, which is why UI changes inside them use runOnUiThread.
        bluetoothGatt = ScanActivity.selectedDevice?.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    override fun onPause() {
        super.onPause()
        // A connection still pending gives no STATE_DISCONNECTED callback, so this gatt is closed
        // here too. Each resume opens a new connection.
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
    }

    private fun initViews() {
        tvId = findViewById(R.id.tvId)
        tvNome = findViewById(R.id.tvNome)
        tvIdade = findViewById(R.id.tvIdade)
        tvPeso = findViewById(R.id.tvPeso)
        tvSexo = findViewById(R.id.tvSexo)
        layoutAcoes = findViewById(R.id.layoutAcoes)
        layoutLoadingDevice = findViewById(R.id.layoutLoadingDevice)
        btnPlay = findViewById(R.id.btnPlay)
        btnHistorico = findViewById(R.id.btnHistorico)
        textAnos = findViewById(R.id.textAnos)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun initListeners() {

        findViewById<ImageView>(R.id.btnVoltar).setOnClickListener {
            // Only disconnects here; close happens in onPause or in the disconnect callback.
            bluetoothGatt?.disconnect()
            finish()
        }

        findViewById<ImageView>(R.id.btnConfig).setOnClickListener {
            chamarLogin()
        }

        btnPlay.setOnClickListener {
            startActivity(Intent(this, TransicaoActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            })
        }

        btnHistorico.setOnClickListener {
            startActivityForResult(
                Intent(this, HistoricoActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                },
                RELOAD_AFTER_UPLOAD
            )
        }
    }

    /**
     * Builds the profile writes from the stored Usuario. String fields go in the fourth argument;
     * numeric fields go in the fifth, with the format constant that sets their byte width.
     */
    private fun initUserDataCharacteristicList() {
        userDataCharList.add(
            UserDataCharacteristic(
                "firstName",
                UUIDkeys.SERVICE_USER_DATA,
                UUIDkeys.CHAR_NAME,
                usuario.nome,
                null,
                null
            )
        )

        userDataCharList.add(
            UserDataCharacteristic(
                "firstName",
                UUIDkeys.SERVICE_USER_DATA,
                UUIDkeys.CHAR_NAME,
                usuario.nome,
                null,
                null
            )
        )

        userDataCharList.add(
            UserDataCharacteristic(
                "age",
                UUIDkeys.SERVICE_USER_DATA,
                UUIDkeys.CHAR_AGE,
                null,
                usuario.idade.toInt(),
                BluetoothGattCharacteristic.FORMAT_UINT8
            )
        )

        // Only "Mas" maps to 0; "Fem" and any other value, including an empty one, map to 1.
        userDataCharList.add(
            UserDataCharacteristic(
                "gender",
                UUIDkeys.SERVICE_USER_DATA,
                UUIDkeys.CHAR_GENDER,
                null,
                if (usuario.sexo == "Mas") 0 else 1,
                BluetoothGattCharacteristic.FORMAT_UINT8
            )
        )

        // The weight is scaled by 200 before the write. For example, 70 kg becomes 14000, within
        // the 16-bit range of 0 to 65535. toInt on a non-integer string such as "70.5" throws
        // here, in onCreate.
        userDataCharList.add(
            UserDataCharacteristic(
                "weight",
                UUIDkeys.SERVICE_USER_DATA,
                UUIDkeys.CHAR_WEIGHT,
                null,
                (usuario.peso.toInt() * 200),
                BluetoothGattCharacteristic.FORMAT_UINT16
            )
        )

        userDataCharList.add(
            UserDataCharacteristic(
                "condicionamentoFisico",
                UUIDkeys.SERVICE_USER_DATA,
                UUIDkeys.CHAR_COND_FIS,
                null,
                usuario.condicionamento.toInt(),
                BluetoothGattCharacteristic.FORMAT_UINT8
            )
        )

        userDataCharList.add(
            UserDataCharacteristic(
                "restingHRate",
                UUIDkeys.SERVICE_USER_DATA,
                UUIDkeys.CHAR_RESTHRATE,
                null,
                usuario.freqCardiacaDeRepouso.toInt(),
                BluetoothGattCharacteristic.FORMAT_UINT8
            )
        )

        userDataCharList.add(
            UserDataCharacteristic(
                "anaerobiThreshold",
                UUIDkeys.SERVICE_USER_DATA,
                UUIDkeys.CHAR_ANAEROBICTHRESHOLD,
                null,
                usuario.limAnaerobico.toInt(),
                BluetoothGattCharacteristic.FORMAT_UINT8
            )
        )

        userDataCharList.add(
            UserDataCharacteristic(
                "aerobicThreshold",
                UUIDkeys.SERVICE_USER_DATA,
                UUIDkeys.CHAR_AEROBICTHRESHOLD,
                null,
                usuario.limAerobico.toInt(),
                BluetoothGattCharacteristic.FORMAT_UINT8
            )
        )
    }

    private fun bindInfo() {
        // Pads the id to two digits, so 7 shows as "07". The id string must parse as an integer.
        tvId.text = DecimalFormat("00").format(deviceMb.id.toInt())
        tvNome.text = usuario.nome
        tvIdade.text = usuario.idade
        tvPeso.text = usuario.peso + "KG"
        tvSexo.text = when (usuario.sexo) {
            "Fem" -> "Feminino"
            "Mas" -> "Masculino"
            else -> ""
        }
        // Only ages above 1 use the plural, so both 0 and 1 show "Ano".
        textAnos.text = if (usuario.idade.toInt() > 1) "Anos" else "Ano"

        BatteryAux.atualizarTexto(findViewById(R.id.textPercent), deviceMb.bateria)
        BatteryAux.atualizarProgresso(progressBar, deviceMb.bateria.toInt())
    }


    /**
     * The id/room popup opens only from onComplete, so the password popup gates it.
     */
    fun chamarLogin() {
        PopupSenha(this, object: PopupSenha.Callback {
            override fun onError(error: String) {
                Toast.makeText(this@PrincipalActivity, error, Toast.LENGTH_SHORT).show()
            }

            override fun onComplete() {
                chamarIdSala()
            }

            override fun onCancel() {

            }

            override fun onStart() {

            }
        }).showToolTip(findViewById<ImageView>(R.id.btnConfig))
    }

    fun chamarIdSala() {
        PopupIdSala(this, exibirLayoutSala, object: PopupIdSala.Callback {
            override fun onError(error: String) {
                Toast.makeText(this@PrincipalActivity, error, Toast.LENGTH_SHORT).show()
            }

            // The loading layout comes back before the new values are queued and a new connection
            // is opened.
            override fun onComplete(novoId: String, novaSala: String) {
                exibeLayoutAcoes(false)
                alterarIdSala(novoId, novaSala)
            }

            override fun onCancel() {
                // Cancelling the id/room popup ends any open connection; the disconnect callback
                // then shows the actions again.
                bluetoothGatt?.disconnect()
            }

            override fun onStart() {

            }
        }).showToolTip(findViewById<ImageView>(R.id.btnConfig))
    }

    /**
     * An empty string skips that field, so the user can change only the id, only the room, or
     * both. Each non-empty value queues a read of the same characteristic and a single-byte write.
     */
    private fun alterarIdSala(novoId: String, novaSala: String) {
        try {

            if (novoId.isNotEmpty()) {
                serviceList.add(UUIDkeys.SERVICE_MB)
                charList.add(UUIDkeys.CHAR_ID)
                idTemp = novoId
                userDataCharList.add(
                    UserDataCharacteristic(
                        "",
                        UUIDkeys.SERVICE_MB,
                        UUIDkeys.CHAR_ID,
                        "",
                        novoId.toInt(),
                        BluetoothGattCharacteristic.FORMAT_UINT8
                    )
                )
            }

            if (novaSala.isNotEmpty()) {
                serviceList.add(UUIDkeys.SERVICE_MB)
                charList.add(UUIDkeys.CHAR_SALA)
                userDataCharList.add(
                    UserDataCharacteristic(
                        "",
                        UUIDkeys.SERVICE_MB,
                        UUIDkeys.CHAR_SALA,
                        "",
                        novaSala.toInt(),
                        BluetoothGattCharacteristic.FORMAT_UINT8
                    )
                )
            }
            // A new connection replays discovery, so these queued reads run before any writes
            // still pending in userDataCharList.
            bluetoothGatt = ScanActivity.selectedDevice?.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            bluetoothGatt?.disconnect()
            erroDispositivo()
        }
    }

    /**
     * CLEAR_TOP and NEW_TASK go to the failure screen, and finish removes this one.
     */
    fun erroDispositivo() {
        startActivity(
            Intent(this, FalhaDispositivoActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        finish()
    }

    /**
     * Issues at most one read per call. The head is removed later, by onCharacteristicRead; with
     * an empty read queue, control passes to the write phase.
     */
    private fun proximoChar(gatt: BluetoothGatt) {
        if (serviceList.size >= 1) {
            try {
                val service = gatt.getService(serviceList[0])
                gatt.readCharacteristic(service?.getCharacteristic(charList[0]))
            }
            catch (e: Exception) {
                e.printStackTrace()
                // A read that throws, for example when the device lacks the service, is dropped.
                // The next entry is tried unless exactly one entry remains, in which case the
                // connection is ended instead.
                serviceList.removeAt(0)
                charList.removeAt(0)
                if (serviceList.size == 1) {
                    gatt.disconnect()
                } else {
                    proximoChar(gatt)
                }
            }
        } else {
            getNextWriteCharacteristic(gatt)
        }
    }

    /**
     * All results arrive off the UI thread, and each callback moves the next step of the queue
     * forward.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            // A failed status opens the failure screen, yet newState is still handled below, so a
            // disconnect also closes the gatt.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                bluetoothGatt?.disconnect()
                erroDispositivo()
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    gatt?.discoverServices()
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    runOnUiThread {
                        exibeLayoutAcoes(true)
                    }
                    // Closing here releases the client after a normal disconnect. onPause closes
                    // as well, for connections still pending.
                    gatt?.close()
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            verificarConexao = true
            // The room read only marks exibirLayoutSala when it returns; a missing service throws
            // and is caught, and the flag then stays false for a retry on the next discovery.
            if (!verificouCharSala) {
                try {
                    gatt?.readCharacteristic(gatt.getService(UUIDkeys.SERVICE_MB).getCharacteristic(UUIDkeys.CHAR_SALA))
                    verificouCharSala = true
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (gatt?.getService(UUIDkeys.SERVICE_METRICS) != null) {
                METRICS_SERVICE_FOUND = true
            }
            // Starts the read queue; its results come back through onCharacteristicRead.
            proximoChar(gatt!!)
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, status)
            if (characteristic?.uuid == UUIDkeys.CHAR_BATERIA) {
                // Reads one unsigned byte at offset 0 and passes it to BatteryAux both as text and
                // as the progress value.
                val batteryLevel = characteristic?.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8,
                    0
                )
                runOnUiThread {
                    BatteryAux.atualizarTexto(findViewById(R.id.textPercent), batteryLevel.toString())
                    BatteryAux.atualizarProgresso(progressBar, batteryLevel!!)
                }
            }

            else if (characteristic?.uuid == UUIDkeys.CHAR_ID) {
                // The bytes read are not used; the id typed in the popup is stored in preferences
                // and shown, and this read acts as the confirmation.
                deviceMb.id = idTemp
                Preferencias().setDeviceMb(this@PrincipalActivity, deviceMb)
                runOnUiThread {
                    tvId.text = idTemp
                }
            }

            else if (characteristic?.uuid == UUIDkeys.CHAR_SALA) {
                exibirLayoutSala = true
            }
            // The head is popped only when this result matches it, so the room read from discovery
            // does not consume a queued entry.
            if (charList[0] == characteristic?.uuid) {
                serviceList.removeAt(0)
                charList.removeAt(0)
            }
            proximoChar(gatt!!)
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            // The head is removed whatever the write status was, and the thread waits 500 ms
            // before the next write.
            if (userDataCharList.size > 0) {
                Thread.sleep(500)
                userDataCharList.removeAt(0)
                getNextWriteCharacteristic(gatt!!)
            } else {
                bluetoothGatt?.disconnect()
            }
        }
    }

    /**
     * The two layouts are always opposite: either the actions show or the loading view does.
     */
    private fun exibeLayoutAcoes(isVisible: Boolean) {
        if (isVisible) {
            layoutAcoes.visibility = View.VISIBLE
            layoutLoadingDevice.visibility = View.GONE
        } else {
            layoutAcoes.visibility = View.GONE
            layoutLoadingDevice.visibility = View.VISIBLE
        }
    }

    /**
     * Writes only the head of the queue. Its removal happens in onCharacteristicWrite, or here
     * when the write throws.
     */
    @SuppressLint("MissingPermission")
    fun getNextWriteCharacteristic(gatt: BluetoothGatt) {
        if (userDataCharList.isNotEmpty()) {
            try {
                userDataCharList.get(0).writeCharacteristic(gatt)
            } catch (e: Exception) {
                e.printStackTrace()
                userDataCharList.removeAt(0)
                Thread.sleep(500)
                getNextWriteCharacteristic(gatt)
            }
        } else {
            // An empty queue ends the sync: the action buttons show and the connection is dropped,
            // which fires the disconnect callback.
            runOnUiThread {
                exibeLayoutAcoes(true)
            }
            bluetoothGatt?.disconnect()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request and result code pair reloads history; any other result is ignored.
        if (requestCode == RELOAD_AFTER_UPLOAD && resultCode == RESTART_FROM_UPLOAD) {
            MetricsAux.reloadHistoryAfterUpload(this)
        }
    }
}
