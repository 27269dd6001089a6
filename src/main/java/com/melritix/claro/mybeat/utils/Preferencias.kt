/*
 * Stores a Usuario and a DeviceMb as Gson JSON strings under the keys "usuario" and "deviceMb" in
 * one private shared-preferences file named by a string resource. Each method reopens that file
 * from the given Context, so the class holds no state of its own.
 */
package com.melritix.claro.mybeat.utils

import android.content.Context

import com.melritix.claro.mybeat.R
import com.melritix.claro.mybeat.model.DeviceMb
import com.melritix.claro.mybeat.model.Usuario
import com.google.gson.Gson

class Preferencias {

    //region get/set Usuario
    fun getUsuario(context: Context): Usuario {
        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.shared_pref_file_key),
            Context.MODE_PRIVATE
        )
        // With no stored entry, the lookup falls back to an empty string, so hasUsuario is how
        // callers learn whether a user was saved.
        return Gson().fromJson(sharedPreferences.getString("usuario", ""), Usuario::class.java)
    }

    fun setUsuario(context: Context, usuario: Usuario) {
        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.shared_pref_file_key),
            Context.MODE_PRIVATE
        )
        with(sharedPreferences.edit()) {
            putString("usuario", Gson().toJson(usuario))
            // apply updates the in-memory copy at once, writes to disk in the background and
            // replaces any earlier user.
            apply()
        }
    }

    fun hasUsuario(context: Context): Boolean {
        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.shared_pref_file_key),
            Context.MODE_PRIVATE
        )
        // Checks only that the key exists, not that its JSON parses.
        return sharedPreferences.contains("usuario")
    }
    //endregion

    //region get/set DeviceMb
    fun getDeviceMb(context: Context): DeviceMb {
        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.shared_pref_file_key),
            Context.MODE_PRIVATE
        )
        return Gson().fromJson(sharedPreferences.getString("deviceMb", ""), DeviceMb::class.java)
    }

    fun setDeviceMb(context: Context, deviceMb: DeviceMb) {
        val sharedPreferences = context.getSharedPreferences(
            context.getString(R.string.shared_pref_file_key),
            Context.MODE_PRIVATE
        )
        with(sharedPreferences.edit()) {
            putString("deviceMb", Gson().toJson(deviceMb))
            apply()
        }
    }
    //endregion

}
