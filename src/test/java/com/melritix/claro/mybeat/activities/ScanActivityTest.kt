/*
 * Drives the scan screen under Robolectric while simulated bands advertise. The tests check which
 * bands reach the list, what choosing one stores and opens, and what the 12 s mark does with a
 * band listed and without one. Each test opens ScanActivity after setUp has granted permissions
 * and uses Telas.esperar to move time on. It then reads views, the next started activity and the
 * shadow scanner's active scans. AdaptadorQueLigaDepois lets one test hold the adapter at
 * turning-on, so the screen has to wait for a state-change broadcast before it scans.
 */
package com.melritix.claro.mybeat.activities

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import band.Band
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.Telas
import com.melritix.claro.mybeat.Telas.adaptador
import com.melritix.claro.mybeat.TesteApp
import com.melritix.claro.mybeat.utils.Preferencias
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import java.time.Duration

/** An adapter that, as on a phone, is still turning on when enable() returns. */
@Implements(BluetoothAdapter::class)
class AdaptadorQueLigaDepois : ShadowBluetoothAdapter() {
    /**
     * enable() reports success but leaves the state at STATE_TURNING_ON, so scanning can start
     * only once a test sets STATE_ON and sends ACTION_STATE_CHANGED itself.
     */
    @Implementation
    override fun enable(): Boolean {
        setState(BluetoothAdapter.STATE_TURNING_ON)
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest : TesteApp() {

    @Before
    fun setUp() {
        // Runs before every test, so each test opens the scan screen with its permissions already
        // granted.
        Telas.concederPermissoes()
    }

    /**
     * The cast throws if Telas.abrir hands back anything other than a ScanActivity.
     */
    private fun abrirScan() = Telas.abrir(Intent(Telas.app, ScanActivity::class.java)) as ScanActivity

    @Test
    fun listaCadaBandaUmaVezPeloIdEAbreRegistro() {
        // Band 7 advertises twice with different readings, a band with id 0 and its own address
        // advertises once, and band 8 advertises once after its device name is set to "outro"; the
        // single tile labelled "7" shows repeats collapse to one entry and the other two are left
        // out.
        val band = Band(id = 7, group = 1, battery = 80)
        val semId = Band(id = 0, group = 1, battery = 80, address = "00:11:22:33:44:66")
        val scan = abrirScan()
        band.advertise(colour = 1, bpm = 90, percent = 50)
        band.advertise(colour = 2, bpm = 120, percent = 65)
        semId.advertise(colour = 1, bpm = 90, percent = 50)
        val outroNome = Band(id = 8, group = 1, battery = 80, address = "00:11:22:33:44:77")
        shadowOf(outroNome.device).setName("outro")
        outroNome.advertise(colour = 1, bpm = 90, percent = 50)
        // No time passes here, so the list holds only what the four advertisements produced and
        // the 12 s limit has not been reached.
        Telas.esperar(Duration.ZERO)

        val lista = scan.findViewById<RecyclerView>(R.id.listScan)
        assertEquals(1, lista.adapter!!.itemCount)
        // The loading dots are gone as soon as one band is listed.
        assertEquals(View.GONE, scan.findViewById<View>(R.id.loadDots).visibility)
        val tile = lista.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("7", tile.findViewById<TextView>(R.id.deviceName).text.toString())

        // One click stores the device in ScanActivity.selectedDevice and the id in Preferencias,
        // stops every scan, and opens the registration screen naming "My Beat - 7".
        tile.performClick()
        assertEquals(band.device, ScanActivity.selectedDevice)
        assertEquals("7", Preferencias().getDeviceMb(scan).id)
        val scanner = adaptador.bluetoothLeScanner
        assertTrue(shadowOf(scanner).activeScans.isEmpty())
        val registro = Telas.proxima(scan)
        assertEquals("'My Beat - 7' selecionado", registro.findViewById<TextView>(R.id.txtDeviceSelecionado).text.toString())
    }

    @Test
    fun depoisDe12sComBandaMostraTentarNovamenteQueReiniciaOScan() {
        val scan = abrirScan()
        Band(id = 7, group = 1, battery = 80).advertise(colour = 1, bpm = 90, percent = 50)
        // At 12 s, with a band already listed, the screen shows the retry button instead of giving
        // up.
        Telas.esperar(Duration.ofSeconds(12))
        val retry = scan.findViewById<ImageView>(R.id.btnRetryScanSegundos)
        assertEquals(View.VISIBLE, retry.visibility)
        // Retry finishes this screen and starts a fresh ScanActivity, whose list starts at 0
        // items, so nothing found earlier carries over.
        retry.performClick()
        assertTrue(scan.isFinishing)
        val novo = Telas.proxima(scan)
        assertTrue(novo is ScanActivity)
        assertEquals(0, novo.findViewById<RecyclerView>(R.id.listScan).adapter!!.itemCount)
    }

    @Test
    fun semBandaEm12sAbreFalhaConexaoQueVoltaAoScan() {
        val scan = abrirScan()
        // At 11 s nothing has started yet, and at 12 s the screen finishes and opens
        // FalhaConexaoActivity, which pins the timeout to exactly 12 s.
        Telas.esperar(Duration.ofSeconds(11))
        assertEquals(null, shadowOf(scan).peekNextStartedActivity())
        Telas.esperar(Duration.ofSeconds(1))
        assertTrue(scan.isFinishing)
        val falha = Telas.proxima(scan) as FalhaConexaoActivity
        // The failure screen's retry button closes it and leads back to scanning.
        falha.findViewById<ImageView>(R.id.btnRetryScan).performClick()
        assertTrue(falha.isFinishing)
        assertTrue(Telas.proxima(falha) is ScanActivity)
    }

    @Test
    fun voltarAntesDos12sParaOScanENaoAbreFalha() {
        // Built by controller instead of Telas.abrir, so the test can drive pause, stop and
        // destroy after the back key.
        val controle = Robolectric.buildActivity(ScanActivity::class.java, Intent(Telas.app, ScanActivity::class.java)).setup()
        val scan = controle.get()
        scan.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(scan.isFinishing)
        controle.pause().stop().destroy()
        assertTrue(shadowOf(adaptador.bluetoothLeScanner).activeScans.isEmpty())
        // Once the screen is destroyed, 12 s pass with nothing started, so leaving before the
        // timeout also cancels the failure screen.
        Telas.esperar(Duration.ofSeconds(12))
        assertNull(shadowOf(scan).nextStartedActivity)
    }

    @Test
    @Config(shadows = [AdaptadorQueLigaDepois::class])
    fun bluetoothDesligadoEscaneiaQuandoLigar() {
        // With BLE scanning unavailable while the adapter is off, and enable() left at turning-on,
        // the screen must stay open, start nothing and wait.
        shadowOf(adaptador).setBleScanAlwaysAvailable(false)
        val scan = abrirScan()
        assertFalse(scan.isFinishing)
        assertNull(shadowOf(scan).nextStartedActivity)
        shadowOf(adaptador).setState(BluetoothAdapter.STATE_ON)
        Telas.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        // Lets the state-change receiver run; exactly one scan then being active shows the screen
        // scans only once the adapter reports STATE_ON.
        Telas.esperar(Duration.ZERO)
        assertEquals(1, shadowOf(adaptador.bluetoothLeScanner).activeScans.size)
    }
}
