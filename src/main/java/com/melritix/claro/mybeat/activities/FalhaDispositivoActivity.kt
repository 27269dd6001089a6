/*
 * Shows the device-failure screen with two exits: back to ScanActivity, or retry through
 * PrincipalActivity. Each exit launches its target with CLEAR_TOP and NEW_TASK before this
 * activity finishes itself.
 */
package com.melritix.claro.mybeat.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.melritix.claro.mybeat.R

class FalhaDispositivoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_falha_dispositivo)

        findViewById<ImageView>(R.id.btnVoltarFC).setOnClickListener {
            val intent = Intent(this, ScanActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }

        // Retry skips scanning and goes straight to PrincipalActivity. finish() still runs because
        // CLEAR_TOP only removes this screen when a PrincipalActivity already sits below it.
        findViewById<ImageView>(R.id.btnTentarNovamente).setOnClickListener {
            val intent = Intent(this, PrincipalActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }
}
