/*
 * Tests the start screen with all permissions granted. Its Próximo button appears only after two
 * seconds of looper time. A tap then either turns the Bluetooth adapter on and opens ScanActivity
 * when BLE is reported, or shows a warning and stays when it is not.
 */
package com.melritix.claro.mybeat.activities

import android.content.pm.PackageManager
import android.view.View
import android.widget.ImageView
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.Telas
import com.melritix.claro.mybeat.TesteApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoadActivityTest : TesteApp() {

    /**
     * Shared steps: grant permissions, set the BLE feature before the launcher activity starts,
     * wait for the button, tap it, and idle so that what the tap posts has run.
     */
    private fun tocarProximo(bleSuportado: Boolean): LoadActivity {
        Telas.concederPermissoes()
        shadowOf(Telas.app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleSuportado)
        val activity = Telas.iniciarApp() as LoadActivity
        val btnProximo = activity.findViewById<ImageView>(R.id.btnProximo)
        // The button starts invisible and shows only after 2 s.
        assertEquals(View.INVISIBLE, btnProximo.visibility)
        Telas.esperar(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, btnProximo.visibility)
        btnProximo.performClick()
        Telas.esperar(Duration.ZERO)
        return activity
    }

    @Test
    fun proximoAparecePermissoesConcedidasAbremScan() {
        val activity = tocarProximo(bleSuportado = true)
        // With BLE, the tap leaves the adapter enabled before the scan screen opens.
        assertTrue(Telas.adaptador.isEnabled)
        assertEquals(ScanActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun semBleMostraAvisoEFica() {
        val activity = tocarProximo(bleSuportado = false)
        // Without BLE, the screen shows the warning, starts nothing and does not finish.
        assertEquals("O seu celular não tem suporte para esse APP", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }
}
