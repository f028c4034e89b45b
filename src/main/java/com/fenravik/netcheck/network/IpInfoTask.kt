/*
 * Fetches a JSON document from AppConfig.ipInfoUrl and maps six of its fields into an IpInfo.
 * Failures never escape: any exception, whether from the network, a timeout or JSON parsing,
 * becomes an IpInfo whose six fields are null and whose seventh argument carries the exception
 * message.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class IpInfoTask : suspend (CoroutineScope) -> IpInfo {
    override suspend fun invoke(scope: CoroutineScope): IpInfo {
        return try {
            val conn = URL(AppConfig.ipInfoUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = AppConfig.requestTimeoutMs
            conn.readTimeout = AppConfig.requestTimeoutMs
            // The connection is closed in finally even when reading throws, and this happens
            // before any parsing begins.
            val json = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
            val obj = JSONObject(json)
            // Empty values are reported as missing
            fun field(key: String) = obj.optString(key).takeIf { it.isNotEmpty() }
            IpInfo(
                field("ip"),
                field("city"),
                field("region"),
                field("country"),
                field("org"),
                field("timezone"),
            )
        } catch (e: Exception) {
            IpInfo(null, null, null, null, null, null, e.message)
        }
    }
}
