/*
 * Collects a resting heart rate, aerobic and anaerobic thresholds and a conditioning level, then
 * saves them into the stored user. onCreate binds the views, wires the listeners and loads the
 * current user and device from Preferencias. onResume fills the form again when a positive aerobic
 * threshold is already stored. The radio listener keeps condicionamento matched to the checked
 * option. The finish button validates the fields, saves a new Usuario built from the loaded
 * profile plus the form values, and opens PrincipalActivity.
 */
package com.melritix.claro.mybeat.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.model.DeviceMb
import com.melritix.claro.mybeat.model.Usuario
import com.melritix.claro.mybeat.utils.Preferencias

class RegistroAvancadoActivity : AppCompatActivity() {

    private lateinit var txtDeviceSelecionado: TextView

    private lateinit var tvLimpar: TextView

    private lateinit var inputFreqCardiaca: EditText
    private lateinit var inputLimAerobico: EditText
    private lateinit var inputLimAnaerobico: EditText

    private lateinit var radioGroupCond: RadioGroup

    private lateinit var btnVoltar: ImageView
    private lateinit var btnConcluir: Button

    private lateinit var deviceMb: DeviceMb

    private lateinit var usuarioCorrente: Usuario

    /**
     * Conditioning code set from the option ids in initListeners ("0" to "3"). It starts at "1",
     * the same code as opcaoPouco, which resetarCampos checks.
     */
    private var condicionamento: String = "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registro_avancado)

        // The views must be bound before the listeners are attached, because initListeners
        // dereferences these lateinit fields.
        initViews()
        initListeners()

        // This is loaded in onCreate so that onResume, which always runs after it, can read
        // usuarioCorrente.
        usuarioCorrente = Preferencias().getUsuario(this)

        deviceMb = Preferencias().getDeviceMb(this)

        txtDeviceSelecionado.text = "'My Beat - ${deviceMb.id}' selecionado"

    }
        private fun initViews(){
        btnVoltar = findViewById(com.raestore.mybeat2.R.id.btnVoltar)
        txtDeviceSelecionado = findViewById(R.id.txtDeviceSelecionado)

        tvLimpar = findViewById(R.id.tvLimpar)

        inputFreqCardiaca = findViewById(R.id.inputFreqCardiaca)
        inputLimAerobico = findViewById(R.id.inputLimAerobico)
        inputLimAnaerobico = findViewById(R.id.inputLimAnaerobico)

        radioGroupCond = findViewById(R.id.radioGroupCond)

        btnConcluir = findViewById(R.id.btnConcluir)
    }

    private fun initListeners(){
        btnVoltar.setOnClickListener {
            onBackPressed()
            finish()
        }

        tvLimpar.setOnClickListener {
            resetarCampos()
        }

        radioGroupCond.setOnCheckedChangeListener {group, checkedId ->
            when(checkedId){
                R.id.opcaoPouco -> {
                    condicionamento = "1"
                }
                R.id.opcaoMuito -> {
                    condicionamento = "2"
                }
                R.id.opcaoCompetitivo -> {
                    condicionamento = "3"
                }
                R.id.opcaoNunca -> {
                    condicionamento = "0"
                }
            }
        }

        btnConcluir.setOnClickListener {
            if(validarCampos())
            {
                salvarDados()
                // This is reached only after validation passes and the data is saved. finish then
                // removes this screen.
                val intent = Intent(this, PrincipalActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }

        }
    }

    override fun onResume() {
        super.onResume()

        // limAerobico is stored as a String and parsed here. A stored value of "0" or lower means
        // no thresholds were saved yet, so the form stays blank.
        if (usuarioCorrente.limAerobico.toInt() > 0)
            preencherFormulario(usuarioCorrente)
    }


    private fun preencherFormulario(usuario: Usuario) {
        fun inserir(string: String):Editable{
            return Editable.Factory.getInstance().newEditable(string)
        }

        // Any exception while filling is printed and ignored, and fields already filled keep their
        // values.
        try {
            inputFreqCardiaca.text = inserir(usuario.freqCardiacaDeRepouso)
            inputLimAerobico.text = inserir(usuario.limAerobico)
            inputLimAnaerobico.text = inserir(usuario.limAnaerobico)

            // Checking an option fires the radio listener, which sets condicionamento to this same
            // code. An unrecognised code leaves both the radio group and condicionamento
            // unchanged.
            when(usuario.condicionamento){
                "0" -> radioGroupCond.check(R.id.opcaoNunca)
                "1" -> radioGroupCond.check(R.id.opcaoPouco)
                "2" -> radioGroupCond.check(R.id.opcaoMuito)
                "3" -> radioGroupCond.check(R.id.opcaoCompetitivo)
            }

        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    private fun resetarCampos() {
        // The three fields share one empty Editable instance.
        val empty = Editable.Factory.getInstance().newEditable("")

        inputFreqCardiaca.text = empty
        inputLimAerobico.text = empty
        inputLimAnaerobico.text = empty

        // Through the radio listener, this also resets condicionamento to "1".
        radioGroupCond.check(R.id.opcaoPouco)
    }

    private fun validarCampos():Boolean{
        // Each check fails only when the field is empty or exactly "0", so "00" passes. The checks
        // run in the order aerobic, anaerobic, then heart rate, and the first failure shows its
        // toast and returns false.
        if(inputLimAerobico.text.toString().isEmpty() or (inputLimAerobico.text.toString() == "0")){
            Toast.makeText(this, "Preencha o Limiar Aeróbico", Toast.LENGTH_SHORT).show()
            return false
        }

        if(inputLimAnaerobico.text.toString().isEmpty() or (inputLimAnaerobico.text.toString() == "0")){
            Toast.makeText(this, "Preencha a Limiar Anaeróbico", Toast.LENGTH_SHORT).show()
            return false
        }

        if(inputFreqCardiaca.text.toString().isEmpty() or (inputFreqCardiaca.text.toString() == "0")){
            Toast.makeText(this, "Preencha a frequencia cardiaca", Toast.LENGTH_SHORT).show()
            return false
        }

        return true

    }

    private fun salvarDados() {
        // Name, age, weight and sex are copied unchanged from the loaded user. The form supplies
        // the remaining values in the constructor's order.
        val usuario = Usuario(
            usuarioCorrente.nome,
            usuarioCorrente.idade,
            usuarioCorrente.peso,
            usuarioCorrente.sexo,
            inputFreqCardiaca.text.toString(),
            condicionamento,
            inputLimAerobico.text.toString(),
            inputLimAnaerobico.text.toString()
        )
        // This replaces the stored user, so the next time the screen is opened, onResume prefills
        // the form with the saved values.
        Preferencias().setUsuario(this, usuario)
    }
}
