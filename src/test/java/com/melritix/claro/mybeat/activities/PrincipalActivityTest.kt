/*
 * Tests PrincipalActivity after the full scan and registration flow against a Band. They check
 * what the screen shows, what it writes to the band's characteristics, and how it behaves when the
 * metrics service is missing, the connection is refused, or the settings popups change the band's
 * id and room. Values are read back with int, so each check pins the encoding the screen wrote.
 */
package com.melritix.claro.mybeat.activities

import android.bluetooth.BluetoothGattCharacteristic
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import band.Band
import com.google.android.material.textfield.TextInputEditText
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.Telas
import com.melritix.claro.mybeat.Telas.texto
import com.melritix.claro.mybeat.TesteApp
import com.melritix.claro.mybeat.auxiliares.UUIDkeys
import com.melritix.claro.mybeat.utils.Preferencias
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrincipalActivityTest : TesteApp() {

    /**
     * Reads one integer at offset 0 of a band characteristic, as an unsigned byte unless another
     * format is given.
     */
    private fun int(band: Band, uuid: java.util.UUID, formato: Int = BluetoothGattCharacteristic.FORMAT_UINT8) =
        band.characteristic(uuid).getIntValue(formato, 0)

    @Test
    fun sincronizaComABandaEMostraAsAcoes() {
        val band = Band(id = 7, group = 2, battery = 64)
        val principal = Telas.registrar(band, nome = "Ana", idade = "30", peso = "60")
        val tela = principal.window.decorView

        // Band id 7 is shown with two digits, "07".
        assertEquals("07", texto(tela, R.id.tvId))
        assertEquals("Ana", texto(tela, R.id.tvNome))
        assertEquals("30", texto(tela, R.id.tvIdade))
        assertEquals("Anos", texto(tela, R.id.textAnos))
        assertEquals("60KG", texto(tela, R.id.tvPeso))
        // registrar picks no gender, so the form's default, feminine, is shown here and written to
        // the band below as 1.
        assertEquals("Feminino", texto(tela, R.id.tvSexo))
        assertEquals("64%", texto(tela, R.id.textPercent))
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.layoutAcoes).visibility)
        assertEquals(View.GONE, tela.findViewById<View>(R.id.layoutLoadingDevice).visibility)

        assertEquals("Ana", band.characteristic(UUIDkeys.CHAR_NAME).getStringValue(0))
        assertEquals(30, int(band, UUIDkeys.CHAR_AGE))
        assertEquals(1, int(band, UUIDkeys.CHAR_GENDER))
        // 60 kg is written as the unsigned 16-bit value 12000.
        assertEquals(12000, int(band, UUIDkeys.CHAR_WEIGHT, BluetoothGattCharacteristic.FORMAT_UINT16))
        // Without the advanced form, the band gets 1 for physical condition, 50 for resting rate
        // and 0 for aerobic threshold.
        assertEquals(1, int(band, UUIDkeys.CHAR_COND_FIS))
        assertEquals(50, int(band, UUIDkeys.CHAR_RESTHRATE))
        assertEquals(0, int(band, UUIDkeys.CHAR_AEROBICTHRESHOLD))
        // The metrics date is written as text of the form dd/MM/yyyy HH:mm.
        assertTrue(band.characteristic(UUIDkeys.CHAR_METRICS_DATE).getStringValue(0)
            .matches(Regex("""\d\d/\d\d/\d{4} \d\d:\d\d""")))
        assertTrue(PrincipalActivity.METRICS_SERVICE_FOUND)
        // Every GATT client opened on the band's device is closed by the end.
        assertTrue(shadowOf(band.device).bluetoothGatts.all { shadowOf(it).isClosed })
    }

    @Test
    fun bandaSemServicoDeMetricasAindaRecebeOsDadosDoUsuario() {
        // The band lacks its metrics service. The user data is still written, the battery and
        // actions still show, and the found-metrics flag stays false.
        val band = Band(id = 7, group = 2, battery = 30).apply { missingServices += UUIDkeys.SERVICE_METRICS }
        val principal = Telas.registrar(band, nome = "Rui", peso = "80")
        // 80 kg is written as 16000, on the same scale as 60 kg written as 12000.
        assertEquals(16000, int(band, UUIDkeys.CHAR_WEIGHT, BluetoothGattCharacteristic.FORMAT_UINT16))
        assertEquals("30%", principal.findViewById<TextView>(R.id.textPercent).text.toString())
        assertEquals(View.VISIBLE, principal.findViewById<View>(R.id.layoutAcoes).visibility)
        assertTrue(!PrincipalActivity.METRICS_SERVICE_FOUND)
    }

    @Test
    fun falhaDeConexaoAbreFalhaDispositivoQueVoltaOuTentaDeNovo() {
        // A band that refuses the connection makes the screen finish and open
        // FalhaDispositivoActivity.
        val band = Band(id = 7, group = 2, battery = 64).apply { refusesConnection = true }
        val principal = Telas.registrar(band)
        assertTrue(principal.isFinishing)
        val falha = Telas.proxima(principal) as FalhaDispositivoActivity

        // Retry opens PrincipalActivity. Back opens ScanActivity and finishes the failure screen.
        falha.findViewById<ImageView>(R.id.btnTentarNovamente).performClick()
        assertEquals(PrincipalActivity::class.java.name, shadowOf(falha).nextStartedActivity.component!!.className)
        falha.findViewById<ImageView>(R.id.btnVoltarFC).performClick()
        assertEquals(ScanActivity::class.java.name, shadowOf(falha).nextStartedActivity.component!!.className)
        assertTrue(falha.isFinishing)
    }

    @Test
    fun configurarPedeSenhaEGravaNovoIdESala() {
        val band = Band(id = 7, group = 2, battery = 64)
        val principal = Telas.registrar(band)
        // Config shows a password popup, reached through the application's latest popup window.
        principal.findViewById<ImageView>(R.id.btnConfig).performClick()
        val senha = shadowOf(Telas.app).latestPopupWindow.contentView
        senha.findViewById<TextInputEditText>(R.id.inputSenha).setText("1234")
        senha.findViewById<View>(R.id.btnProxSenha).performClick()
        // A wrong password shows a toast and keeps the same popup, so the field can be typed
        // again.
        assertEquals("Senha Incorreta", ShadowToast.getTextOfLatestToast())
        senha.findViewById<TextInputEditText>(R.id.inputSenha).setText("7248")
        // The accepted password opens a second popup with an id field and the room field etSala.
        senha.findViewById<View>(R.id.btnProxSenha).performClick()

        val popup = shadowOf(Telas.app).latestPopupWindow
        val idSala = popup.contentView
        assertEquals(View.VISIBLE, idSala.findViewById<View>(R.id.etSala).visibility)
        idSala.findViewById<TextInputEditText>(R.id.etId).setText("0")
        idSala.findViewById<View>(R.id.btnSalvarSenha).performClick()
        // Id "0" is rejected with a toast.
        assertEquals("ID inválido", ShadowToast.getTextOfLatestToast())
        idSala.findViewById<TextInputEditText>(R.id.etId).setText("12")
        idSala.findViewById<TextInputEditText>(R.id.etSala).setText("3")
        idSala.findViewById<View>(R.id.btnSalvarSenha).performClick()
        // Saving closes the popup. The looper is then idled so the writes to the band have run
        // before they are checked.
        assertTrue(!popup.isShowing)
        Telas.esperar(Duration.ZERO)

        // The band now holds id 12 and group 3. The stored device and the screen both show "12",
        // and the actions are visible again.
        assertEquals(12, band.id)
        assertEquals(3, band.group)
        assertEquals("12", Preferencias().getDeviceMb(principal).id)
        assertEquals("12", principal.findViewById<TextView>(R.id.tvId).text.toString())
        assertEquals(View.VISIBLE, principal.findViewById<View>(R.id.layoutAcoes).visibility)
    }
}
