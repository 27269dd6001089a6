/*
 * Shows a dropdown popup that asks for a password, compares it with the senha constant and reports
 * through Callback. The constructor calls onStart, then wires three buttons. Confirm closes the
 * popup before calling onComplete on a match, and otherwise calls onError and leaves it open.
 * Cancel calls onCancel and then closes, and the info button toggles a help image. showToolTip
 * must be called to display the popup.
 */
package com.melritix.claro.mybeat.popup

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import com.melritix.claro.mybeat.R
import com.google.android.material.textfield.TextInputEditText

class PopupSenha(
    private val context: Context,
    val callback: Callback
) {
    private val tipWindow: PopupWindow = PopupWindow(context)
    private val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val contentView: View =
        layoutInflater.inflate(R.layout.popup_validar_senha, null)
    /**
     * Flipped on each tap of the info button. True shows imgSenhaManual; false makes it INVISIBLE,
     * so its space stays reserved.
     */
    private var isInformativoVisivel = false


    init {

        callback.onStart()

        contentView.findViewById<ImageView>(R.id.btnProxSenha).setOnClickListener {
            val senha = contentView.findViewById<TextInputEditText>(R.id.inputSenha).text
            // A null text gives a null string, which never equals the constant, so it counts as a
            // wrong password.
            if (senha?.toString() == PopupSenha.senha) {
                tipWindow.dismiss()
                callback.onComplete()
            }else{
                callback.onError("Senha Incorreta")
            }
        }

        contentView.findViewById<ImageView>(R.id.btnCancelarSenha).setOnClickListener {
            callback.onCancel()
            tipWindow.dismiss()
        }


        contentView.findViewById<ImageView>(R.id.btnInformativo).setOnClickListener {
            isInformativoVisivel = !isInformativoVisivel
            if(isInformativoVisivel){
                contentView.findViewById<ImageView>(R.id.imgSenhaManual).visibility = View.VISIBLE
            }else{
                contentView.findViewById<ImageView>(R.id.imgSenhaManual).visibility = View.INVISIBLE
            }
        }
    }

    fun showToolTip(anchor: View) {
        tipWindow.contentView = contentView
        tipWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        tipWindow.width = WindowManager.LayoutParams.MATCH_PARENT
        tipWindow.isFocusable = true
        tipWindow.setBackgroundDrawable(null)
        tipWindow.showAsDropDown(anchor,0, pxFromDp(20f), Gravity.CENTER)
    }


    private fun pxFromDp(dp: Float): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    interface Callback {
        fun onStart()
        fun onCancel()
        fun onError(error: String)
        fun onComplete()
    }

    companion object{
        const val senha = "7248"
    }
}
