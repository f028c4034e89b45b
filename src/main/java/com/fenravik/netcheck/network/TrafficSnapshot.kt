/*
 * Immutable record of received and transmitted byte counts for one interface and scope.
 */
package com.fenravik.netcheck.network

data class TrafficSnapshot(val interfaceName: String, val scope: String, val rx: Long, val tx: Long)
