package com.melritix.claro.mybeat.auxiliares

import android.content.Context
import androidx.appcompat.app.AlertDialog

object DialogError {
    fun show(error: Exception, context: Context){
        val builder = AlertDialog.Builder(context)
        builder.setMessage("ERRO!!! - $error ")
        builder.setPositiveButton("OK", null)
        val dialog = builder.create()
        // Back presses and outside touches cannot dismiss it; only its OK button does.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }
}
