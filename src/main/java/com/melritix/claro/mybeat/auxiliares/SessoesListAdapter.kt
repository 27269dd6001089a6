/*
 * Shows a list of training sessions in a RecyclerView and lets the user select at most one of
 * them. Each row's holder fills its text views from one TreinoInfo. A row click clears the
 * selected flag on the other items, toggles the clicked one and then passes it to onItemClick. The
 * adapter reads sessoesList directly, so any change to that list needs a RecyclerView notify call
 * before it shows.
 */
package com.melritix.claro.mybeat.auxiliares

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.model.room.TreinoInfo

import java.text.SimpleDateFormat
import java.util.Locale

class SessoesListAdapter(val context: Context?, var sessoesList: ArrayList<TreinoInfo>) :
    RecyclerView.Adapter<SessoesListAdapter.ViewHolder>() {
    /**
     * Called after the selected flags are updated, with the clicked item; when null, a click only
     * changes the flags.
     */
    var onItemClick: ((TreinoInfo) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_historico, null, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return sessoesList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(sessoesList[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvDuracao: TextView = itemView.findViewById(R.id.tvDuracao)
        private val tvTipo: TextView = itemView.findViewById(R.id.tvTipo)
        private val tvData: TextView = itemView.findViewById(R.id.textView14)
        private val tvFrequencia: TextView = itemView.findViewById(R.id.tvFrequencia)

        init {
            itemView.setOnClickListener {
                // Ignore clicks arriving less than a second after the last handled one
                val currentTime: Long = SystemClock.elapsedRealtime()
                // Example: a click handled at 5000 ms sets lastClickTime to 5000, a click at 5600
                // is dropped (600 < 1000), and a click at 6100 is handled. The time is kept per
                // holder, so quick clicks on two different rows are not throttled against each
                // other.
                if (currentTime - lastClickTime < 1000) {
                    return@setOnClickListener
                }
                for (info in sessoesList) {
                    // The != test uses equals, so any item equal in content to the clicked one
                    // also keeps its flag.
                    if (info != sessoesList[adapterPosition]) {
                        info.isSelected = false
                    }
                }
                // Toggling instead of setting true lets a second click on the selected row
                // deselect it, leaving no row selected.
                sessoesList[adapterPosition].isSelected = !sessoesList[adapterPosition].isSelected
                onItemClick?.invoke(sessoesList[adapterPosition])
                // The time is read after the callback returns, so the one-second window starts
                // once onItemClick has finished.
                lastClickTime = SystemClock.elapsedRealtime()
            }
        }

        @SuppressLint("SetTextI18n")
        fun bindView(treinoInfo: TreinoInfo) {
            tvTipo.text = "TREINO ${treinoInfo.id}"

            // Builds a new formatter on each bind, with day/month/year and 24-hour time down to
            // seconds.
            tvData.text = SimpleDateFormat(
                "dd/MM/yyyy HH:mm:ss",
                Locale("pt-br")
            ).format(Converters.fromTimestamp(treinoInfo.data))

            tvFrequencia.text = treinoInfo.frequenciaMedia
            tvDuracao.text = treinoInfo.duracao

        }

        /**
         * Elapsed-realtime milliseconds of this holder's last handled click; it starts at 0, so a
         * first click that comes more than a second after boot passes.
         */
        private var lastClickTime: Long = 0
    }
}
