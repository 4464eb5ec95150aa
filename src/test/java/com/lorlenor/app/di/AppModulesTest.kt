/*
 * Takes the Koin container that is already running when the test starts and resolves every
 * distinct bean definition in it. Definitions that take parameters receive fixed route arguments.
 * After each test the database driver is closed, then Koin is stopped.
 */
package com.lorlenor.app.di

import app.cash.sqldelight.db.SqlDriver
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.koin.core.parameter.ParametersHolder
import org.robolectric.RobolectricTestRunner
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class AppModulesTest {
    /** Route arguments for the view models that take them: an id, a page, a flag. */
    private class RouteArguments : ParametersHolder() {
        @Suppress("UNCHECKED_CAST")
        override fun <T> elementAt(i: Int, clazz: KClass<*>): T = when (clazz) {
            Int::class -> 1
            Boolean::class -> false
            else -> "id$i"
        } as T
    }

    @After
    fun stop() {
        // Closes the SqlDriver while Koin still holds it, so the database is released before the
        // container goes.
        GlobalContext.getOrNull()?.getOrNull<SqlDriver>()?.close()
        stopKoin()
    }

    /** LorlenorApplication has started Koin; every definition, view models included, resolves. */
    @OptIn(KoinInternalApi::class)
    @Test
    fun everyDefinitionOfTheStartedAppResolves() {
        val koin = GlobalContext.get()
        // A definition bound to several keys appears once per key in the map; distinct() resolves
        // it only once.
        val definitions = koin.instanceRegistry.instances.values.map { it.beanDefinition }.distinct()
        // Every definition receives the parameters lambda.
        definitions.forEach { koin.get<Any>(it.primaryType, it.qualifier) { RouteArguments() } }
    }
}
