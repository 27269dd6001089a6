/*
 * Drives the ID/room popup and the password popup through their own views, recording each callback
 * as a string in eventos. The ID/room cases show the order in which validation rules apply. The
 * password case covers a rejected entry, the help image toggle and cancelling.
 */
package com.melritix.claro.mybeat.popup

import android.view.View
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputEditText
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.TesteApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import androidx.appcompat.app.AppCompatActivity

@RunWith(RobolectricTestRunner::class)
class PopupTest : TesteApp() {

    private val eventos = mutableListOf<String>()

    /**
     * Built once, on first use: an activity with a FrameLayout as content, so each popup has a
     * window to anchor to.
     */
    private val ancora: View by lazy {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        FrameLayout(activity).also { activity.setContentView(it) }
    }

    /**
     * Clears earlier events, shows the popup, fills both fields, presses save, and returns the
     * callbacks in the order they fired.
     */
    private fun idSala(exibirSala: Boolean, id: String, sala: String): List<String> {
        eventos.clear()
        PopupIdSala(ancora.context, exibirSala, object : PopupIdSala.Callback {
            override fun onStart() {}
            override fun onCancel() { eventos += "cancelar" }
            override fun onError(error: String) { eventos += error }
            override fun onComplete(id: String, sala: String) { eventos += "$id/$sala" }
        }).showToolTip(ancora)
        // The shown popup is taken from the application's shadow as the most recent PopupWindow.
        val tela = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        tela.findViewById<TextInputEditText>(R.id.etId).setText(id)
        tela.findViewById<TextInputEditText>(R.id.etSala).setText(sala)
        tela.findViewById<View>(R.id.btnSalvarSenha).performClick()
        return eventos.toList()
    }

    @Test
    fun idESalaNaOrdemDasRegras() {
        // "0" is rejected as an invalid ID even when a room is given.
        assertEquals(listOf("ID inválido"), idSala(exibirSala = true, id = "0", sala = "3"))
        // Without the room field an empty ID asks for the ID; with it, both fields empty asks for
        // either.
        assertEquals(listOf("Preencha o ID"), idSala(exibirSala = false, id = "", sala = ""))
        assertEquals(listOf("Preencha o ID ou a sala"), idSala(exibirSala = true, id = "", sala = ""))
        // Either field alone completes, with the other left empty: "/3" and "12/".
        assertEquals(listOf("/3"), idSala(exibirSala = true, id = "", sala = "3"))
        assertEquals(listOf("12/"), idSala(exibirSala = false, id = "12", sala = ""))
    }

    @Test
    fun senhaCancelarEAjuda() {
        PopupSenha(ancora.context, object : PopupSenha.Callback {
            override fun onStart() {}
            override fun onCancel() { eventos += "cancelar" }
            override fun onError(error: String) { eventos += error }
            override fun onComplete() { eventos += "ok" }
        }).showToolTip(ancora)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val tela = popup.contentView
        // " 7248", with its leading space, is rejected as "Senha Incorreta".
        tela.findViewById<TextInputEditText>(R.id.inputSenha).setText(" 7248")
        tela.findViewById<View>(R.id.btnProxSenha).performClick()
        // The help button toggles the manual image between VISIBLE and INVISIBLE.
        tela.findViewById<View>(R.id.btnInformativo).performClick()
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.imgSenhaManual).visibility)
        tela.findViewById<View>(R.id.btnInformativo).performClick()
        assertEquals(View.INVISIBLE, tela.findViewById<View>(R.id.imgSenhaManual).visibility)
        // Cancel fires onCancel after the earlier error and closes the popup.
        tela.findViewById<View>(R.id.btnCancelarSenha).performClick()
        assertEquals(listOf("Senha Incorreta", "cancelar"), eventos)
        assertEquals(false, popup.isShowing)
    }
}
