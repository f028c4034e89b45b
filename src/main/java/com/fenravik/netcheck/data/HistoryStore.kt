/*
 * Keeps result history as a JSON array in history.json under the app's files directory, newest
 * first. add reads the whole file, puts a record stamped with the current UTC time at the front,
 * and rewrites the file. list parses the file back into HistoryRecord objects, and toCsv is built
 * from list. A missing or unparsable file is read as empty, so add then overwrites it.
 */
package com.fenravik.netcheck.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * История результатов в JSON (не более 500 записей, новые в начале).
 */
class HistoryStore(context: Context) {
    private val file = File(context.filesDir, "history.json")

    private fun isoNow(): String {
        // UTC is set so that the literal 'Z' suffix is correct.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return fmt.format(Date())
    }

    fun list(): List<HistoryRecord> {
        // A missing file, or any parse error such as one entry lacking a key, gives an empty list.
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                HistoryRecord(
                    timestamp = o.getString("timestamp"),
                    type = o.getString("type"),
                    summary = o.getString("summary"),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun add(type: String, summary: String) {
        val arr = try {
            if (file.exists()) JSONArray(file.readText()) else JSONArray()
        } catch (_: Exception) {
            JSONArray()
        }
        val rec = JSONObject().apply {
            put("timestamp", isoNow())
            put("type", type)
            put("summary", summary)
        }
        val newArr = JSONArray()
        newArr.put(rec)
        // Keeps at most 499 old entries, so the file never exceeds 500; with 500 stored, the
        // oldest one is dropped.
        for (i in 0 until minOf(arr.length(), 499)) {
            newArr.put(arr.getJSONObject(i))
        }
        file.writeText(newArr.toString())
    }

    fun clear() {
        file.writeText("[]")
    }

    fun toCsv(): String {
        val sb = StringBuilder("timestamp,type,summary\n")
        list().forEach { r ->
            sb.append('"').append(r.timestamp).append("\",")
            sb.append('"').append(r.type).append("\",")
            // Quotes inside summary are doubled to keep CSV quoting intact.
            sb.append('"').append(r.summary.replace("\"", "\"\"")).append("\"\n")
        }
        return sb.toString()
    }
}
