/*
 * Builds the app's only screen, one scrolling column of panels, most with a button that starts a
 * check and texts that show its results. AppRoot creates every state holder once and hands the
 * same holders to action objects (GateCheckAction, checksLauncher, ConnectionCheckAction,
 * SitesCheckAction and the others), which run the work on the composition's coroutine scope and
 * write results back into those holders. Each write recomposes the panels that read it. isBusy and
 * gateChecking together decide whether the check buttons are enabled. The history list is re-read
 * from HistoryStore whenever historyVersion changes, and shown at the end of the column.
 */
package com.fenravik.netcheck

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenravik.netcheck.data.HistoryStore
import com.fenravik.netcheck.network.DnsResult
import com.fenravik.netcheck.network.IpInfo
import com.fenravik.netcheck.network.LocalInterface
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
import com.fenravik.netcheck.network.WifiInfo
import com.fenravik.netcheck.network.describeEthernet
import com.fenravik.netcheck.network.description
import com.fenravik.netcheck.network.formatTraceHops
import com.fenravik.netcheck.network.subscriberDescription
import com.fenravik.netcheck.share.DiagnosticsReport
import com.fenravik.netcheck.ui.Badge
import com.fenravik.netcheck.ui.MetricValue
import com.fenravik.netcheck.ui.Panel
import com.fenravik.netcheck.ui.PrimaryButton
import com.fenravik.netcheck.ui.RowDivider
import com.fenravik.netcheck.ui.SectionTitle
import com.fenravik.netcheck.ui.TableHeaderRow
import com.fenravik.netcheck.ui.TableRow
import com.fenravik.netcheck.ui.theme.appBackground
import com.fenravik.netcheck.ui.theme.appPanel
import com.fenravik.netcheck.ui.theme.appTextDim
import com.fenravik.netcheck.update.UpdateInfo
import com.fenravik.netcheck.update.checkForUpdate
import com.fenravik.netcheck.update.downloadUpdate
import com.fenravik.netcheck.update.installUpdate
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToLong
import kotlinx.coroutines.launch

/**
 * remember has no keys here, so each call site gets its own holder on first composition and keeps
 * it across recompositions; the initial value is used only that first time.
 */
@Composable
private fun <T> state(initial: T): MutableState<T> = remember { mutableStateOf(initial) }

/**
 * Rounds to the nearest whole millisecond, e.g. 12.5 becomes "13 мс"; a null value shows as "—".
 */
private fun ms(v: Double?) = v?.let { "${it.roundToLong()} мс" } ?: "—"
/**
 * One decimal place with Locale.US, so the separator is a dot whatever the device locale, e.g.
 * 94.26 becomes "94.3"; null shows as "—".
 */
private fun mbps(v: Double?) = v?.let { "%.1f".format(Locale.US, it) } ?: "—"

/**
 * The stage rows look labels up here with getValue, so any StageState value missing from this map
 * would throw while composing.
 */
private val stageStateLabels = mapOf(
    StageState.PENDING to "ожидает", StageState.ACTIVE to "выполняется…",
    StageState.DONE to "готово", StageState.ERROR to "ошибка",
)

/** The app's one screen: the state holders the handlers share, and a panel per check. */
@Composable
fun AppRoot(context: Context) {
    // Coroutines launched on this scope are cancelled when AppRoot leaves the composition, so a
    // running check does not outlive the screen.
    val scope = rememberCoroutineScope()
    // Created once per composition; its list() feeds the history items and it is passed to every
    // check that adds records.
    val history = remember { HistoryStore(context) }
    // The contract number is read from these preferences when the screen starts and handed to
    // ContractSaver for saving.
    val prefs = remember { context.getSharedPreferences("netcheck", Context.MODE_PRIVATE) }

    // While true, every check button and the Clear history button are disabled.
    val isBusy = state(false)
    val siteResults = state(emptyList<SiteResult>())
    val pingResults = state(emptyList<PingResult>())
    val gatewayPing = state<PingResult?>(null)
    val dnsResult = state<DnsResult?>(null)
    val traceHops = state(emptyList<TraceHop>())
    val wifiInfo = state<WifiInfo?>(null)
    val speedResult = state<SpeedResult?>(null)
    val speedProgress = state<SpeedProgress?>(null)
    val tvResult = state<TvResult?>(null)
    val trafficLoad = state<TrafficLoad?>(null)
    // Stage id to state; only ids that also appear in STAGE_ORDER are drawn, in that order.
    val stageStates = state(emptyMap<String, StageState>())
    val verdict = state<Verdict?>(null)
    val lastReport = state<DiagnosticsReport?>(null)
    val dashStatus = state<String?>(null)
    // True while a gate check runs; it blocks all checks and replaces the access badge with the
    // waiting text.
    val gateChecking = state(false)
    val subscriber = state<SubscriberLookup?>(null)
    val gateOk = state(false)
    val gateIp = state<String?>(null)
    // A missing key yields "" through orEmpty. Because of remember, the preference is read only on
    // first composition; later changes come through this holder.
    val contract = state(prefs.getString("contract", "").orEmpty())
    val ipInfo = state<IpInfo?>(null)
    val routerIpChecking = state(false)
    val routerIp = state<String?>(null)
    // Non-null while a site check can be cancelled; its presence alone shows the cancel button.
    val sitesCancellation = state<SiteCancellation?>(null)
    val sitesCancelled = state(false)
    val sitesCancelRequested = state(false)
    val sitesError = state<String?>(null)
    val sitesProgress = state<String?>(null)
    // An empty string means no TV status line is shown.
    val tvStatus = state("")
    // Only the key for re-reading records: any change makes history.list() run again on the next
    // composition.
    val historyVersion = remember { mutableIntStateOf(0) }
    val connectionError = state<String?>(null)
    val localIfaces = state(emptyList<LocalInterface>())
    val wifiError = state<String?>(null)
    val speedError = state<String?>(null)
    // Null until the update check finds something; the update panel exists only while this is
    // non-null.
    val updateInfo = state<UpdateInfo?>(null)
    val updateProgress = state<Float?>(null)
    val updateError = state<String?>(null)

    // Checks wait while a gate check is in flight: each check runs its own, and two at once would
    // race on the same gate states.
    val checksAllowed = !gateChecking.value
    // Both conditions must hold, e.g. isBusy false but gateChecking true still gives false, so no
    // check can start during a gate check.
    val enabled = !isBusy.value && checksAllowed

    // Keyed on Unit, so it runs once per entry into the composition. The update check starts only
    // after the GateCheckAction call returns, and a null result keeps the update panel hidden.
    LaunchedEffect(Unit) {
        GateCheckAction(scope, gateChecking, subscriber, gateOk, gateIp)()
        updateInfo.value = checkForUpdate()
    }

    // Remembered per historyVersion value, so ordinary recompositions reuse the list and do not
    // query the store again.
    val records = remember(historyVersion.intValue) { history.list() }
    // Both formatters are built once and passed to every history line: fmt for local display in
    // Russian day-month-year order, isoFmt for UTC with a literal Z suffix.
    val fmt = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")) }
    val isoFmt = remember {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
    // Compose's defaults for the history items: no explicit key (DefaultItemKey) and one content type.
    val noKey: (Any?) -> Any? = { it?.let(DefaultItemKey) }
    // The items call below falls back to the index itself whenever this lookup yields null.
    val keyOf = ItemKeyLookup(noKey, records)

    // A dark scheme with brand colours from AppConfig; surface uses appPanel so Material
    // components match the panels.
    MaterialTheme(colorScheme = darkColorScheme(primary = AppConfig.primaryColor, onPrimary = Color.White, error = AppConfig.dangerColor, surface = appPanel)) {
        Surface(color = appBackground, contentColor = Color.White) {
            // Each panel is its own lazy item, so panels scrolled out of view are not composed and
            // their texts are absent from the semantics tree until they come into view.
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item {
                    Column {
                        Text(AppConfig.brandName, color = AppConfig.brandAccentColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        Text(AppConfig.brandTagline, color = appTextDim, fontSize = 13.sp)
                    }
                }
                // The whole update item is added only while updateInfo holds a value.
                updateInfo.value?.let { info ->
                    item {
                        Panel {
                            SectionTitle("ОБНОВЛЕНИЕ")
                            Text("Доступна версия ${info.versionName}")
                            info.changelog?.let { Text(it, color = appTextDim, fontSize = 13.sp) }
                            // The bar shows only while updateProgress is non-null; its lambda
                            // reads the value at each draw.
                            updateProgress.value?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
                            updateError.value?.let { Text(it, color = AppConfig.dangerColor) }
                            // Disabled while a download is in progress, so a second tap cannot
                            // start another download.
                            PrimaryButton("Обновить", enabled = updateProgress.value == null) {
                                scope.launch {
                                    updateError.value = null
                                    // The download finishes before installUpdate receives its
                                    // result; an Exception from either step becomes the message
                                    // shown above the button.
                                    try {
                                        installUpdate(context, downloadUpdate(context, info, UpdateProgressListener(updateProgress)))
                                    } catch (e: Exception) {
                                        updateError.value = "Не удалось обновить: ${e.message}"
                                    } finally {
                                        // Runs after success and failure alike, which hides the
                                        // bar and enables the button again.
                                        updateProgress.value = null
                                    }
                                }
                            }
                        }
                    }
                }
                item {
                    Panel {
                        SectionTitle("ДОСТУП")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                when {
                                    // The order of the cases matters: while checking, the waiting
                                    // text wins even if gateOk still holds an earlier result.
                                    gateChecking.value -> "Проверяем доступ…"
                                    gateOk.value -> "В сети ${AppConfig.brandName}"
                                    else -> "Не в сети ${AppConfig.brandName}"
                                },
                            )
                            // Hidden during a check so an earlier result is not shown as current.
                            if (!gateChecking.value) Badge(gateOk.value)
                        }
                        // No gate address yet shows as "—".
                        Text("IP: ${gateIp.value ?: "—"}", color = appTextDim, fontSize = 13.sp)
                        Text(subscriberDescription(subscriber.value, contract.value), fontSize = 13.sp)
                        // The field shows contract.value, so typed text appears only once
                        // onValueChange has written it back into that holder.
                        OutlinedTextField(
                            value = contract.value,
                            onValueChange = ContractSaver(prefs, contract),
                            label = { Text("Номер договора") },
                            singleLine = true,
                        )
                        // A fresh GateCheckAction is built on each recomposition over the same
                        // holders; the button is disabled while a gate check is already running.
                        PrimaryButton("Проверить доступ", enabled = !gateChecking.value, onClick = GateCheckAction(scope, gateChecking, subscriber, gateOk, gateIp))
                    }
                }
                item {
                    Panel {
                        SectionTitle("ДИАГНОСТИКА")
                        // checksAllowed is passed as the value from this composition, not as a
                        // holder, together with every state the full diagnostics can write.
                        PrimaryButton(
                            "Полная диагностика", enabled = enabled,
                            onClick = checksLauncher(
                                scope, checksAllowed, isBusy, siteResults, pingResults, gatewayPing, dnsResult, traceHops,
                                wifiInfo, speedResult, speedProgress, tvResult, trafficLoad, stageStates, verdict, lastReport,
                                dashStatus, gateChecking, subscriber, gateOk, gateIp, contract, ipInfo, routerIpChecking,
                                routerIp, context, history, sitesCancellation, sitesCancelled, sitesCancelRequested,
                                sitesError, sitesProgress, tvStatus, historyVersion,
                            ),
                        )
                        dashStatus.value?.let { Text(it) }
                        // Ids present in the map but not in STAGE_ORDER are never drawn; a stage
                        // without an entry in STAGE_LABELS gets an empty label.
                        STAGE_ORDER.filter { it in stageStates.value }.forEach { id ->
                            val stageState = stageStates.value.getValue(id)
                            Row {
                                Text(STAGE_LABELS[id].orEmpty(), modifier = Modifier.weight(1f), fontSize = 13.sp)
                                Text(
                                    stageStateLabels.getValue(stageState), fontSize = 13.sp,
                                    color = if (stageState == StageState.ERROR) AppConfig.dangerColor else appTextDim,
                                )
                            }
                        }
                        // One line per failed stage of the last report; nothing shows while there
                        // is no report.
                        lastReport.value?.errors?.forEach { Text("Ошибка этапа $it", color = AppConfig.dangerColor, fontSize = 13.sp) }
                        // The verdict title, then one bullet per item.
                        verdict.value?.let { v ->
                            Text("Итог: ${v.title}", fontWeight = FontWeight.Bold)
                            v.items.forEach { Text("• ${it.text}", fontSize = 13.sp) }
                        }
                        (listOfNotNull(gatewayPing.value) + pingResults.value).forEach { p ->
                            Text("${p.name}: ${p.stats?.avgMs?.let { ms(it) } ?: p.error ?: "нет ответа"}", color = appTextDim, fontSize = 13.sp)
                        }
                        // Shows average latency and failures out of total lookups, e.g. "DNS: 24
                        // мс, ошибок 1 из 5".
                        dnsResult.value?.let { Text("DNS: ${ms(it.avgMs)}, ошибок ${it.failed} из ${it.total}", color = appTextDim, fontSize = 13.sp) }
                        // The route line is omitted while there are no hops.
                        if (traceHops.value.isNotEmpty()) Text("Маршрут: ${formatTraceHops(traceHops.value)}", color = appTextDim, fontSize = 13.sp)
                        // The share buttons exist only once a report is present; each builds its
                        // action from context and passes it that report.
                        lastReport.value?.let { report ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                PrimaryButton("Почта") { ShareEmailAction(context)(report) }
                                PrimaryButton("Telegram") { ShareTelegramAction(context)(report) }
                                PrimaryButton("MAX") { ShareMaxAction(context)(report) }
                            }
                        }
                    }
                }
                item {
                    Panel {
                        SectionTitle("ПОДКЛЮЧЕНИЕ")
                        // Like the other checks, this button needs both conditions folded into
                        // enabled.
                        PrimaryButton(
                            "Подключение", enabled = enabled,
                            onClick = ConnectionCheckAction(
                                scope, history, isBusy, connectionError, ipInfo, localIfaces, gateChecking, subscriber,
                                gateOk, gateIp, routerIpChecking, routerIp, speedProgress, historyVersion,
                            ),
                        )
                        ipInfo.value?.let { info ->
                            Text("Публичный IP: ${info.ip ?: "—"}")
                            // Only the non-null parts are joined, so with none known the line is
                            // empty.
                            Text(listOfNotNull(info.city, info.region, info.country, info.org).joinToString(", "), color = appTextDim, fontSize = 13.sp)
                            info.error?.let { Text("Ошибка: $it", color = AppConfig.dangerColor, fontSize = 13.sp) }
                        }
                        localIfaces.value.forEach { Text("${it.name}: ${it.address}", color = appTextDim, fontSize = 13.sp) }
                        // The row shows while a lookup runs or once a result exists; during a
                        // lookup "определяем…" replaces any earlier address.
                        if (routerIpChecking.value || routerIp.value != null) {
                            Text("IP роутера: ${if (routerIpChecking.value) "определяем…" else routerIp.value}", color = appTextDim, fontSize = 13.sp)
                        }
                        connectionError.value?.let { Text(it, color = AppConfig.dangerColor) }
                    }
                }
                item {
                    Panel {
                        SectionTitle("САЙТЫ")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PrimaryButton(
                                "Сайты", enabled = enabled,
                                onClick = SitesCheckAction(
                                    scope, checksAllowed, history, isBusy, sitesError, sitesCancellation, sitesCancelled,
                                    sitesCancelRequested, siteResults, sitesProgress, gateChecking, subscriber, gateOk,
                                    gateIp, speedProgress, historyVersion,
                                ),
                            )
                            // The button reads sitesCancellation as captured here, so it cancels
                            // the run that made it appear.
                            sitesCancellation.value?.let { running ->
                                PrimaryButton("Отмена", enabled = !sitesCancelRequested.value) {
                                    // Setting the flag first disables the button at once, so
                                    // repeated taps do not call cancel again.
                                    sitesCancelRequested.value = true
                                    sitesProgress.value = "Отменяем…"
                                    running.cancel()
                                }
                            }
                        }
                        sitesProgress.value?.let { Text(it, color = appTextDim, fontSize = 13.sp) }
                        // Stays visible until something resets sitesCancelled.
                        if (sitesCancelled.value) Text("Проверка отменена", color = AppConfig.warningColor, fontSize = 13.sp)
                        if (siteResults.value.isNotEmpty()) {
                            // Header and rows share these weights, so the site column takes half
                            // the width and the others a quarter each.
                            val weights = listOf(2f, 1f, 1f)
                            TableHeaderRow(arrayOf("Сайт", "Ответ", "Статус"), weights)
                            siteResults.value.forEach { site ->
                                TableRow(
                                    listOf(
                                        { Text(site.name, fontSize = 13.sp) },
                                        { Text(site.ttfbMs?.let { "$it мс" } ?: "—", color = appTextDim, fontSize = 13.sp) },
                                        { Badge(site.ok) },
                                    ),
                                    weights,
                                )
                                // A divider after each site row, including the last.
                                RowDivider()
                            }
                        }
                        sitesError.value?.let { Text(it, color = AppConfig.dangerColor) }
                    }
                }
                item {
                    Panel {
                        SectionTitle("WI-FI И КАБЕЛЬ")
                        PrimaryButton(
                            "Wi-Fi", enabled = enabled,
                            onClick = WifiCheckAction(
                                scope, context, history, isBusy, wifiError, wifiInfo, gateChecking, subscriber, gateOk,
                                gateIp, speedProgress, historyVersion,
                            ),
                        )
                        // Ethernet is checked first, so a cable result is described even when
                        // connected is false; only then does a missing connection show the no-link
                        // text.
                        wifiInfo.value?.let { w ->
                            when {
                                w.connectionType == "ethernet" -> Text(describeEthernet(w.ethernet))
                                !w.connected -> Text("Нет подключения по Wi-Fi или кабелю")
                                else -> {
                                    Text("Сеть: ${w.ssid ?: "—"}")
                                    Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                                        // With no dBm value the suffix is dropped, leaving
                                        // "сигнал"; with -58 it reads "сигнал, -58 дБм".
                                        MetricValue("${w.signalPercent ?: "—"}%", "сигнал${w.signalDbm?.let { ", $it дБм" }.orEmpty()}")
                                        MetricValue("${w.band ?: "—"} ГГц", "канал ${w.channel ?: "—"}")
                                        MetricValue("${w.linkSpeedMbps ?: "—"}", "Мбит/с связь")
                                    }
                                }
                            }
                        }
                        wifiError.value?.let { Text(it, color = AppConfig.dangerColor) }
                    }
                }
                item {
                    Panel {
                        SectionTitle("СКОРОСТЬ")
                        PrimaryButton(
                            "Скорость", enabled = enabled,
                            onClick = SpeedtestAction(
                                scope, context, history, isBusy, speedProgress, speedError, trafficLoad, speedResult,
                                gateChecking, subscriber, gateOk, gateIp, historyVersion,
                            ),
                        )
                        // toInt truncates, so 42.9 percent shows as "42%", while the bar gets
                        // 0.429.
                        speedProgress.value?.let { p ->
                            Text("${p.phase}: ${p.percent.toInt()}%, ${mbps(p.instantMbps)} Мбит/с", color = appTextDim, fontSize = 13.sp)
                            LinearProgressIndicator(progress = { p.percent / 100f }, modifier = Modifier.fillMaxWidth())
                        }
                        // All four metrics go through ms and mbps, so any missing value shows as
                        // "—".
                        speedResult.value?.let { r ->
                            Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                                MetricValue(mbps(r.downloadMbps), "↓ Мбит/с")
                                MetricValue(mbps(r.uploadMbps), "↑ Мбит/с")
                                MetricValue(ms(r.pingMs), "пинг")
                                MetricValue(ms(r.loadedPingMs), "пинг под нагрузкой")
                            }
                        }
                        // Shown only while a traffic load reading exists.
                        trafficLoad.value?.let { Text(it.description(), color = appTextDim, fontSize = 13.sp) }
                        speedError.value?.let { Text(it, color = AppConfig.dangerColor) }
                    }
                }
                item {
                    Panel {
                        SectionTitle("ТЕЛЕВИДЕНИЕ")
                        // Unlike the other checks, this action gets no speedProgress or
                        // historyVersion holder.
                        PrimaryButton(
                            "ТВ", enabled = enabled,
                            onClick = TvCheckAction(scope, checksAllowed, history, isBusy, tvStatus, gateChecking, subscriber, gateOk, gateIp, tvResult),
                        )
                        // Nothing is shown while the status is empty.
                        if (tvStatus.value.isNotEmpty()) Text(tvStatus.value, fontSize = 13.sp)
                    }
                }
                item {
                    Panel {
                        SectionTitle("ИСТОРИЯ")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PrimaryButton("Поделиться CSV", onClick = ShareCsvAction(context, history))
                            // Disabled while any check runs, not only during a gate check.
                            PrimaryButton("Очистить", enabled = !isBusy.value, onClick = ClearHistoryAction(history, historyVersion))
                        }
                        // The empty text is shown when the list read for the current
                        // historyVersion has no records.
                        if (records.isEmpty()) Text("Записей нет", color = appTextDim, fontSize = 13.sp)
                    }
                }
                // One item per record in the list read for this composition; keys fall back to the
                // index when keyOf gives null, and each index is read from that same list.
                items(records.size, key = { keyOf(it) ?: it }, contentType = ItemContentTypeLookup(noKey, records)) { index ->
                    Panel { HistoryRecordLine(fmt, isoFmt, records[index])(this) }
                }
            }
        }
    }
}
