/*
 * Exposes an Expo module that reads device location through the Android LocationManager in three
 * ways: a synchronous best-last-known lookup, a one-shot current fix settled through a promise,
 * and a continuous watch that emits onLocation events. Location permission is checked before any
 * fix is read. Listener registration and the getCurrent timeout are posted to the main-thread
 * Handler, and listeners receive callbacks on the main looper. Only one watch listener exists at a
 * time, held in watchListener: startWatch replaces it, while stopWatch and module destruction
 * unregister and clear it.
 */
package com.pelretia.rawlocation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * RawLocation — Android location module built on the platform [LocationManager].
 *
 * Callers receive raw fixes as the platform delivers them, converted to maps.
 */
class RawLocationModule : Module() {
  /**
   * Registration and the timeout run on this main-thread handler, and callbacks are delivered on
   * the main looper, so the getCurrent done flag is only touched on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  /**
   * Null when no watch is active; a posted registration compares against this to detect that it
   * was superseded.
   */
  private var watchListener: LocationListener? = null

  /**
   * Every member that needs the context throws ReactContextLost once the React context is gone.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private fun manager(): LocationManager =
    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  /**
   * Either grant is enough, so with coarse permission alone the returned fixes may be coarse.
   */
  private fun hasPermission(): Boolean {
    return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
      context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
  }

  /** Full provider snapshot of a fix — only NULL for fields the platform has no value for. */
  private fun Location.toMap(): Map<String, Any?> = mapOf(
    "latitude" to latitude,
    "longitude" to longitude,
    "accuracy" to if (hasAccuracy()) accuracy.toDouble() else null,
    "altitude" to if (hasAltitude()) altitude else null,
    "speed" to if (hasSpeed()) speed.toDouble() else null,
    "heading" to if (hasBearing()) bearing.toDouble() else null,
    "timestamp" to time,
    "provider" to provider
  )

  /**
   * Best last-known fix across every provider: a fix more than 10 s newer wins,
   * and within 10 s of each other the more accurate one wins.
   */
  private fun bestLastKnown(maxAgeMs: Long): Location? {
    // Without permission this returns null rather than throwing.
    if (!hasPermission()) return null
    val manager = manager()
    val now = System.currentTimeMillis()
    var best: Location? = null
    for (provider in manager.allProviders) {
      // A provider that throws SecurityException or has no fix is skipped.
      val candidate = try {
        manager.getLastKnownLocation(provider)
      } catch (_: SecurityException) {
        null
      } ?: continue
      // A maxAgeMs of zero or less disables the age filter; with now=100000, maxAgeMs=30000 and a
      // fix at 60000, the age is 40000, so that fix is dropped.
      if (maxAgeMs > 0 && now - candidate.time > maxAgeMs) continue
      if (best == null) {
        best = candidate
      } else if (candidate.time > best.time + 10_000) {
        best = candidate
      } else if (kotlin.math.abs(candidate.time - best.time) <= 10_000 && candidate.accuracy < best.accuracy) {
        best = candidate
      }
    }
    return best
  }

  override fun definition() = ModuleDefinition {
    Name("RawLocation")

    Events("onLocation", "onError")

    Function("hasPermission") { hasPermission() }

    Function("providers") {
      val manager = manager()
      // Only enabled providers are returned, and a provider whose check throws counts as disabled.
      manager.allProviders.filter {
        runCatching { manager.isProviderEnabled(it) }.getOrDefault(false)
      }
    }

    Function("isLocationEnabled") {
      val manager = manager()
      // API 28 and above use the system-wide switch; older versions report enabled when GPS or
      // network is enabled.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled else
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
          manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    // JavaScript numbers arrive as Double and are truncated to Long.
    Function("lastKnown") { maxAgeMs: Double -> bestLastKnown(maxAgeMs.toLong())?.toMap() }

    AsyncFunction("getCurrent") { timeoutMs: Double, promise: Promise ->
      if (!hasPermission()) {
        promise.reject("E_PERMISSION", "Location permission not granted", null)
        return@AsyncFunction
      }
      val manager = manager()
      val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
      // With no enabled GPS or network provider, the promise resolves null instead of rejecting.
      if (providers.isEmpty()) {
        promise.resolve(null)
        return@AsyncFunction
      }

      // One-shot: the first fix or the timeout settles the promise; later calls are ignored.
      var done = false
      val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = finish(location)
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

        // Called from both the first fix and the timeout; the done guard ensures the promise
        // settles once. A timeout passes null, which resolves null.
        fun finish(location: Location?) {
          if (done) return
          done = true
          try {
            manager.removeUpdates(this)
          } catch (_: Throwable) {
          }
          promise.resolve(location?.toMap())
        }
      }

      main.post {
        for (provider in providers) {
          try {
            // Zero interval and zero distance request the earliest possible fix.
            manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
          } catch (e: SecurityException) {
            // Permission revoked between the check above and here — reject directly.
            if (!done) {
              done = true
              promise.reject("E_PERMISSION", e.message ?: "Location permission not granted", e)
            }
            // Returning here also skips scheduling the timeout.
            return@post
          }
        }
        // The timeout is at least 1000 ms, so 200 becomes 1000. It is counted from when this block
        // runs, not from the call.
        main.postDelayed(
          { listener.finish(null) },
          timeoutMs.toLong().coerceAtLeast(1_000L)
        )
      }
    }

    Function("startWatch") { minTimeMs: Double, minDistanceM: Double ->
      if (!hasPermission()) throw IllegalStateException("Location permission not granted")
      // Stopping first keeps at most one watch listener registered.
      stopWatchInternal()
      val manager = manager()

      val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
          sendEvent("onLocation", location.toMap())
        }

        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
      }
      // Set before posting so that a stopWatch arriving before the post runs clears it and cancels
      // registration.
      watchListener = listener

      main.post {
        // A stop or another start that came before this ran has already replaced the listener.
        if (watchListener !== listener) return@post
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
          val enabled = runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
          // Disabled providers are skipped without an onError event.
          if (!enabled) continue
          try {
            // Negative intervals or distances are clamped to zero.
            manager.requestLocationUpdates(
              provider,
              minTimeMs.toLong().coerceAtLeast(0L),
              minDistanceM.toFloat().coerceAtLeast(0f),
              listener,
              Looper.getMainLooper()
            )
          } catch (e: Exception) {
            // A failure on one provider is reported as an event, and the loop still tries the
            // other provider.
            sendEvent("onError", mapOf("provider" to provider, "message" to (e.message ?: "requestLocationUpdates failed")))
          }
        }
      }
    }

    Function("stopWatch") { stopWatchInternal() }

    // Unregisters the watch when the module is torn down.
    OnDestroy { stopWatchInternal() }
  }

  private fun stopWatchInternal() {
    val listener = watchListener ?: return
    // Cleared before removeUpdates, so the field stays null even if removal throws, and any
    // pending registration sees the mismatch.
    watchListener = null
    try {
      manager().removeUpdates(listener)
    } catch (_: Throwable) {
    }
  }
}
