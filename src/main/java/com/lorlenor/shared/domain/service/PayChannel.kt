/*
 * Gives each payment channel constant a lowercase string held in apiValue.
 */
package com.lorlenor.shared.domain.service

enum class PayChannel(val apiValue: String) {
    Alipay("alipay"),
    Wechat("wechat"),
}
