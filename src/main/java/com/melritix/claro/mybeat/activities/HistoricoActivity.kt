/*
 * Hosts the history screen: a ViewPager with a sessions page and a personal-record page, linked to
 * a TabLayout. onCreate reads the upload flag from the launching intent, binds the views, wires
 * the back button and then builds the tabs, in that order, because the listeners and tabs need the
 * lateinit views. Leaving by either back path restarts at LoadActivity in a cleared task, and
 * destruction raises PrincipalActivity.BACK_FROM_HISTORIC.
 */
package com.melritix.claro.mybeat.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import androidx.viewpager.widget.ViewPager
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.auxiliares.TabsAdapter
import com.melritix.claro.mybeat.fragments.HistoricoRecordeFragment
import com.melritix.claro.mybeat.fragments.HistoricoSessoesFragment
import com.google.android.material.tabs.TabLayout

class HistoricoActivity : AppCompatActivity() {

    companion object {
        /**
         * Process-wide flag, rewritten on every onCreate from the launching intent. It is false
         * when the extra or the whole extras bundle is absent.
         */
        var fromUpload = false
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var btnVoltar: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historico)
        val extras = intent.extras
        fromUpload = extras?.getBoolean(PrincipalActivity.RESTART_FROM_UPLOAD_KEY, false) ?: false
        initViews()
        initListeners()
        configurarTabs()
    }

    private fun configurarTabs() {
        val adapter = TabsAdapter(supportFragmentManager)
        adapter.addFragment(HistoricoSessoesFragment(), "")
        adapter.addFragment(HistoricoRecordeFragment(), "")
        viewPager.adapter = adapter
        // setupWithViewPager builds the tabs from the adapter's page titles, which are empty here,
        // so texts and backgrounds are applied afterwards to tabs 0 and 1.
        tabLayout.setupWithViewPager(viewPager)

        tabLayout.getTabAt(0)?.apply {
            text = "Sessões"
            ViewCompat.setBackground(view, AppCompatResources.getDrawable(tabLayout.context, R.drawable.tab_background))
        }
        tabLayout.getTabAt(1)?.apply {
            text = "Recorde Pessoal"
            ViewCompat.setBackground(view, AppCompatResources.getDrawable(tabLayout.context, R.drawable.tab_background))
        }

        tabLayout.setTabTextColors(getColor(android.R.color.white), getColor(android.R.color.white))
    }

    override fun onDestroy() {
        super.onDestroy()
        PrincipalActivity.BACK_FROM_HISTORIC = true
    }

    override fun onBackPressed() {
        // super finishes this activity, then finishAndRestart clears the task and opens
        // LoadActivity, so system back behaves like the on-screen back button.
        super.onBackPressed()
        finishAndRestart()
    }

    private fun initViews() {
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        btnVoltar = findViewById(com.raestore.mybeat2.R.id.btnVoltar)
    }

    private fun initListeners() {
        btnVoltar.setOnClickListener {
            finishAndRestart()
        }
    }

    private fun finishAndRestart() {
        val upIntent = Intent(this, LoadActivity::class.java).apply {
            setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(upIntent)
        finish()
    }
}
