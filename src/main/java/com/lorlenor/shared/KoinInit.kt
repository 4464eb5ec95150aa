/*
 * Starts Koin with the shared modules followed by any extra modules, running appDeclaration first
 * to apply platform configuration.
 */
package com.lorlenor.shared

import com.lorlenor.shared.di.sharedModules
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module

/**
 * 共享模块 Koin 入口。
 *
 * appDeclaration 供各平台自定义 Koin 配置；extraModules 追加在共享模块之后。
 */
fun initKoin(
    extraModules: List<Module> = emptyList(),
    appDeclaration: KoinApplication.() -> Unit = {},
) {
    // startKoin throws if a Koin context is already started, so call this once.
    startKoin {
        appDeclaration()
        modules(sharedModules() + extraModules)
    }
}
