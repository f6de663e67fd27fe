package com.pelretia.syncfolder

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import com.android.externalstorage.ExternalStorageProvider
import com.pelretia.RecordingPromise
import expo.modules.kotlin.AppContext
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class SyncFolderModuleTest {
  @get:Rule val tmp = TemporaryFolder()

  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * The activity is needed because pickFolder launches the picker through it.
   */
  private val host = AppContext(app, activity).apply { register(SyncFolderModule()) }
  private lateinit var flights: File
  private lateinit var uploads: File
  private lateinit var server: UploadServer

  @Before
  fun setUp() {
    // root is a companion var, so each test sets it before treeUriFor, which makes paths relative
    // to it: Flights becomes primary:Flights.
    ExternalStorageProvider.root = tmp.root
    Robolectric.setupContentProvider(ExternalStorageProvider::class.java, ExternalStorageProvider.AUTHORITY)
    flights = tmp.newFolder("Flights")
    uploads = tmp.newFolder("uploads")
    // A fresh server per test; tearDown stops it, and its url is the watcher's meta-data.
    server = UploadServer(uploads).start()
  }

  @After
  fun tearDown() = server.stop()

  private fun call(function: String, vararg args: Any?) = host.call("SyncFolder", function, *args)

  private fun callAsync(function: String, vararg args: Any?) =
    RecordingPromise().also { host.callAsync("SyncFolder", function, it, *args) }

  private fun answerPicker(resultCode: Int, data: Intent?) {
    // Takes the activity the module started for result, checks it is the tree picker, and hands
    // the result with the same requestCode to every registered OnActivityResult.
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
    host.onActivityResult(activity, request.requestCode, resultCode, data)
  }

  private fun pickFlights() = callAsync("pickFolder").also {
    answerPicker(Activity.RESULT_OK, Intent().setData(ExternalStorageProvider.treeUriFor(flights)))
  }

  /**
   * Reads value at once, so it expects listFolder to settle before callAsync returns; after a
   * rejection value is null and the cast throws.
   */
  private fun listFolder() = callAsync("listFolder").value as List<*>

  @Test
  fun pickFolderResolvesNullOnCancelRejectsASecondCallAndNeedsAnActivity() {
    val first = callAsync("pickFolder")
    // While the first pick is open, a second is rejected at once; the cancel then resolves the
    // first with null.
    assertEquals("ERR_PICKING_IN_PROGRESS", callAsync("pickFolder").code)
    answerPicker(Activity.RESULT_CANCELED, null)
    assertTrue(first.settled)
    assertNull(first.value)

    host.currentActivity = null
    assertEquals("E_MISSING_ACTIVITY", callAsync("pickFolder").code)
  }

  @Test
  fun listFolderGivesTheFilesDirectlyInTheFolder() {
    // Only a.bin is listed: the sub folder and the b.bin inside it are left out, and size 3
    // matches the three bytes written.
    File(flights, "a.bin").writeBytes(byteArrayOf(1, 2, 3))
    File(flights, "sub").mkdir()
    File(flights, "sub/b.bin").writeText("nested")
    pickFlights()

    val file = listFolder().single() as Map<*, *>
    assertEquals("a.bin", file["name"])
    assertEquals(3L, file["size"])
    assertEquals(File(flights, "a.bin").lastModified(), file["mtime"])
  }

  @Test
  fun listFolderRejectsWithoutAFolderOrItsGrant() {
    // Rejects first with no folder picked, and again once the persisted grant is released.
    assertNotNull(callAsync("listFolder").code)
    pickFlights()
    app.contentResolver.releasePersistableUriPermission(
      ExternalStorageProvider.treeUriFor(flights), Intent.FLAG_GRANT_READ_URI_PERMISSION
    )
    assertNotNull(callAsync("listFolder").code)
  }

  @Test
  fun cacheFileCopiesTheBytesUnderANameWithoutSlashes() {
    File(flights, "a.bin").writeBytes(byteArrayOf(9, 8, 7))
    pickFlights()
    val uri = (listFolder().single() as Map<*, *>)["uri"]

    val cached = callAsync("cacheFile", uri, "logs/a.bin").value as String
    assertEquals("file://" + File(app.cacheDir, "sync-folder/logs_a.bin").absolutePath, cached)
    assertArrayEquals(byteArrayOf(9, 8, 7), File(Uri.parse(cached).path!!).readBytes())
  }

  @Test
  fun pickFolderGrantsTheFolderThatHasFolderAndFolderNameShowUntilClearFolder() {
    assertEquals(false, call("hasFolder"))
    assertNull(call("folderName"))
    assertEquals("Flights", pickFlights().value)
    assertEquals(true, call("hasFolder"))
    assertEquals("Flights", call("folderName"))

    call("clearFolder")
    assertEquals(false, call("hasFolder"))
    assertNull(call("folderName"))
    // clearFolder also releases the persisted tree permission.
    assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
  }

  @Test
  fun clearCacheRemovesOnlyTheModuleFolder() {
    File(app.cacheDir, "sync-folder").mkdirs()
    File(app.cacheDir, "sync-folder/a.bin").writeText("a")
    File(app.cacheDir, "other.txt").writeText("kept")
    callAsync("clearCache")
    assertFalse(File(app.cacheDir, "sync-folder").exists())
    assertTrue(File(app.cacheDir, "other.txt").exists())
  }

  @Test
  fun hasPlayServicesOnlyWhenTheirPackageIsInstalled() {
    assertEquals(false, call("hasPlayServices"))
    // Installing com.google.android.gms is enough for hasPlayServices to turn true.
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    assertEquals(true, call("hasPlayServices"))
  }

  @Test
  fun markFingerprintsAddsToTheKnownOnesAndDuplicatesCollapse() {
    assertEquals(emptyList<String>(), call("knownFingerprints"))
    call("markFingerprints", listOf("a:1:2", "b:3:4"))
    call("markFingerprints", listOf("a:1:2"))
    // Three marks with two distinct values leave two; compared as sets, so order is not checked.
    assertEquals(setOf("a:1:2", "b:3:4"), (call("knownFingerprints") as List<*>).toSet())
  }

  private fun startWatcherService(uploadUrl: String) = run {
    // Must precede the start: each pass reads the meta-data and ends quietly when it is missing.
    // startWatcher only queues the intent; startCommand runs onStartCommand, which schedules a
    // pass at once.
    app.applicationInfo.metaData = Bundle().apply { putString("com.pelretia.syncfolder.UPLOAD_URL", uploadUrl) }
    call("startWatcher", "Flights", "key-1")
    Robolectric.buildService(FlightWatchService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
  }

  private fun watcherStatus() = call("watcherStatus") as Map<*, *>

  @Test
  fun watcherUploadsEachNewFileOnceWithTheKey() {
    File(flights, "a.bin").writeText("known")
    File(flights, "b.bin").writeBytes(byteArrayOf(1, 2))
    File(flights, "c.bin").writeBytes(byteArrayOf(3, 4, 5))
    pickFlights()
    val known = listFolder().first() as Map<*, *>
    call("markFingerprints", listOf("${known["name"]}:${known["size"]}:${known["mtime"]}"))

    val service = startWatcherService(server.url)
    val deadline = System.currentTimeMillis() + 10_000
    // Polls up to 10 s because uploads happen on the worker thread.
    while (watcherStatus()["totalUploaded"] != 2L && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertEquals(true, watcherStatus()["running"])
    assertEquals(2L, watcherStatus()["totalUploaded"])
    assertTrue(watcherStatus()["lastSyncAt"] as Long > 0)
    assertEquals(listOf("b.bin", "c.bin"), uploads.list()!!.sorted())
    assertArrayEquals(byteArrayOf(3, 4, 5), File(uploads, "c.bin").readBytes())
    // Three fingerprints: one marked by the JS side plus two added after uploads.
    assertEquals(3, (call("knownFingerprints") as List<*>).size)

    call("stopWatcher")
    assertEquals(FlightWatchService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // stopWatcher only requests the stop; destroying the service here runs onDestroy, which writes
    // running=false.
    service.destroy()
    assertEquals(false, watcherStatus()["running"])
  }

  @Test
  fun watcherCountsNothingWhenTheServerIsUnreachable() {
    File(flights, "a.bin").writeText("a")
    pickFlights()
    server.stop()

    val service = startWatcherService(server.url)
    // The first pass starts with no delay, so one second gives it time to fail; with the server
    // stopped, nothing is counted or marked.
    Thread.sleep(1_000)
    assertEquals(0L, watcherStatus()["totalUploaded"])
    assertEquals(emptyList<String>(), call("knownFingerprints"))
    service.destroy()
  }
}
