package com.pelretia.rawlocation

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import com.pelretia.RecordingPromise
import expo.modules.kotlin.AppContext
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

@RunWith(RobolectricTestRunner::class)
class RawLocationModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val module = RawLocationModule()
  /**
   * Filled by the host's eventListener in send order, so tests check event names and bodies by
   * index.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  /**
   * AppContext reads eventListener each time an event is sent, so assigning it after register
   * still catches every event; no activity is given because nothing here needs one.
   */
  private val host = AppContext(app).apply {
    register(module)
    eventListener = { name, body -> events += name to body }
  }

  /**
   * Arguments pass through unconverted, so numbers must already be Double, as JS sends them (0.0,
   * not 0).
   */
  private fun call(function: String, vararg args: Any?) = host.call("RawLocation", function, *args)

  /**
   * Returns the promise as soon as the call returns; it may still be open, and callers then drive
   * the looper and check settled, value or code.
   */
  private fun callAsync(function: String, vararg args: Any?) =
    RecordingPromise().also { host.callAsync("RawLocation", function, it, *args) }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun grant() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)

  /**
   * The fix's time is ageMs before now, so fix(GPS_PROVIDER, 90_000, 5f) is 90 s old when
   * lastKnown checks its age.
   */
  private fun fix(provider: String, ageMs: Long, accuracy: Float) = Location(provider).apply {
    latitude = 47.5
    longitude = 8.25
    this.accuracy = accuracy
    time = System.currentTimeMillis() - ageMs
  }

  private fun simulate(location: Location) {
    shadowOf(locationManager).simulateLocation(location)
    idle()
  }

  @Test
  fun hasPermissionWithFineOrCoarseLocationAlone() {
    // Coarse alone gives true, and after coarse is denied, fine alone gives true as well.
    assertEquals(false, call("hasPermission"))
    shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
    assertEquals(true, call("hasPermission"))
    shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION)
    grant()
    assertEquals(true, call("hasPermission"))
  }

  @Test
  fun providersListsOnlyTheEnabledOnes() {
    shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false)
    shadowOf(locationManager).setProviderEnabled(NETWORK_PROVIDER, true)
    // The expected set holds the passive provider, which this test leaves at the shadow's default.
    assertEquals(setOf(NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER), (call("providers") as List<*>).toSet())
  }

  @Test
  fun isLocationEnabledFollowsTheSystemSwitch() {
    shadowOf(locationManager).setLocationEnabled(false)
    assertEquals(false, call("isLocationEnabled"))
    shadowOf(locationManager).setLocationEnabled(true)
    assertEquals(true, call("isLocationEnabled"))
  }

  @Test
  fun lastKnownGivesTheFixAsAMapOnlyWithPermission() {
    // Float fields come back as Double (8f gives 8.0), and bearing is reported under "heading".
    val location = fix(GPS_PROVIDER, 1_000, 8f).apply {
      altitude = 420.0
      speed = 3f
      bearing = 90f
    }
    shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, location)
    // A stored fix is still withheld while no location permission is granted.
    assertNull(call("lastKnown", 0.0))

    grant()
    assertEquals(
      mapOf(
        "latitude" to 47.5, "longitude" to 8.25, "accuracy" to 8.0, "altitude" to 420.0,
        "speed" to 3.0, "heading" to 90.0, "timestamp" to location.time, "provider" to GPS_PROVIDER
      ),
      call("lastKnown", 0.0)
    )
  }

  @Test
  fun lastKnownSkipsFixesOlderThanMaxAgeUnlessItIsZeroOrLess() {
    grant()
    // A 90 s old fix against a 60_000 ms max age gives null; max age 0.0 turns the age check off.
    shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 90_000, 5f))
    assertNull(call("lastKnown", 60_000.0))
    assertEquals(GPS_PROVIDER, (call("lastKnown", 0.0) as Map<*, *>)["provider"])
  }

  @Test
  fun lastKnownPrefersAFixNewerByOver10SecondsElseTheMoreAccurate() {
    grant()
    // GPS is 20 s old at 5 m, network 1 s old at 50 m: network is 19 s newer, over 10 s, so it
    // wins despite worse accuracy. With GPS at 9 s old the gap is 8 s, so the more accurate GPS
    // wins.
    shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 20_000, 5f))
    shadowOf(locationManager).setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 1_000, 50f))
    assertEquals(NETWORK_PROVIDER, (call("lastKnown", 0.0) as Map<*, *>)["provider"])

    shadowOf(locationManager).setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 9_000, 5f))
    assertEquals(GPS_PROVIDER, (call("lastKnown", 0.0) as Map<*, *>)["provider"])
  }

  @Test
  fun getCurrentResolvesTheFirstFix() {
    grant()
    val promise = callAsync("getCurrent", 5_000.0)
    idle()
    simulate(fix(GPS_PROVIDER, 0, 4f))
    assertEquals(GPS_PROVIDER, (promise.value as Map<*, *>)["provider"])
    // No GPS request is left after the first fix, so the one-shot listener is gone once the
    // promise resolves.
    assertTrue(shadowOf(locationManager).getLegacyLocationRequests(GPS_PROVIDER).isEmpty())
  }

  @Test
  fun getCurrentResolvesNullAfterAtLeastOneSecondOrWithNoProviderAndRejectsWithoutPermission() {
    assertEquals("E_PERMISSION", callAsync("getCurrent", 5_000.0).code)
    grant()
    // The timeout asked for is 200 ms, yet the promise is still open at 999 ms and settles with
    // null at 1000 ms.
    val promise = callAsync("getCurrent", 200.0)
    idle()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
    assertFalse(promise.settled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertTrue(promise.settled)
    assertNull(promise.value)

    // With GPS off and network never enabled in this test, no provider is left, and the promise
    // settles with null before any looper idle.
    shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false)
    val noProvider = callAsync("getCurrent", 5_000.0)
    assertTrue(noProvider.settled)
    assertNull(noProvider.value)
  }

  @Test
  fun startWatchSendsEveryFixUntilStopWatch() {
    grant()
    call("startWatch", 0.0, 0.0)
    idle()
    simulate(fix(GPS_PROVIDER, 0, 4f))
    simulate(fix(GPS_PROVIDER, 0, 3f))
    assertEquals(listOf("onLocation", "onLocation"), events.map { it.first })
    // The second event carries the second fix's 3 m accuracy, so events follow fix order.
    assertEquals(3.0, events[1].second!!["accuracy"])

    call("stopWatch")
    simulate(fix(GPS_PROVIDER, 0, 2f))
    assertEquals(2, events.size)
  }

  @Test
  fun startWatchNeedsPermissionASecondStartReplacesTheFirstAndDestroyEndsTheWatch() {
    // Without permission the failure is a thrown IllegalStateException, not an onError event.
    assertThrows(IllegalStateException::class.java) { call("startWatch", 0.0, 0.0) }
    grant()
    call("startWatch", 0.0, 0.0)
    // Two starts and then one fix give one event, so the second start replaced the first listener
    // instead of adding one.
    call("startWatch", 0.0, 0.0)
    idle()
    simulate(fix(GPS_PROVIDER, 0, 4f))
    assertEquals(1, events.size)

    host.destroy(module)
    simulate(fix(GPS_PROVIDER, 0, 3f))
    assertEquals(1, events.size)
  }

  @Test
  @Config(shadows = [FailingGpsLocationManager::class])
  fun aProviderThatFailsGivesOnErrorAndTheOtherStillWatches() {
    grant()
    shadowOf(locationManager).setProviderEnabled(NETWORK_PROVIDER, true)
    call("startWatch", 0.0, 0.0)
    idle()
    simulate(fix(NETWORK_PROVIDER, 0, 30f))
    // GPS registration throws in the shadow below, giving onError for gps, while the network fix
    // still arrives as onLocation.
    assertEquals(listOf("onError", "onLocation"), events.map { it.first })
    assertEquals(GPS_PROVIDER, events[0].second!!["provider"])
  }

  /** A LocationManager whose GPS provider fails to register listeners. */
  @Implements(LocationManager::class)
  class FailingGpsLocationManager : ShadowLocationManager() {
    /**
     * Overrides only this requestLocationUpdates overload; non-GPS providers go through to the
     * normal shadow, so they still get simulated fixes.
     */
    @Implementation
    override fun requestLocationUpdates(
      provider: String, minTime: Long, minDistance: Float, listener: LocationListener, looper: Looper?
    ) {
      if (provider == GPS_PROVIDER) throw IllegalArgumentException("gps failed")
      super.requestLocationUpdates(provider, minTime, minDistance, listener, looper)
    }
  }
}
