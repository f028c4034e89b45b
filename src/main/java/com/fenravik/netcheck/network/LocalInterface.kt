/*
 * Holds an interface name paired with one address string.
 */
package com.fenravik.netcheck.network

data class LocalInterface(val name: String, val address: String)
