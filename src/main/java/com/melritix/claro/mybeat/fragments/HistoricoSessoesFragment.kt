/*
 * Lists stored training sessions, newest id first, draws the heart-rate zone chart of a selected
 * session and can pull new sessions from a Bluetooth LE device. The upload button opens a blocking
 * dialog and connects, and gattCallback then drives a fixed sequence. It writes a finish value,
 * reads the metrics characteristic TOTAL_LEITURAS times while appending hex text to
 * completeHexString, then writes a done value and disconnects. onCompleteUpload parses that text,
 * stores one session, reports the result and closes the activity. The count field in gattCallback
 * picks each callback's step, and currentTreinoInfo carries the selected session from showGraphic
 * to the details button.
 */
package com.melritix.claro.mybeat.fragments

import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.activities.HistoricoActivity
import com.melritix.claro.mybeat.activities.MetricasActivity
import com.melritix.claro.mybeat.activities.PrincipalActivity
import com.melritix.claro.mybeat.activities.ScanActivity
import com.melritix.claro.mybeat.auxiliares.Converters
import com.melritix.claro.mybeat.auxiliares.MetricsAux
import com.melritix.claro.mybeat.auxiliares.SessoesListAdapter
import com.melritix.claro.mybeat.auxiliares.UUIDkeys
import com.melritix.claro.mybeat.enums.GraphicSessionState
import com.melritix.claro.mybeat.model.UserDataCharacteristic
import com.melritix.claro.mybeat.model.room.AppDatabase
import com.melritix.claro.mybeat.model.room.TreinoInfo
import com.melritix.claro.mybeat.utils.Preferencias

/**
 * The view fields are assigned in initViews, so onCreateView must call it before the listener,
 * height and visibility setup that use them.
 */
class HistoricoSessoesFragment : Fragment() {

    private lateinit var recyclerViewRecentes: RecyclerView

    private lateinit var txtTituloGrafico: TextView

    private lateinit var layoutGrafico: FrameLayout

    private lateinit var progressBar: ProgressBar

    private lateinit var btnUpload: View

    private lateinit var btnDetails: ImageView

    /**
     * Both hold the state of a single upload: created on the upload click, and ended by onPause or
     * by the disconnect callback.
     */
    private var alertDialog: Dialog? = null
    private var bluetoothGatt: BluetoothGatt? = null
    private lateinit var completeHexString: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_historico_sessoes, container, false)

        initViews(view)
        initListeners()
        setMaxRecyclerViewHeight()
        handleUploadVisibility()
        carregarTreinos()
        // The hex string accumulates across every read of one upload, from its connection on, and
        // is parsed in onCompleteUpload.
        completeHexString = ""

        return view
    }

    private fun handleUploadVisibility() {
        // The button is hidden when the metrics service was not found or when this screen was
        // opened from an upload; this method never shows it, so callers that want it visible set
        // VISIBLE first, as hideGraphic does.
        if ((!PrincipalActivity.METRICS_SERVICE_FOUND).or(HistoricoActivity.fromUpload))
            btnUpload.visibility = View.GONE
    }

    private fun setMaxRecyclerViewHeight() {

        val metrics = DisplayMetrics()

        activity?.windowManager?.defaultDisplay?.getMetrics(metrics)

        // Multiplying before dividing keeps integer precision: a 1920 px screen gives 1920 * 30 /
        // 100 = 576 px for the list.
        val height = metrics.heightPixels * 30 / 100

        val layoutParams = recyclerViewRecentes.layoutParams
        layoutParams.height = height

        recyclerViewRecentes.layoutParams = layoutParams
    }

    override fun onPause() {
        super.onPause()

        // A disconnect in the middle of an upload reaches onConnectionStateChange with count at
        // most TOTAL_LEITURAS, which shows the failure toast and closes the connection there.
        bluetoothGatt?.disconnect()
        alertDialog?.dismiss()
    }

    private fun initViews(view: View) {
        recyclerViewRecentes = view.findViewById(R.id.recyclerViewRecentes)
        txtTituloGrafico = view.findViewById(R.id.txtTituloGrafico)
        layoutGrafico = view.findViewById(R.id.layoutGrafico)
        progressBar = view.findViewById(R.id.progressBar)
        btnUpload = view.findViewById(R.id.btnUpload)
        btnDetails = view.findViewById(R.id.btnDetails)
    }

    private fun initListeners() {
        btnUpload.setOnClickListener {
            // The dialog cannot be cancelled by the user; it goes away only on disconnect or in
            // onPause.
            alertDialog = Dialog(requireContext())
            alertDialog!!.setContentView(R.layout.popup_search_trainings)
            alertDialog!!.setCancelable(false)
            alertDialog!!.show()

            // With autoConnect false this is a direct LE connection; every later step of the
            // upload runs in gattCallback.
            bluetoothGatt = ScanActivity.selectedDevice?.connectGatt(requireContext(),
                    false,
                    gattCallback,
                    BluetoothDevice.TRANSPORT_LE
            )
        }

        btnDetails.setOnClickListener {
            val intent = Intent(requireActivity(), MetricasActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                // These values come from the session that showGraphic stored just before it
                // revealed this button.
                putExtra(EXTRA_TEMPO, currentTreinoInfo.duracao)
                putExtra(EXTRA_CALORIAS, currentTreinoInfo.calorias)
                putExtra(EXTRA_PERCENTUAL_MEDIO, currentTreinoInfo.percentualMedio)
                putExtra(EXTRA_FREQUENCIA_MEDIA, currentTreinoInfo.frequenciaMedia)
                putExtra(EXTRA_ZONAS, currentTreinoInfo.zonas)
            }

            startActivity(intent)
        }
    }

    private fun carregarTreinos() {
        try {
            val db = AppDatabase.getDatabase(requireContext())

            val treinos = ArrayList<TreinoInfo>()

            treinos.addAll(db.infoTreinoDao().getAll()!!)

            // Sorting by ascending id and then reversing puts the highest id first: ids 3, 1, 2
            // become 1, 2, 3 and then 3, 2, 1.
            if (treinos.size > 1) treinos.sortBy { it.id }

            treinos.reverse()

            // An empty list returns before any layout manager or adapter is set, so the list stays
            // blank.
            if (treinos.isEmpty()) return

            recyclerViewRecentes.layoutManager = LinearLayoutManager(context)

            val adapter = SessoesListAdapter(context, treinos)

            // Deselecting hides the chart and then reapplies the upload rule, which can hide the
            // button that hideGraphic has just shown.
            adapter.onItemClick = { treino->
                if (treino.isSelected) {
                    showGraphic(treino)
                } else {
                    hideGraphic()
                    handleUploadVisibility()
                }

            }

            recyclerViewRecentes.adapter = adapter
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun hideGraphic() {

        isGraficoVisivel(GraphicSessionState.GONE)
        btnUpload.visibility = View.VISIBLE
    }

    private fun showGraphic(treino: TreinoInfo) {

        // Kept in the companion so that the btnDetails listener can read it.
        currentTreinoInfo = treino

        isGraficoVisivel(GraphicSessionState.LOADING)

        val zonas = Converters.jsonZonasToList(treino.zonas)

        val fragment = GraficoDeZonasFragment()

        fragmentManager?.beginTransaction()
                ?.replace(layoutGrafico.id, fragment)
                ?.commit()

        // The 500 ms delay gives the committed chart fragment time to attach before it is
        // populated. If the zones are empty, the state stays LOADING and the progress bar
        // remains visible.
        Handler().postDelayed({
            if (zonas.isNotEmpty()) {
                fragment.popularGrafico(zonas)
                isGraficoVisivel(GraphicSessionState.VISIBLE)
            }
        }, 500)

        // This runs at once, not after the delay, so the details button replaces the upload button
        // while the chart is still loading.
        showDetailsButton(true)
    }

    /**
     * Only GONE changes btnDetails; VISIBLE and LOADING leave it to showDetailsButton.
     */
    private fun isGraficoVisivel(visibilityState: GraphicSessionState) {
        when (visibilityState) {
            GraphicSessionState.GONE -> {
                layoutGrafico.visibility = View.GONE
                txtTituloGrafico.visibility = View.GONE
                btnDetails.visibility = View.GONE
                progressBar.visibility = View.GONE
            }
            GraphicSessionState.VISIBLE -> {
                layoutGrafico.visibility = View.VISIBLE
                txtTituloGrafico.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
            GraphicSessionState.LOADING -> {
                layoutGrafico.visibility = View.GONE
                txtTituloGrafico.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }
        }
    }

    fun showDetailsButton(visible: Boolean) {
        if (visible) {
            btnUpload.visibility = View.GONE
            btnDetails.visibility = View.VISIBLE
        } else {
            btnUpload.visibility = View.VISIBLE
            btnDetails.visibility = View.GONE
        }
    }

    fun onCompleteUpload() {
        // filterEndOfTraining splits the accumulated hex into one string per training; each string
        // is then filtered, converted, and dropped if the conversion gives null.
        val listaDeHexString = MetricsAux.filterEndOfTraining(completeHexString)
        val usuario = Preferencias().getUsuario(requireContext())
        val deviceMB = Preferencias().getDeviceMb(requireContext())

        val db = AppDatabase.getDatabase(requireContext())

        val listInfoTreino = mutableListOf<TreinoInfo>()

        for (hex in listaDeHexString) {
            val hexString = MetricsAux.filterDateValues(hex)
            val infoTreino = MetricsAux.metricsToInfoTreino(hexString, deviceMB.id,usuario)

            infoTreino?.let {
                listInfoTreino.add(it)
            }
        }

        Log.d("Historico Qntd treinos: ", listaDeHexString.size.toString())

        // Only one session per upload is stored, the one with the greatest data value; with three
        // parsed sessions, only the latest by data is inserted.
        db.infoTreinoDao().insert(listInfoTreino.maxByOrNull { it.data } ?: listInfoTreino.last())

        // Reports a finished upload to the calling activity.
        requireActivity().setResult(PrincipalActivity.RESTART_FROM_UPLOAD)
        // Closes the hosting activity once the session is stored and the result is set.
        requireActivity().finish()
    }

    /**
     * count picks each callback's step: at 1 the connection is new and the first write and read
     * follow, from 2 up to TOTAL_LEITURAS reads go on, and above it the done value is written and
     * the upload completes.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        // Número da próxima leitura de valor de treino
        var count = 1

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            // A failed status only disconnects; the following STATE_DISCONNECTED callback decides
            // whether to report a failure.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                bluetoothGatt?.disconnect()
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Resetting here makes every new connection start the sequence from the first read
                // with empty text.
                count = 1
                completeHexString = ""
                gatt?.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // count passes TOTAL_LEITURAS only after every read, so any earlier disconnect is
                // reported as a failure, while the disconnect issued after completion shows no
                // toast.
                if (count <= TOTAL_LEITURAS) {
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), "Falha ao obter dados de treino", Toast.LENGTH_LONG).show()
                    }
                }
                alertDialog?.dismiss()
                gatt?.close()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)

            // Only a discovery before any read starts the sequence.
            if (count == 1) {
                try {
                    val user = UserDataCharacteristic(""
                            , UUIDkeys.SERVICE_METRICS
                            , UUIDkeys.CHAR_METRICS
                            , null
                            , UUIDkeys.VALUE_TRAINING_FINISHED
                            , BluetoothGattCharacteristic.FORMAT_UINT8)
                    // The write of VALUE_TRAINING_FINISHED completes in onCharacteristicWrite with
                    // count 1, which issues the first read.
                    user.writeCharacteristic(gatt!!)

                    //Esperar 30ms
                    Thread.sleep(30)
                } catch (e: Exception) {
                    gatt?.disconnect()
                }
            }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)

            // Todos os valores de treino lidos
            if (count > TOTAL_LEITURAS) {
                // After the 128th read count is 129 and one more read is requested; its callback
                // lands here, does not use that value, and writes VALUE_UPLOAD_DONE, whose write
                // callback finishes the upload.
                val user = UserDataCharacteristic(""
                        , UUIDkeys.SERVICE_METRICS
                        , UUIDkeys.CHAR_METRICS
                        , null
                        , UUIDkeys.VALUE_UPLOAD_DONE
                        , BluetoothGattCharacteristic.FORMAT_UINT8)
                user.writeCharacteristic(gatt!!)

                //Esperar 30ms
                Thread.sleep(30)

                return
            }


            if (characteristic?.uuid == UUIDkeys.CHAR_METRICS) {

                // Each byte becomes two uppercase hex digits, for example byte -1 gives "FF",
                // before cleanMetricsValue is applied.
                for (byte in characteristic.value) {
                    var text = String.format("%02X", byte)
                    text = MetricsAux.cleanMetricsValue(text)
                    completeHexString += text
                }
            }

            Log.d("Historico Count: ", count.toString())
            // Incremented after the append, so count always names the next read.
            count += 1

            Thread.sleep(30)

            // Each read is requested from the previous read's callback, so only one read is
            // pending at a time.
            gatt?.readCharacteristic(gatt.getService(UUIDkeys.SERVICE_METRICS).getCharacteristic(UUIDkeys.CHAR_METRICS))
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            try {

                // count 1 here means the finish-value write has just completed, so reading begins.
                if (count == 1) {
                    Thread.sleep(200)
                    gatt?.readCharacteristic(gatt.getService(UUIDkeys.SERVICE_METRICS).getCharacteristic(UUIDkeys.CHAR_METRICS))
                } else if (count > TOTAL_LEITURAS) {
                    Thread.sleep(200)
                    gatt?.disconnect()
                    Log.d("Escrita finalizada: ", "Add valor 1 na caracteristica de dados.")

                    Log.d("Historico HexString: ", completeHexString)
                    // By now completeHexString holds the text of all TOTAL_LEITURAS reads.
                    onCompleteUpload()
                }
            } catch (e: Exception) {
                gatt?.disconnect()
            }
        }
    }

    companion object {
        /**
         * The number of metrics reads per upload; count must pass it before an upload counts as
         * complete.
         */
        private const val TOTAL_LEITURAS = 128
        /**
         * Set by showGraphic and read by the details button listener; being in the companion, it
         * is shared by every instance of this fragment.
         */
        lateinit var currentTreinoInfo : TreinoInfo

        /**
         * Extra keys under which the selected session's values are passed to MetricasActivity.
         */
        const val EXTRA_TEMPO = "TEMPO"
        const val EXTRA_CALORIAS = "CALORIAS"
        const val EXTRA_PERCENTUAL_MEDIO = "PERCENTUAL_MEDIO"
        const val EXTRA_FREQUENCIA_MEDIA = "FREQUENCIA_MEDIA"
        const val EXTRA_ZONAS = "ZONAS"
    }
}
