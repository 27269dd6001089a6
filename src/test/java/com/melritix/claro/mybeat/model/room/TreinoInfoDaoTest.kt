/*
 * Checks the Room DAO against the real treino.db file. Ids are generated from 1, getAll returns
 * the higher id first, and an insert with an existing id replaces the row. Deleting a row that
 * isn't there changes nothing, and data outlives a destroyed database instance.
 */
package com.melritix.claro.mybeat.model.room

import com.melritix.claro.mybeat.Telas
import com.melritix.claro.mybeat.TesteApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TreinoInfoDaoTest : TesteApp() {

    @Test
    fun insereListaBuscaContaEApagaNoArquivoTreinoDb() {
        val dao = AppDatabase.getDatabase(Telas.app).infoTreinoDao()
        dao.insert(TreinoInfo(data = 1000L, duracao = "00:10:00", idMyBeat = "7", calorias = "80", zonas = "[]"))
        dao.insert(TreinoInfo(data = 2000L, duracao = "00:20:00", idMyBeat = "7", calorias = "160"))
        assertTrue(Telas.app.getDatabasePath("treino.db").exists())

        val todos = dao.getAll()!!
        assertEquals(listOf(2L, 1L), todos.map { it.id })
        assertEquals(2, dao.countTreinos())
        val primeiro = dao.getById(1)!!
        // The two columns left unset come back as "0".
        assertEquals(TreinoInfo(1L, 1000L, "00:10:00", "7", "0", "0", "80", "[]"), primeiro)
        assertNull(dao.getById(3))

        // Inserting a copy that keeps id 1 replaces the row: calorias becomes "90" and the count
        // stays at 2.
        dao.insert(primeiro.copy(calorias = "90"))
        assertEquals("90", dao.getById(1)!!.calorias)
        assertEquals(2, dao.countTreinos())

        dao.delete(primeiro)
        assertEquals(listOf(2L), dao.getAll()!!.map { it.id })
        // A default TreinoInfo matches no stored row, so the count stays at 1.
        dao.delete(TreinoInfo())
        assertEquals(1, dao.countTreinos())
    }

    @Test
    fun dadosSobrevivemAUmaNovaInstancia() {
        AppDatabase.getDatabase(Telas.app).infoTreinoDao().insert(TreinoInfo(data = 5L, duracao = "00:01:00"))
        // Drops the shared instance, so the next getDatabase reopens the file and must find the
        // row already written.
        AppDatabase.destroyInstance()
        assertEquals("00:01:00", AppDatabase.getDatabase(Telas.app).infoTreinoDao().getById(1)!!.duracao)
    }
}
