/*
 * Tells DiffUtil how an old and a new training list differ: rows match by id, and a matched row
 * counts as changed when the two TreinoInfo objects are not equal. The constructor takes the new
 * list first, then the old.
 */
package com.melritix.claro.mybeat.auxiliares

import androidx.recyclerview.widget.DiffUtil

import com.melritix.claro.mybeat.model.room.TreinoInfo

class TreinoInfoDiff(private var newTrainings: List<TreinoInfo>, private var oldTrainings: List<TreinoInfo>): DiffUtil.Callback() {

    override fun getOldListSize(): Int {
        return oldTrainings.size
    }

    override fun getNewListSize(): Int {
        return newTrainings.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldTrainings[oldItemPosition].id == newTrainings[newItemPosition].id
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldTrainings[oldItemPosition] == newTrainings[newItemPosition]
    }
}
