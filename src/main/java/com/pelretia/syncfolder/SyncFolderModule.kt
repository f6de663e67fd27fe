/*
 * Lets JavaScript pick one folder through the system document-tree picker, keep a persisted read
 * grant on it, list the files directly inside it and copy single files into app cache. It also
 * reads and updates state shared with FlightWatchService through that service's preferences.
 * pickFolder parks the caller's promise in pendingPromise and launches the picker, and
 * OnActivityResult settles that promise, takes the grant and stores the tree URI string under
 * KEY_TREE_URI. listFolder, hasFolder, folderName and clearFolder all work from that stored
 * string. grantedTreeUri and listFiles sit in the companion object so they can be called with only
 * a Context.
 */
package com.pelretia.syncfolder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.InputStream

/**
 * Expo native module exposing the SAF "sync folder".
 *
 * The user grants ONE folder through the system picker (ACTION_OPEN_DOCUMENT_TREE).
 * We hold a PERSISTABLE read permission on that tree URI. Files are copied out
 * of the tree into app cache on demand.
 */
class SyncFolderModule : Module() {

    /**
     * Throws ReactContextLost once the React context is gone, and prefs() goes through this
     * getter, so preference access fails the same way.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * Set from the moment the picker is launched until its matching result arrives, so at most one
     * picker promise is outstanding.
     */
    private var pendingPromise: Promise? = null

    override fun definition() = ModuleDefinition {
        Name("SyncFolder")

        // ---------------------------------------------------------------
        // Picking
        // ---------------------------------------------------------------

        // Launch the system folder picker. Resolves with the chosen folder's
        // display name, or null if the user cancelled.
        AsyncFunction("pickFolder") { promise: Promise ->
            val activity = appContext.currentActivity
                ?: throw Exceptions.MissingActivity()

            // A second call is rejected rather than overwriting the field, which would leave the
            // first promise unsettled forever.
            if (pendingPromise != null) {
                promise.reject(
                    "ERR_PICKING_IN_PROGRESS",
                    "A folder picker is already open",
                    null
                )
                return@AsyncFunction
            }
            // Stored before launching so the result callback can find it.
            pendingPromise = promise

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                // These flags ask for a read grant that can be made persistable, which
                // takePersistableUriPermission below relies on.
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                )
            }
            // The request code lets OnActivityResult skip results that belong to other activities.
            activity.startActivityForResult(intent, REQUEST_PICK_FOLDER)
        }

        // Results with a foreign request code, or with no promise waiting, return without changing
        // any state.
        OnActivityResult { _, payload ->
            if (payload.requestCode != REQUEST_PICK_FOLDER) return@OnActivityResult
            val promise = pendingPromise ?: return@OnActivityResult
            // Cleared before any outcome, so a new pick can start even if taking the grant below
            // throws.
            pendingPromise = null

            val uri = payload.data?.data
            // Cancelling or a missing URI resolves with null rather than rejecting, and the stored
            // URI stays as it was.
            if (payload.resultCode != Activity.RESULT_OK || uri == null) {
                promise.resolve(null)
                return@OnActivityResult
            }

            try {
                // Persist a read-only grant on the chosen tree.
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                // Written only after the grant succeeded, so the preferences never point at a tree
                // that was never granted here.
                prefs().edit().putString(KEY_TREE_URI, uri.toString()).apply()
                promise.resolve(displayNameFor(uri))
            } catch (e: Exception) {
                // The message may be null if the exception carries none.
                promise.reject("ERR_SYNC_FOLDER_GRANT", e.message, e)
            }
        }

        // ---------------------------------------------------------------
        // Folder state
        // ---------------------------------------------------------------

        // Returns files directly under the granted folder as
        // { name, size, mtime, uri } where mtime is epoch millis.
        AsyncFunction("listFolder") { listFiles(context, grantedTreeUri(context)) }

        // Copies a SAF document into app cache and returns a file:// URI that
        // JS can read directly.
        AsyncFunction("cacheFile") { uriString: String, name: String ->
            val sourceUri = Uri.parse(uriString)
            // mkdirs has no effect when the directory exists, so calling it on every copy is
            // harmless.
            val cacheDir = File(context.cacheDir, CACHE_DIR).apply { mkdirs() }
            // A later file with the same sanitized name overwrites the earlier copy.
            val target = File(cacheDir, sanitize(name))

            val input: InputStream = context.contentResolver.openInputStream(sourceUri)
                ?: throw IllegalStateException("Unable to open $name for reading")

            // Both streams are closed even if copyTo throws partway, leaving a possibly partial
            // target file.
            input.use { src ->
                target.outputStream().use { dst -> src.copyTo(dst) }
            }
            "file://${target.absolutePath}"
        }

        // ---------------------------------------------------------------
        // Sync state
        // ---------------------------------------------------------------

        // True if a grant exists AND is still actually honored by the system.
        Function("hasFolder") {
            // With nothing stored, the result is false without querying the system.
            val uriString = prefs().getString(KEY_TREE_URI, null) ?: return@Function false
            // Compares string forms, so the stored string must match exactly how the system
            // reports the granted URI.
            context.contentResolver.persistedUriPermissions.any {
                it.uri.toString() == uriString && it.isReadPermission
            }
        }

        Function("folderName") {
            val uriString = prefs().getString(KEY_TREE_URI, null) ?: return@Function null
            // Only reads the stored string and does not check whether the grant is still held.
            displayNameFor(Uri.parse(uriString))
        }

        Function("clearFolder") {
            // runCatching swallows failure to release, so the stored key is removed even when the
            // grant is already gone.
            prefs().getString(KEY_TREE_URI, null)?.let { uriString ->
                runCatching {
                    context.contentResolver.releasePersistableUriPermission(
                        Uri.parse(uriString),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
            prefs().edit().remove(KEY_TREE_URI).apply()
        }

        AsyncFunction("clearCache") {
            // deleteRecursively removes the directory itself and returns a success boolean to JS,
            // and cacheFile recreates the directory on its next call.
            File(context.cacheDir, CACHE_DIR).deleteRecursively()
        }

        Function("hasPlayServices") {
            try {
                // Only checks that the package is installed; a missing package throws and yields
                // false.
                context.packageManager.getPackageInfo("com.google.android.gms", 0)
                true
            } catch (e: Exception) {
                false
            }
        }

        // ---------------------------------------------------------------
        // Flight watcher
        // ---------------------------------------------------------------

        Function("startWatcher") { folderName: String, fwKey: String ->
            FlightWatchService.start(context, folderName, fwKey)
        }

        Function("stopWatcher") {
            FlightWatchService.stop(context)
        }

        Function("watcherStatus") {
            // Missing keys fall back to false and 0, so a watcher that never ran reports as
            // stopped with zero uploads.
            val prefs = FlightWatchService.prefs(context)
            mapOf(
                "running" to prefs.getBoolean("running", false),
                "lastSyncAt" to prefs.getLong("lastSyncAt", 0L),
                "totalUploaded" to prefs.getLong("totalUploaded", 0L)
            )
        }

        Function("knownFingerprints") {
            // Returns an empty list when no fingerprints have been stored.
            FlightWatchService.prefs(context)
                .getStringSet("fingerprints", emptySet())
                ?.toList()
                ?: emptyList<String>()
        }

        Function("markFingerprints") { fingerprints: List<String> ->
            val prefs = FlightWatchService.prefs(context)
            // The set returned by getStringSet must not be modified in place, so it is copied into
            // a new mutable set first.
            val current = prefs.getStringSet("fingerprints", emptySet()) ?: emptySet()
            val updated = current.toMutableSet()
            // Set semantics drop duplicates, and this call only ever adds, never removes.
            updated.addAll(fingerprints)
            prefs.edit()
                .putStringSet("fingerprints", updated)
                .apply()
        }
    }

    private fun prefs() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun displayNameFor(treeUri: Uri): String {
        // If no tree document ID can be derived, the name falls back to the URI's last path
        // segment, or an empty string.
        val treeDocId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }
            .getOrNull() ?: return treeUri.lastPathSegment.orEmpty()

        // Use the final segment of the tree document ID; fall back to the raw ID.
        val tail = treeDocId.substringAfterLast(':').substringAfterLast('/')
        // For example, "primary:Documents/Flights" becomes "Documents/Flights" after ':' and then
        // "Flights" after '/'; "primary:" gives a blank tail and so returns "primary:".
        return tail.ifBlank { treeDocId }
    }

    /**
     * Both slash kinds become underscores, so "a/b.txt" turns into "a_b.txt" and stays one file
     * directly under the cache directory.
     */
    private fun sanitize(name: String) = name.replace(Regex("[/\\\\]"), "_")

    internal companion object {
        const val PREFS_NAME = "sync-folder"
        const val KEY_TREE_URI = "treeUri"
        const val CACHE_DIR = "sync-folder"
        const val REQUEST_PICK_FOLDER = 51201

        /** The persisted tree URI, validated against the system's grant list. */
        fun grantedTreeUri(context: Context): Uri {
            val uriString = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_TREE_URI, null)
                ?: throw IllegalStateException("No sync folder has been granted")
            val treeUri = Uri.parse(uriString)

            // Unlike hasFolder, this compares Uri objects rather than strings.
            val stillGranted = context.contentResolver.persistedUriPermissions.any {
                it.uri == treeUri && it.isReadPermission
            }
            if (!stillGranted) {
                throw IllegalStateException("The granted sync folder can no longer be reached")
            }
            return treeUri
        }

        /** The files directly under [treeUri], for listFolder and the flight watcher alike. */
        fun listFiles(context: Context, treeUri: Uri): List<Map<String, Any?>> {
            // Addresses the children of the tree's root document, so nested folders' contents are
            // not included.
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)
            )

            val projection = arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_SIZE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_MIME_TYPE
            )

            val results = mutableListOf<Map<String, Any?>>()
            val cursor = context.contentResolver.query(childrenUri, projection, null, null, null)
                ?: throw IllegalStateException("Unable to read the granted folder")

            cursor.use { c ->
                while (c.moveToNext()) {
                    // Column indices follow the projection order: 0 id, 1 name, 2 size, 3 last
                    // modified, 4 MIME type.
                    val mime = c.getString(4)
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) continue // files only

                    val docId = c.getString(0)
                    results += mapOf(
                        "name" to (c.getString(1) ?: docId),
                        "size" to c.getLong(2),
                        "mtime" to c.getLong(3),
                        "uri" to DocumentsContract.buildDocumentUriUsingTree(treeUri, docId).toString()
                    )
                }
            }
            // An empty folder yields an empty list rather than an error.
            return results
        }
    }
}
