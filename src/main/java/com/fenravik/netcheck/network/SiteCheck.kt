/*
 * Probes one test site with an HTTP GET and packs the outcome into a SiteResult, then renders that
 * result as human-readable text. checkSiteResponse records the time to the status line and reads
 * the body to the end, discarding it, under one overall deadline. It maps any exception to a
 * failed stage and a reason. An optional cancellation hook is checked between steps and attached
 * to the live connection. Whenever a connection was opened, it is detached and disconnected in
 * finally.
 */
package com.fenravik.netcheck.network

import com.fenravik.netcheck.TestSite
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

fun checkSiteResponse(
    site: TestSite,
    timeoutMs: Int,
    cancellation: SiteCancellation? = null,
    open: (URL) -> HttpURLConnection = { url -> url.openConnection() as HttpURLConnection },
): SiteResult {
    cancellation?.check()
    val started = System.nanoTime()
    var connection: HttpURLConnection? = null
    var status: Int? = null
    var ttfb: Long? = null
    // Labels where a generic failure happened. It switches to body loading only after a 2xx
    // status, so later errors get the right stage.
    var stage = "Соединение и получение ответа"
    var finalUrl = site.url
    return try {
        connection = open(URL(site.url))
        cancellation?.attach(connection)
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.instanceFollowRedirects = true
        connection.requestMethod = "GET"
        val code = connection.responseCode
        // A code of zero or less means no valid HTTP status line was parsed, so it is treated as a
        // connection failure.
        if (code <= 0) throw IOException("Сервер не вернул HTTP-код")
        status = code
        ttfb = elapsedMs(started)
        finalUrl = connection.url.toString()
        if (code !in 200..299) {
            // Non-2xx statuses return early without reading the body; finally still disconnects.
            return SiteResult(site.id, site.name, site.url, false, status, ttfb, elapsedMs(started), "Сервер вернул HTTP $status", "HTTP-ответ", finalUrl, false, timeoutMs)
        }
        stage = "Загрузка страницы"
        // Use a total deadline for the whole body, not only a per-read socket timeout.
        val bodyStarted = System.nanoTime()
        connection.inputStream.use { stream ->
            val buffer = ByteArray(8 * 1024)
            var total = 0L
            // The declared length is trusted only for an unencoded body. -1 disables the
            // truncation check below.
            val expectedLength = if (connection.contentEncoding == null || connection.contentEncoding.equals("identity", ignoreCase = true)) connection.contentLengthLong else -1L
            while (true) {
                cancellation?.check()
                // Milliseconds left of the whole-body budget. With timeoutMs 5000 and 4200 ms
                // already spent, the next read may block for at most 800 ms.
                val remaining = timeoutMs - ((System.nanoTime() - bodyStarted) / 1_000_000)
                if (remaining <= 0) throw SocketTimeoutException("Превышено время загрузки страницы")
                // Clamped to at least 1 because a read timeout of 0 means wait forever.
                connection.readTimeout = remaining.toInt().coerceAtLeast(1)
                val read = stream.read(buffer)
                if (read == -1) break
                total += read
            }
            if (expectedLength >= 0L && total < expectedLength) {
                throw EOFException("Получено $total из $expectedLength байт")
            }
        }
        cancellation?.check()
        SiteResult(site.id, site.name, site.url, true, status, ttfb, elapsedMs(started), loadComplete = true, finalUrl = finalUrl, timeoutMs = timeoutMs)
    } catch (exception: Exception) {
        // Cancellation wins over classification: an error caused by aborting the attached
        // connection is rethrown as cancellation.
        if (exception is SiteCheckCancelled || cancellation?.cancelled == true) throw SiteCheckCancelled()
        val failedStage = when (exception) {
            is UnknownHostException -> "DNS"
            is SSLException -> "Защищённое соединение (TLS)"
            else -> stage
        }
        val failedReason = when (exception) {
            is UnknownHostException -> "Не удалось определить адрес сайта"
            is SocketTimeoutException -> "Истекло время ожидания"
            is SSLException -> "Ошибка защищённого соединения"
            is ConnectException -> "Не удалось подключиться к серверу"
            else -> "Ошибка соединения или чтения ответа"
        }
        val details = listOfNotNull(
            failedReason,
            exception.javaClass.simpleName,
            exception.message?.takeIf { it.isNotBlank() },
        ).joinToString(": ")
        // ok stays true when a 2xx status arrived before the body failed, while loadComplete is
        // false. detailsText reports that case as responded but not fully loaded.
        SiteResult(site.id, site.name, site.url, (status ?: -1) in 200..299, status, ttfb, elapsedMs(started), details, failedStage, connection?.url?.toString() ?: finalUrl, false, timeoutMs)
    } finally {
        connection?.let {
            cancellation?.detach(it)
            it.disconnect()
        }
    }
}

/**
 * nanoTime is monotonic, so the durations are unaffected by wall-clock changes.
 */
private fun elapsedMs(started: Long): Long = (System.nanoTime() - started) / 1_000_000

fun SiteResult.detailsText(): String = buildString {
    appendLine(
        when {
            ok && !loadComplete -> "Сайт ответил, загрузка не завершена"
            ok -> "Страница загружена"
            else -> "Проверка не пройдена"
        },
    )
    appendLine("Адрес: $url")
    // The redirect target is shown only when following redirects changed the address.
    if (finalUrl != url) appendLine("После перехода: $finalUrl")
    appendLine("HTTP: ${status ?: "ответ не получен"}")
    appendLine("Ответ: ${ttfbMs?.let { "$it мс" } ?: "—"}; время проверки: $totalMs мс")
    timeoutMs?.let { appendLine("Лимит ожидания соединения/загрузки: $it мс") }
    stage?.let { appendLine("Этап: $it") }
    error?.let { appendLine("Причина: $it") }
}.trim()
