package com.fenravik.netcheck

/** A ping target: id, display name and host. */
data class PingTarget(val id: String, val name: String, val host: String)
