/*
 * Shows the connection-failure screen. Its retry button sends the user back to ScanActivity and
 * then closes this screen.
 */
package com.melritix.claro.mybeat.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.melritix.claro.mybeat.R

class FalhaConexaoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_falha_conexao)

        findViewById<ImageView>(R.id.btnRetryScan).setOnClickListener {
            val intent = Intent(this, ScanActivity::class.java)
            // CLEAR_TOP reuses an existing ScanActivity in the task and finishes everything
            // stacked above it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }
}
