/*
 * Runs a staged network diagnostic and publishes every result into Compose states supplied by the
 * caller. A run first refuses re-entry and clears the previous results. It then gates on whether
 * the device is in the provider network. If the gate passes, it runs the stages link, sites, ping,
 * dnsroute, speed and tv in that fixed order, each through stage(). Finally it builds a verdict
 * and a shareable report. Per-stage status lives in stageStates, and failures collect in one
 * shared error list that several stage objects also append to.
 */
package com.fenravik.netcheck

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.DnsResult
import com.fenravik.netcheck.network.IpInfo
import com.fenravik.netcheck.network.NetworkTools
import com.fenravik.netcheck.network.PingResult
import com.fenravik.netcheck.network.SiteCancellation
import com.fenravik.netcheck.network.SiteResult
import com.fenravik.netcheck.network.SpeedProgress
import com.fenravik.netcheck.network.SpeedResult
import com.fenravik.netcheck.network.SubscriberLookup
import com.fenravik.netcheck.network.TraceHop
import com.fenravik.netcheck.network.TrafficLoad
import com.fenravik.netcheck.network.TvResult
import com.fenravik.netcheck.network.Verdict
import com.fenravik.netcheck.network.VerdictInput
import com.fenravik.netcheck.network.WifiInfo
import com.fenravik.netcheck.network.computeVerdict
import com.fenravik.netcheck.network.describeVpn
import com.fenravik.netcheck.share.DiagnosticsReport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Полный прогон диагностики по стадиям. Сбой одной стадии не прерывает
 * остальные (см. [stage]). Результаты пишутся в переданные Compose-состояния.
 */
class DiagnosticsRunner(
    private val checksAllowed: Boolean,
    private val isBusy: MutableState<Boolean>,
    private val siteResults: MutableState<List<SiteResult>>,
    private val pingResults: MutableState<List<PingResult>>,
    private val gatewayPing: MutableState<PingResult?>,
    private val dnsResult: MutableState<DnsResult?>,
    private val traceHops: MutableState<List<TraceHop>>,
    private val wifiInfo: MutableState<WifiInfo?>,
    private val speedResult: MutableState<SpeedResult?>,
    private val speedProgress: MutableState<SpeedProgress?>,
    private val tvResult: MutableState<TvResult?>,
    private val trafficLoad: MutableState<TrafficLoad?>,
    private val stageStates: MutableState<Map<String, StageState>>,
    private val verdict: MutableState<Verdict?>,
    private val lastReport: MutableState<DiagnosticsReport?>,
    private val dashStatus: MutableState<String?>,
    private val gateChecking: MutableState<Boolean>,
    private val subscriber: MutableState<SubscriberLookup?>,
    private val gateOk: MutableState<Boolean>,
    private val gateIp: MutableState<String?>,
    private val contract: MutableState<String>,
    private val ipInfo: MutableState<IpInfo?>,
    private val scope: CoroutineScope,
    private val routerIpChecking: MutableState<Boolean>,
    private val routerIp: MutableState<String?>,
    private val context: Context,
    private val history: HistoryStore,
    private val sitesCancellation: MutableState<SiteCancellation?>,
    private val sitesCancelled: MutableState<Boolean>,
    private val sitesCancelRequested: MutableState<Boolean>,
    private val sitesError: MutableState<String?>,
    private val sitesProgress: MutableState<String?>,
    private val tvStatus: MutableState<String>,
    private val historyVersion: MutableIntState,
) {

    /** Полный прогон диагностики и её стадий. */
    suspend fun runDiagnostics() {
        // Re-entry guard: a run already in progress or disallowed checks return without touching
        // state. isBusy is raised before the first suspension point, so a call arriving while this
        // run is suspended sees it and returns.
        if (isBusy.value || !checksAllowed) return
        isBusy.value = true
        // Every result from the previous run is cleared, so the verdict and report never mix old
        // values with new ones. A stage that fails leaves its fields null or empty.
        siteResults.value = emptyList(); pingResults.value = emptyList()
        gatewayPing.value = null; dnsResult.value = null; traceHops.value = emptyList()
        wifiInfo.value = null; speedResult.value = null; speedProgress.value = null
        tvResult.value = null; trafficLoad.value = null
        // The same list is appended to by stage() and is also handed to SitesStage, DnsRouteStage
        // and televisionCheckJob, so they can record errors themselves.
        val errors = mutableListOf<String>()
        // Stages are reset before "network" is marked ACTIVE, so the outer catch can find the
        // stage that was running.
        resetStages(stageStates)
        verdict.value = null; lastReport.value = null
        dashStatus.value = "Проверяем сеть…"
        setStage(stageStates, "network", StageState.ACTIVE)
        try {
            // Гейт: если устройство не в сети провайдера — стоп.
            if (!runGateCheck(gateChecking, subscriber, gateOk, gateIp)) {
                setStage(stageStates, "network", StageState.ERROR)
                dashStatus.value =
                    "Проверка остановлена: устройство не в сети ExampleNet (текущий IP: ${gateIp.value ?: "не определён"})."
                verdict.value = computeVerdict(VerdictInput(false))
                // A typed contract wins; only a blank one falls back to the lookup's account. For
                // example, contract "" with lookup account "123" gives "123", and contractByIp is
                // true only when the lookup status is "found".
                val fbContract = contract.value.ifBlank { subscriber.value?.account.orEmpty() }
                val fbIsDirect = contract.value.isBlank() && subscriber.value?.status == "found"
                lastReport.value = DiagnosticsReport(
                    brandName = "ExampleNet",
                    ip = gateIp.value,
                    publicIp = null,
                    vpn = null,
                    inFenraVikNetwork = false,
                    downloadMbps = null,
                    uploadMbps = null,
                    ping = emptyList(),
                    sites = emptyList(),
                    wifi = null,
                    contract = fbContract,
                    contractByIp = fbIsDirect,
                    verdict = verdict.value,
                    device = withContext(Dispatchers.IO) { GateStopDeviceInfoCollector()() },
                )
                return
            }
            // If this call throws, "network" is still ACTIVE, so the outer catch marks it as
            // ERROR.
            ipInfo.value = NetworkTools.getIpInfo()
            setStage(stageStates, "network", StageState.DONE)
            fetchRouterIp(scope, routerIpChecking, routerIp)

            dashStatus.value = "Выполняется полная диагностика…"
            // Stage order matters. The speed stage receives pingResults after PingStage has filled
            // it, and the verdict below reads what every stage wrote.
            stage(errors, "link", WifiInfoLoader(context, history, wifiInfo)::run)
            stage(
                errors, "sites",
                SitesStage(history, errors, sitesCancellation, sitesCancelled, sitesCancelRequested, siteResults, sitesError, sitesProgress, stageStates),
            )
            stage(errors, "ping", PingStage(context, history, gatewayPing, pingResults))
            stage(errors, "dnsroute", DnsRouteStage(context, errors, dnsResult, traceHops, stageStates))
            stage(errors, "speed") { speedtestJob(context, pingResults, trafficLoad, speedProgress, speedResult, history) }
            stage(errors, "tv") { televisionCheckJob(history, errors, tvStatus, tvResult, stageStates) }
            // The verdict is computed only after all stages have run. errors.toList() passes a
            // snapshot of the error list rather than the live list.
            val vpnLabel = describeVpn(ipInfo.value, gateIp.value)
            verdict.value = computeVerdict(
                buildVerdictInput(vpnLabel, wifiInfo.value, gatewayPing.value, pingResults.value, speedResult.value, dnsResult.value, siteResults.value)
                    .copy(errors = errors.toList(), television = tvResult.value),
            )
            // The full report repeats the gate path's contract fallback and adds speed, DNS, trace
            // and gateway data. traceTarget is the host of the first configured ping target, and
            // first() throws on an empty list, which the outer catch handles.
            lastReport.value = DiagnosticsReport(
                brandName = "ExampleNet",
                ip = gateIp.value,
                publicIp = ipInfo.value?.ip,
                vpn = vpnLabel,
                inFenraVikNetwork = gateOk.value,
                downloadMbps = speedResult.value?.downloadMbps,
                uploadMbps = speedResult.value?.uploadMbps,
                ping = pingResults.value,
                sites = siteResults.value,
                wifi = wifiInfo.value,
                contract = contract.value.ifBlank { subscriber.value?.account.orEmpty() },
                contractByIp = contract.value.isBlank() && subscriber.value?.status == "found",
                television = tvResult.value?.description(),
                errors = errors.toList(),
                verdict = verdict.value,
                gateway = gatewayPing.value,
                unloadedPingMs = speedResult.value?.pingMs,
                loadedPingMs = speedResult.value?.loadedPingMs,
                dns = dnsResult.value,
                traceTarget = AppConfig.pingTargets.first().host,
                trace = traceHops.value,
                device = withContext(Dispatchers.IO) { DeviceInfoCollector()() },
                backgroundTraffic = speedResult.value?.backgroundTraffic,
            )
            // The final status depends only on whether any stage recorded an error.
            dashStatus.value = if (errors.isEmpty()) "Диагностика завершена" else "Диагностика завершена с ошибками — посмотрите отчёт"
        } catch (e: Exception) {
            // Only exceptions thrown outside stage() reach this catch, for example from the gate
            // check, getIpInfo or report building. The first stage in STAGE_ORDER that is still
            // ACTIVE is marked ERROR.
            STAGE_ORDER.firstOrNull { stageStates.value[it] == StageState.ACTIVE }
                ?.let { setStage(stageStates, it, StageState.ERROR) }
            dashStatus.value = "Ошибка: ${e.message}"
        } finally {
            // Runs after success, the gate stop and failure alike. It releases the busy flag,
            // clears live speed progress and bumps historyVersion so that observers of history can
            // reload.
            isBusy.value = false
            speedProgress.value = null
            historyVersion.value = historyVersion.value + 1
        }
    }

    // --- Выполнение стадий ---

    /** Запустить стадию: ACTIVE на время работы, ERROR при сбое, иначе DONE.
     *  Ошибки стадии накапливаются в [errors] и не прерывают диагностику. */
    private suspend fun stage(errors: MutableList<String>, id: String, body: suspend () -> Unit) {
        // The stage is marked ACTIVE before its body runs, which is what lets runDiagnostics's
        // catch identify it.
        setStage(stageStates, id, StageState.ACTIVE)
        try {
            body()
            // A body that receives stageStates can mark its own stage ERROR without throwing. DONE
            // is written only when that has not happened, so such a mark survives.
            if (stageStates.value[id] != StageState.ERROR) setStage(stageStates, id, StageState.DONE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Each failure adds one entry made of the stage's label and the exception message, for
            // example "<label>: timeout". Then the stage is marked ERROR and the next stage runs.
            errors += "${STAGE_LABELS[id]}: ${e.message}"
            setStage(stageStates, id, StageState.ERROR)
        }
    }
}
