/*
 * Requests AppConfig.operatorIpUrl and parses the response body with parseOperatorIpResponse. The
 * optional SiteCancellation is checked before connecting and again after the status code arrives,
 * and the connection is attached to it only for the duration of the request.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class OperatorSideIpTask(
    private val cancellation: SiteCancellation?,
) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        cancellation?.check()
        val conn = URL(AppConfig.operatorIpUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = AppConfig.requestTimeoutMs
        conn.readTimeout = AppConfig.requestTimeoutMs
        try {
            cancellation?.attach(conn)
            if (conn.responseCode != 200) error("Сервер NorthLink ответил кодом ${conn.responseCode}")
            cancellation?.check()
            val text = conn.inputStream.bufferedReader().readText()
            return parseOperatorIpResponse(text)
        } catch (e: Exception) {
            // If the cancellation flag is set, whatever exception occurred is replaced by
            // SiteCheckCancelled. Otherwise the original exception propagates, including the one
            // raised by error() for a non-200 status.
            if (cancellation?.cancelled == true) throw SiteCheckCancelled()
            throw e
        } finally {
            cancellation?.detach(conn)
            conn.disconnect()
        }
    }
}
