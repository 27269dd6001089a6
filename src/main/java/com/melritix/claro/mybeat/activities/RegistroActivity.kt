/*
 * Runs a registration form that collects a user's name, age, weight and sex, stores them as a
 * Usuario through Preferencias, and then opens either the advanced registration screen or the main
 * screen. onCreate loads the selected device and wires the views and listeners before showing the
 * device id. onResume refills the form from any stored Usuario. Both forward actions call
 * validarCampos before salvarDados, so nothing is stored unless all three fields pass. The radio
 * group keeps the sexo field current.
 */
package com.melritix.claro.mybeat.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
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

class RegistroActivity : AppCompatActivity() {

    private lateinit var deviceMb: DeviceMb
    private lateinit var txtDeviceSelecionado: TextView
    private lateinit var btnVoltar: ImageView
    private lateinit var tvLimpar: TextView
    private lateinit var inputNome: EditText
    private lateinit var inputPeso: EditText
    private lateinit var inputIdade: EditText
    private lateinit var radioGroupSexo: RadioGroup
    private lateinit var tvAvancado: TextView
    private lateinit var btnProximo: Button

    /**
     * Starts as "Fem", the same option resetarCampos checks; only the radio group listener changes
     * it afterwards.
     */
    private var sexo = "Fem"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registro)
        supportActionBar?.hide()

        // Must run before the device id is read into txtDeviceSelecionado, since deviceMb is
        // lateinit and would throw if read first.
        deviceMb = Preferencias().getDeviceMb(this)

        // initViews has to come before initListeners because the listeners are attached to these
        // lateinit views.
        initViews()
        initListeners()

        txtDeviceSelecionado.text = "'My Beat - ${deviceMb.id}' selecionado"
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so when the user comes back from the advanced screen the form
        // shows the values saved just before leaving.
        if (Preferencias().hasUsuario(this)) {
            preencherFormulario(Preferencias().getUsuario(this))
        }
    }

    private fun initViews() {
        btnVoltar = findViewById(com.raestore.mybeat2.R.id.btnVoltar)
        txtDeviceSelecionado = findViewById(R.id.txtDeviceSelecionado)
        tvLimpar = findViewById(R.id.tvLimpar)
        inputNome = findViewById(R.id.inputNome)
        inputPeso = findViewById(R.id.inputPeso)
        inputIdade = findViewById(com.raestore.mybeat2.R.id.inputIdade)
        radioGroupSexo = findViewById(R.id.radioGroupSexo)
        tvAvancado = findViewById(R.id.tvAvançado)
        btnProximo = findViewById(com.raestore.mybeat2.R.id.btnProximo)
    }

    private fun initListeners() {
        btnVoltar.setOnClickListener {
            onBackPressed()
            finish()
        }

        tvLimpar.setOnClickListener {
            resetarCampos()
        }

        // Letter-only input passes unchanged; otherwise it is replaced by part of the source
        val filtrarLetras =
            InputFilter { source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int ->
                for (i in source.toString().indices) {
                    // Any non-letter, such as a digit or a space, triggers the replacement. For
                    // plain typing dstart equals dend, so typing "3" gives substring(start,
                    // start), which is "", and the digit is dropped.
                    if (!Character.isLetter(source.toString()[i])) {
                        return@InputFilter try {
                            source?.substring(start, start + dend - dstart)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ""
                        }
                    }
                }
                null
            }
        // Keeps the first filter the field already has and adds the letter filter after it.
        // Indexing [0] needs at least one existing filter.
        inputNome.filters = arrayOf(inputNome.filters[0], filtrarLetras)

        radioGroupSexo.setOnCheckedChangeListener { group, checkedId ->
            sexo = when (checkedId) {
                R.id.opcaoFem -> "Fem"
                R.id.opcaoMas -> "Mas"
                else -> return@setOnCheckedChangeListener
            }
        }

        tvAvancado.setOnClickListener {
            // Validation comes first so invalid values are never written to Preferencias.
            if (validarCampos()) {
                salvarDados()
                val intent = Intent(this, RegistroAvancadoActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        }

        btnProximo.setOnClickListener {
            if (validarCampos()) {
                salvarDados()
                val intent = Intent(this, PrincipalActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                // Only this path finishes the screen. The advanced path keeps it on the stack, and
                // onResume refills it on return.
                finish()
            }
        }
    }

    private fun salvarDados() {
        // Only the age is trimmed. The name and weight are stored exactly as typed.
        val usuario = Usuario(inputNome.text.toString(), inputIdade.text.toString().trim(), inputPeso.text.toString(), sexo)
        Preferencias().setUsuario(this, usuario)
    }

    private fun preencherFormulario(usuario: Usuario) {
        val newEditable: (String) -> Editable = {
            Editable.Factory.getInstance().newEditable(it)
        }
        try {
            inputNome.text = newEditable(usuario.nome)
            inputIdade.text = newEditable(usuario.idade)
            inputPeso.text = newEditable(usuario.peso)

            // Any other stored sexo value leaves the radio group as it was.
            when (usuario.sexo) {
                "Fem" -> radioGroupSexo.check(R.id.opcaoFem)
                "Mas" -> radioGroupSexo.check(R.id.opcaoMas)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun resetarCampos() {
        val newEditable = Editable.Factory.getInstance().newEditable("")

        inputNome.text = newEditable
        inputIdade.text = newEditable
        inputPeso.text = newEditable

        // Checking opcaoFem also fires the change listener, so sexo returns to "Fem".
        radioGroupSexo.check(R.id.opcaoFem)
    }

    /**
     * Checks the name, then the age, then the weight, and shows a toast for the first failure
     * only. The age and weight are compared as text, so "0" is rejected but "00" passes.
     */
    private fun validarCampos(): Boolean {
        if (inputNome.text.toString().isEmpty()) {
            Toast.makeText(this, "Preencha o nome", Toast.LENGTH_SHORT).show()
            return false

        } else if (inputIdade.text.toString().isEmpty() or (inputIdade.text.toString() == "0")) {
            Toast.makeText(this, "Preencha a idade", Toast.LENGTH_SHORT).show()
            return false

        } else if (inputPeso.text.toString().isEmpty() or (inputPeso.text.toString() == "0")) {
            Toast.makeText(this, "Preencha o peso", Toast.LENGTH_SHORT).show()
            return false
        }

        return true
    }
}
