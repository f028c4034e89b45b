/*
 * Looks up subscriber data over HTTP with its own read deadline and a size cap, turning every
 * failure except cancellation into an "unavailable" result.
 */
package com.fenravik.netcheck.network

import android.os.SystemClock
import com.fenravik.netcheck.AppConfig

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Запрашивает данные абонента у платёжного сервера. Ответ читается не дольше общего
 * срока и не больше 16 КиБ; при любой ошибке возвращается "unavailable".
 */
internal class SubscriberLookupTask : suspend (CoroutineScope) -> SubscriberLookup {
    override suspend fun invoke(scope: CoroutineScope): SubscriberLookup {
        val conn = URL(AppConfig.subscriberLookupUrl).openConnection() as HttpURLConnection
        return try {
            // A redirect is not followed, so it fails the 200 check and yields "unavailable".
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 10000; conn.readTimeout = 23000
            conn.setRequestProperty("Cache-Control", "no-store")
            if (conn.responseCode != 200) return SubscriberLookup("unavailable")
            // The 23 s deadline starts after the status arrives, so body reading gets a budget
            // beyond connect and header time.
            val deadline = SystemClock.elapsedRealtime() + 23000L
            val body = conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(1024)
                while (true) {
                    // The check runs before each read, so at most 16 KiB plus one 1024-byte chunk
                    // is buffered; anything over 16384 bytes is rejected below.
                    if (out.size() > 16 * 1024) break
                    val remainingMs = deadline - SystemClock.elapsedRealtime()
                    if (remainingMs <= 0) throw SocketTimeoutException()
                    // Shrinking the timeout to the time left makes a blocked read end by the
                    // deadline.
                    conn.readTimeout = remainingMs.toInt()
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
            if (body.size > 16 * 1024) {
                SubscriberLookup("unavailable")
            } else {
                val root = JSONObject(String(body, Charsets.UTF_8))
                parseSubscriber(root.optString("status"), root.opt("account") as? String)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SubscriberLookup("unavailable")
        } finally { conn.disconnect() }
    }
}
