/*
 * Wraps GPS updates as Compose state. start checks enabled, fine-location permission and the GPS
 * provider, and each blocked step only sets notice. Otherwise it subscribes every 2 s on the main
 * looper. Callbacks then update fix and notice, and stop unsubscribes and resets them.
 */
package com.galletro.dustcompanion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class OfflineLocator(private val context: Context) : LocationListener {
  private val manager = context.getSystemService(LocationManager::class.java)
  var requestOnEntry by mutableStateOf(false)
  var enabled by mutableStateOf(false)
  var fix by mutableStateOf<Location?>(null)
    private set
  var notice by mutableStateOf("Device location is off")
  var listening = false
    private set

  fun start() {
    // listening prevents registering twice, and only stop clears it so that start can subscribe
    // again.
    if (!enabled || listening) return
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
        PackageManager.PERMISSION_GRANTED
    ) {
      notice = "Allow precise location to use satellite GPS offline"
      return
    }
    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      notice = "Enable device Location, then tap Retry GPS"
      return
    }
    try {
      manager.requestLocationUpdates(
        LocationManager.GPS_PROVIDER,
        2000L,
        0f,
        this,
        Looper.getMainLooper(),
      )
      listening = true
      notice = "Waiting for satellite GPS · try an open outdoor area"
    } catch (_: SecurityException) {
      notice = "Location permission is unavailable"
    }
  }

  fun stop(clearFix: Boolean = true) {
    manager.removeUpdates(this)
    listening = false
    if (clearFix) fix = null
    notice = "Device location is off"
  }

  override fun onLocationChanged(location: Location) {
    // Holds a copy rather than the caller's Location instance.
    fix = Location(location)
    notice = "Device GPS · only on this device"
  }

  override fun onProviderDisabled(provider: String) {
    // listening stays true here, so start will not re-register while the subscription remains in
    // place.
    fix = null
    notice = "Device Location is disabled"
  }

  override fun onProviderEnabled(provider: String) {
    notice = "Waiting for satellite GPS"
  }

  override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
}
