/*
 * Shows a four-second countdown, then opens the training screen and closes itself. onCreate
 * creates and starts the CountDownTimer, and the back key, onStop and onRestart cancel or restart
 * that same timer, so it must exist before any of them runs.
 */
package com.melritix.claro.mybeat.activities

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.melritix.claro.mybeat.R

class TransicaoActivity : AppCompatActivity() {

    private lateinit var timer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transicao)

        val timerText = findViewById<TextView>(R.id.countDown)

        //Contagem de 4 segundos antes de abrir o treino
        timer = object : CountDownTimer(4000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Whole seconds left below one minute; integer division truncates, so 2990 ms left
                // shows 2.
                val segundos: Long = millisUntilFinished%(1000 * 60)/1000
                timerText.text = segundos.toString()
            }

            override fun onFinish() {

                val iTransicao = Intent(this@TransicaoActivity, TreinoActivity::class.java)
                iTransicao.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                iTransicao.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(iTransicao)
                finish()
            }

        }.start()
    }

    //Cancela a contagem ao voltar
    override fun onBackPressed() {
        timer.cancel()
        super.onBackPressed()
    }

    // Leaving the screen stops the count too, and coming back starts it again.
    override fun onStop() {
        super.onStop()
        timer.cancel()
    }

    override fun onRestart() {
        super.onRestart()
        // start() runs the full 4000 ms again from the beginning, not from where it was cancelled.
        timer.start()
    }
}
