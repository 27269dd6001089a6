/*
 * Collects the user's age for a chosen device and forwards it to PrincipalActivity, together with
 * the device and its id, tagged with tipo "idade". The back button just closes this screen.
 */
package com.melritix.claro.mybeat.activities

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melritix.claro.mybeat.R
import com.google.android.material.textfield.TextInputEditText

class IdadeActivity : AppCompatActivity() {

    private var bluetoothGatt: BluetoothGatt? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_idade)

        // The launching intent must carry a BluetoothDevice under "device" and Strings under "id"
        // and "idade". A missing bundle or key, or a value of another type, throws here and the
        // screen never opens.
        val extras: Bundle = intent.extras!!

        val device: BluetoothDevice = extras.get("device") as BluetoothDevice
        val id: String = extras.get("id") as String
        val idade: String = extras.get("idade") as String

        findViewById<TextView>(R.id.textIdadeMbSelecionado).text = "My Beat - $id selecionado"

        findViewById<ImageView>(R.id.IdadebtnProximo).setOnClickListener {

            // Only emptiness is checked here. The text goes to PrincipalActivity as a String,
            // unparsed.
            if(findViewById<TextInputEditText>(R.id.inputIdade).text.toString().isNotEmpty()){

                val intent = Intent(this, PrincipalActivity::class.java)
                // NEW_TASK alone clears nothing, so the finish() below is what removes this screen
                // from the back stack.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("idade", findViewById<TextInputEditText>(R.id.inputIdade).text.toString())
                intent.putExtra("device", device)
                intent.putExtra("id", id)
                intent.putExtra("tipo", "idade")
                startActivity(intent)
                finish() //Finalizar activity
            } else{
                Toast.makeText(this, "Preencha a idade", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<ImageView>(R.id.IdadebtnVoltar).setOnClickListener {
            finish()
        }
    }
}
