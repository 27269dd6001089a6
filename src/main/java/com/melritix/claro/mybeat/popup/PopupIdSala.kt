/*
 * Shows a dropdown popup that asks for an ID and, optionally, a room value, checks the input and
 * reports the result through Callback. The constructor inflates the layout and hides the room
 * fields when exibirLayoutSala is false. It then calls onStart right away and wires the save and
 * cancel buttons. showToolTip must be called after that to display the popup. On save, the popup
 * either reports an error and stays open, or passes both texts to onComplete and closes.
 */
package com.melritix.claro.mybeat.popup

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.melritix.claro.mybeat.R
import com.google.android.material.textfield.TextInputEditText

class PopupIdSala(
    private val context: Context,
    private val exibirLayoutSala: Boolean,
    val callback: Callback
) {
    private val tipWindow: PopupWindow = PopupWindow(context)
    private val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    private val contentView: View =
        layoutInflater.inflate(R.layout.popup_configurar_mybeat, null)


    init {
        if (!exibirLayoutSala) {
            contentView.findViewById<TextView>(R.id.descSala).visibility = View.GONE
            contentView.findViewById<TextInputEditText>(R.id.etSala).visibility = View.GONE
        }
        callback.onStart()

        contentView.findViewById<ImageView>(R.id.btnSalvarSenha).setOnClickListener {
            // The checks run in order, so "0" is rejected even when a room is filled in. An empty
            // ID fails on its own when the room field is hidden; when the field is shown, it fails
            // only if the room is empty too. Example: ID "" with room "3" passes and calls
            // onComplete("", "3").
            if (contentView.findViewById<TextInputEditText>(R.id.etId).text.toString() == "0") {
                callback.onError("ID inválido")
            } else if ((contentView.findViewById<TextInputEditText>(R.id.etId).text.toString().isEmpty() && !exibirLayoutSala)) {
                callback.onError("Preencha o ID")
            } else if (contentView.findViewById<TextInputEditText>(R.id.etId).text.toString().isEmpty() && contentView.findViewById<TextInputEditText>(R.id.etSala).text.toString().isEmpty()
            ) {
                callback.onError("Preencha o ID ou a sala")
            } else {
                callback.onComplete(
                    contentView.findViewById<TextInputEditText>(R.id.etId).text.toString(),
                    contentView.findViewById<TextInputEditText>(R.id.etSala).text.toString()
                )
                tipWindow.dismiss()
            }

        }

        contentView.findViewById<TextView>(R.id.btnCancelarSenha).setOnClickListener {
            callback.onCancel()
            tipWindow.dismiss()
        }

    }

    fun showToolTip(anchor: View) {
        tipWindow.contentView = contentView
        tipWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        tipWindow.width = WindowManager.LayoutParams.MATCH_PARENT
        tipWindow.isFocusable = true
        tipWindow.setBackgroundDrawable(null)
        // Drops the popup 20dp below the anchor, converted to pixels; at density 2.0 that is 40
        // px.
        tipWindow.showAsDropDown(anchor, 0, pxFromDp(20f), Gravity.CENTER)
    }

    private fun pxFromDp(dp: Float): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    interface Callback {
        fun onStart()
        fun onCancel()
        fun onError(error: String)
        fun onComplete(
            id: String, sala: String
        )
    }
}
