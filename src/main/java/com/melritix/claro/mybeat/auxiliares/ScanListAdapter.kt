/*
 * Lists found DeviceMb entries in a RecyclerView, one list_item_device row each. Each row shows
 * the id in the holder's titulo, and a tap passes that row's position to the given
 * OnClickListener.
 */
package com.melritix.claro.mybeat.auxiliares

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.interfaces.OnClickListener
import com.melritix.claro.mybeat.model.DeviceMb

class ScanListAdapter(val items: ArrayList<DeviceMb>, val listener: OnClickListener):
    RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_device, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val deviceMb = items[position]

        if(deviceMb.id != "0") {
            holder.titulo.text = deviceMb.id
            // Ids of exactly three characters get text size 24 sp.
            if(deviceMb.id.length == 3){
                holder.titulo.textSize = 24.0f
            }
        } else {
            holder.titulo.text = "0"
        }

        holder.itemView.setOnClickListener{
            // Reports the position captured at bind time, so it stays correct only while the list
            // is not changed without rebinding.
            listener.onClick(position)
        }

    }

}
