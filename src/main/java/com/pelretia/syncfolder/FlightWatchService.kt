package com.pelretia.syncfolder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.IBinder

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Foreground service behind the "flight watcher".
 *
 * While it runs it lists the granted sync folder at a fixed interval and uploads each file whose
 * fingerprint (name:size:mtime, as listFolder reports the file) is not yet in the "fingerprints"
 * set that it shares with the JS side. The upload URL is the app's manifest meta-data
 * [KEY_UPLOAD_URL].
 */
class FlightWatchService : Service() {

    private var worker: ScheduledExecutorService? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val folderName = intent?.getStringExtra(EXTRA_FOLDER_NAME).orEmpty()
        val fwKey = intent?.getStringExtra(EXTRA_FW_KEY).orEmpty()
        startForeground(NOTIFICATION_ID, notification(folderName))
        prefs(this).edit().putBoolean("running", true).apply()

        // A new start replaces the running pass schedule. A pass runs at once, then after each
        // interval, off the main thread.
        worker?.shutdownNow()
        worker = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleWithFixedDelay({ syncPass(fwKey) }, 0L, SYNC_INTERVAL_MS, TimeUnit.MILLISECONDS)
        }
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        worker?.shutdownNow()
        prefs(this).edit().putBoolean("running", false).apply()
        super.onDestroy()
    }

    private fun syncPass(fwKey: String) {
        try {
            // Throws while no folder is granted or its grant is gone; the next pass looks again.
            val treeUri = SyncFolderModule.grantedTreeUri(this)
            val uploadUrl = packageManager
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(KEY_UPLOAD_URL) ?: return
            val prefs = prefs(this)

            for (file in SyncFolderModule.listFiles(this, treeUri)) {
                val fingerprint = "${file["name"]}:${file["size"]}:${file["mtime"]}"
                if (fingerprint in prefs.getStringSet("fingerprints", emptySet()).orEmpty()) continue

                // A failed upload leaves the file for the next pass.
                val uri = Uri.parse(file["uri"] as String)
                if (!upload(uploadUrl, file["name"] as String, uri, fwKey)) continue

                // The set is read again after the upload, so fingerprints that the JS side marked
                // meanwhile are kept.
                prefs.edit()
                    .putStringSet("fingerprints", prefs.getStringSet("fingerprints", emptySet()).orEmpty() + fingerprint)
                    .putLong("totalUploaded", prefs.getLong("totalUploaded", 0L) + 1)
                    .putLong("lastSyncAt", System.currentTimeMillis())
                    .apply()
            }
        } catch (e: Exception) {
            // A thrown pass would end the schedule, so every failure waits for the next pass.
        }
    }

    /** POSTs the file's bytes to [uploadUrl] with its name as the `name` query parameter and the key in `X-FW-Key`. */
    private fun upload(uploadUrl: String, name: String, uri: Uri, fwKey: String): Boolean {
        val connection = URL("$uploadUrl?name=${URLEncoder.encode(name, "UTF-8")}")
            .openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("X-FW-Key", fwKey)
            val input = contentResolver.openInputStream(uri) ?: return false
            input.use { src -> connection.outputStream.use { dst -> src.copyTo(dst) } }
            connection.responseCode in 200..299
        } catch (e: IOException) {
            false // server unreachable
        } finally {
            connection.disconnect()
        }
    }

    private fun notification(folderName: String): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Flight watcher", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        // The module has no resources of its own (its R is empty), so the icon is a system one.
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Flight watcher")
            .setContentText("Watching $folderName for new files")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val EXTRA_FOLDER_NAME = "folderName"
        private const val EXTRA_FW_KEY = "fwKey"
        private const val KEY_UPLOAD_URL = "com.pelretia.syncfolder.UPLOAD_URL"
        private const val CHANNEL_ID = "flight-watcher"
        private const val NOTIFICATION_ID = 51202
        private const val SYNC_INTERVAL_MS = 30_000L

        fun start(context: Context, folderName: String, fwKey: String) {
            val intent = Intent(context, FlightWatchService::class.java)
                .putExtra(EXTRA_FOLDER_NAME, folderName)
                .putExtra(EXTRA_FW_KEY, fwKey)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FlightWatchService::class.java))
        }

        /** The watcher's state, shared with the module: running, lastSyncAt, totalUploaded, fingerprints. */
        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("flight-watcher", Context.MODE_PRIVATE)
    }
}
