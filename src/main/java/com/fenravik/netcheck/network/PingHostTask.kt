package com.fenravik.netcheck.network

import kotlinx.coroutines.CoroutineScope

/**
 * Запускает ping: `count` попыток на хост с таймаутом `timeoutSec` секунд, и разбирает его вывод.
 */
internal class PingHostTask(
    private val count: Int,
    private val timeoutSec: Int,
    private val host: String
) : suspend (CoroutineScope) -> PingStats {
    override suspend fun invoke(scope: CoroutineScope): PingStats =
        parsePingOutput(NetworkTools.runPing("-c", count.toString(), "-W", timeoutSec.toString(), host))
}
