/*
 * Shows the summary of a finished workout, built from intent extras and stored preferences, and
 * lets the user save it or share it as an image. onCreate reads the extras and then runs
 * initViews, bindInfo and initListeners in that order, because bindInfo needs the views and
 * calculaDuracao later reads the chronometer base that bindInfo sets. Saving builds a TreinoInfo
 * from the averages, the duration and the zone times kept on GraficoDeZonasFragment, inserts it
 * through Room and opens the history screen; any failure shows an error dialog instead. Sharing
 * runs CarregarImagem, which renders layoutResultados to a PNG, exposes it through a FileProvider
 * and opens a share chooser.
 */
package com.melritix.claro.mybeat.activities

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentTransaction
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.auxiliares.Converters
import com.melritix.claro.mybeat.auxiliares.MetricsAux
import com.melritix.claro.mybeat.auxiliares.Permissions
import com.melritix.claro.mybeat.auxiliares.ViewAux
import com.melritix.claro.mybeat.fragments.GraficoDeZonasFragment
import com.melritix.claro.mybeat.model.DeviceMb
import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.model.room.AppDatabase
import com.melritix.claro.mybeat.model.room.TreinoInfo
import com.melritix.claro.mybeat.model.room.ZonaInfo
import com.melritix.claro.mybeat.utils.Preferencias
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.DecimalFormat
import java.util.Date
import java.util.Timer

class ResultadoActivity : AppCompatActivity() {

    /**
     * tempoPausado, tempoTotal and cronometroBase are millisecond values from the intent. bindInfo
     * adds tempoPausado to cronometroBase to get the chronometer base, and calculaDuracao measures
     * from that base to tempoTotal. For example, base 10,000, paused 2,000 and total 72,000 give
     * 60,000 ms, which is "00:01:00".
     */
    private var tempoPausado: Long = 0L
    private var tempoTotal: Long = 0L
    private var cronometroBase: Long = 0L
    /**
     * The three averages default to zero when their extras are missing. calorias is shown and
     * saved truncated, so 152.9 becomes "152".
     */
    private var frequencia: Int = 0
    private var porcentagem: Int = 0
    private var calorias: Double = 0.0
    private var ultimaCor: String = ""
    private val timer = Timer()

    private lateinit var btnVoltar: ImageView
    private lateinit var cronometroTreino: Chronometer
    private lateinit var layoutDetalhes: RelativeLayout
    private lateinit var layoutDetalhesTop: RelativeLayout
    private lateinit var tvId: TextView
    private lateinit var tvNome: TextView
    private lateinit var tvKcal: TextView
    private lateinit var tvPercentual: TextView
    private lateinit var tvFreqCardiaca: TextView
    private lateinit var graficoDeZonas: GraficoDeZonasFragment
    private lateinit var layoutResultados: ConstraintLayout
    private lateinit var layoutAcoes: RelativeLayout
    private lateinit var btnCompartilhar: ImageView
    private lateinit var btnSalvar: ImageView
    private lateinit var tvMeuTreino: TextView
    private lateinit var usuario: Usuario
    private lateinit var deviceMb: DeviceMb

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resultado)
        supportActionBar?.hide()

        frequencia = intent.getIntExtra("mediaFrequencia", 0)
        porcentagem = intent.getIntExtra("mediaPorcent", 0)
        calorias = intent.getDoubleExtra("caloriasAcumulada", 0.0)
        // The !! makes a missing "ultimaCor" extra throw here, so the caller must always send it.
        // The value later sets the colors of both detail layouts through ViewAux.updateColor.
        ultimaCor = intent.getStringExtra("ultimaCor")!!

        // Usuario and DeviceMb are read from preferences once, before binding. Only the user name
        // and the device id are used.
        usuario = Preferencias().getUsuario(this)
        deviceMb = Preferencias().getDeviceMb(this)

        cronometroBase = intent.getLongExtra("cronometroBase", 0)
        tempoTotal = intent.getLongExtra("tempoTotal", 0)
        tempoPausado = intent.getLongExtra("tempoPausado", 0)

        // Order matters here. bindInfo writes into the views that initViews finds, and
        // initListeners attaches clicks to buttons that must already be assigned, since reading a
        // lateinit field before assignment throws.
        initViews()
        bindInfo()
        initListeners()
    }

    private fun initViews() {
        btnVoltar = findViewById(com.raestore.mybeat2.R.id.btnVoltar)
        cronometroTreino = findViewById(R.id.tempoDeTreino)
        layoutDetalhes = findViewById(R.id.layoutDetalhes)
        layoutDetalhesTop = findViewById(R.id.layoutDetalhesTop)
        tvId = findViewById(R.id.tvId)
        tvNome = findViewById(R.id.tvNome)
        tvKcal = findViewById(R.id.tvKcal)
        tvPercentual = findViewById(R.id.tvPercentual)
        tvFreqCardiaca = findViewById(R.id.tvFreqCardiaca)
        layoutResultados = findViewById(R.id.layoutResultados)
        layoutAcoes = findViewById(R.id.layoutAcoes)
        btnCompartilhar = findViewById(R.id.btnCompartilhar)
        btnSalvar = findViewById(R.id.btnSalvar)
        tvMeuTreino = findViewById(R.id.tvMeuTreino)

        // Etapa para carregar fragment
        graficoDeZonas = GraficoDeZonasFragment()
        // replace leaves a single chart fragment in the graficoDeZonas container. commit schedules
        // the transaction rather than running it at this point.
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.graficoDeZonas, graficoDeZonas).commit()
    }

    private fun bindInfo() {

        tvId.text = deviceMb.id
        tvNome.text = usuario.nome
        // Adding the paused time moves the base later, so the paused span is left out of the
        // elapsed time shown.
        cronometroTreino.base = cronometroBase + tempoPausado
        // start renders the current elapsed text once and stop freezes it, so the chronometer
        // shows a fixed value instead of ticking.
        cronometroTreino.start()
        cronometroTreino.stop()
        tvKcal.text = calorias.toInt().toString()
        tvFreqCardiaca.text = frequencia.toString()
        tvPercentual.text = porcentagem.toString()
        ViewAux.updateColor(layoutDetalhes, layoutDetalhesTop, this, ultimaCor)
    }

    private fun initListeners() {
        btnVoltar.setOnClickListener { onBackPressed() }
        // An AsyncTask instance can run only once, so each tap creates a new CarregarImagem.
        btnCompartilhar.setOnClickListener { CarregarImagem().execute() }
        // The workout is saved only after the user confirms in this dialog; "Não" just closes it.
        btnSalvar.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            // Set the title with white color
            val titleTextView = TextView(this)
            titleTextView.text = "Salvar treino"

            titleTextView.setTextColor(getColor(android.R.color.white))
            titleTextView.setPadding(10, 10, 10, 10)
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            titleTextView.gravity = Gravity.CENTER
            builder.setCustomTitle(titleTextView)

            builder.setMessage("Deseja realmente salvar este treino?")
                // YES
                .setPositiveButton("Sim") { _, _ ->
                    salvarTreino()
                }

                // Back
                .setNegativeButton("Não") { dialog, _ ->
                    dialog.dismiss()
                }

            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Any exception while building or inserting the record, including a null timestamp hitting the
     * !!, is caught and leads to the failure dialog. In that case the history screen is not
     * opened.
     */
    private fun salvarTreino() {
        try {
            val instance = AppDatabase.getDatabase(this)
            val infoTreino = TreinoInfo()

            infoTreino.data = Converters.dateToTimestamp(Date())!!
            // calculaDuracao reads cronometroTreino.base, which bindInfo set during onCreate.
            infoTreino.duracao = calculaDuracao()
            infoTreino.idMyBeat = deviceMb.id
            infoTreino.frequenciaMedia = frequencia.toString()
            infoTreino.percentualMedio = porcentagem.toString()
            infoTreino.calorias = calorias.toInt().toString()

            // Convertendo o HashMap para uma ArrayList de ZonaInfo
            val zonaInfoList = mutableListOf<ZonaInfo>()
            // tempoTotalBarras is a map shared on GraficoDeZonasFragment. Each entry becomes one
            // ZonaInfo of zone name and time, and the list is stored as JSON text in zonas; an
            // empty map saves an empty list.
            GraficoDeZonasFragment.tempoTotalBarras.forEach { (nome, tempo) ->
                zonaInfoList.add(ZonaInfo(nome, tempo))
            }

            infoTreino.zonas = Converters.zonasListToJson(zonaInfoList)


            // The insert runs on the calling thread, here the click handler of the dialog.
            // redirectToHistory runs only after the insert returns without throwing.
            instance.infoTreinoDao().insert(infoTreino)

            redirectToHistory()

        } catch (e: Exception) {
            e.printStackTrace()
            exibirDialogFalha()
        }
    }

    private fun calculaDuracao(): String {

        val format = DecimalFormat("00")
        // The duration depends on cronometroTreino.base, so bindInfo must have run first. For
        // 3,725,000 ms this gives hours 1.03 → "01", minutes 62.08 % 60 → "02" and seconds 3725 %
        // 60 → "05", so "01:02:05". Hours wrap after 24. Each part is truncated to a whole number,
        // since the format alone would round 1.5 minutes up to "02".
        val horas = format.format(((tempoTotal - cronometroTreino.base) / (60 * 60 * 1000F) % 24).toInt())
        val minutos = format.format(((tempoTotal - cronometroTreino.base) / (60 * 1000F) % 60).toInt())
        val segundos = format.format((((tempoTotal - cronometroTreino.base) / 1000F) % 60).toInt())

        return "$horas:$minutos:$segundos"

    }

    /**
     * Tapping outside the dialog or pressing back closes it; it offers no retry.
     */
    private fun exibirDialogFalha() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage("Falha ao salvar o treino!")
        val dialog: AlertDialog = builder.create()
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * ACOES PADRÕES DA TELA
     */
    override fun onPause() {
        super.onPause()
        timer.cancel()
    }

    /**
     * Hiding tvMeuTreino undoes the visibility set in onPreExecute, so the label is hidden again
     * whenever the screen returns, for example after the share chooser closes.
     */
    override fun onResume() {
        super.onResume()
        tvMeuTreino.visibility = View.GONE
    }

    /**
     * onPreExecute runs on the main thread before doInBackground, so tvMeuTreino is already
     * visible when layoutResultados is captured to a bitmap after the 200 ms pause.
     */
    inner class CarregarImagem : AsyncTask<Void, Void, Boolean>() {
        override fun onPreExecute() {
            super.onPreExecute()
            tvMeuTreino.visibility = View.VISIBLE
        }

        @Throws(InterruptedException::class)
        override fun doInBackground(vararg params: Void?): Boolean {
            Thread.sleep(200)
            val bitmap = Converters.viewToBitmap(layoutResultados)
            val contentUri = saveImageExternal(bitmap)

            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI, and the
            // caption travels in EXTRA_TEXT alongside the image.
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_TEXT, "Meu treino com MyBeat")
            // When external storage is not writable or the image was not saved, no chooser is
            // shown, but the task still returns true.
            if (Permissions.isExternalStorageWritable() && contentUri != null) {
                startActivity(Intent.createChooser(shareIntent, "Share to"))
            }

            return true
        }

        /**
         * The file name is the milliseconds since boot, so each share writes a new PNG into the
         * app's external pictures folder. PNG is lossless, so the quality value of 90 has no
         * effect. On an IOException the trace is printed and null is returned, which skips the
         * chooser.
         */
        private fun saveImageExternal(image: Bitmap): Uri? {
            var uri: Uri? = null
            try {
                val time = SystemClock.elapsedRealtime()
                val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "${time}.png")
                val stream = FileOutputStream(file)
                image.compress(Bitmap.CompressFormat.PNG, 90, stream)
                stream.close()
                // The authority string must match a FileProvider declared in the manifest,
                // otherwise getUriForFile throws IllegalArgumentException.
                uri = FileProvider.getUriForFile(
                    this@ResultadoActivity,
                    "com.raestore.mybeat2.provider",
                    file
                )
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return uri
        }
    }


    /**
     * The history screen is started for a result under RELOAD_AFTER_UPLOAD, so its reply returns
     * to onActivityResult below.
     */
    fun redirectToHistory() {
        val intent = Intent(this, HistoricoActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )

        startActivityForResult(intent, PrincipalActivity.RELOAD_AFTER_UPLOAD)
    }

    /**
     * Beyond the base call, every other request code or result code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PrincipalActivity.RELOAD_AFTER_UPLOAD) {
            // A finished upload in the history screen triggers the history reload.
            if (resultCode == PrincipalActivity.RESTART_FROM_UPLOAD) {
                MetricsAux.reloadHistoryAfterUpload(this)
            }
        }
    }


}
