package com.lorlenor.app

import com.lorlenor.shared.data.repository.RemoteConfigRepositoryImpl
import com.lorlenor.stubs.AppServerStub
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import java.io.File
import java.nio.file.Files

/**
 * The app's host here, set up before the activity starts: the app-server stand-in from stubs/
 * (serving [config] in place of its config.json when given), which the config URL setting points
 * at, and the Compose resources content provider, which a device starts from the manifest and
 * Robolectric does not. Koin, which the application starts, is stopped afterwards.
 */
class AppHost(private val config: String? = null) : ExternalResource() {
    private lateinit var server: AppServerStub

    override fun before() {
        var data = File("stubs/appserver")
        if (config != null) {
            data = Files.createTempDirectory("appserver").toFile().also { data.copyRecursively(it) }
            File(data, "config.json").writeText(config)
        }
        server = AppServerStub(data).start()
        System.setProperty(RemoteConfigRepositoryImpl.CONFIG_URL_PROPERTY, "${server.baseUrl}/v1/config")
        Robolectric.setupContentProvider(AndroidContextProvider::class.java, "com.lorlenor.app.resources.AndroidContextProvider")
    }

    override fun after() {
        stopKoin()
        System.clearProperty(RemoteConfigRepositoryImpl.CONFIG_URL_PROPERTY)
        server.stop()
    }
}
