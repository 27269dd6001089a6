/*
 * Gathers the Bluetooth and location access the app needs. check requests the location permissions
 * and the Bluetooth enable prompt when any of four permissions is missing. If location services
 * are off, it then asks Play services whether high-accuracy location settings are met and shows
 * the system dialog to change them. requestPermission takes the ActivityResultLauncher path,
 * asking for a larger set that includes storage and, on Android 12+, the newer Bluetooth
 * permissions. Results arrive in the activity's callbacks, and nothing here waits for them.
 */
package com.melritix.claro.mybeat.auxiliares

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task

object Permissions {

    fun check(activity: Activity) {
        // Both steps run in the same call without waiting, so the location check sees the state
        // before the user answers any prompt.
        if (!has(activity)) get(activity)
        if (!isLocationEnabled(activity)) createLocationRequest(activity)
    }

    /**
     * Testa se as permissões Bluetooth e Location estão habilitadas
     * */
    private fun has(
        context: Context, permissions: Array<String> = arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    ): Boolean {

        // Stops at the first permission that is not granted.
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) return false
        }
        return true
    }

    /**
     * Adquire as permissões de Location e pede a ativação do Bluetooth
     * */
    private fun get(activity: Activity) {
        // Only the location permissions are requested here. The Bluetooth enable prompt is
        // launched right after, whatever the adapter state, once BLUETOOTH_CONNECT is granted, which
        // it needs from Android 12. Both use request code 1, so results must be told apart by
        // callback.
        ActivityCompat.requestPermissions(
            activity, arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ), 1
        )
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ||
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        ) activity.startActivityForResult(enableBtIntent, 1)
    }

    fun isExternalStorageWritable(): Boolean {
        // True only when the primary external storage state is MEDIA_MOUNTED, which means mounted
        // with read and write access.
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * Verifica se o GPS está habilitado
     * */
    private fun isLocationEnabled(context: Context): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.isLocationEnabled
        } else{
            // Before Android 9, any LOCATION_MODE other than OFF counts as enabled, and a missing
            // setting reads as OFF.
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    private fun createLocationRequest(activity: Activity) {

        // This request only describes the needed settings for checkLocationSettings; no location
        // updates are started.
        var locationRequest = LocationRequest.create().apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client: SettingsClient = LocationServices.getSettingsClient(activity)
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        // The listener is tied to the activity; success and any failure that cannot be resolved
        // are ignored.
        task.addOnFailureListener(activity) { exception ->
            if (exception is ResolvableApiException) {
                try {
                    // Shows the system settings dialog. Its result returns to the activity's
                    // onActivityResult with request code 1, the same code the permission and
                    // Bluetooth requests use.
                    exception.startResolutionForResult(activity, 1)
                } catch (sendEx: IntentSender.SendIntentException) {
                    Toast.makeText(activity, "Falha ao ativar o serviço de localização.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun requestPermission(requestPermissionLauncher: ActivityResultLauncher<Array<String>>) {
        val array = mutableListOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN exist only from Android 12 (API 31), so they are
        // added only there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            array.add(Manifest.permission.BLUETOOTH_CONNECT)
            array.add(Manifest.permission.BLUETOOTH_SCAN)
        }
        // The caller must already have registered the launcher; its callback gets the grant result
        // for each permission.
        requestPermissionLauncher.launch(array.toTypedArray())
    }

}
