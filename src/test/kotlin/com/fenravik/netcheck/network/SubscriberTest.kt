/*
 * Checks parseSubscriber, which turns a lookup status and account into a SubscriberLookup, and
 * subscriberDescription, which builds the account sentence shown to the user.
 */
package com.fenravik.netcheck.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriberTest {
    @Test
    fun statuses() {
        // not_found drops the account, business_blocked maps to unsupported, and found keeps the
        // account.
        assertEquals(SubscriberLookup("not_found"), parseSubscriber("not_found", "123"))
        assertEquals(SubscriberLookup("unsupported"), parseSubscriber("business_blocked", null))
        assertEquals(SubscriberLookup("found", "12345"), parseSubscriber("found", "12345"))
        // found without an account, any other status, or a null status all become unavailable.
        listOf("found" to null, "error" to "12345", null to "12345").forEach { (status, account) ->
            assertEquals(SubscriberLookup("unavailable"), parseSubscriber(status, account))
        }
    }

    @Test
    fun `account format`() {
        // A 64-character account passes, as does one mixing Cyrillic and Latin letters, digits and
        // the signs -, /, . and _.
        listOf("1".repeat(64), "ЛС-Ёж/12.3_a").forEach { assertEquals(it, "found", parseSubscriber("found", it).status) }
        // 65 characters, an inner space or an empty account make the result unavailable.
        listOf("1".repeat(65), "12 345", "").forEach { assertEquals(it, "unavailable", parseSubscriber("found", it).status) }
    }

    @Test
    fun description() {
        fun text(manual: String) = subscriberDescription(SubscriberLookup("found", "12345"), manual)
        assertEquals("По текущему подключению определён лицевой счёт 12345. Номер попадёт в отчёт.", text(""))
        // A manual entry equal after trimming does not override the found account.
        assertEquals(text(""), text(" 12345 "))
        // A different manual number adds a note that the typed number goes into the report.
        assertTrue(text("777").contains("В отчёт попадёт введённый вручную номер."))
    }
}
