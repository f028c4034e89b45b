package com.fenravik.netcheck.share

// Информация об устройстве для отчёта.
data class DeviceInfo(
    val osVersion: String,   // версия Android
    val model: String,       // модель устройства
    val appVersion: String,  // версия приложения
    val localIp: String?,    // локальный IP-адрес устройства, если известен
)
