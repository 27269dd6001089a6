/*
 * Shows a summary of every stored training session: how many there are, the date of the oldest,
 * and the duration, calories and zone chart of the session with the most calories. onCreateView
 * looks up the views, then carregarDados reads all TreinoInfo rows from AppDatabase, picks the
 * record and the oldest entry, and passes them to bindInfo. The chart is a GraficoDeZonasFragment
 * placed in layoutGrafico and filled one second later.
 */
package com.melritix.claro.mybeat.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.auxiliares.Converters
import com.melritix.claro.mybeat.model.room.AppDatabase
import com.melritix.claro.mybeat.model.room.TreinoInfo
import java.text.SimpleDateFormat
import java.util.Locale

class HistoricoRecordeFragment : Fragment() {

    private lateinit var tvSessoes: TextView
    private lateinit var tvData: TextView
    private lateinit var tvDuracao: TextView
    private lateinit var tvKcal: TextView
    private lateinit var txtTituloGrafico: TextView
    private lateinit var layoutGrafico: FrameLayout

    private lateinit var treinoInfoList: List<TreinoInfo>

    /**
     * Session with the highest calorie value; assigned in carregarDados only when the list is not
     * empty.
     */
    private lateinit var recorde: TreinoInfo
    private lateinit var menorData: TreinoInfo

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_historico_recorde, container, false)

        // initViews must run first, because carregarDados calls bindInfo, which writes into these
        // views.
        initViews(view)

        carregarDados()


        return view
    }

    private fun initViews(view: View) {
        tvSessoes = view.findViewById(R.id.tvSessoes)
        tvData = view.findViewById(R.id.tvData)
        tvDuracao = view.findViewById(com.raestore.mybeat2.R.id.tvDuracao)
        tvKcal = view.findViewById(R.id.tvKcal)
        txtTituloGrafico = view.findViewById(R.id.txtTituloGrafico)
        layoutGrafico = view.findViewById(R.id.layoutGraficoRecorde)
    }

    private fun carregarDados() {
        // Any failure, such as a null list or a non-numeric calorie string, is only printed, and
        // the remaining views keep their layout values.
        try {
            val db: AppDatabase = AppDatabase.getDatabase(this.requireContext())
            treinoInfoList = db.infoTreinoDao().getAll()!!

            // With an empty list, recorde and menorData stay unset, so bindInfo writes "0 Sessões"
            // and then throws on menorData, which the catch below absorbs.
            if (treinoInfoList.isNotEmpty()) {

                recorde = TreinoInfo()
                menorData = TreinoInfo()

                treinoInfoList.forEach { treinoInfo ->
                    if (treinoInfo.calorias.toInt() > recorde.calorias.toInt()) {
                        recorde = treinoInfo
                    }
                    // A zero date counts as unset, so the first entry is taken; with dates 500
                    // then 300, 500 is picked first and 300 replaces it.
                    if (treinoInfo.data < menorData.data || menorData.data == 0L) {
                        menorData = treinoInfo
                    }
                }

            }

            bindInfo()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun bindInfo() {
        tvSessoes.text = "${treinoInfoList.size} Sessões"

        val data = Converters.fromTimestamp(menorData.data)

        val sdf = SimpleDateFormat("dd/MM/yyyy",  Locale("pt-br"))
        val resultdate: String = sdf.format(data!!)

        tvData.text = resultdate //MAIS ANTIGA AQUI

        tvDuracao.text = recorde.duracao
        tvKcal.text = recorde.calorias

        val listaZonas = Converters.jsonZonasToList(recorde.zonas)


        //GRAFICO
        val fragment = GraficoDeZonasFragment()

        // commit() only schedules the transaction, so the chart fragment's views may not exist
        // yet.
        fragmentManager?.beginTransaction()?.replace(layoutGrafico.id, fragment)?.commit()

        // The delay gives the transaction time to run before data is pushed into the chart; the
        // title appears only when there are zones.
        Handler().postDelayed({
             listaZonas?.let{
                 if(it.isNotEmpty()){
                     fragment.popularGrafico(it)
                     txtTituloGrafico.visibility = View.VISIBLE
                 }
             }

        },1000)
    }
}
