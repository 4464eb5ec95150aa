/*
 * Builds a Ktor client on OkHttp with 30 s connect and write timeouts and a longer 90 s read
 * timeout.
 */
package com.lorlenor.shared.platform

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

import java.util.concurrent.TimeUnit

fun createHttpClient(): HttpClient = HttpClient(OkHttp) {
    engine {
        config {
            connectTimeout(30, TimeUnit.SECONDS)
            readTimeout(90, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
        }
    }
}
