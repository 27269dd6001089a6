/*
 * Holds one training session as a row. id stays null until Room assigns one on insert, data is the
 * Long the DAO sorts by, and isSelected lives only in memory and is never stored.
 */
package com.melritix.claro.mybeat.model.room

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "tb_treinoInfo")
data class TreinoInfo(
    @PrimaryKey(autoGenerate = true) var id: Long? = null,
    var data: Long = 0,
    var duracao: String = "0",
    var idMyBeat: String = "0",
    var frequenciaMedia: String = "0",
    var percentualMedio: String = "0",
    var calorias: String = "0",
    var zonas: String = "",
    @Ignore var isSelected: Boolean = false
)
