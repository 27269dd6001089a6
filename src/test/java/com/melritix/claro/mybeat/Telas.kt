package com.melritix.claro.mybeat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app's screens as the app itself joins them, for the tests. */
object Telas {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun concederPermissoes() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /** The manifest's launcher activity, started as the launcher starts it. */
    fun iniciarApp(): Activity = abrir(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Suppress("UNCHECKED_CAST")
    fun abrir(intent: Intent): Activity {
        val classe = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(classe, intent).setup().get()
    }

    /** Opens the screen that [from] started last. */
    fun proxima(from: Activity): Activity = abrir(shadowOf(from).nextStartedActivity)

    fun esperar(tempo: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(tempo)
    }
}
