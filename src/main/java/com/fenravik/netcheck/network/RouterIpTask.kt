/*
 * Fetches the router's IP address over HTTP, throwing on any non-200 status or an empty address.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.AppConfig
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/**
 * Запрашивает у сервера оператора IP-адрес роутера (ответ - JSON с полем "ip").
 */
internal class RouterIpTask : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val conn = (URL(AppConfig.routerIpUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = AppConfig.routerIpTimeoutMs; readTimeout = AppConfig.routerIpTimeoutMs
        }
        return try {
            // A non-200 status throws IllegalStateException before the body is read; finally
            // disconnects on both paths.
            check(conn.responseCode == 200) { "Сервер ExampleNet ответил кодом ${conn.responseCode}" }
            val ip = JSONObject(conn.inputStream.bufferedReader().readText()).optString("ip")
            // A missing "ip" field and an empty one both throw here.
            ip.ifEmpty { throw IllegalStateException("Сервер не вернул адрес") }
        } finally { conn.disconnect() }
    }
}
