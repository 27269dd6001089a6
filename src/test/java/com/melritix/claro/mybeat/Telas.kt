package com.melritix.claro.mybeat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import band.Band
import com.melritix.claro.mybeat.activities.PrincipalActivity
import com.melritix.claro.mybeat.activities.RegistroActivity
import com.melritix.claro.mybeat.activities.ScanActivity
import com.melritix.claro.mybeat.fragments.GraficoDeZonasFragment
import com.melritix.claro.mybeat.model.room.AppDatabase
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The app keeps some state in statics that outlive a Robolectric test: the database singleton,
 * FileProvider's roots and the flags of its screens. Each test starts without them.
 */
abstract class TesteApp {
    @Before
    fun limparEstado() {
        AppDatabase.destroyInstance()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        PrincipalActivity.METRICS_SERVICE_FOUND = false
        PrincipalActivity.BACK_FROM_HISTORIC = false
        GraficoDeZonasFragment.tempoTotalBarras = mutableMapOf()
        ScanActivity.selectedDevice = null
    }
}

/** Starts the app's screens as the app itself joins them, for the tests. */
object Telas {
    val app: Application get() = RuntimeEnvironment.getApplication()

    val adaptador: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    fun concederPermissoes() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /** The manifest's launcher activity, started as the launcher starts it. */
    fun iniciarApp(): Activity = abrir(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Suppress("UNCHECKED_CAST")
    fun abrir(intent: Intent): Activity {
        val classe = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(classe, intent).setup().get()
    }

    /** Opens the screen that [from] started last. */
    fun proxima(from: Activity): Activity = abrir(shadowOf(from).nextStartedActivity)

    fun esperar(tempo: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(tempo)
    }

    /** Taps "Sim" on the dialog shown last. */
    fun confirmar() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar(Duration.ZERO)
    }

    /** ScanActivity hears the band, and its tile is tapped. */
    fun escolherBanda(band: Band): RegistroActivity {
        concederPermissoes()
        val scan = abrir(Intent(app, ScanActivity::class.java))
        band.advertise(colour = 0, bpm = 70, percent = 40)
        esperar(Duration.ZERO)
        scan.findViewById<RecyclerView>(R.id.listScan).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return proxima(scan) as RegistroActivity
    }

    fun texto(tela: View, id: Int) = tela.findViewById<TextView>(id).text.toString()

    fun texto(activity: Activity, id: Int) = texto(activity.window.decorView, id)

    fun digitar(activity: Activity, id: Int, texto: String) {
        activity.findViewById<EditText>(id).setText(texto)
    }

    /** The band is picked, the user registered, and Próximo opens PrincipalActivity. */
    fun registrar(band: Band, nome: String = "Ana", idade: String = "30", peso: String = "60"): PrincipalActivity {
        val registro = escolherBanda(band)
        digitar(registro, R.id.inputNome, nome)
        digitar(registro, R.id.inputIdade, idade)
        digitar(registro, R.id.inputPeso, peso)
        registro.findViewById<View>(R.id.btnProximo).performClick()
        return proxima(registro) as PrincipalActivity
    }
}
