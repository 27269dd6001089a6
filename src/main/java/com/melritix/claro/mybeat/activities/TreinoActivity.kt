/*
 * Runs a workout session screen: it loads the user and paired device from Preferencias, starts a
 * session chronometer and scans Bluetooth LE for heart-rate advertisements. Each scan result from
 * the paired device is parsed from its manufacturer bytes and added to running sums. Those sums
 * give a calorie estimate, and the values are pushed to the detail views on the UI thread. A Timer
 * sends the last zone colour to GraficoDeZonasFragment every two seconds while the session is
 * active, and finishing passes the totals to ResultadoActivity. isTreinoAtivo, ultimaCor and the
 * sums are shared by the scan callback, the timer thread and the button handlers. bleScanner must
 * be set before startScan, and initViews must run before anything touches the lateinit views.
 */
package com.melritix.claro.mybeat.activities

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.Dimension
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.auxiliares.CaloriaAux
import com.melritix.claro.mybeat.auxiliares.DialogError
import com.melritix.claro.mybeat.auxiliares.Permissions
import com.melritix.claro.mybeat.auxiliares.UUIDkeys
import com.melritix.claro.mybeat.auxiliares.ViewAux
import com.melritix.claro.mybeat.fragments.GraficoDeZonasFragment
import com.melritix.claro.mybeat.model.DeviceMb
import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.utils.Preferencias

import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask

class TreinoActivity : AppCompatActivity() {
    /**
     * Toggles only between "iniciar" and "parar" for the second `cronometro`, which runs
     * independently of the session chronometer.
     */
    private var estadoCronometro: String = "iniciar"
    /**
     * elapsedRealtime at the last pause. Resume shifts the session base by the time since this
     * value, and it stays 0 if the session was never paused.
     */
    private var tempoQuandoParou: Long = 0
    /**
     * Set true by any "mbeat" advertisement and by resume, and set false by pause and onDestroy.
     * The timer thread reads it to decide whether to refresh the chart.
     */
    private var isTreinoAtivo: Boolean = false
    private lateinit var deviceMb: DeviceMb
    private lateinit var usuario: Usuario
    private lateinit var tvId: TextView
    private lateinit var tvNome: TextView
    private lateinit var tvKcal: TextView
    private lateinit var tvPercentual: TextView
    private lateinit var tvFreqCardiaca: TextView
    private lateinit var layoutDetalhes: RelativeLayout
    private lateinit var layoutDetalhesTop: RelativeLayout
    private lateinit var btnEstadosCronometro: ImageView
    private lateinit var bleScanner: BluetoothLeScanner
    private lateinit var btnVoltar: ImageView
    private lateinit var cronometroTreino: Chronometer
    private lateinit var cronometro: Chronometer
    private lateinit var layoutPausar: RelativeLayout
    private lateinit var btnPausar: ImageView
    private lateinit var layoutRetomarParar: RelativeLayout
    private lateinit var btnRetomar: ImageView
    private lateinit var btnParar: ImageView
    private lateinit var graficoDeZonas: GraficoDeZonasFragment
    /**
     * A single Timer is created with the activity. Once cancelled it cannot schedule again, so
     * startTimer is called only from onCreate.
     */
    private val timer = Timer()
    /**
     * Holds the highest calorie estimate seen so far, because the scan callback only ever raises
     * it.
     */
    var calorias: Double = 0.0
    /**
     * The sums and totalScans count only packets from the paired device. They feed the integer
     * averages sent on finish and used for calories.
     */
    private var somaFrequencia = 0
    private var somaPorcent = 0
    private var totalScans = 0
    /**
     * Holds the colour byte of the last matching packet as a decimal string. It stays "" until the
     * first match, which keeps the timer from drawing.
     */
    private var ultimaCor = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_treino)

        supportActionBar?.hide()

        // The user and device must be loaded before bindInfo, which reads deviceMb.id and
        // usuario.nome.
        usuario = Preferencias().getUsuario(this)
        deviceMb = Preferencias().getDeviceMb(this)
        // Every view and the fragment are lateinit, so this call must come before bindInfo,
        // initListeners and cronometroTreino.start().
        initViews()
        bindInfo()
        initListeners()
        cronometroTreino.start()

        Permissions.check(this)

        // Bluetooth setup errors are shown in a dialog instead of ending the activity. While the
        // adapter is off it has no scanner: onActivityResult reads it once the enable request is
        // accepted.
        try {
            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val mBluetoothAdapter = bluetoothManager.adapter

            if (!mBluetoothAdapter.isEnabled) {
                val bt: Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(bt, 1)
            }
            bleScanner = mBluetoothAdapter.bluetoothLeScanner
        } catch (e: Exception) {
            DialogError.show(e, this)
        }

        // If the try above failed before assigning bleScanner, reading it throws
        // UninitializedPropertyAccessException. The catch in startScan then shows that error in
        // the dialog.
        startScan()
        startTimer()
    }

    private fun startTimer() {
        // The first run has no delay and later runs are every 2000 ms on the Timer's own thread.
        // The chart update is therefore posted with runOnUiThread, and it is skipped while no
        // colour is known, while the colour is "7", or while the session is paused.
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (ultimaCor != "" && ultimaCor != "7" && isTreinoAtivo) {
                    runOnUiThread {
                        graficoDeZonas.atualizarGrafico(ultimaCor)
                    }
                }
            }
        }, 0, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        cronometroTreino.stop()
        timer.cancel()
        isTreinoAtivo = false
        // The scanner may never have been set if Bluetooth setup failed, so stopScan is guarded by
        // isInitialized.
        if (::bleScanner.isInitialized) bleScanner.stopScan(leScanCallback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 also answers the location prompt, so the scan starts only once the
        // adapter is on and had given no scanner yet.
        val adapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (requestCode == 1 && adapter.isEnabled && !::bleScanner.isInitialized) {
            bleScanner = adapter.bluetoothLeScanner
            startScan()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Cancelling the timer here stops chart posts to a fragment that is being torn down.
        timer.cancel()
        finish()
    }

    private fun initViews() {
        btnVoltar = findViewById(com.raestore.mybeat2.R.id.btnVoltar)
        cronometroTreino = findViewById(R.id.tempoDeTreino)
        btnEstadosCronometro = findViewById(R.id.btnEstadosCronometro)
        cronometro = findViewById(com.raestore.mybeat2.R.id.tvDuracao)
        layoutDetalhes = findViewById(R.id.layoutDetalhes)
        layoutDetalhesTop = findViewById(R.id.layoutDetalhesTop)
        tvId = findViewById(R.id.tvId)
        tvNome = findViewById(R.id.tvNome)
        tvPercentual = findViewById(R.id.tvPercentual)
        tvKcal = findViewById(R.id.tvKcal)
        tvFreqCardiaca = findViewById(R.id.tvFreqCardiaca)
        layoutPausar = findViewById(R.id.layoutPausar)
        btnPausar = findViewById(R.id.btnPausar)
        layoutRetomarParar = findViewById(R.id.layoutRetomarParar)
        btnRetomar = findViewById(R.id.btnRetomar)
        btnParar = findViewById(R.id.btnParar)
        // The fragment is created and attached here so the timer's atualizarGrafico calls have a
        // target.
        graficoDeZonas = GraficoDeZonasFragment()
        supportFragmentManager.beginTransaction().replace(R.id.graficoDeZonas, graficoDeZonas).commit()
    }

    private fun bindInfo() {
        // Pads the device id to two digits, so "5" becomes "05". toInt throws if the stored id is
        // not numeric.
        tvId.text = DecimalFormat("00").format(deviceMb.id.toInt())
        tvNome.text = usuario.nome
    }

    private fun initListeners() {
        btnVoltar.setOnClickListener {
            onBackPressed()
        }

        btnPausar.setOnClickListener {
            layoutPausar.visibility = View.GONE
            layoutRetomarParar.visibility = View.VISIBLE
            tempoQuandoParou = SystemClock.elapsedRealtime()
            isTreinoAtivo = false

            cronometroTreino.stop()
            // Stopping the scan here means the callback stops updating the sums until resume calls
            // startScan again.
            if (::bleScanner.isInitialized) bleScanner.stopScan(leScanCallback)
        }

        btnRetomar.setOnClickListener {
            layoutPausar.visibility = View.VISIBLE
            layoutRetomarParar.visibility = View.GONE
            // Moves the base forward by the paused span so that span is not counted. For example,
            // base 1000, paused at 5000 and resumed at 8000 gives base 4000, so the display
            // resumes at 4 s.
            cronometroTreino.base = cronometroTreino.base + (SystemClock.elapsedRealtime() - tempoQuandoParou)
            isTreinoAtivo = true

            cronometroTreino.start()
            startScan()
        }

        btnParar.setOnClickListener {
            val builder = AlertDialog.Builder(this)

            val title = TextView(this)
            title.text = "Finalizar"
            title.setTextColor(getColor(android.R.color.white))
            title.setPadding(10, 10, 10, 10)
            title.setTextSize(Dimension.SP, 20f)
            title.gravity = Gravity.CENTER

            builder.setCustomTitle(title)
            builder.setMessage("Deseja realmente finalizar?")
            builder.setPositiveButton("Sim") { dialog, which ->
                val iResultado = Intent(this, ResultadoActivity::class.java)
                iResultado.flags = FLAG_ACTIVITY_NEW_TASK
                iResultado.putExtra("cronometroBase", cronometroTreino.base)
                iResultado.putExtra("tempoTotal", tempoQuandoParou + (SystemClock.elapsedRealtime() - tempoQuandoParou))
                iResultado.putExtra("tempoPausado", SystemClock.elapsedRealtime() - tempoQuandoParou)
                iResultado.putExtra("caloriasAcumulada", calorias)
                // Integer averages: 455 bpm over 3 scans gives 151. With no scans the value is 0,
                // which avoids dividing by zero.
                iResultado.putExtra("mediaFrequencia", if (totalScans > 0) somaFrequencia / totalScans else 0)
                iResultado.putExtra("mediaPorcent", if (totalScans > 0) somaPorcent / totalScans else 0)
                iResultado.putExtra("ultimaCor", ultimaCor)
                startActivity(iResultado)
                finish()
            }
            builder.setNegativeButton("Não") { dialog, which -> dialog.dismiss() }

            val alertDialog = builder.create()
            alertDialog.show()
        }

        btnEstadosCronometro.setOnClickListener {
            if (estadoCronometro == "iniciar") {
                // Both branches reset the base, so each start counts from zero and a stop shows
                // 00:00.
                cronometro.base = SystemClock.elapsedRealtime()
                cronometro.start()
                btnEstadosCronometro.setImageResource(R.drawable.ic_stop_white_24dp)
                estadoCronometro = "parar"
            } else if (estadoCronometro == "parar") {
                cronometro.base = SystemClock.elapsedRealtime()
                cronometro.stop()
                btnEstadosCronometro.setImageResource(android.R.drawable.ic_media_play)
                estadoCronometro = "iniciar"
            }
        }
    }

    private fun startScan() {
        // Only advertisements carrying the heart-rate monitor service UUID pass the filter. The
        // low-latency, all-matches settings deliver every advertisement as it arrives.
        val filter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(UUIDkeys.SERVICE_MONITOR_CARDIACO))
            .build()

        val filters = ArrayList<ScanFilter>()
        filters.add(filter)

        val settings = ScanSettings.Builder().
            setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).
            setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).
            setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).
            setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT).
            build()

        try {
            // Any failure here, including an unset scanner, is shown in the error dialog and no
            // scan runs.
            bleScanner.startScan(filters, settings, leScanCallback)
        } catch (e: Exception) {
            DialogError.show(e, this)
        }
    }

    private val leScanCallback: ScanCallback = object : ScanCallback() {
        var ultimoScan = SystemClock.elapsedRealtime()
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The name check comes before parsing. Any device named "mbeat" marks the session
            // active, even one whose id does not match.
            if (result.device.name == "mbeat") {
                try {
                    isTreinoAtivo = true

                    // Manufacturer data: id, group, color, bpm, percent
                    val bytes = result.scanRecord!!.manufacturerSpecificData.valueAt(0)
                    val id = byteToInt(bytes[0])

                    // The first byte, as a decimal string, must equal the stored id exactly.
                    // Packets from other devices are ignored apart from setting isTreinoAtivo.
                    if (id.toString() == deviceMb.id) {
                        val group = byteToInt(bytes[1])
                        ultimaCor = byteToInt(bytes[2]).toString()
                        val bpm = byteToInt(bytes[3])
                        val percent = byteToInt(bytes[4])

                        // The count is incremented before the division below, so somaFrequencia /
                        // totalScans never divides by zero.
                        totalScans++
                        somaFrequencia += bpm
                        somaPorcent += percent

                        // This local deviceMb shadows the field and only carries the latest
                        // readings to ViewAux.
                        val deviceMb =
                            DeviceMb(result.device, id.toString(), percent.toString(), group.toString(), bpm.toString(), ultimaCor)

                        // Converts the session's elapsed milliseconds to hours, so 5,400,000 ms
                        // gives 1.5. The base was shifted on resume, so paused time is excluded,
                        // and the % 24 wraps the value past a day.
                        val horas = ((SystemClock.elapsedRealtime() - cronometroTreino.base) / (1000 * 60 * 60f) % 24)
                        // Uses the running integer average bpm, not the latest reading.
                        val newCalorias = CaloriaAux.calcular(usuario.sexo, (somaFrequencia / totalScans), usuario.peso.toInt(), usuario.idade.toInt(), horas)

                        // Keeps calorias from going down when a lower average gives a smaller
                        // estimate.
                        if (newCalorias >= calorias) calorias = newCalorias

                        runOnUiThread {
                            ViewAux.update(tvFreqCardiaca, tvPercentual, tvKcal, calorias, layoutDetalhes, layoutDetalhesTop, deviceMb, this@TreinoActivity)
                        }
                        ultimoScan = SystemClock.elapsedRealtime()
                    }
                } catch (e: Exception) {
                    // A missing scanRecord, empty manufacturer data or fewer than five bytes
                    // throws here. The packet is then only logged and skipped.
                    Log.d("erro: ", e.toString())
                }
            }
        }
    }

    private fun byteToInt(b: Byte): Int {
        // Reads the byte as unsigned, so -56 becomes 200 and heart rates above 127 are not
        // negative.
        return b.toInt() and 0xFF
    }
}
