/*
 * Invokable wrapper returning the DeviceInfo produced by collectDeviceInfo.
 */
package com.fenravik.netcheck

import com.fenravik.netcheck.share.DeviceInfo

class DeviceInfoCollector {
    operator fun invoke(): DeviceInfo = collectDeviceInfo()
}
