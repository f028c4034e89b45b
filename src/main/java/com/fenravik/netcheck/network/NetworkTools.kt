package com.fenravik.netcheck.network

/**
 * Id that marks the gateway entry among ping results.
 */
const val GATEWAY_PING_ID = "gateway"
const val GATEWAY_PING_NAME = "Ваш роутер"
