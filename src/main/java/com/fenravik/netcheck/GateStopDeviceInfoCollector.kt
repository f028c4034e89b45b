/*
 * Invokable wrapper that returns whatever DeviceInfo collectDeviceInfo produces.
 */
package com.fenravik.netcheck

import com.fenravik.netcheck.share.DeviceInfo

class GateStopDeviceInfoCollector {
    operator fun invoke(): DeviceInfo = collectDeviceInfo()
}
