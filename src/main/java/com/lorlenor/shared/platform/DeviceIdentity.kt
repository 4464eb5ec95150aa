/*
 * Supplies an install identifier and a display label for the device.
 */
package com.lorlenor.shared.platform

interface DeviceIdentity {
    /** 稳定设备 ID */
    fun installId(): String

    fun label(): String
}
