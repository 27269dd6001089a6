package com.melritix.claro.mybeat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command, not a test: it starts the manifest's launcher activity in
 * Robolectric, prints the texts its screen shows and writes the screen to target/<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun iniciar() {
        val activity = Telas.iniciarApp()
        Telas.esperar(Duration.ofSeconds(2))
        val tela = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        textos(tela).forEach(::println)
        val imagem = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
        tela.draw(Canvas(imagem))
        val arquivo = File("target/${activity.javaClass.simpleName}.png")
        arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${arquivo.absolutePath}")
    }

    /** Texts of the shown views; an image's text is its content description. */
    private fun textos(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { textos(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> listOfNotNull(view.contentDescription?.toString())
    }
}
