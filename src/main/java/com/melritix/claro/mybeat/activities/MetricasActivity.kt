/*
 * Shows a finished workout's summary and lets the user share it as an image. onCreate reads the
 * user and device from Preferencias and five string extras from the Intent. initViews then binds
 * the views and inserts the zone chart fragment, loadData fills the views and colours the detail
 * area by the zone with the most time, and initListeners wires the two buttons. Saving runs
 * CarregarImagem, which renders layoutResultados to a bitmap, writes it as a PNG in the app's
 * external pictures folder and opens a share chooser with a FileProvider URI.
 */
package com.melritix.claro.mybeat.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider

import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.auxiliares.Converters
import com.melritix.claro.mybeat.auxiliares.Permissions
import com.melritix.claro.mybeat.auxiliares.ViewAux
import com.melritix.claro.mybeat.fragments.GraficoDeZonasFragment
import com.melritix.claro.mybeat.fragments.HistoricoSessoesFragment
import com.melritix.claro.mybeat.model.DeviceMb
import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.model.room.ZonaInfo
import com.melritix.claro.mybeat.utils.Preferencias

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class MetricasActivity : AppCompatActivity() {

    private lateinit var btnVoltar: ImageView
    private lateinit var btnSalvar: ImageView
    private lateinit var layoutResultados: ConstraintLayout

    private lateinit var tvTempo: TextView
    private lateinit var tvId: TextView
    private lateinit var tvNome: TextView
    private lateinit var tvKcal: TextView
    private lateinit var tvPercentual: TextView
    private lateinit var tvFreqCardiaca: TextView
    private lateinit var layoutDetalhes: RelativeLayout
    private lateinit var layoutDetalhesTop: RelativeLayout
    private lateinit var tvMeuTreino: TextView
    private lateinit var graficoDeZonas: GraficoDeZonasFragment

    private lateinit var usuario: Usuario
    private lateinit var deviceMb: DeviceMb

    private var tempo: String = ""
    private var calorias: String = ""
    private var porcentagem: String = ""
    private var frequencia: String = ""
    private var zonas: String = ""


    //Responsável por definir a interface inicial
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_metricas)

        usuario = Preferencias().getUsuario(this)
        deviceMb = Preferencias().getDeviceMb(this)

        // Each extra is force-unwrapped, so starting this screen without any of the five keys
        // throws a NullPointerException here, before any view is bound.
        tempo = intent.getStringExtra(HistoricoSessoesFragment.EXTRA_TEMPO)!!
        calorias = intent.getStringExtra(HistoricoSessoesFragment.EXTRA_CALORIAS)!!
        porcentagem = intent.getStringExtra(HistoricoSessoesFragment.EXTRA_PERCENTUAL_MEDIO)!!
        frequencia = intent.getStringExtra(HistoricoSessoesFragment.EXTRA_FREQUENCIA_MEDIA)!!
        zonas = intent.getStringExtra(HistoricoSessoesFragment.EXTRA_ZONAS)!!

        // The order matters: loadData and initListeners use lateinit views that initViews assigns,
        // and loadData also needs the extras read above.
        initViews()
        loadData()
        initListeners()
    }

    private fun initViews() {
        btnVoltar = findViewById(com.raestore.mybeat2.R.id.btnVoltar)
        tvTempo = findViewById(R.id.tempoDeTreino)

        tvId = findViewById(R.id.tvId)
        tvNome = findViewById(R.id.tvNome)
        tvKcal = findViewById(R.id.tvKcal)
        tvPercentual = findViewById(R.id.tvPercentual)
        tvFreqCardiaca = findViewById(R.id.tvFreqCardiaca)
        layoutResultados = findViewById(R.id.layoutResultados)
        layoutDetalhes = findViewById(R.id.layoutDetalhes)
        layoutDetalhesTop = findViewById(R.id.layoutDetalhesTop)
        btnSalvar = findViewById(R.id.btnSalvar)
        tvMeuTreino = findViewById(R.id.tvMeuTreino)

        // commit() only schedules the transaction, so the fragment may not be attached yet when
        // initViews returns.
        graficoDeZonas = GraficoDeZonasFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.graficoDeZonas, graficoDeZonas).commit()
    }

    private fun loadData() {
        tvTempo.text = tempo
        tvId.text = deviceMb.id
        tvNome.text = usuario.nome
        tvKcal.text = calorias
        tvPercentual.text = porcentagem
        tvFreqCardiaca.text = frequencia
        // The zone with the largest tempoTotalMilli wins. Because the test is strictly
        // greater-than, ties keep the earlier zone: times 3000, 5000 and 5000 pick the first 5000.
        // If the list is null or no zone beats the starting value, the starting ZonaInfo's
        // indiceCor is used.
        val listaZonas = Converters.jsonZonasToList(zonas)
        var zonaMaiorTempo: ZonaInfo = ZonaInfo("0", 0L)
        listaZonas?.forEach{ if(it.tempoTotalMilli > zonaMaiorTempo.tempoTotalMilli) zonaMaiorTempo = it}
        ViewAux.updateColor(layoutDetalhes, layoutDetalhesTop, this, zonaMaiorTempo.indiceCor)
        // The chart is filled after a 500 ms delay, which gives the fragment committed in
        // initViews time to attach. The chart is not filled when the zones string is empty or
        // parses to null.
        Handler().postDelayed({
            if(zonas.isNotEmpty()) listaZonas?.let {
                graficoDeZonas.popularGrafico(
                    it
                )
            }
        }, 500)
    }

    private fun initListeners() {
        btnVoltar.setOnClickListener {
            finish()
        }

        // Each tap creates a fresh CarregarImagem, since an AsyncTask instance can be executed
        // only once.
        btnSalvar.setOnClickListener {
            CarregarImagem().execute()
        }
    }

    /**
     * Being an inner class lets the task reach the activity's views, storage and startActivity.
     * onPreExecute runs on the main thread and doInBackground on a worker thread.
     */
    @SuppressLint("StaticFieldLeak")
    inner class CarregarImagem : AsyncTask<Void, Void, Boolean>() {
        override fun onPreExecute() {
            super.onPreExecute()
            tvMeuTreino.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Boolean {
            // The 200 ms pause follows onPreExecute making tvMeuTreino visible, so the capture is
            // taken after that change has had time to be drawn.
            Thread.sleep(200)
            val contentUri = saveImageExternal(Converters.viewToBitmap(layoutResultados))
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                // The read grant lets the app chosen in the chooser open the content URI passed in
                // EXTRA_STREAM.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(Intent.EXTRA_STREAM, contentUri)
                type = "image/*"
                putExtra(Intent.EXTRA_TEXT, "Meu treino com MyBeat")
            }
            // When storage is not writable or the image was not saved, no chooser is shown, but the
            // task still returns true.
            if(Permissions.isExternalStorageWritable() && contentUri != null) startActivity(
                Intent.createChooser(
                    shareIntent,
                    "Share to"
                )
            )
            return true
        }

        private fun saveImageExternal(image: Bitmap): Uri? {
            var uri: Uri? = null
            try {
                // The name is milliseconds since boot, for example "123456.png", so saves made at
                // different moments go to different files.
                val fileName = SystemClock.elapsedRealtime().toString()
                val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "$fileName.png")
                val stream = FileOutputStream(file)
                image.compress(Bitmap.CompressFormat.PNG, 90, stream)
                stream.close()
                // FileProvider turns the file path into a content URI under the given authority,
                // so the receiving app gets no direct file path.
                uri = FileProvider.getUriForFile(this@MetricasActivity, "com.raestore.mybeat2.provider", file)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // This is null when writing fails, and nothing is shared then.
            return uri
        }
    }
}
