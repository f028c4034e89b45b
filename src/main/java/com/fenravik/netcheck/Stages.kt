package com.fenravik.netcheck

import androidx.compose.runtime.MutableState

/** Stage ids of the full diagnostics, in the order DiagnosticsRunner runs them. */
val STAGE_ORDER = listOf("network", "link", "sites", "ping", "dnsroute", "speed", "tv")

val STAGE_LABELS = mapOf(
    "network" to "Сеть провайдера",
    "link" to "Wi-Fi / кабель",
    "sites" to "Сайты",
    "ping" to "Пинг",
    "dnsroute" to "DNS и маршрут",
    "speed" to "Скорость",
    "tv" to "Телевидение",
)

fun setStage(stageStates: MutableState<Map<String, StageState>>, id: String, state: StageState) {
    // A new map on every change, so the screen observes it.
    stageStates.value = stageStates.value + (id to state)
}

fun resetStages(stageStates: MutableState<Map<String, StageState>>) {
    stageStates.value = STAGE_ORDER.associateWith { StageState.PENDING }
}
