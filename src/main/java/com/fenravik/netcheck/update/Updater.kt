/*
 * Handles self-update in three steps. checkForUpdate fetches a manifest, which yields UpdateInfo
 * only when its versionCode is above this build's. downloadUpdate streams the named APK into the
 * cache and reports progress. installUpdate passes the saved file to the system installer. The
 * network and file work runs on Dispatchers.IO.
 */
package com.fenravik.netcheck.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.fenravik.netcheck.AppConfig
import com.fenravik.netcheck.BuildConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The update a manifest describes, or null when it is not newer than this build. */
fun parseUpdateInfo(json: String): UpdateInfo? {
    // A missing versionCode, versionName or apkUrl makes the getters throw. changelog is optional,
    // and a blank value becomes null.
    val o = JSONObject(json)
    val info = UpdateInfo(
        versionCode = o.getInt("versionCode"),
        versionName = o.getString("versionName"),
        apkUrl = o.getString("apkUrl"),
        changelog = o.optString("changelog").takeIf { it.isNotBlank() },
    )
    // An equal versionCode is not newer, so the running build's own manifest yields null.
    return info.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
}

/** Fetches AppConfig.updateManifestUrl; a failed fetch offers no update. */
suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
    // Exceptions thrown while parsing the manifest are also caught here and become null.
    try {
        val conn = URL(AppConfig.updateManifestUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = AppConfig.requestTimeoutMs
        conn.readTimeout = AppConfig.requestTimeoutMs
        try {
            parseUpdateInfo(conn.inputStream.bufferedReader().readText())
        } finally {
            conn.disconnect()
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled caller is not treated as having no update.
        throw e
    } catch (e: Exception) {
        null
    }
}

/** Downloads the APK into the app's cache (the folder res/xml/file_paths.xml shares), reporting 0..1. */
suspend fun downloadUpdate(context: Context, info: UpdateInfo, onProgress: (Float) -> Unit): File =
    withContext(Dispatchers.IO) {
        // The file name includes versionCode, so downloading the same version again overwrites the
        // earlier file.
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "netcheck-${info.versionCode}.apk")
        val conn = URL(info.apkUrl).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = AppConfig.requestTimeoutMs
            conn.readTimeout = AppConfig.requestTimeoutMs
            check(conn.responseCode == 200) { "Сервер обновлений ответил кодом ${conn.responseCode}" }
            // When the length is unknown, contentLengthLong is -1, and only the 0 and 1 reports
            // are sent.
            val total = conn.contentLengthLong
            var done = 0L
            onProgress(0f)
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // For example, 32768 of 65536 bytes reports 0.5.
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
            onProgress(1f)
            file
        } finally {
            conn.disconnect()
        }
    }

/** Hands the APK to the system installer through the app's FileProvider. */
fun installUpdate(context: Context, apk: File) {
    // The authority must match the FileProvider declared for this application ID, otherwise
    // getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.fileprovider", apk)
    // The read-permission flag lets the installer open the content URI.
    context.startActivity(
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
}
