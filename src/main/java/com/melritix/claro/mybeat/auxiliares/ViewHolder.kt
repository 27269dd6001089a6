package com.melritix.claro.mybeat.auxiliares

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melritix.claro.mybeat.R

/**
 * This is a separate class from SessoesListAdapter.ViewHolder. It throws if deviceName is not a
 * TextView.
 */
class ViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
    val titulo: TextView = itemView.findViewById(R.id.deviceName)
}
