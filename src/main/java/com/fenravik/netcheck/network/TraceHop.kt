/*
 * Pairs a hop number with its responder IP and reply time, either of which may be null.
 */
package com.fenravik.netcheck.network

data class TraceHop(val hop: Int, val ip: String?, val ms: Double?)
