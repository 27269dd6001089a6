/*
 * Shows a loading splash, reveals a next button after two seconds and, on tap, requests
 * permissions through requestPermissionLauncher. Only if all are granted does it call
 * BluetoothAux.enableBluetoothAdapter and open ScanActivity, or show a toast when BLE is
 * unsupported. Any denial leaves the screen unchanged.
 */
package com.melritix.claro.mybeat.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.bhargavms.dotloader.DotLoader
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.auxiliares.BluetoothAux
import com.melritix.claro.mybeat.auxiliares.Permissions

class LoadActivity : AppCompatActivity() {

    /**
     * Registered as a property initializer so it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            var granted = true
            permissions.forEach { permission ->
                if(!permission.value) {
                    granted = false
                    // return@forEach only skips to the next entry and does not leave the loop.
                    // Since granted can never become true again, one denial is still enough.
                    return@forEach
                }
            }
            if(granted) {
                BluetoothAux.enableBluetoothAdapter(this@LoadActivity)
                openScanActivity()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_load)

        // After 2000 ms on the main thread, the next button and its label appear and the loading
        // text and dots are hidden.
        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<ImageView>(R.id.btnProximo).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.txtProximo).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.txtCarregando).visibility = View.INVISIBLE
            findViewById<DotLoader>(R.id.imgPontos).visibility = View.INVISIBLE
        }, 2000)

        findViewById<ImageView>(R.id.btnProximo).setOnClickListener {
            Permissions.requestPermission(requestPermissionLauncher)
        }
    }

    private fun openScanActivity() {
        if(BluetoothAux.isBLESupported(packageManager)) {
            val intent = Intent(this, ScanActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else{
            Toast.makeText(this,"O seu celular não tem suporte para esse APP", Toast.LENGTH_SHORT).show()
        }
    }
}
