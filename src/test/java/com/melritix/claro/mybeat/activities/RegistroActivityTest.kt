/*
 * Tests the registration screens: RegistroActivity, RegistroAvancadoActivity and IdadeActivity.
 * Most tests first pass the scan screen with band 7, so a device is chosen. Each test checks the
 * order of the warnings for empty fields, what is stored through Preferencias, which screen is
 * started next, and how the forms are cleared and refilled.
 */
package com.melritix.claro.mybeat.activities

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import band.Band
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.Telas
import com.melritix.claro.mybeat.Telas.texto
import com.melritix.claro.mybeat.TesteApp
import com.melritix.claro.mybeat.Telas.digitar
import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.utils.Preferencias
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegistroActivityTest : TesteApp() {

    @Test
    fun proximoSalvaUsuarioEAbrePrincipal() {
        val registro = Telas.escolherBanda(Band(id = 7, group = 1, battery = 80))
        digitar(registro, R.id.inputNome, "Ana")
        digitar(registro, R.id.inputIdade, " 30 ")
        digitar(registro, R.id.inputPeso, "60")
        registro.findViewById<RadioButton>(R.id.opcaoMas).isChecked = true
        registro.findViewById<Button>(R.id.btnProximo).performClick()

        // " 30 " is stored as "30", with the spaces trimmed, and the chosen radio gives gender
        // "Mas".
        assertEquals(Usuario("Ana", "30", "60", "Mas"), Preferencias().getUsuario(registro))
        assertTrue(registro.isFinishing)
        assertEquals(PrincipalActivity::class.java.name, shadowOf(registro).nextStartedActivity.component!!.className)
    }

    @Test
    fun avancadoSalvaEAbreRegistroAvancadoEFormularioVoltaPreenchido() {
        Telas.escolherBanda(Band(id = 7, group = 1, battery = 80))
        // A second RegistroActivity is built with its own controller, so the test can pause and
        // resume it later.
        val controller = Robolectric.buildActivity(RegistroActivity::class.java).setup()
        val registro = controller.get()
        digitar(registro, R.id.inputNome, "Bia")
        digitar(registro, R.id.inputIdade, "25")
        digitar(registro, R.id.inputPeso, "55")
        // Tapping the advanced link saves the form first. With no radio chosen, the gender is
        // "Fem".
        registro.findViewById<TextView>(R.id.tvAvançado).performClick()
        assertEquals(Usuario("Bia", "25", "55", "Fem"), Preferencias().getUsuario(registro))
        assertEquals(RegistroAvancadoActivity::class.java.name, shadowOf(registro).nextStartedActivity.component!!.className)

        // Limpar empties the fields and sets the gender back to feminine, but the stored user is
        // kept.
        registro.findViewById<TextView>(R.id.tvLimpar).performClick()
        assertEquals("", texto(registro, R.id.inputNome))
        assertEquals(R.id.opcaoFem, registro.findViewById<RadioGroup>(R.id.radioGroupSexo).checkedRadioButtonId)
        // Resuming fills the form again from the stored user, so the cleared fields come back as
        // Bia and 55.
        controller.pause().resume()
        assertEquals("Bia", texto(registro, R.id.inputNome))
        assertEquals("55", texto(registro, R.id.inputPeso))
    }

    @Test
    fun nomeGuardaSoLetras() {
        val registro = Telas.escolherBanda(Band(id = 7, group = 1, battery = 80))
        val nome = registro.findViewById<EditText>(R.id.inputNome)
        nome.setText("Ana")
        // An appended digit is refused and the name stays "Ana".
        nome.append("1")
        assertEquals("Ana", nome.text.toString())
        // A whole new text that contains a space is dropped entirely, leaving the field empty.
        nome.setText("Ana Paula")
        assertEquals("", nome.text.toString())
        // Forty letters are cut to 30.
        nome.setText("x".repeat(40))
        assertEquals(30, nome.text.length)
    }

    @Test
    fun camposVaziosOuZeroDaoAvisoNaOrdemESemSalvar() {
        val registro = Telas.escolherBanda(Band(id = 7, group = 1, battery = 80))
        val proximo = registro.findViewById<Button>(R.id.btnProximo)
        // Warnings come one at a time, in order: name, age, weight. An age of "0" counts as empty.
        proximo.performClick()
        assertEquals("Preencha o nome", ShadowToast.getTextOfLatestToast())
        digitar(registro, R.id.inputNome, "Ana")
        digitar(registro, R.id.inputIdade, "0")
        proximo.performClick()
        assertEquals("Preencha a idade", ShadowToast.getTextOfLatestToast())
        digitar(registro, R.id.inputIdade, "30")
        proximo.performClick()
        assertEquals("Preencha o peso", ShadowToast.getTextOfLatestToast())
        // While a field is missing, no user is stored and no screen is started.
        assertTrue(!Preferencias().hasUsuario(registro))
        assertNull(shadowOf(registro).nextStartedActivity)
    }

    @Test
    fun registroAvancadoSalvaUsuarioCompletoEAbrePrincipal() {
        val registro = Telas.escolherBanda(Band(id = 7, group = 1, battery = 80))
        // A basic user is stored first, and the advanced screen adds to it.
        Preferencias().setUsuario(registro, Usuario("Ana", "30", "60", "Mas"))
        val avancado = Telas.abrir(Intent(registro, RegistroAvancadoActivity::class.java))
        // The header names the chosen band, with its id, in quotes.
        assertEquals("'My Beat - 7' selecionado", texto(avancado, R.id.txtDeviceSelecionado))
        val concluir = avancado.findViewById<Button>(R.id.btnConcluir)
        // Warnings come in order: aerobic threshold, anaerobic threshold, heart rate. A rate of
        // "0" counts as empty.
        concluir.performClick()
        assertEquals("Preencha o Limiar Aeróbico", ShadowToast.getTextOfLatestToast())
        digitar(avancado, R.id.inputLimAerobico, "140")
        concluir.performClick()
        assertEquals("Preencha a Limiar Anaeróbico", ShadowToast.getTextOfLatestToast())
        digitar(avancado, R.id.inputLimAnaerobico, "170")
        digitar(avancado, R.id.inputFreqCardiaca, "0")
        concluir.performClick()
        assertEquals("Preencha a frequencia cardiaca", ShadowToast.getTextOfLatestToast())
        digitar(avancado, R.id.inputFreqCardiaca, "60")
        // Competitivo is stored as condition "3".
        avancado.findViewById<RadioButton>(R.id.opcaoCompetitivo).isChecked = true
        concluir.performClick()

        // The full user keeps the basic fields and adds rate "60", condition "3" and thresholds
        // "140" and "170".
        assertEquals(Usuario("Ana", "30", "60", "Mas", "60", "3", "140", "170"), Preferencias().getUsuario(avancado))
        assertTrue(avancado.isFinishing)
        assertEquals(PrincipalActivity::class.java.name, shadowOf(avancado).nextStartedActivity.component!!.className)

        // Opening the screen again fills it from the stored user.
        val denovo = Telas.abrir(Intent(registro, RegistroAvancadoActivity::class.java))
        assertEquals("140", texto(denovo, R.id.inputLimAerobico))
        assertEquals(R.id.opcaoCompetitivo, denovo.findViewById<RadioGroup>(R.id.radioGroupCond).checkedRadioButtonId)
        // Limpar empties the fields and sets the condition back to opcaoPouco.
        denovo.findViewById<TextView>(R.id.tvLimpar).performClick()
        assertEquals("", texto(denovo, R.id.inputLimAerobico))
        assertEquals(R.id.opcaoPouco, denovo.findViewById<RadioGroup>(R.id.radioGroupCond).checkedRadioButtonId)
    }

    @Test
    fun idadeAbrePrincipalComIdadeBandaEId() {
        val band = Band(id = 7, group = 1, battery = 80)
        // IdadeActivity takes the device, its id and an empty age as extras.
        val intent = Intent(Telas.app, IdadeActivity::class.java)
            .putExtra("device", band.device).putExtra("id", "7").putExtra("idade", "")
        val idade = Telas.abrir(intent)
        // Unlike the advanced screen, this header puts no quotes around the band's name.
        assertEquals("My Beat - 7 selecionado", texto(idade, R.id.textIdadeMbSelecionado))
        val proximo = idade.findViewById<android.view.View>(R.id.IdadebtnProximo)
        proximo.performClick()
        assertEquals("Preencha a idade", ShadowToast.getTextOfLatestToast())
        digitar(idade, R.id.inputIdade, "41")
        proximo.performClick()
        // The typed age, the id and the same device are passed on to PrincipalActivity, and the
        // age screen finishes.
        val aberta = shadowOf(idade).nextStartedActivity
        assertEquals(PrincipalActivity::class.java.name, aberta.component!!.className)
        assertEquals("41", aberta.getStringExtra("idade"))
        assertEquals("7", aberta.getStringExtra("id"))
        assertEquals(band.device, aberta.getParcelableExtra("device"))
        assertTrue(idade.isFinishing)
    }
}
