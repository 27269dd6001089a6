/*
 * Reads and writes TreinoInfo rows with synchronous calls. getAll returns rows with the largest
 * data first, and insert replaces any existing row that has the same id.
 */
package com.melritix.claro.mybeat.model.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TreinoInfoDao {
    @Query("SELECT * FROM TreinoInfo ORDER BY data DESC")
    fun getAll(): MutableList<TreinoInfo>?

    @Query("SELECT COUNT(*) FROM TreinoInfo")
    fun countTreinos(): Int

    @Query("SELECT * FROM TreinoInfo Where id = :id")
    fun getById(id: Long): TreinoInfo?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(treinoInfo: TreinoInfo?)

    /**
     * Room matches the row to delete by its primary key.
     */
    @Delete
    fun delete(treinoInfo: TreinoInfo?)
}
