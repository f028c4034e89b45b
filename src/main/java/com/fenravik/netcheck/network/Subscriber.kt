/*
 * Maps a raw lookup status and account to a SubscriberLookup, then that lookup to Russian
 * user-facing text.
 */
package com.fenravik.netcheck.network

fun parseSubscriber(status: String?, account: String?): SubscriberLookup = when {
    status == "not_found" -> SubscriberLookup("not_found")
    status == "business_blocked" -> SubscriberLookup("unsupported")
    // Found counts only with an account of 1–64 Latin or Cyrillic letters, digits, dots,
    // underscores, slashes or hyphens; a null or 70-character account gives unavailable.
    status == "found" && account != null &&
        Regex("[0-9A-Za-zА-Яа-яЁё._/-]{1,64}").matches(account) -> SubscriberLookup("found", account = account)
    else -> SubscriberLookup("unavailable")
}

/**
 * A null result gets the else text; trimmed manual input differing from the found account changes
 * the message, so manual " 123 " matching account 123 does not.
 */
fun subscriberDescription(result: SubscriberLookup?, manual: String): String = when (result?.status) {
    "checking" -> "Определяем лицевой счёт по текущему подключению…"
    "found" -> "По текущему подключению определён лицевой счёт ${result.account}." +
        if (manual.isNotBlank() && manual.trim() != result.account) " В отчёт попадёт введённый вручную номер. Очистите поле, чтобы использовать найденный счёт." else " Номер попадёт в отчёт."
    "unsupported" -> "Для этого подключения автоматический поиск недоступен. Введите номер вручную."
    "not_found" -> "Счёт не найден. Подключитесь к домашней сети Velmora, проверьте VPN или введите номер вручную."
    else -> "Не удалось определить счёт. Номер можно ввести вручную."
}
