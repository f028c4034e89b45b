package com.fenravik.netcheck

import android.content.Context
import android.content.Intent

/** Hands the history CSV to another app through the system chooser. */
fun shareCsv(context: Context, csv: String) {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/csv"
        putExtra(Intent.EXTRA_SUBJECT, "${AppConfig.brandName} Net Check — история")
        putExtra(Intent.EXTRA_TEXT, csv)
    }
    context.startActivity(Intent.createChooser(send, "Поделиться историей"))
}
