/*
 * Holds one probe result: the responder IP, the reply time, and whether the target itself
 * answered.
 */
package com.fenravik.netcheck.network

data class TraceProbe(val ip: String?, val ms: Double?, val reached: Boolean)
