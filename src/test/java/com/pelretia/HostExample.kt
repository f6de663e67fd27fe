package com.pelretia

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.android.externalstorage.ExternalStorageProvider
import com.pelretia.rawlocation.RawLocationModule
import com.pelretia.syncfolder.FlightWatchService
import com.pelretia.syncfolder.SyncFolderModule
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uploadserver.UploadServer

/**
 * The host example: under Robolectric, which plays the phone, it does the Expo runtime's part for
 * both modules and calls every function by name as the JS app would, printing each result and
 * event. Its name does not end in Test, so the test run leaves it out; the README starts it with
 * a folder (-Dfolder) that the picker answers with and a flight-watcher key (-Dkey).
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = AppContext(app, activity)
  private val mainLooper = shadowOf(Looper.getMainLooper())

  private fun call(module: String, function: String, vararg args: Any?) =
    host.call(module, function, *args).also { println("$module.$function${args.toList()} -> $it") }

  /** Calls an async function, lets [settle] play the phone's part, and prints how it settled. */
  private fun callAsync(module: String, function: String, vararg args: Any?, settle: () -> Unit = {}) =
    RecordingPromise().let { promise ->
      host.callAsync(module, function, promise, *args)
      settle()
      println("$module.$function${args.toList()} -> ${promise.code?.let { "rejected $it" } ?: promise.value}")
      promise.value
    }

  @Test
  fun run() {
    val folder = File(System.getProperty("folder") ?: error("give the folder: -Dfolder=PATH")).absoluteFile
    val key = System.getProperty("key") ?: error("give the flight-watcher key: -Dkey=KEY")
    host.eventListener = { name, body -> println("event $name $body") }
    host.register(RawLocationModule())
    host.register(SyncFolderModule())

    // RawLocation, with the phone's GPS played by Robolectric.
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
    val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    fun gps(step: Int) = Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 46.95 + step * 0.001
      longitude = 7.44
      accuracy = 5f
      time = System.currentTimeMillis()
    }
    fun simulate(step: Int) = shadowOf(locationManager).simulateLocation(gps(step)).also { mainLooper.idle() }
    shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps(0))
    call("RawLocation", "hasPermission")
    call("RawLocation", "providers")
    call("RawLocation", "isLocationEnabled")
    call("RawLocation", "lastKnown", 60_000.0)
    callAsync("RawLocation", "getCurrent", 10_000.0) {
      mainLooper.idle()
      simulate(1)
    }
    call("RawLocation", "startWatch", 0.0, 0.0)
    mainLooper.idle()
    (2..4).forEach { simulate(it) }
    call("RawLocation", "stopWatch")

    // SyncFolder, with the folder served by the documents stand-in and uploads going to the
    // upload stand-in, whose URL is the app's meta-data.
    ExternalStorageProvider.root = folder.parentFile
    Robolectric.setupContentProvider(ExternalStorageProvider::class.java, ExternalStorageProvider.AUTHORITY)
    val uploads = File("target/example-uploads").absoluteFile.apply { deleteRecursively() }
    val server = UploadServer(uploads).start()
    app.applicationInfo.metaData = Bundle().apply { putString("com.pelretia.syncfolder.UPLOAD_URL", server.url) }

    callAsync("SyncFolder", "pickFolder") {
      val request = shadowOf(activity).nextStartedActivityForResult
      val result = Intent().setData(ExternalStorageProvider.treeUriFor(folder))
      host.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, result)
    }
    val files = callAsync("SyncFolder", "listFolder") as List<*>
    for (file in files.map { it as Map<*, *> }) callAsync("SyncFolder", "cacheFile", file["uri"], file["name"])
    call("SyncFolder", "hasFolder")
    call("SyncFolder", "folderName")
    call("SyncFolder", "knownFingerprints")
    // The JS side marks the first file as already uploaded, so the watcher skips it.
    val marked = files.take(1).map { it as Map<*, *> }.map { "${it["name"]}:${it["size"]}:${it["mtime"]}" }
    call("SyncFolder", "markFingerprints", marked)

    call("SyncFolder", "startWatcher", folder.name, key)
    val service = Robolectric.buildService(FlightWatchService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    val deadline = System.currentTimeMillis() + 30_000
    val expected = (files.size - marked.size).toLong()
    while ((host.call("SyncFolder", "watcherStatus") as Map<*, *>)["totalUploaded"] != expected) {
      if (System.currentTimeMillis() > deadline) break
      Thread.sleep(50)
    }
    call("SyncFolder", "watcherStatus")
    println("upload server stored: ${uploads.list().orEmpty().sorted()} in $uploads")
    call("SyncFolder", "stopWatcher")
    service.destroy()
    call("SyncFolder", "watcherStatus")
    call("SyncFolder", "knownFingerprints")
    server.stop()

    callAsync("SyncFolder", "clearCache")
    call("SyncFolder", "clearFolder")
    call("SyncFolder", "hasFolder")
    call("SyncFolder", "hasPlayServices")
  }
}
