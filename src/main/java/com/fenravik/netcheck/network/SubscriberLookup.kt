/*
 * Holds a lookup status string and an optional account that defaults to null.
 */
package com.fenravik.netcheck.network

data class SubscriberLookup(
    val status: String,
    val account: String? = null
)
